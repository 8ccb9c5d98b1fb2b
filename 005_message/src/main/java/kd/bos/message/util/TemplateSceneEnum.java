package kd.bos.message.util;

import kd.bos.dataentity.resource.ResManager;

public enum TemplateSceneEnum {
    /**
     * The labels are fixed once, when the enum class is initialized. The codes are literal strings
     * that do not depend on any resource lookup.
     */
    DEFAULT(ResManager.loadKDString("缺省", "TemplateSceneEnum_0", "bos-message-formplugin", new Object[0]), "default"), TODO(ResManager.loadKDString("待办", "TemplateSceneEnum_1", "bos-message-formplugin", new Object[0]), "todo"), REMINDER(ResManager.loadKDString("催办", "TemplateSceneEnum_2", "bos-message-formplugin", new Object[0]), "reminder"), TRANSFER(ResManager.loadKDString("转交", "TemplateSceneEnum_3", "bos-message-formplugin", new Object[0]), "transfer"), CIRCULATION(ResManager.loadKDString("传阅", "TemplateSceneEnum_4", "bos-message-formplugin", new Object[0]), "circulation"), COORDINATE(ResManager.loadKDString("协办", "TemplateSceneEnum_5", "bos-message-formplugin", new Object[0]), "coordinate");

    private String name;
    private String number;

    TemplateSceneEnum(String name, String number){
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
