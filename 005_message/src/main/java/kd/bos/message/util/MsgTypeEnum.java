/*
 * Defines the four message kinds. Each kind pairs a display label from the bos-message-formplugin
 * resources with a fixed lowercase code that getNumber returns.
 */
package kd.bos.message.util;

import kd.bos.dataentity.resource.ResManager;

public enum MsgTypeEnum {
    /**
     * Each label is looked up once, when the enum class is initialized. getName then returns that
     * stored string and does not look it up again.
     */
    ALARM(ResManager.loadKDString("报警", "MsgTypeEnum_0", "bos-message-formplugin", new Object[0]), "alarm"), MESSAGE(ResManager.loadKDString("通知", "MsgTypeEnum_1", "bos-message-formplugin", new Object[0]), "message"), TASK(ResManager.loadKDString("任务", "MsgTypeEnum_2", "bos-message-formplugin", new Object[0]), "task"), WARNING(ResManager.loadKDString("预警", "MsgTypeEnum_3", "bos-message-formplugin", new Object[0]), "warning");


    private String name;
    private String number;

    MsgTypeEnum(String name, String number){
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
