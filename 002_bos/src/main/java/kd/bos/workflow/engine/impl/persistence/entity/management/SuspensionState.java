/*
 * Models a suspension state as a code plus a display name. It has a small immutable holder and a
 * helper that turns a stored code into a localized caption. The caption check compares against the
 * code of ManagementConstants.SUSPENDED, so any other code, null included, shows as normal.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.dataentity.resource.ResManager;

/**
 * 挂起状态：状态码（存入挂起状态列）与名称。
 */
public interface SuspensionState {

    String getStateCode();

    String getName();

    /**
     * Both fields are final and set once in the constructor; toString gives the name for display.
     */
    class SuspensionStateImpl implements SuspensionState {

        private final String stateCode;

        private final String name;

        public SuspensionStateImpl(String stateCode, String name) {
            this.stateCode = stateCode;
            this.name = name;
        }

        @Override
        public String getStateCode() {
            return stateCode;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    class SuspensionStateUtil {

        private SuspensionStateUtil() {
        }

        /** 状态码对应的显示名称：挂起为“已挂起”，其余为“正常” */
        public static String getStateCaption(String stateCode) {
            // Calling equals on the constant's code means a null stateCode gives false and falls
            // through to the normal caption instead of throwing.
            if (ManagementConstants.SUSPENDED.getStateCode().equals(stateCode)) {
                // Loaded through ResManager with a resource key and the bos-wf-engine project, so
                // the caption follows the current language.
                return ResManager.loadKDString("已挂起", "SuspensionState_1", "bos-wf-engine");
            }
            return ResManager.loadKDString("正常", "SuspensionState_2", "bos-wf-engine");
        }
    }
}
