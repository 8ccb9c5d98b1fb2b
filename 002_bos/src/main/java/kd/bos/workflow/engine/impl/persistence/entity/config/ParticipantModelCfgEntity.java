/*
 * Declares the persisted fields of a participant model configuration as string getter and setter
 * pairs; the setters for form id and application id are spelled setFormid and setApplicationid, so
 * callers must use those exact names.
 */
package kd.bos.workflow.engine.impl.persistence.entity.config;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

public interface ParticipantModelCfgEntity extends Entity {
    String getNumber();

    void setNumber(String number);

    String getType();

    void setType(String type);

    String getFormId();

    /**
     * Paired with getFormId despite the different casing.
     */
    void setFormid(String formId);

    String getName();

    void setName(String name);

    String getParser();

    void setParser(String parser);

    String getApplicationId();

    void setApplicationid(String applicationid);

    String getApplicationName();

    void setApplicationName(String applicationName);

    String getAvatar();

    void setAvatar(String avatar);
}
