/*
 * Shared string constants for the message form plugins: a tab key, the resource project name, an
 * app id and two validation patterns.
 */
package kd.bos.message.constants;

public final class PluginConstants {



    public static final String TABKEY = "_submaintab_";

    public static final String NUMBER_REGULAR_EXPRESSION = "^[\\w]+$";

    public static final String NAME_REGULAR_EXPRESSION = "^[\\w\\u4e00-\\u9fa5-()]+$";

    private PluginConstants() {

    }

    public static final String BOSMESSAGEFORMPLUGIN = "bos-message-formplugin";

    public static final String SYSTASKAPPID = "18XSXYEL8//U";

}
