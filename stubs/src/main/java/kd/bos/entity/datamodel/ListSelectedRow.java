// Stand-in for the host platform: one selected row of a list.
package kd.bos.entity.datamodel;

import java.io.Serializable;

public class ListSelectedRow implements Serializable {
    private static final long serialVersionUID = 1L;
    private Object primaryKeyValue;
    private boolean billRow = true;
    private Object entryPrimaryKeyValue;
    private String entryEntityKey;
    private String name;
    private String number;
    private int rowKey;

    public ListSelectedRow() {
    }

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    /** billRow: the row stands for a whole bill, not for one of its entry rows. */
    public ListSelectedRow(Object primaryKeyValue, boolean billRow) {
        this.primaryKeyValue = primaryKeyValue;
        this.billRow = billRow;
    }

    public Object getPrimaryKeyValue() { return primaryKeyValue; }
    public void setPrimaryKeyValue(Object primaryKeyValue) { this.primaryKeyValue = primaryKeyValue; }
    public boolean isBillRow() { return billRow; }
    public Object getEntryPrimaryKeyValue() { return entryPrimaryKeyValue; }
    public void setEntryPrimaryKeyValue(Object entryPrimaryKeyValue) { this.entryPrimaryKeyValue = entryPrimaryKeyValue; }
    public String getEntryEntityKey() { return entryEntityKey; }
    public void setEntryEntityKey(String entryEntityKey) { this.entryEntityKey = entryEntityKey; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public int getRowKey() { return rowKey; }
    public void setRowKey(int rowKey) { this.rowKey = rowKey; }
}
