/*
 * Produces preview text for bill subject templates and resolves the subject shown for an entity.
 * getSample finds {field} placeholders in a template and looks each one up in a field tree built
 * by getTreeRoot. It asks matchType for a sample value, which is taken from sampleMap first, then
 * a fixed value for billno, then a type map keyed by field id. getFieldsMap builds a name-to-type
 * map from cached entity metadata. getShowSubject swaps a {{...}} marker in a custom subject for
 * the entity's general subject, which getGeneralSubject reads through the repository service.
 */
package kd.bos.workflow.design.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.metadata.dao.EntityMetadataUtil;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataReader;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntity;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

import org.apache.commons.lang.StringUtils;

/**
 * 单据标题主题工具类。
 *
 */
public class BillSubjectUtil {
    /**
     * 根据自定义标题获取主题样例。
     *
     * @param subject 自定义标题
     * @param mapJson 字段值json
     * @param root 根节点
     * @param sampleMap 获取主题样例
     */
    public static String getSample(String billId, ILocaleString subject, String mapJson, TreeNode root,
                                   Map<String, String> sampleMap) {
        // A null subject returns null before any locale value is read.
        if (subject == null) {
            return null;
        }
        return getSample(billId, subject.getLocaleValue(), mapJson, root, sampleMap);
    }

    public static String getSample(String billId, String localeSubject, String mapJson, TreeNode root,
                                   Map<String, String> sampleMap) {
        // A blank bill id or an empty template gives null, not the template.
        if (StringUtils.isBlank(billId) || WfUtils.isEmpty(localeSubject)) {
            return null;
        }

        List<String> fields = new ArrayList<>();
        String sample = localeSubject;
        // Only word characters and dots count inside single braces, so "{model.billno}" yields
        // "model.billno", while "{a b}" is left as literal text.
        Pattern pattern = Pattern.compile("\\{([\\w.]+)\\}");
        Matcher matcher = pattern.matcher(localeSubject);
        while (matcher.find()) {
            fields.add(matcher.group(1));
        }

        for (String nodeId : fields) {
            // 得到树的字段节点
            TreeNode checkedNode = root
                    .getTreeNode(nodeId.contains("model.") ? nodeId.replace("model.", "") : nodeId, 3);
            // A "model." prefix is stripped only for the tree lookup. An id not found in the tree
            // leaves the name empty.
            String nodeName = "";
            if (!WfUtils.isNullObject(checkedNode)) {
                nodeName = checkedNode.getText();
            }
            // Dots are removed from the node text, so "Org.Name" becomes "OrgName" in name-based
            // samples.
            nodeName = nodeName.contains(".") ? nodeName.replace(".", "") : nodeName;
            // mapJson is parsed again for every field. matchType receives nodeId with any "model."
            // prefix kept, so map and sampleMap keys must use the full id.
            String value = matchType(billId, nodeName, nodeId,
                    SerializationUtils.fromJsonString(mapJson, Map.class), sampleMap);
            // A null or empty value leaves the field id in the text; only its braces are removed
            // later.
            if (!WfUtils.isEmpty(value)) {
                // 对主题进行替换
                sample = sample.replaceFirst(Pattern.quote(nodeId), Matcher.quoteReplacement(value));
            }
        }
        // Colons are padded and every brace is removed. For example, "No:{x}" with no value
        // becomes "No : x".
        return sample.replace(":", " : ").replace("{", "").replace("}", "");
    }

    /**
     * Returns null rather than an empty map when the entity has no properties; keys are property
     * names and values are the property type objects.
     */
    public static Map<String, Object> getFieldsMap(String id) {
        DataEntityPropertyCollection collection =
                EntityMetadataCache.getDataEntityTypeById(id).getProperties();
        Map<String, Object> map = new HashMap<>();
        if (collection != null && collection.size() >= 1) {
            for (IDataEntityProperty prop : collection) {
                String name = prop.getName();
                map.put(name, prop.getPropertyType());
            }
            return map;
        }
        return null;
    }

    /**
     * Precedence is: sampleMap entry, then the fixed billno sample, then the type-based sample,
     * then the node name with a localized suffix.
     */
    public static String matchType(String billId, String nodeName, String nodeId,
                            Map<String, Object> map, Map<String, String> sampleMap) {
        //获取主题样例()前台传来的字段类型进行样例获取
        String value = null;
        // A sampleMap value that is an empty string is still returned, so getSample leaves that
        // placeholder unreplaced.
        if (sampleMap != null && (value = sampleMap.get(nodeId)) != null) {
            return value;
        }
        if ("billno".equals(nodeId)) {
            return "KD-JDK-20190111";
        }
        // map must not be null. An id missing from it falls back to the node name plus the
        // localized suffix.
        if (map.get(nodeId) == null) {
            return nodeName + ResManager.loadKDString("样例", "BillSubjectUtil_1", "bos-wf-formplugin");
        }
        // The type's toString() is compared ignoring case, so "Long" and "long" both give "1001".
        // An unrecognized type falls through to the name-based sample.
        String nodeType = map.get(nodeId).toString();
        if ("long".equalsIgnoreCase(nodeType)) {
            return "1001";
        } else if ("java.util.Date".equalsIgnoreCase(nodeType)) {
            // Date fields show today's date from WfUtils.now() as yyyy-MM-dd.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            return formatter.format(WfUtils.now());
        } else if ("java.lang.Integer".equalsIgnoreCase(nodeType)) {
            return "1000";
        } else if ("java.math.BigDecimal".equalsIgnoreCase(nodeType)) {
            return "342,800";
        } else if ("boolean".equalsIgnoreCase(nodeType)) {
            return "true";
        }
        return nodeName + ResManager.loadKDString("样例", "BillSubjectUtil_1", "bos-wf-formplugin");
    }

    /**
     * 获取单据字段TreeModel对象
     */
    public static TreeNode getTreeRoot(String id) {
        // The entity metadata is read for id, and its field tree is parsed using the "Id", "Name"
        // and "Items" keys. The root is returned collapsed.
        MetadataReader reader = new MetadataReader(true);
        EntityMetadata entityMetadata = (EntityMetadata)reader.readMeta(id, MetaCategory.Entity);
        Map<String, Object> fieldTree = EntityMetadataUtil.getlistFieldTree(entityMetadata);
        TreeNode root = TreeNode.Parse("", fieldTree, "Id", "Name", "Items");
        root.setIsOpened(false);
        return root;
    }



    public static String getShowSubject(String customSubject, String entityId) {

        String showSubject = null;
        // A blank custom subject shows the general subject, which is "" when none is stored.
        if(StringUtils.isBlank(customSubject)){
            showSubject = getGeneralSubject(entityId);
        }else{
            //判断自定义标题中是否包含{{}}字符串
            Pattern pattern = Pattern.compile("\\{\\{(.+?)\\}\\}");
            Matcher matcher = pattern.matcher(customSubject);
            // Only the first non-greedy {{...}} match is used, but replace swaps every identical
            // copy. For example, "{{a}} - {{b}}" becomes "<general> - {{b}}".
            if(matcher.find()){
                String subjectId = matcher.group(1);
                showSubject = customSubject.replace( "{{" + subjectId + "}}",getGeneralSubject(entityId));
            }else{
                showSubject = customSubject;
            }
        }

        return showSubject;

    }


    public static String getGeneralSubject(String entityId){

        //查询单据通用标题
        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
        RepositoryService service = wfService.getRepositoryService();
        BillSubjectModelEntity entity = service.findBillSubject(entityId);

        // Returns "" instead of null when no record or no subject exists, so callers can splice it
        // in directly.
        if(entity!=null && entity.getBillSubject()!=null){
            return entity.getBillSubject().getLocaleValue();
        }

        return "";
    }


}
