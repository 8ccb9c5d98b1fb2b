/*
 * Lists the four external interface kinds, each pairing a type key from ExtItfConstants with a
 * default display text and a resource key, and turns a type key into its display name in the
 * current language.
 */
package kd.bos.workflow.engine.extitf;

import kd.bos.workflow.engine.WfUtils;

/**
 * The kinds of external interface and their display names.
 */
public enum ExternalInterfaceType {

    PLUGIN(ExtItfConstants.PLUGIN, "插件", "ExternalInterfaceType_0"),
    SCRIPT(ExtItfConstants.SCRIPT, "脚本", "ExternalInterfaceType_1"),
    OPERATION(ExtItfConstants.OPERATION, "操作", "ExternalInterfaceType_2"),
    FUNCTION(ExtItfConstants.FUNCTION, "函数", "ExternalInterfaceType_3");

    private final String type;
    private final String name;
    private final String resId;

    ExternalInterfaceType(String type, String name, String resId) {
        this.type = type;
        this.name = name;
        this.resId = resId;
    }

    public String getType() {
        return type;
    }

    /**
     * Display name of a type; an unknown type gives "".
     */
    public static String getTypeName(String type) {
        for (ExternalInterfaceType item : values()) {
            // Matching is an exact, case-sensitive equals on the type key, and the first matching
            // constant wins.
            if (item.type.equals(type)) {
                return WfUtils.getPromptWordLocaleString(item.name, item.resId, "bos-wf-engine").getLocaleValue();
            }
        }
        return "";
    }
}
