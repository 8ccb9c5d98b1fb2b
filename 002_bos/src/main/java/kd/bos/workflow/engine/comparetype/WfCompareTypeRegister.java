/*
 * Builds two fixed groups of comparison-operator descriptors and registers each with the
 * expression machinery. initCompareTypes fills the static compareTypeDtosOdyType map: key
 * "entityNumber" gets three descriptors and key "multi" gets ten. Each descriptor carries an
 * operator id, a localized label and the class name of the parser that evaluates it. init runs
 * that step first, then walks the map and registers each usable descriptor in three places:
 * ExtCompareTypeParserFactory, the EL Scanner as a custom symbol, and CompareTypesUtils under its
 * group key.
 */
package kd.bos.workflow.engine.comparetype;

import de.odysseus.el.tree.impl.Scanner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.el.comparetype.AllEqualCompareTypeParserImpl;
import kd.bos.workflow.engine.impl.el.comparetype.AllGtCompareTypeParserImpl;
import kd.bos.workflow.engine.impl.el.comparetype.AllLtCompareTypeParserImpl;
import kd.bos.workflow.engine.impl.el.comparetype.AnyBelongCompareTypeParserImpl;
import kd.bos.workflow.engine.impl.el.comparetype.AnyEqualCompareTypeParserImpl;
import kd.bos.workflow.engine.impl.el.comparetype.AnyGtCompareTypeParserImpl;
import kd.bos.workflow.engine.impl.el.comparetype.AnyLtCompareTypeParserImpl;
import kd.bos.workflow.engine.impl.el.comparetype.ContainAllCompareTypeParserImpl;
import kd.bos.workflow.engine.impl.el.comparetype.ContainAnyCompareTypeParserImpl;
import kd.bos.workflow.engine.impl.el.comparetype.ExtCompareTypeParserFactory;
import kd.bos.workflow.engine.impl.el.comparetype.NotContainCompareTypeParserImpl;
import kd.bos.workflow.engine.impl.el.comparetype.OrgTypeCompareTypeBTParserImpl;
import kd.bos.workflow.engine.impl.el.comparetype.OrgTypeCompareTypeNBTParserImpl;
import kd.bos.workflow.engine.impl.el.comparetype.WfRoleCompareTypeParserImpl;

/**
 * 注册扩展比较类型
 *
 */
public class WfCompareTypeRegister {

    /**
     * Used only by init, and it logs only the exception message, not the stack trace.
     */
    private static Log logger = LogFactory.getLog(WfCompareTypeRegister.class);

    /**
     * Maps a group key to its descriptor list; initCompareTypes fills it and init reads it.
     * Because it is static, every caller in the JVM sees the same contents. Each put replaces that
     * group's list, so calling initCompareTypes again swaps in fresh lists rather than adding
     * duplicates.
     */
    protected static final Map<String, List<WfCompareTypeDto>> compareTypeDtosOdyType = new HashMap<String, List<WfCompareTypeDto>>();

    // 表达式比较符的类型
    public static final String TYPE_ENTITYNUMBER = "entityNumber";

    /**
     * init passes this key, like TYPE_ENTITYNUMBER, to CompareTypesUtils.registExtCompareType as
     * the group that each descriptor is filed under.
     */
    public static final String TYPE_MULTI = "multi";

    // 常量
    public static final String BR = "BXWF";// 工作流角色
    /**
     * Both organization-classification operators below pass the same "wf_orgtype" and "bos_org"
     * arguments and differ only in id, label and parser class.
     */
    public static final String ORG_BT = "BT";// 属于组织分类
    public static final String ORG_NOTBT = "NBT";// 不属于组织分类

    public static final String USER_BT = "BTU";// 人员类型
    public static final String USER_NOTBTU = "NBTU"; //人员不属于人员类型

    /**
     * init passes each MULTI_ id to Scanner.setCustomSymbolVal, so renaming one changes the token
     * that expressions must use; IN, NI, EMPTY and NOTEMPTY have no descriptor here.
     */
    public static final String MULTI_CAL = "CAL";// 包含全部
    public static final String MULTI_CAY = "CAY";// 包含任一
    public static final String MULTI_NOTC = "NOTC";// 不包含
    public static final String MULTI_ANI = "ANI";// 任一属于
    public static final String IN = "IN";//属于
    public static final String NI = "NI";//不属于
    public static final String EMPTY = "empty";//空
    public static final String NOTEMPTY = "notempty";//非空
    public static final String MULTI_ALEQ = "ALEQ";// 全部等于
    public static final String MULTI_ANEQ = "ANEQ";// 任一等于
    public static final String MULTI_ALGT = "ALGT";// 全部大于
    public static final String MULTI_ANGT = "ANGT";// 任一大于
    public static final String MULTI_ALLT = "ALLT";// 全部小于
    public static final String MULTI_ANLT = "ANLT";// 任一小于

    /**
     * Only builds the lists and stores them, registering nothing itself. Each label comes from
     * WfUtils.getPromptWordLocaleString with its own resource key and is cast to LocaleString.
     */
    public static void initCompareTypes() {
        // entityNumber类型的比较类型
        List<WfCompareTypeDto> compareTypeDtosForEntityNumber = new ArrayList<WfCompareTypeDto>();
        compareTypeDtosForEntityNumber
                .add(new WfCompareTypeDto(BR, (LocaleString) WfUtils.getPromptWordLocaleString("属于工作流角色",
                        "WfCompareTypeRegister_1", "bos-wf-engine"),
                        true, false, "wf_role", null,
                        WfRoleCompareTypeParserImpl.class.getName(), "F7",
                        "bos_user", Boolean.TRUE));
        compareTypeDtosForEntityNumber
                .add(new WfCompareTypeDto(ORG_BT, (LocaleString) WfUtils.getPromptWordLocaleString("属于组织分类",
                        "WfCompareTypeRegister_2", "bos-wf-engine"),
                        true, false, "wf_orgtype", null,
                        OrgTypeCompareTypeBTParserImpl.class.getName(), "F7",
                        "bos_org", Boolean.TRUE));
        compareTypeDtosForEntityNumber
                .add(new WfCompareTypeDto(ORG_NOTBT, (LocaleString) WfUtils.getPromptWordLocaleString("不属于组织分类",
                        "WfCompareTypeRegister_3", "bos-wf-engine"),
                        true, false, "wf_orgtype", null,
                        OrgTypeCompareTypeNBTParserImpl.class.getName(), "F7",
                        "bos_org", Boolean.TRUE));

        // The entity-number group is stored before the multi list is built. If a later label
        // lookup throws, the map holds only this group, and init logs the error before registering
        // anything.
        compareTypeDtosOdyType.put(TYPE_ENTITYNUMBER, compareTypeDtosForEntityNumber);

        // multi类型的比较类型
        List<WfCompareTypeDto> compareTypeDtosForMulit = new ArrayList<WfCompareTypeDto>();
        // 注册解析类、注册比较符号、注册值内容(解析类、比较符号、值内容)
        compareTypeDtosForMulit
                .add(new WfCompareTypeDto(MULTI_CAL, (LocaleString) WfUtils.getPromptWordLocaleString("包含全部", "WfCompareTypeRegister_4", "bos-wf-engine"),
                        true, true, null, null,
                        ContainAllCompareTypeParserImpl.class.getName(), "F7",
                        "F7", Boolean.FALSE));
        compareTypeDtosForMulit
                .add(new WfCompareTypeDto(MULTI_CAY, (LocaleString) WfUtils.getPromptWordLocaleString("包含任一", "WfCompareTypeRegister_5", "bos-wf-engine"),
                        true, true, null, null,
                        ContainAnyCompareTypeParserImpl.class.getName(), "F7",
                        "F7", Boolean.FALSE));
        compareTypeDtosForMulit
                .add(new WfCompareTypeDto(MULTI_NOTC, (LocaleString) WfUtils.getPromptWordLocaleString("不包含", "WfCompareTypeRegister_6", "bos-wf-engine"),
                        true, true, null, null,
                        NotContainCompareTypeParserImpl.class.getName(),
                        "F7", "F7", Boolean.FALSE));
        compareTypeDtosForMulit
                .add(new WfCompareTypeDto(MULTI_ANI, (LocaleString) WfUtils.getPromptWordLocaleString("任一属于", "WfCompareTypeRegister_7", "bos-wf-engine"),
                        true, true, null, null,
                        AnyBelongCompareTypeParserImpl.class.getName(), "F7",
                        "F7", Boolean.FALSE));
        // From here on, the fourth argument changes from true to false. The value arguments change
        // from "F7" to "enum"/"boolean" for the equality pair and "number" for the
        // greater/less-than pairs.
        compareTypeDtosForMulit
                .add(new WfCompareTypeDto(MULTI_ALEQ, (LocaleString) WfUtils.getPromptWordLocaleString("全部等于", "WfCompareTypeRegister_8", "bos-wf-engine"),
                        true, false, null, null,
                        AllEqualCompareTypeParserImpl.class.getName(),
                        "enum", "boolean", Boolean.FALSE));
        compareTypeDtosForMulit
                .add(new WfCompareTypeDto(MULTI_ANEQ, (LocaleString) WfUtils.getPromptWordLocaleString("任一等于", "WfCompareTypeRegister_9", "bos-wf-engine"),
                        true, false, null, null,
                        AnyEqualCompareTypeParserImpl.class.getName(),
                        "enum", "boolean", Boolean.FALSE));
        compareTypeDtosForMulit
                .add(new WfCompareTypeDto(MULTI_ALGT, (LocaleString) WfUtils.getPromptWordLocaleString("全部大于", "WfCompareTypeRegister_10", "bos-wf-engine"),
                        true, false, null, null,
                        AllGtCompareTypeParserImpl.class.getName(), "number",
                        "number", Boolean.FALSE));
        compareTypeDtosForMulit
                .add(new WfCompareTypeDto(MULTI_ANGT, (LocaleString) WfUtils.getPromptWordLocaleString("任一大于", "WfCompareTypeRegister_11", "bos-wf-engine"),
                        true, false, null, null,
                        AnyGtCompareTypeParserImpl.class.getName(), "number",
                        "number", Boolean.FALSE));
        compareTypeDtosForMulit
                .add(new WfCompareTypeDto(MULTI_ALLT, (LocaleString) WfUtils.getPromptWordLocaleString("全部小于", "WfCompareTypeRegister_12", "bos-wf-engine"),
                        true, false, null, null,
                        AllLtCompareTypeParserImpl.class.getName(), "number",
                        "number", Boolean.FALSE));
        compareTypeDtosForMulit
                .add(new WfCompareTypeDto(MULTI_ANLT, (LocaleString) WfUtils.getPromptWordLocaleString("任一小于", "WfCompareTypeRegister_13", "bos-wf-engine"),
                        true, false, null, null,
                        AnyLtCompareTypeParserImpl.class.getName(), "number",
                        "number", Boolean.FALSE));
        // With these two puts, one full run of init attempts thirteen registrations: three
        // entity-number and ten multi.
        compareTypeDtosOdyType.put(TYPE_MULTI, compareTypeDtosForMulit);
    }

    /**
     * One try block wraps everything, so an exception from any registration call ends the loop.
     * Descriptors already handled stay registered, possibly partly if the failure falls between
     * the three calls. The rest are skipped, and init still returns normally.
     */
    public static void init() {
        try {
            initCompareTypes();
            // This one factory instance is reused for every descriptor in the loop.
            ExtCompareTypeParserFactory parserFactory = ExtCompareTypeParserFactory
                    .newInstance();
            CompareTypesUtils compareTypeUtils = CompareTypesUtils.get();
            // 注册扩展的比较类型符号
            Set<Map.Entry<String, List<WfCompareTypeDto>>> entry = compareTypeDtosOdyType
                    .entrySet();
            // HashMap iteration order is not defined, so which group is registered first is not
            // fixed; within a group, the list order holds.
            for (Map.Entry<String, List<WfCompareTypeDto>> e : entry) {
                List<WfCompareTypeDto> extCompareTypeDtos = e.getValue();
                for (WfCompareTypeDto dto : extCompareTypeDtos) {
                    String className = dto.getClassName();
                    String id = dto.getId();// 获取比较类型的id
                    String extendedKey = dto.getExtendedKey();
                    // A descriptor with an empty parser class name, id or extended key is skipped
                    // silently and registered nowhere, so the three registries stay in step.
                    if(WfUtils.isEmpty(className) || WfUtils.isEmpty(id) || WfUtils.isEmpty(extendedKey)) {
                    	continue;
                    }
                    // 注册规则解析类与id到ExtCompareTypeParserFactory
                    parserFactory.registExtCompareTypeParser(dto);
                    // 注册比较类型符号到表达式扫描器
                    Scanner.setCustomSymbolVal(id);
                    // 根据类型把比较类型符号注册到CompareTypesUtils
                    compareTypeUtils.registExtCompareType(e.getKey(), dto);
                }
            }

        } catch (Exception e) {
            // Callers of init receive no exception or return value, so this log entry is the only
            // sign of a failure.
            logger.error("解析扩展比较符出现异常，详细信息：" + e.getMessage());
        }
    }
}
