// Stand-in for the host platform: a compare type offered by a filter grid (id, caption, input kind).
package kd.bos.entity.filter;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public class CompareTypeDto implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private LocaleString name;
    private boolean needInput;
    private boolean multi;

    public CompareTypeDto() {
    }

    public CompareTypeDto(String id, LocaleString name, boolean needInput, boolean multi) {
        this.id = id;
        this.name = name;
        this.needInput = needInput;
        this.multi = multi;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public boolean isNeedInput() {
        return needInput;
    }

    public void setNeedInput(boolean needInput) {
        this.needInput = needInput;
    }

    public boolean isMulti() {
        return multi;
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }
}
