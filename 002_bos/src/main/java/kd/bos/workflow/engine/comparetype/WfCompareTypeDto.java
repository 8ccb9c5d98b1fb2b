package kd.bos.workflow.engine.comparetype;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.filter.CompareTypeDto;

/**
 * A compare type the workflow adds to the condition editor: besides the host's fields it names
 * the class that evaluates it and the key (entity number or value type) it is offered for.
 */
public class WfCompareTypeDto extends CompareTypeDto {

    /**
     * Keep this value fixed so that serialized instances stay readable after fields change.
     */
    private static final long serialVersionUID = 1L;
    private String className;
    private String extendedKey;
    private String controlType;
    private String entityId;
    private Object valueItems;
    private Boolean baseDataValue;

    /**
     * All fields, including those of the host type, stay null until they are set.
     */
    public WfCompareTypeDto() {
    }

    /**
     * @param id            compare type id, the symbol used in expressions
     * @param name          display name
     * @param needInput     whether a value is entered
     * @param multi         whether several values can be chosen
     * @param entityId      entity of the values to choose (F7), or null
     * @param valueItems    fixed value items, or null
     * @param className     class that evaluates the compare type
     * @param controlType   control of the value ("F7", "enum", "number")
     * @param extendedKey   entity number or value type the compare type is offered for
     * @param baseDataValue whether the compared value is base data
     */
    public WfCompareTypeDto(String id, LocaleString name, boolean needInput, boolean multi, String entityId,
            Object valueItems, String className, String controlType, String extendedKey, Boolean baseDataValue) {
        // These four values go to the host CompareTypeDto; the other six are kept on this class.
        setId(id);
        setName(name);
        setNeedInput(needInput);
        setMulti(multi);
        this.entityId = entityId;
        this.valueItems = valueItems;
        this.className = className;
        this.controlType = controlType;
        this.extendedKey = extendedKey;
        // Boxed Boolean, so null is possible and is not the same as false.
        this.baseDataValue = baseDataValue;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getExtendedKey() {
        return extendedKey;
    }

    public void setExtendedKey(String extendedKey) {
        this.extendedKey = extendedKey;
    }

    public String getControlType() {
        return controlType;
    }

    public void setControlType(String controlType) {
        this.controlType = controlType;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    /**
     * valueItems and baseDataValue have no setters, so only the full constructor sets them.
     */
    public Object getValueItems() {
        return valueItems;
    }

    public Boolean getBaseDataValue() {
        return baseDataValue;
    }
}
