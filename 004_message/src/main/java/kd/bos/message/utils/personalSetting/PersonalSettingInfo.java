/*
 * Serializable holder for one user's setting update, carrying source ids, a map from source id to
 * date, or both, plus two type strings. Only the constructors set the fields, and the getters
 * expose them; the list and map passed in are stored as given, not copied.
 */
package kd.bos.message.utils.personalSetting;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 个人偏好设置信息
 */
public class PersonalSettingInfo implements  Serializable {

    private static final long serialVersionUID = -4245036977358517648L;
    private Long userId;

    private List<Long> sourceIds;

    private Map<Long,Date> sourceData;

    private String sourceType;

    private String updateType;

    /**
     * Leaves sourceIds null, so getSourceIds returns null for objects built here.
     */
    public PersonalSettingInfo(Long userId, Map<Long,Date> sourceData, String sourceType, String updateType){
        this.userId=userId;
        this.sourceData=sourceData;
        this.sourceType=sourceType;
        this.updateType=updateType;
    }

    /**
     * Leaves sourceData null, so getSourceData returns null for objects built here.
     */
    public PersonalSettingInfo(Long userId, List<Long> sourceIds, String sourceType, String updateType){
        this.userId=userId;
        this.sourceIds=sourceIds;
        this.sourceType=sourceType;
        this.updateType=updateType;
    }
    /**
     * Wraps the single sourceId in a new one-element list, so a sourceId of 42 gives getSourceIds
     * a result of [42]; a null sourceId gives a list holding null.
     */
    public PersonalSettingInfo(Long userId, Long sourceId, Map<Long,Date> sourceData, String sourcetype, String updateType){
        this.userId=userId;
        this.sourceIds=new ArrayList<>();
        this.sourceIds.add(sourceId);
        this.sourceData=sourceData;
        this.sourceType=sourcetype;
        this.updateType=updateType;

    }


    /**
     * Returns the one userId value, not a list.
     */
    public Long getUserIds() {
        return userId;
    }

    public Map<Long,Date> getSourceData() {
        return sourceData;
    }

    public List<Long> getSourceIds() {
        return sourceIds;
    }


    public String getSourceType() {
        return sourceType;
    }

    public String getUpdateType() {
        return updateType;
    }


    /**
     * Fields that a constructor left unset print as null.
     */
    @Override
    public String toString() {
        return "PersonalSettingInfo [userId=" + userId + ", sourceIds="
                + sourceIds + ", sourceData=" + sourceData + ", sourceType=" + sourceType + ", updateType="
                + updateType + "]";
    }

}
