/*
 * Builds one shared catalogue of comparison operators for workflow conditions and hands out
 * operator lists by field type. The private constructor fills compareTypeItemMap (operator id to
 * DTO) and compareTypeMap (type code to ordered operator list) through createCompareTypeDtoMap,
 * and get() returns the single lazily created instance. registExtCompareType files extension
 * operators by extendedKey into one of two maps. getCompareTypesByType and getMultiCompareTypes
 * read those maps to append extension operators for F7 and collection fields.
 * getCompareTypesByArgs chooses between the multi-instance path and the per-type path, and the
 * per-type path strips contains and belong operators for entry fields written as "entry.type".
 */
package kd.bos.workflow.engine.comparetype;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;

/***
 * 比较符工具类
 *
 *
 */
public class CompareTypesUtils
{
    private Log logger = LogFactory.getLog( this.getClass());

    /**
     * Type codes used as keys of compareTypeMap; getCompareTypesById looks lists up by these
     * strings, so a new field type needs a list stored under its code in createCompareTypeDtoMap.
     */
    public static final String STRINGTYPE = "0";
    public static final String NUMBERTYPE = "1";
    public static final String DATETIMETYPE = "2";
    public static final String BOOLEANTYPE = "3";
    public static final String ENUMTYPE = "9";
    public static final String BASEDATATYPE = "14";
    public static final String USERTYPE = "15";
    public static final String ORGTYPE = "16";

    public static final String COLLECTION = "collection";

    public static final String ENTRY = "entry";

    /**
     * Operator ids: each DTO built in createCompareTypeDtoMap is created with one of these, and
     * remove matches DTOs against them by getId().
     */
    public static final String EQUAL = "==";
    public static final String NOTEQUAL = "!=";
    public static final String LT = "<";
    public static final String GT = ">";
    public static final String GTEQUAL = ">=";
    public static final String LTEQUAL = "<=";
    public static final String CLK = "CL";
    public static final String CNL = "NC";

    public static final String LK = "LK";
    public static final String NL = "NL";
    public static final String BELONG = "BL";
    public static final String NOTBELONG = "NB";
    public static final String CBELONG = "IN";
    public static final String CNOTBELONG = "NI";

    public static final String ISTRUE = "ISTRUE";
    public static final String ISFALSE = "ISFALSE";

    public static final String EMPTY = "empty";
    public static final String NOTEMPTY = "notempty";

    public static final String BS = "BS";
    public static final String BO = "BO";
    public static final String CS = "CS";
    public static final String BR = "BR";

    /**
     * Type code to operator list. For number, boolean, date and the default string case,
     * getCompareTypesByType returns the stored list itself, not a copy, so the list objects are
     * shared with every caller.
     */
    private HashMap<String, List<CompareTypeDto>> compareTypeMap = new HashMap<>();
    /**
     * Operator id to DTO, so getMultiCompareTypes can fetch single fixed operators such as empty
     * or IN without rebuilding them.
     */
    private HashMap<String, CompareTypeDto> compareTypeItemMap = new HashMap<>();
    /**
     * Cache for the multi-instance path, filled on the first request for "number", "boolean" or
     * "date". F7, collection and text lists are never stored here and are rebuilt on each call.
     */
    private HashMap<String, List<CompareTypeDto>> multiInstanceCompareTypes = new HashMap<>();
    /**
     * extendedKey to extension DTOs registered with any type other than "multi"; the per-type and
     * multi paths look it up by entity number to add entity-specific operators.
     */
    private HashMap<String, List<WfCompareTypeDto>> entityIdMapCompareTypes = new HashMap<>();
    /**
     * extendedKey to DTOs registered with type "multi"; getMultiCompareTypes reads the keys
     * "boolean", "number" and "F7" from it.
     */
    private HashMap<String, List<WfCompareTypeDto>> multiCompareTypes = new HashMap<>();
    private static CompareTypesUtils instance = null;


    private CompareTypesUtils(){
        createCompareTypeDtoMap();
    }

    /**
     * Double-checked creation: the outer null test skips the lock once the instance exists, and
     * the inner test stops two threads that both saw null from each building a catalogue.
     */
    public static CompareTypesUtils get(){
        if(instance == null){
            synchronized (CompareTypesUtils.class){
                if(instance == null){
                    instance = new CompareTypesUtils();
                }
            }
        }
        return instance;
    }

    /**
     * 注册扩展比较符
     * @param type
     * @param dto
     */
    public void registExtCompareType(String type, WfCompareTypeDto dto){
        // The extendedKey selects the bucket; when it is empty the DTO is only logged and is
        // stored nowhere.
        String extendedKey = dto.getExtendedKey();
        logger.info("[registExtCompareType]开始注册比较符：Id:" + dto.getId() + "，extendedKey:" + extendedKey);
        // Defaults to the entity map; type "multi" switches to multiCompareTypes, and only when
        // the key is non-empty.
        HashMap<String, List<WfCompareTypeDto>> registMap = entityIdMapCompareTypes;
        if(WfUtils.isNotEmpty(extendedKey)) {
            if("multi".equals(type)){
                registMap = multiCompareTypes;
            }
            // Get-or-create keeps registration order and does not check for duplicates, so
            // registering the same DTO twice under key "bd_material" leaves two entries, and both
            // show up in later lists.
            List<WfCompareTypeDto> wfdtos = registMap.get(extendedKey);
            if(wfdtos == null){
                wfdtos = new ArrayList<>();
            }
            wfdtos.add(dto);
            // Re-putting an existing list changes nothing; the put is needed when the list was
            // just created.
            registMap.put(extendedKey, wfdtos);
        }
        logger.info("[registExtCompareType]注册比较符完毕：Id:" + dto.getId() + "，extendedKey:" + extendedKey);
    }

    /**
     * Each operator DTO is created once and the same instance is shared by several type lists, so
     * changing one DTO object changes it in every list that holds it.
     */
    private void createCompareTypeDtoMap(){
        //创建公共比较符
        CompareTypeDto equalsDto = new CompareTypeDto(EQUAL, (LocaleString) WfUtils.getPromptWordLocaleString("等于", "CompareTypesUtils_1", "bos-wf-engine"), true, "", 0, 0, false, false, false, false);
        compareTypeItemMap.put(equalsDto.getId(), equalsDto);
        CompareTypeDto notEqualsDto = new CompareTypeDto(NOTEQUAL, (LocaleString) WfUtils.getPromptWordLocaleString("不等于", "CompareTypesUtils_2", "bos-wf-engine"), true, "", 0, 0, false, false, false, false);
        compareTypeItemMap.put(notEqualsDto.getId(), notEqualsDto);
        CompareTypeDto ltDto = new CompareTypeDto(LT, (LocaleString) WfUtils.getPromptWordLocaleString("小于", "CompareTypesUtils_3", "bos-wf-engine"), true, "", 0, 0, false, false, false, false);
        compareTypeItemMap.put(ltDto.getId(), ltDto);
        CompareTypeDto gtDto = new CompareTypeDto(GT, (LocaleString) WfUtils.getPromptWordLocaleString("大于", "CompareTypesUtils_4", "bos-wf-engine"), true, "", 0, 0, false, false, false, false);
        compareTypeItemMap.put(gtDto.getId(), gtDto);
        CompareTypeDto gtEqualsDto = new CompareTypeDto(GTEQUAL, (LocaleString) WfUtils.getPromptWordLocaleString("大于等于", "CompareTypesUtils_5", "bos-wf-engine"), true, "", 0, 0, false, false, false, false);
        compareTypeItemMap.put(gtEqualsDto.getId(), gtEqualsDto);
        CompareTypeDto ltEqualsDto = new CompareTypeDto(LTEQUAL, (LocaleString) WfUtils.getPromptWordLocaleString("小于等于", "CompareTypesUtils_6", "bos-wf-engine"), true, "", 0, 0, false, false, false, false);
        compareTypeItemMap.put(ltEqualsDto.getId(), ltEqualsDto);
        CompareTypeDto containsDto = new CompareTypeDto(LK, (LocaleString) WfUtils.getPromptWordLocaleString("包含", "CompareTypesUtils_7", "bos-wf-engine"), true, "", 0, 0, false, true, false, false);
        compareTypeItemMap.put(containsDto.getId(), containsDto);
        CompareTypeDto notContainsDto = new CompareTypeDto(NL, (LocaleString) WfUtils.getPromptWordLocaleString("不包含", "CompareTypesUtils_8", "bos-wf-engine"), true, "", 0, 0, false, true, false, false);
        compareTypeItemMap.put(notContainsDto.getId(), notContainsDto);
        CompareTypeDto belongDto = new CompareTypeDto(BELONG, (LocaleString) WfUtils.getPromptWordLocaleString("属于", "CompareTypesUtils_9", "bos-wf-engine"), true, "", 0, 0, false, true, false, false);
        CompareTypeDto notBelongDto = new CompareTypeDto(NOTBELONG, (LocaleString) WfUtils.getPromptWordLocaleString("不属于", "CompareTypesUtils_10", "bos-wf-engine"), true, "", 0, 0, false, true, false, false);
        //集合比较符
        CompareTypeDto collContainsDto = new CompareTypeDto(CLK, (LocaleString) WfUtils.getPromptWordLocaleString("包含", "CompareTypesUtils_7", "bos-wf-engine"), true, "", 0, 0, false, true, false, false);
        CompareTypeDto collNotContainsDto = new CompareTypeDto(CNL, (LocaleString) WfUtils.getPromptWordLocaleString("不包含", "CompareTypesUtils_8", "bos-wf-engine"), true, "", 0, 0, false, true, false, false);
        compareTypeItemMap.put(notContainsDto.getId(), notContainsDto);
        CompareTypeDto collBelongDto = new CompareTypeDto(CBELONG, (LocaleString)WfUtils.getPromptWordLocaleString("属于集合","CompareTypesUtils_11","bos-wf-engine"), true, "", 0, 0, false, true, false, false);
        CompareTypeDto collNotBelongDto = new CompareTypeDto(CNOTBELONG, (LocaleString)WfUtils.getPromptWordLocaleString("不属于集合","CompareTypesUtils_12","bos-wf-engine"), true, "", 0, 0, false, true, false, false);
        compareTypeItemMap.put(collBelongDto.getId(), collBelongDto);
        compareTypeItemMap.put(collNotBelongDto.getId(), collNotBelongDto);
        compareTypeItemMap.put(notContainsDto.getId(), notContainsDto);
        //创建特殊比较符
        CompareTypeDto emptyDto = new CompareTypeDto(EMPTY, (LocaleString)WfUtils.getPromptWordLocaleString("为空","CompareTypesUtils_13","bos-wf-engine"), false, "", 0, 0, false, false, false, false);
        compareTypeItemMap.put(emptyDto.getId(), emptyDto);
        CompareTypeDto notEmptyDto = new CompareTypeDto(NOTEMPTY, (LocaleString)WfUtils.getPromptWordLocaleString("不为空","CompareTypesUtils_14","bos-wf-engine"), false, "", 0, 0, false, false, false, false);
        compareTypeItemMap.put(notEmptyDto.getId(), notEmptyDto);
        // Belong-to-org and belong-to-role go only into the USERTYPE list; belong-to-superior and
        // contains-lower go only into the ORGTYPE list.
        CompareTypeDto belongOrgDto = new CompareTypeDto(BO, (LocaleString)WfUtils.getPromptWordLocaleString("属于组织","CompareTypesUtils_15","bos-wf-engine"), true, "", 0, 10002, false, false, false, false);
        compareTypeItemMap.put(belongOrgDto.getId(), belongOrgDto);
        CompareTypeDto belongWfRoleDto = new CompareTypeDto(BR, (LocaleString)WfUtils.getPromptWordLocaleString("属于工作流角色","CompareTypesUtils_16","bos-wf-engine"), true, "", 0, 10003, false, false, false, false);
        compareTypeItemMap.put(belongWfRoleDto.getId(), belongWfRoleDto);
        CompareTypeDto belongSuperiorDto = new CompareTypeDto(BS, (LocaleString)WfUtils.getPromptWordLocaleString("属于上级","CompareTypesUtils_17","bos-wf-engine"), true, "", 0, 0, false, false, false, false);
        compareTypeItemMap.put(belongSuperiorDto.getId(), belongSuperiorDto);
        CompareTypeDto containsLowerDto = new CompareTypeDto(CS, (LocaleString)WfUtils.getPromptWordLocaleString("包含下级","CompareTypesUtils_18","bos-wf-engine"), true, "", 0, 0, false, false, false, false);
        compareTypeItemMap.put(containsLowerDto.getId(), containsLowerDto);
        //按字段类型组织比较符
        List<CompareTypeDto> commonCompareTypes = new ArrayList<>();
        commonCompareTypes.add(equalsDto);
        commonCompareTypes.add(notEqualsDto);
        commonCompareTypes.add(gtDto);
        commonCompareTypes.add(ltDto);
        commonCompareTypes.add(gtEqualsDto);
        commonCompareTypes.add(ltEqualsDto);
        commonCompareTypes.add(emptyDto);
        commonCompareTypes.add(notEmptyDto);
        compareTypeMap.put(NUMBERTYPE, commonCompareTypes);
        // A new list rather than the same reference, so the date and number entries are separate
        // list objects holding the same 8 DTOs.
        List<CompareTypeDto> dateCompareTypes = new ArrayList<>();
        dateCompareTypes.addAll(commonCompareTypes);
        compareTypeMap.put(DATETIMETYPE, dateCompareTypes);
        // String list is the 8 common operators plus LK, NL, IN and NI, giving 12 entries.
        List<CompareTypeDto> strCompareTypes = new ArrayList<>();
        strCompareTypes.addAll(commonCompareTypes);
        strCompareTypes.add(containsDto);
        strCompareTypes.add(notContainsDto);
        strCompareTypes.add(collBelongDto);
        strCompareTypes.add(collNotBelongDto);
        compareTypeMap.put(STRINGTYPE, strCompareTypes);
        // Base data gets 6 entries: ==, !=, empty, notempty, IN and NI; no ordering operators.
        List<CompareTypeDto> baseDataCompareTypes = new ArrayList<>();
        baseDataCompareTypes.add(equalsDto);
        baseDataCompareTypes.add(notEqualsDto);
        baseDataCompareTypes.add(emptyDto);
        baseDataCompareTypes.add(notEmptyDto);
        baseDataCompareTypes.add(collBelongDto);
        baseDataCompareTypes.add(collNotBelongDto);
        compareTypeMap.put(BASEDATATYPE, baseDataCompareTypes);
        // Boolean fields offer only == and !=.
        List<CompareTypeDto> booleanCompareTypes = new ArrayList<>();
        booleanCompareTypes.add(equalsDto);
        booleanCompareTypes.add(notEqualsDto);
        compareTypeMap.put(BOOLEANTYPE, booleanCompareTypes);
        // User list is the 6 base-data entries plus BO and BR, giving 8.
        List<CompareTypeDto> userCompareTypes = new ArrayList<>();
        userCompareTypes.addAll(baseDataCompareTypes);
        userCompareTypes.add(belongOrgDto);
        userCompareTypes.add(belongWfRoleDto);
        compareTypeMap.put(USERTYPE, userCompareTypes);
        // Org list is the 6 base-data entries plus BS and CS, giving 8.
        List<CompareTypeDto> orgCompareTypes = new ArrayList<>();
        orgCompareTypes.addAll(baseDataCompareTypes);
        orgCompareTypes.add(belongSuperiorDto);
        orgCompareTypes.add(containsLowerDto);
        compareTypeMap.put(ORGTYPE, orgCompareTypes);
        // Enum copies the 12-entry string list; it is also the fallback in getCompareTypesById.
        List<CompareTypeDto> enumCompareTypes = new ArrayList<>();
        enumCompareTypes.addAll(strCompareTypes);
        compareTypeMap.put(ENUMTYPE, enumCompareTypes);
        // Collection list: empty, notempty, CL, NC, IN and NI, with CL and NC used in place of LK
        // and NL.
        List<CompareTypeDto> collectionCompareTypes = new ArrayList<>();
        collectionCompareTypes.add(emptyDto);
        collectionCompareTypes.add(notEmptyDto);
        collectionCompareTypes.add(collContainsDto);
        collectionCompareTypes.add(collNotContainsDto);
        collectionCompareTypes.add(collBelongDto);
        collectionCompareTypes.add(collNotBelongDto);
        compareTypeMap.put(COLLECTION, collectionCompareTypes);
    }

    /**
     * A positive multiKey chooses the multi-instance lists, and zero or a negative value chooses
     * the per-type lists. For example, ("number", x, 1) goes to getMultiCompareTypes, while
     * ("number", x, 0) returns the NUMBERTYPE list.
     */
    public List<CompareTypeDto> getCompareTypesByArgs(String type, String entityNumber, int multiKey){
        if(multiKey > 0){
            return getMultiCompareTypes(type, entityNumber);
        } else {
            return getCompareTypesByType(type, entityNumber);
        }
    }

    /**
     * Builds a new WfCompareTypeDto with every property shown here taken from dto, then sets the
     * given control type. The same registered DTO can then appear as "number" in one cached list
     * and "date" in another without changing the registered object.
     */
    private CompareTypeDto cloneCompareTypeDto(WfCompareTypeDto dto, String controlType){
        WfCompareTypeDto clone = new WfCompareTypeDto();
        clone.setControlType(controlType);
        clone.setBetween(dto.isBetween());
        clone.setEntityId(dto.getEntityId());
        clone.setExtendedKey(dto.getExtendedKey());
        clone.setFieldCompare(dto.isFieldCompare());
        clone.setGroupId(dto.getGroupId());
        clone.setId(dto.getId());
        clone.setInputCtlType(dto.getInputCtlType());
        clone.setItems(dto.getItems());
        clone.setMulti(dto.isMulti());
        clone.setName(dto.getName());
        clone.setNeedInput(dto.isNeedInput());
        clone.setNumber(dto.isNumber());
        clone.setValue(dto.getValue());
        return clone;
    }

    /**
     * Cached types (number, boolean, date) are assembled from the multi-registered "boolean" and
     * "number" buckets and cloned. F7, collection and text lists are assembled on each call from
     * registered and fixed operators, without cloning.
     */
    private List<CompareTypeDto> getMultiCompareTypes(String type, String entityNumber){
        List<WfCompareTypeDto> tmp = new ArrayList<>();
        List<CompareTypeDto> compareTypeDtos;
        switch (type) {
            case "number":
                compareTypeDtos = multiInstanceCompareTypes.get("number");
                // A cached list is returned only when it is non-empty; an empty cached list is
                // treated as a miss and rebuilt.
                if(compareTypeDtos != null && !compareTypeDtos.isEmpty()){ break;}
                compareTypeDtos = new ArrayList<CompareTypeDto>(100);
                // Number list is the registered "boolean" entries followed by the "number"
                // entries, each cloned with control type "number". For example, 2 boolean and 3
                // number registrations give 5 clones.
                tmp.addAll(multiCompareTypes.get("boolean"));
                tmp.addAll(multiCompareTypes.get("number"));
                for(WfCompareTypeDto i : tmp){
                    compareTypeDtos.add(cloneCompareTypeDto(i, "number"));
                }
                multiInstanceCompareTypes.put("number", compareTypeDtos);
                break;
            case "boolean":
                compareTypeDtos = multiInstanceCompareTypes.get("boolean");
                if(compareTypeDtos != null && !compareTypeDtos.isEmpty()){ break;}
                compareTypeDtos = new ArrayList<CompareTypeDto>(100);
                tmp.addAll(multiCompareTypes.get("boolean"));
                for(WfCompareTypeDto i : tmp){
                    // Boolean entries are cloned with control type "enum", not "boolean".
                    compareTypeDtos.add(cloneCompareTypeDto(i, "enum"));
                }
                multiInstanceCompareTypes.put("boolean", compareTypeDtos);
                break;
            case "date":
                compareTypeDtos = multiInstanceCompareTypes.get("date");
                if(compareTypeDtos != null && !compareTypeDtos.isEmpty()){ break;}
                compareTypeDtos = new ArrayList<CompareTypeDto>(100);
                // Date uses the same sources and order as number; only the control type on each
                // clone differs.
                tmp.addAll(multiCompareTypes.get("boolean"));
                tmp.addAll(multiCompareTypes.get("number"));
                for(WfCompareTypeDto i : tmp){
                    compareTypeDtos.add(cloneCompareTypeDto(i, "date"));
                }
                multiInstanceCompareTypes.put("date", compareTypeDtos);
                break;
            case "F7":
            case "collection":
                // Built fresh on every call and not cached. The order is the "F7" multi
                // registrations, then empty, notempty, IN and NI, then any extension operators
                // registered for entityNumber.
                compareTypeDtos = new ArrayList<CompareTypeDto>(100);
                compareTypeDtos.addAll(multiCompareTypes.get("F7"));
                compareTypeDtos.add(compareTypeItemMap.get(EMPTY));
                compareTypeDtos.add(compareTypeItemMap.get(NOTEMPTY));
                compareTypeDtos.add(compareTypeItemMap.get(CBELONG));
                compareTypeDtos.add(compareTypeItemMap.get(CNOTBELONG));
                if(entityIdMapCompareTypes.get(entityNumber) != null){
                    List<CompareTypeDto> extCompareTypes = new ArrayList<>(entityIdMapCompareTypes.get(entityNumber));
                    compareTypeDtos.addAll(extCompareTypes);
                }
                break;
            case "text":
            default:
                // Text and any unrecognised type get four fixed operators: empty, notempty, LK and
                // NL.
                compareTypeDtos = new ArrayList<CompareTypeDto>();
                compareTypeDtos.add(compareTypeItemMap.get(EMPTY));
                compareTypeDtos.add(compareTypeItemMap.get(NOTEMPTY));
                compareTypeDtos.add(compareTypeItemMap.get(LK));
                compareTypeDtos.add(compareTypeItemMap.get(NL));
                break;
        }
        return compareTypeDtos;
    }

    /**
     * An id with no stored list falls back to the 12-entry ENUMTYPE list. For example, "99"
     * returns the enum list and "1" returns the number list; both are the stored lists, not
     * copies.
     */
    public List<CompareTypeDto> getCompareTypesById(String id){
        if(compareTypeMap.get(id) == null){
            return compareTypeMap.get(ENUMTYPE);
        } else {
            return compareTypeMap.get(id);
        }
    }

    public List<CompareTypeDto> getCompareTypesByType(String type, String entityNumber){
        List<CompareTypeDto> compareTypeDtos = null;
        boolean isEntry = false;
        String type2 = type;
        // A dotted type marks an entry field, and the segment after the first dot selects the
        // operators. For example, "entry1.number" uses "number" with isEntry true, and "a.b.c"
        // uses "b".
        if(type.contains(".")){
            type2 = type.split("\\.")[1];
            isEntry = true;
        }
        logger.debug("getCompareTypesByType 类型：" + type2);
        // number, boolean and date map straight to stored lists; F7 and collection add entity
        // extensions; every other value, including "text", gets the 12-entry string list.
        switch (type2) {
            case "number":
                compareTypeDtos = compareTypeMap.get(NUMBERTYPE);
                break;
            case "boolean":
                compareTypeDtos = compareTypeMap.get(BOOLEANTYPE);
                break;
            case "date":
                compareTypeDtos = compareTypeMap.get(DATETIMETYPE);
                break;
            case "F7":
                // Copies the 6 base-data entries into a new list, so appending extension operators
                // leaves the stored BASEDATATYPE list unchanged.
                List<CompareTypeDto> compareTypeMapClone = compareTypeMap.get(BASEDATATYPE);
                compareTypeDtos = new ArrayList<CompareTypeDto>(100);
                for (CompareTypeDto dto : compareTypeMapClone){
                    compareTypeDtos.add(dto);
                }
                if(entityIdMapCompareTypes.get(entityNumber) != null){
                    List<CompareTypeDto> extCompareTypes = new ArrayList<>(entityIdMapCompareTypes.get(entityNumber));
                    compareTypeDtos.addAll(extCompareTypes);
                }
                break;
            case "collection":
                compareTypeDtos = new ArrayList<CompareTypeDto>();
                compareTypeDtos.addAll(compareTypeMap.get(COLLECTION));
                if(entityIdMapCompareTypes.get(entityNumber) != null){
                    List<CompareTypeDto> extCompareTypes = new ArrayList<>(entityIdMapCompareTypes.get(entityNumber));
                    compareTypeDtos.addAll(extCompareTypes);
                }
                break;
            default:
                compareTypeDtos = compareTypeMap.get(STRINGTYPE);
                break;
        }
        if(isEntry){ //分录字段类型，去掉包含、属于类比较符
            // A copy is passed because remove edits its argument in place and compareTypeDtos may
            // be a stored list shared with other callers.
            compareTypeDtos = remove(new ArrayList<>(compareTypeDtos));
        }
        return compareTypeDtos;
    }

    /**
     * Walks from the end so that a removal never shifts an index not yet visited, and returns the
     * list it was given, now edited. For example, the 12-entry string list loses LK, NL, IN and NI
     * and keeps 8, and the collection list [empty, notempty, CL, NC, IN, NI] becomes [empty,
     * notempty].
     */
    public List<CompareTypeDto> remove(List<CompareTypeDto> dtos){
        for(int i = dtos.size()-1; i > 0; i--){
            if(CLK.equals(dtos.get(i).getId())
                    || CNL.equals(dtos.get(i).getId())
                    || LK.equals(dtos.get(i).getId())
                    || NL.equals(dtos.get(i).getId())
                    || BELONG.equals(dtos.get(i).getId())
                    || NOTBELONG.equals(dtos.get(i).getId())
                    || CBELONG.equals(dtos.get(i).getId())
                    || CNOTBELONG.equals(dtos.get(i).getId())){
                dtos.remove(i);
            }
        }
        return dtos;
    }
}
