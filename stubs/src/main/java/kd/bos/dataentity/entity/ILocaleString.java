// Stand-in for the host platform: a text in several languages.
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {
    String getLocaleValue();

    void setLocaleValue(String value);

    String getLocaleValue(String lang);

    void setItem(String lang, String value);

    String getItem(String lang);

    String getLocaleValue_zh_CN();

    String getLocaleValue_en();

    String getLocaleValue_zh_TW();

    void setLocaleValue_zh_CN(String value);

    void setLocaleValue_en(String value);

    void setLocaleValue_zh_TW(String value);

    /** The value in the default language (zh_CN). */
    String getDefaultItem();
}
