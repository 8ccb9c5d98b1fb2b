// Stand-in for the host platform: an operation of entity metadata.
package kd.bos.metadata.entity.operation;

import kd.bos.dataentity.entity.LocaleString;

public class Operation {
    private String key;
    private LocaleString name;

    public Operation() {
    }

    public Operation(String key, LocaleString name) {
        this.key = key;
        this.name = name;
    }

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public LocaleString getName() { return name; }
    public void setName(LocaleString name) { this.name = name; }
}
