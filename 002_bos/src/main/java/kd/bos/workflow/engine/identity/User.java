/*
 * Holds a user's id, number and name as a plain serializable bean with no checks on any field.
 */
package kd.bos.workflow.engine.identity;

import java.io.Serializable;
import kd.bos.dataentity.entity.ILocaleString;

/**
 * A user as the engine sees it: id, number and (multi-language) name.
 */
public class User implements Serializable {

    private static final long serialVersionUID = 1L;
    private Long id;
    private String number;
    /**
     * An ILocaleString, so the name can carry a value per language rather than one string.
     */
    private ILocaleString name;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public ILocaleString getName() {
        return name;
    }

    public void setName(ILocaleString name) {
        this.name = name;
    }
}
