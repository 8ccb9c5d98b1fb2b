// Stand-in for the host platform: a compare type offered by a filter grid (id, caption, input kind).
package kd.bos.entity.filter;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public class CompareTypeDto implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private LocaleString name;
    private boolean needInput;
    private String inputCtlType;
    private int groupId;
    private int seq;
    private boolean multi;
    private boolean number;
    private boolean between;
    private boolean fieldCompare;
    private Object items;
    private Object value;

    public CompareTypeDto() {
    }

    public CompareTypeDto(String id, LocaleString name, boolean needInput, String inputCtlType, int groupId, int seq,
            boolean multi, boolean number, boolean between, boolean fieldCompare) {
        this.id = id;
        this.name = name;
        this.needInput = needInput;
        this.inputCtlType = inputCtlType;
        this.groupId = groupId;
        this.seq = seq;
        this.multi = multi;
        this.number = number;
        this.between = between;
        this.fieldCompare = fieldCompare;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public boolean isNeedInput() {
        return needInput;
    }

    public void setNeedInput(boolean needInput) {
        this.needInput = needInput;
    }

    public String getInputCtlType() {
        return inputCtlType;
    }

    public void setInputCtlType(String inputCtlType) {
        this.inputCtlType = inputCtlType;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public boolean isMulti() {
        return multi;
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public boolean isNumber() {
        return number;
    }

    public void setNumber(boolean number) {
        this.number = number;
    }

    public boolean isBetween() {
        return between;
    }

    public void setBetween(boolean between) {
        this.between = between;
    }

    public boolean isFieldCompare() {
        return fieldCompare;
    }

    public void setFieldCompare(boolean fieldCompare) {
        this.fieldCompare = fieldCompare;
    }

    public Object getItems() {
        return items;
    }

    public void setItems(Object items) {
        this.items = items;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
