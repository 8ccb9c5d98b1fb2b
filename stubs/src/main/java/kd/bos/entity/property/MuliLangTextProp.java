// Stand-in for the host platform: a text field kept in several languages (table <table>_l).
package kd.bos.entity.property;

public class MuliLangTextProp extends TextProp {
    private static final long serialVersionUID = 1L;

    public MuliLangTextProp() {
        setLocalizable(true);
    }

    public MuliLangTextProp(String name) {
        super(name);
        setLocalizable(true);
    }
}
