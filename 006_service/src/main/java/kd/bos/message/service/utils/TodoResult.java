package kd.bos.message.service.utils;

import kd.bos.dataentity.resource.ResManager;

/**
 * The number is the value sent as the task result to DingTalk, while the name is only the
 * localized label.
 */
public enum TodoResult {
    AGREE(ResManager.loadKDString("同意","TodoResult_0","bos-mservice-message"), "agree"), REFUSE(ResManager.loadKDString("拒绝","TodoResult_1","bos-mservice-message"), "refuse"),;

    private String name;
    private String number;

    TodoResult(String name, String number) {
        this.name = name;
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }
}
