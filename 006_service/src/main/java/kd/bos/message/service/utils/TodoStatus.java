package kd.bos.message.service.utils;

import kd.bos.dataentity.resource.ResManager;

public enum TodoStatus {
    /**
     * Each label is loaded once, when the enum class initializes, and then kept for the life of
     * the class.
     */
    COMPLETED(ResManager.loadKDString("完成","TodoStatus_0","bos-mservice-message"),"COMPLETED"),
    TERMINATED(ResManager.loadKDString("终止","TodoStatus_1","bos-mservice-message"),"TERMINATED"),
    CANCELED(ResManager.loadKDString("放弃","TodoStatus_2","bos-mservice-message"),"CANCELED");

    private String name;

    private String number;

    TodoStatus(String name, String number) {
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
