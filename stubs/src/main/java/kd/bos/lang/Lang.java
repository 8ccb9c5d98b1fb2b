// Stand-in for the host platform: supported languages.
package kd.bos.lang;

import java.util.Locale;

public enum Lang {
    zh_CN, en_US, zh_TW;

    public Locale getLocale() {
        String[] p = name().split("_");
        return new Locale(p[0], p[1]);
    }

    /** The language of the current request. */
    public static Lang get() {
        return kd.bos.context.RequestContext.get().getLang();
    }

    public static Lang defaultLang() {
        return zh_CN;
    }

    public static Lang from(String name) {
        for (Lang l : values()) {
            if (l.name().equalsIgnoreCase(name)) {
                return l;
            }
        }
        return null;
    }
}
