/*
 * Backs a dialog that defines which operation an entity event runs, either on the event's own
 * entity or on a target entity linked to it by a BOTP or custom field relation, and returns that
 * definition as JSON to the calling form. afterCreateNewData fills the model from a prior "config"
 * JSON or from the "entity" parameter, and afterBindData then applies any saved filter.
 * propertyChanged keeps visibility, combo options and the filter grid's entity in step with the
 * entity range, target entity and relation type, and each of these changes rebuilds the relation
 * description. The page cache is shared state: chanageCustomRelationCfg writes combo item lists
 * and "Error_" messages into it, and setRelationDescription and getCloseData read them back. The
 * OK button gathers and validates everything through getCloseData before returning it.
 */
package kd.bos.bec.service.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bec.util.PluginUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.TextAreaProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;

/**
 * <p>
 * <b>描述</b>：实体关系配置插件
 * </p>
 */
public class EntityRelationshipPlugin extends AbstractFormPlugin {

  // 事件实体
  public static final String EVENTENTITY = "evententity";
  // 目标实体
  public static final String TARGETENTITY = "targetentity";
  // 处理逻辑
  public static final String OPERATION = "operation";
  // 处理逻辑名字
  public static final String OPERATIONNAME = "operationname";
  // 影响实体
  public static final String ENTITYRANGE = "entityrange";
  // 当前实体
  public static final String ENTITYRANGE_CURRENTENTITY = "currententity";
  // 任意实体
  public static final String ENTITYRANGE_ANYENTITY = "anyentity";
  // 关系类型
  public static final String RELATIONTYPE = "relationtype";
  // BOTP上游实体
  public static final String RELATIONTYPE_UPSTREAM = "upStream";
  // BOTP下游实体
  public static final String RELATIONTYPE_DOWNSTREAM = "downStream";
  // 自定义上游实体
  public static final String RELATIONTYPE_CUSTOMUP = "customUp";
  // 自定义下游实体
  public static final String RELATIONTYPE_CUSTOMDOWN = "customDown";
  // 关系描述
  public static final String RELATIONDESC = "relationdesc";
  // 关系配置面板
  public static final String CUSTOMRELATIONPANEL = "customrelationpanel";
  // 当前实体字段
  public static final String SRCFIELD = "srcfield";
  // 目标实体字段
  public static final String TARGETFIELD = "targetfield";
  // 过滤条件
  public static final String FILTERGRIDAP = "filtergridap";

  // 按钮确定
  public static final String BTNOK = "btnok";

  // 错误提示模板
  public static final String ERROR_S = "Error_%s";
  /**
   * Property read from entity data objects to get an entity's number, and also the key of the
   * operation number in the map returned by the operation picker.
   */
  public static final String NUMBER = "number";

  // 异常
  public static final String ERRORINFO = "errorInfo";
  /**
   * Combo value of the business primary key option; setRelationDescription checks the key-side
   * field against it to choose between the ID wording and the bill-number wording.
   */
  public static final String ID = "id";

  /**
   * Registers clicks for the target entity, both relation field combos, the OK button and the
   * operation name field; click acts only on BTNOK and OPERATIONNAME.
   */
  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    this.addClickListeners(new String[] {TARGETENTITY, SRCFIELD, TARGETFIELD, BTNOK, OPERATIONNAME});
  }

  /*
   * (non-Javadoc)
   * 
   * @see kd.bos.form.plugin.AbstractFormPlugin#afterCreateNewData(java.util.EventObject)
   */
  @Override
  public void afterCreateNewData(EventObject e) {

    // A non-empty "config" parameter means an existing definition is being reopened; its keys
    // match the JSON built by getCloseData, such as entityrange, evententity and filtergridap.
    FormShowParameter showParameter = this.getView().getFormShowParameter();
    String config = (String) showParameter.getCustomParam("config");
    FilterGrid filterGrid = this.getControl(FILTERGRIDAP);
    if (isNotEmpty(config)) {
      // 二次打开已有的实体事件定义，将JSON字符串转换为对象
      Map<String, Object> data = SerializationUtils.fromJsonString(config, Map.class);
      // 过滤条件
      String filterGridJson = (String) data.get(FILTERGRIDAP);
      if (isNotEmpty(filterGridJson)) {
        // The filter is parked in the page cache rather than set here; afterBindData applies it to
        // the grid once data binding is done.
        this.getPageCache().put(FILTERGRIDAP, filterGridJson);
      }
      // 影响实体
      String entityRange = (String) data.get(ENTITYRANGE);
      // 事件实体
      String eventEntity = (String) data.get(EVENTENTITY);
      this.getModel().setValue(EVENTENTITY, eventEntity);
      this.getModel().setValue(ENTITYRANGE, entityRange);
      this.getModel().setValue(OPERATION, data.get(OPERATION));
      this.getModel().setValue(OPERATIONNAME, data.get(OPERATIONNAME));
      // For the current-entity range the target and relation controls are hidden and the filter is
      // built on the event entity's fields.
      if (ENTITYRANGE_CURRENTENTITY.equals(entityRange)) {
        // 当前实体时
        this.getView().setVisible(false, new String[] {TARGETENTITY, RELATIONTYPE, CUSTOMRELATIONPANEL});
        filterGrid.setEntityNumber(eventEntity);
      } else {
        // 目标实体
        String targetEntity = (String) data.get(TARGETENTITY);
        this.getModel().setValue(TARGETENTITY, targetEntity);
        String targetEntityNumber = targetEntity;
        // For any other range the filter grid works on the target entity's fields.
        filterGrid.setEntityNumber(targetEntityNumber);
        // 关系类型
        Object relationType = data.get(RELATIONTYPE);
        this.getModel().setValue(RELATIONTYPE, relationType);
        String srcEntityNumber = eventEntity;
        // Custom up: the event entity supplies the field combo (SRCFIELD) and the target entity
        // the key combo (TARGETFIELD); the combos are built first so the restored selections have
        // matching items.
        if (RELATIONTYPE_CUSTOMUP.equals(relationType)) {
          this.chanageCustomRelationCfg(srcEntityNumber, targetEntityNumber, SRCFIELD, TARGETFIELD);
          this.getModel().setValue(SRCFIELD, data.get(SRCFIELD));
          this.getModel().setValue(TARGETFIELD, data.get(TARGETFIELD));
        } else if (RELATIONTYPE_CUSTOMDOWN.equals(relationType)) {
          // Custom down swaps the roles: the target entity supplies the field combo (TARGETFIELD)
          // and the event entity the key combo (SRCFIELD).
          this.chanageCustomRelationCfg(targetEntityNumber, srcEntityNumber, TARGETFIELD, SRCFIELD);
          this.getModel().setValue(SRCFIELD, data.get(SRCFIELD));
          this.getModel().setValue(TARGETFIELD, data.get(TARGETFIELD));
        } else {
          // BOTP relation types need no field mapping, so the custom panel stays hidden.
          this.getView().setVisible(false, new String[] {CUSTOMRELATIONPANEL});
        }
        this.getModel().setValue(RELATIONDESC, data.get(RELATIONDESC));
        this.getModel().setValue(OPERATION, data.get(OPERATION));
        this.getModel().setValue(OPERATIONNAME, data.get(OPERATIONNAME));
      }
    } else {
      // 初始化时只可以选择当前实体
      String eventEntity = (String) showParameter.getCustomParam("entity");
      this.getView().setVisible(false, new String[] {TARGETENTITY, RELATIONTYPE});
      this.getModel().setValue(EVENTENTITY, eventEntity);
      this.getView().setVisible(false, new String[] {CUSTOMRELATIONPANEL});
      this.getView().setEnable(true, new String[] {FILTERGRIDAP});
      filterGrid.setEntityNumber(eventEntity);
    }
    // Runs after all values are set so the description reflects the restored or initial state.
    this.setRelationDescription();
  }

  /*
   * (non-Javadoc)
   * 
   * @see kd.bos.form.plugin.AbstractFormPlugin#afterBindData(java.util.EventObject)
   */
  @Override
  public void afterBindData(EventObject e) {
    super.afterBindData(e);
    // 设置过滤条件
    String filterGridJson = this.getPageCache().get(FILTERGRIDAP);
    // Only present when afterCreateNewData reopened a definition that had a saved filter.
    if (isNotEmpty(filterGridJson)) {
      FilterGrid filterGrid = this.getControl(FILTERGRIDAP);
      FilterCondition filterCondition = SerializationUtils.fromJsonString(filterGridJson, FilterCondition.class);
      filterGrid.SetValue(filterCondition);
      // Removed after use so a later afterBindData does not apply the saved filter again.
      this.getPageCache().remove(FILTERGRIDAP);
    }
  }

  /**
   * 改变关系定义下拉项
   * 
   * @param downEntity
   *          下游实体
   * @param upEntity
   *          上游实体
   * @param downControl
   *          下游字段编辑框名称
   * @param upControl
   *          上游字段编辑框名称
   */
  private void chanageCustomRelationCfg(String downEntity, String upEntity, String downControl, String upControl) {
    // 更改上游下拉
    List<ComboItem> items = new ArrayList<>();
    // The primary key option (value "id") is added to the key combo in every branch below.
    ComboItem pkItem = new ComboItem(new LocaleString(
        ResManager.loadKDString("业务主键", "EntityRelationshipPlugin_0", "bos-bec-formplugin")), ID);
    ComboItem billNoItem = null;
    MainEntityType upentityType = EntityMetadataCache.getDataEntityType(upEntity);
    // Basedata entities offer only the primary key; any other entity type is cast to a bill type
    // and also offers its bill number field when one is defined, giving items [id, bill number
    // field].
    if (!(upentityType instanceof BasedataEntityType)) {
      String billNo = ((BillEntityType) upentityType).getBillNo();
      if (!PluginUtil.isEmpty(billNo)) {
        billNoItem = new ComboItem(new LocaleString(
            ResManager.loadKDString("单据编码", "EntityRelationshipPlugin_26", "bos-bec-formplugin")),
            billNo);
        items.add(pkItem);
        items.add(billNoItem);
      } else {
        items.add(pkItem);
      }
    } else {
      items.add(pkItem);
    }

    // The key combo starts on the primary key, and its items are also cached as JSON under the
    // control's key.
    ComboEdit combEdit = this.getControl(upControl);
    combEdit.setComboItems(items);
    this.getModel().setValue(upControl, ID);
    this.getPageCache().put(upControl, SerializationUtils.toJsonString(items));
    combEdit.getView().updateView();

    // 更改下游下拉
    MainEntityType entityType = EntityMetadataCache.getDataEntityType(downEntity);
    // Scans every field of the down entity and collects those that can hold a key of the up
    // entity; the parent checks below handle fields on entries and subentries.
    Collection<IDataEntityProperty> values = entityType.getAllFields().values();
    List<ComboItem> downItems = new ArrayList<>();
    for (IDataEntityProperty prop : values) {
      // 收集整数、主键和单行文本字段的字段名
      if ((prop instanceof BigIntProp)
          || (prop instanceof PKFieldProp)
          || ((prop instanceof TextProp) && !(prop instanceof TextAreaProp)
              && !(prop instanceof MuliLangTextProp))) {
        Object parent = prop.getParent();
        StringBuilder perfix = new StringBuilder();
        // The combo value is a dotted path: a field qty on entry entryentity becomes
        // "entryentity.qty", on subentry sub of that entry "entryentity.sub.qty"; header fields
        // keep their bare name.
        if (parent instanceof EntryType) {
          EntryType et = (EntryType) parent;
          perfix.append(et.getName()).append('.');
        } else if (parent instanceof SubEntryType) {
          SubEntryType set = (SubEntryType) parent;
          EntryType et = (EntryType) set.getParent();
          perfix.append(et.getName()).append('.').append(set.getName()).append('.');
        }
        perfix.append(prop.getName());
        ComboItem tmp = new ComboItem(prop.getDisplayName(), perfix.toString());
        downItems.add(tmp);
        // 基础资料字段的基础资料类型同上游实体匹配时，添加下拉项
      } else if (prop instanceof BasedataProp) {
        BasedataProp bp = (BasedataProp) prop;
        String entityNumber = bp.getBaseEntityId();
        if (upEntity.equals(entityNumber)) {
          Object parent = prop.getParent();
          StringBuilder perfix = new StringBuilder();
          if (parent instanceof EntryType) {
            EntryType et = (EntryType) parent;
            perfix.append(et.getName()).append('.');
          } else if (parent instanceof SubEntryType) {
            SubEntryType set = (SubEntryType) parent;
            EntryType et = (EntryType) set.getParent();
            perfix.append(et.getName()).append('.').append(set.getName()).append('.');
          }
          perfix.append(prop.getName());
          ComboItem tmp = new ComboItem(prop.getDisplayName(), perfix.toString());
          downItems.add(tmp);
        }
      }
    }
    // 将表体字段下拉框放入下拉控件
    ComboEdit combEditDown = this.getControl(downControl);
    combEditDown.setComboItems(downItems);

    // 无下拉可设定时，将错误提示信息放入页面缓存
    if (downItems.isEmpty()) {
      String result = String.format(
          ResManager.loadKDString("%s中没有%s类型的字段，不能定义该关系类型。", "EntityRelationshipPlugin_1", "bos-bec-formplugin"),
          entityType.getDisplayName(), EntityMetadataCache.getDataEntityType(upEntity).getDisplayName());
      this.getPageCache().put(String.format(ERROR_S, downControl), result);
      this.getPageCache().remove(downControl);
    } else {
      this.getPageCache().put(downControl, SerializationUtils.toJsonString(downItems));
      this.getPageCache().remove(String.format(ERROR_S, downControl));
    }

    combEditDown.getView().updateView();
  }

  /*
   * (non-Javadoc)
   * 
   * @see kd.bos.form.plugin.AbstractFormPlugin#propertyChanged(kd.bos.entity.datamodel.events.
   * PropertyChangedArgs)
   */
  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    // Relation type and event entity number are read once here for all the branches below.
    String propertyName = e.getProperty().getName();
    String relationType = (String) this.getModel().getValue(RELATIONTYPE);
    DynamicObject srcEntity = (DynamicObject) this.getModel().getValue(EVENTENTITY);
    String eventEntityNumber = srcEntity.getString(NUMBER);
    // Changing the target clears the chosen operation, since the operation picker lists operations
    // of the target entity in the any-entity range.
    if (TARGETENTITY.equals(propertyName)) {
      this.getModel().setValue(OPERATION, "");
      this.getModel().setValue(OPERATIONNAME, "");
      DynamicObject entity = (DynamicObject) this.getModel().getValue(TARGETENTITY);
      FilterGrid filterGrid = this.getControl(FILTERGRIDAP);
      // 切换目标实体时清除以前的过滤条件
      filterGrid.SetValue(new ArrayList<>());
      if (entity != null) {
        this.getView().setEnable(true, new String[] {FILTERGRIDAP});
        String targetEntity = entity.getString(NUMBER);
        filterGrid.setEntityNumber(targetEntity);
        filterGrid.getView().updateView();
        // For custom relations the field and key combos are rebuilt against the new target, with
        // the same role split as afterCreateNewData.
        if (RELATIONTYPE_CUSTOMDOWN.equals(relationType)) {
          this.getView().setVisible(true, new String[] {CUSTOMRELATIONPANEL});
          this.chanageCustomRelationCfg(targetEntity, eventEntityNumber, TARGETFIELD, SRCFIELD);
        } else if (RELATIONTYPE_CUSTOMUP.equals(relationType)) {
          this.getView().setVisible(true, new String[] {CUSTOMRELATIONPANEL});
          this.chanageCustomRelationCfg(eventEntityNumber, targetEntity, SRCFIELD, TARGETFIELD);
        }
      } else {
        // 任意实体下目标实体为空时，过滤条件改用事件实体
        if (ENTITYRANGE_ANYENTITY.equals(this.getModel().getValue(ENTITYRANGE))) {
          filterGrid.setEntityNumber(eventEntityNumber);
          filterGrid.getView().updateView();
        }
      }
      this.setRelationDescription();
    } else if (RELATIONTYPE.equals(propertyName)) {
      DynamicObject tarEntity = (DynamicObject) this.getModel().getValue(TARGETENTITY);
      if (tarEntity == null) {
        return;
      }
      String targetEntity = tarEntity.getString(NUMBER);
      FieldEdit srcfield = this.getControl(SRCFIELD);
      // Both field combos become mandatory and are reset, so a field picked under the previous
      // relation type is not carried over.
      srcfield.setMustInput(Boolean.TRUE);
      FieldEdit operationField = this.getControl(TARGETFIELD);
      operationField.setMustInput(Boolean.TRUE);
      this.getModel().setValue(SRCFIELD, "");
      this.getModel().setValue(TARGETFIELD, "");

      // relationType was read from the model after the change, so it already holds the new value.
      switch (relationType) {
        case RELATIONTYPE_UPSTREAM:
        case RELATIONTYPE_DOWNSTREAM:
          this.getView().setVisible(false, new String[] {CUSTOMRELATIONPANEL});
          break;
        case RELATIONTYPE_CUSTOMDOWN:
          this.getView().setVisible(true, new String[] {CUSTOMRELATIONPANEL});
          if (isNotEmpty(targetEntity)) {
            this.chanageCustomRelationCfg(targetEntity, eventEntityNumber, TARGETFIELD, SRCFIELD);
          }
          break;
        case RELATIONTYPE_CUSTOMUP:
          this.getView().setVisible(true, new String[] {CUSTOMRELATIONPANEL});
          if (isNotEmpty(targetEntity)) {
            this.chanageCustomRelationCfg(eventEntityNumber, targetEntity, SRCFIELD, TARGETFIELD);
          }
          break;
        default:
          break;
      }
      this.setRelationDescription();
    } else if (SRCFIELD.equals(propertyName) || TARGETFIELD.equals(propertyName)) {
      this.setRelationDescription();
    } else if (ENTITYRANGE.equals(propertyName)) {
      String entityRange = (String) this.getModel().getValue(ENTITYRANGE);
      this.getModel().setValue(OPERATION, "");
      this.getModel().setValue(OPERATIONNAME, "");
      // 影响实体为当前实体时，清空并隐藏目标实体相关配置
      if (ENTITYRANGE_CURRENTENTITY.equals(entityRange)) {
        this.getView().setEnable(true, new String[] {FILTERGRIDAP});
        this.getView().setVisible(false, new String[] {CUSTOMRELATIONPANEL});
        this.getModel().setValue(TARGETENTITY, null);
        this.getModel().setValue(TARGETFIELD, "");
        this.getModel().setValue(SRCFIELD, "");
        this.getModel().setValue(RELATIONTYPE, "");
        this.getView().setVisible(false, new String[] {TARGETENTITY, RELATIONTYPE});
        FilterGrid filterGrid = this.getControl(FILTERGRIDAP);
        filterGrid.SetValue(Collections.emptyList());
        filterGrid.setEntityNumber(eventEntityNumber);
        filterGrid.getView().updateView();
      } else {
        // In the any-entity range the filter stays disabled until a target is picked; the
        // TARGETENTITY branch then enables it and points it at the target.
        this.getView().setEnable(false, new String[] {FILTERGRIDAP});
        this.getView().setVisible(true, new String[] {TARGETENTITY, RELATIONTYPE});
        FilterGrid filterGrid = this.getControl(FILTERGRIDAP);
        filterGrid.SetValue(Collections.emptyList());
      }
      this.setRelationDescription();
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see kd.bos.form.plugin.AbstractFormPlugin#click(java.util.EventObject)
   */
  @Override
  public void click(EventObject evt) {
    Control control = (Control) evt.getSource();
    String key = control.getKey();
    // OK builds the result through getCloseData; a validation message is shown for 3000 ms and the
    // dialog stays open, otherwise the JSON goes back to the parent form and the dialog closes.
    if (BTNOK.equals(key)) {
      JSONObject json = this.getCloseData();
      String errorInfo = json.getString(ERRORINFO);
      if (isNotEmpty(errorInfo)) {
        this.getView().showTipNotification(errorInfo, 3000);
      } else {
        this.getView().returnDataToParent(json);
        this.getView().close();
      }

    } else if (OPERATIONNAME.equals(key)) {
      // The picker lists operations of the target entity in the any-entity range and of the event
      // entity otherwise, passed as context.nodeProperties.formKey.
      String entityRange = (String) this.getModel().getValue(ENTITYRANGE);
      String formKey = "";
      if (ENTITYRANGE_ANYENTITY.equals(entityRange)) {
        DynamicObject entity = (DynamicObject) this.getModel().getValue(TARGETENTITY);
        // In the any-entity range the picker needs a target entity, so it does not open without
        // one.
        if (entity == null) {
          this.getView().showTipNotification(
              ResManager.loadKDString("请先选择目标实体。", "EntityRelationshipPlugin_2", "bos-bec-formplugin"), 3000);
          return;
        }
        formKey = entity.getString(NUMBER);
      } else {
        DynamicObject entity = (DynamicObject) this.getModel().getValue(EVENTENTITY);
        formKey = entity.getString(NUMBER);
      }
      FormShowParameter parameter = new FormShowParameter();
      // The callback id OPERATION routes the picker's result to closedCallBack.
      parameter.setCloseCallBack(new CloseCallBack(this, OPERATION));
      parameter.setFormId("wf_formoperation");
      parameter.getOpenStyle().setShowType(ShowType.Modal);
      parameter.setHasRight(true);
      parameter.getCustomParams().put("isIgnoreLicense", Boolean.TRUE);
      Map<String, Object> context = new HashMap<>();
      Map<String, Object> nodeProperties = new HashMap<>();
      nodeProperties.put("formKey", formKey);
      context.put("nodeProperties", nodeProperties);
      parameter.setCustomParam("context", context);
      this.getView().showForm(parameter);
    }
  }

  /**
   * 获取关闭时传递的json
   * 
   * @return
   */
  public JSONObject getCloseData() {
    // Validation stops at the first problem and returns JSON whose errorInfo holds the message;
    // callers check errorInfo before using the other keys.
    String errorInfo = "";
    JSONObject json = new JSONObject();
    String entityRange = (String) this.getModel().getValue(ENTITYRANGE);
    json.put(ENTITYRANGE, entityRange);

    // Target entity, relation type and, for custom relations, both fields are validated only for
    // the any-entity range.
    if (ENTITYRANGE_ANYENTITY.equals(entityRange)) {
      DynamicObject targetEntity = (DynamicObject) this.getModel().getValue(TARGETENTITY);
      if (targetEntity == null) {
        json.put(ERRORINFO,
            ResManager.loadKDString("请选择目标实体。", "EntityRelationshipPlugin_3", "bos-bec-formplugin"));
        return json;
      }
      String relationType = (String) this.getModel().getValue(RELATIONTYPE);
      if (StringUtils.isEmpty(relationType)) {
        json.put(ERRORINFO,
            ResManager.loadKDString("请选择关系类型。", "EntityRelationshipPlugin_4", "bos-bec-formplugin"));
        return json;
      } else {
        json.put(RELATIONTYPE, relationType);
      }

      if (RELATIONTYPE_CUSTOMDOWN.equals(relationType) || RELATIONTYPE_CUSTOMUP.equals(relationType)) {
        // The stored error belongs to the field combo: SRCFIELD for custom up, TARGETFIELD for
        // custom down; it is acted on only after both fields pass the blank checks.
        if (RELATIONTYPE_CUSTOMUP.equals(relationType)) {
          errorInfo = this.getPageCache().get(String.format(ERROR_S, SRCFIELD));
        } else {
          errorInfo = this.getPageCache().get(String.format(ERROR_S, TARGETFIELD));
        }
        String srcField = (String) this.getModel().getValue(SRCFIELD);
        String targetField = (String) this.getModel().getValue(TARGETFIELD);
        // srcfield is checked before targetfield, so only the first missing one is reported.
        if (StringUtils.isBlank(srcField)) {
          json.put(ERRORINFO,
              ResManager.loadKDString("请选择当前实体字段。", "EntityRelationshipPlugin_5", "bos-bec-formplugin"));
          return json;
        }
        if (StringUtils.isBlank(targetField)) {
          json.put(ERRORINFO,
              ResManager.loadKDString("请选择目标实体字段。", "EntityRelationshipPlugin_6", "bos-bec-formplugin"));
          return json;
        }
        json.put(SRCFIELD, srcField);
        json.put(TARGETFIELD, targetField);
      }
      // A cached field-combo error, such as no suitable field in the down entity, blocks saving
      // and is wrapped in the redefine message.
      if (this.isNotEmpty(errorInfo)) {
        json.put(ERRORINFO, String.format(
            ResManager.loadKDString("%s，请重新定义。", "EntityRelationshipPlugin_7", "bos-bec-formplugin"), errorInfo));
        return json;
      }
      // Entities are stored by primary key value rather than by number.
      json.put(TARGETENTITY, targetEntity.getPkValue());
    }

    DynamicObject eventEntity = (DynamicObject) this.getModel().getValue(EVENTENTITY);
    String operation = (String) this.getModel().getValue(OPERATION);
    // An operation is required in every range; without one a tip is shown at once and errorInfo is
    // set in the result.
    if (isNotEmpty(operation)) {
      json.put(EVENTENTITY, eventEntity.getPkValue());
      json.put(OPERATION, operation);
      json.put(OPERATIONNAME, this.getModel().getValue(OPERATIONNAME));
      json.put(RELATIONDESC, this.getModel().getValue(RELATIONDESC));
      // 过滤条件
      FilterGrid filterGrid = this.getControl(FILTERGRIDAP);
      FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
      // The filter is stored as a JSON string, the form that afterCreateNewData reads from
      // filtergridap and afterBindData deserializes into a FilterCondition.
      json.put(FILTERGRIDAP, SerializationUtils.toJsonString(filterCondition));
    } else {
      this.getView().showTipNotification(
          ResManager.loadKDString("请选择要执行的操作。", "EntityRelationshipPlugin_8", "bos-bec-formplugin"));
      json.put(ERRORINFO,
          ResManager.loadKDString("请选择要执行的操作。", "EntityRelationshipPlugin_8", "bos-bec-formplugin"));
    }

    return json;
  }

  /*
   * (non-Javadoc)
   * 
   * @see kd.bos.form.plugin.AbstractFormPlugin#closedCallBack(kd.bos.form.events.ClosedCallBackEvent)
   */
  @Override
  public void closedCallBack(ClosedCallBackEvent event) {
    String callBackID = event.getActionId();
    // The picker returns a map holding the operation's name and number; a null result leaves the
    // current operation unchanged.
    if (OPERATION.equals(callBackID)) {
      Object returnData = event.getReturnData();
      if (returnData != null) {
        Map<String, Object> data = (Map<String, Object>) returnData;
        this.getModel().setValue(OPERATIONNAME, data.get("name"));
        this.getModel().setValue(OPERATION, data.get(NUMBER));
      }
    }
  }

  /**
   * Treats null and whitespace-only strings as empty, e.g. "  " gives false.
   */
  public boolean isNotEmpty(String str) {
    return str != null && !"".equals(str.trim());
  }

  /**
   * 关系详情描述
   */
  public void setRelationDescription() {
    // Rebuilds RELATIONDESC from the current model and page cache each time it is called; nothing
    // from the previous text is kept.
    String entityRange = (String) this.getModel().getValue(ENTITYRANGE);
    // 执行当前实体操作
    if (ENTITYRANGE_CURRENTENTITY.equals(entityRange)) {
      this.getModel().setValue(RELATIONDESC,
          ResManager.loadKDString("执行当前实体的操作。", "EntityRelationshipPlugin_9", "bos-bec-formplugin"));
      return;
    }
    // 执行目标实体操作：XXX 关系：*是*的BOTP上游实体/BOTP下游实体/自定义上游实体/自定义下游实体。
    StringBuilder sb = new StringBuilder();
    sb.append(ResManager.loadKDString("执行目标实体操作。", "EntityRelationshipPlugin_10", "bos-bec-formplugin"));
    DynamicObject eventEntity = (DynamicObject) this.getModel().getValue(EVENTENTITY);
    String srcEntityName = EntityMetadataCache.getDataEntityType(eventEntity.getString(NUMBER))
        .getDisplayName().getLocaleValue();
    DynamicObject targetEntity = (DynamicObject) this.getModel().getValue(TARGETENTITY);
    String targetEntityName = "";
    // Without a target the name stays empty, so only the leading sentence is written.
    if (targetEntity != null) {
      targetEntityName = EntityMetadataCache
          .getDataEntityType(targetEntity.getString(NUMBER)).getDisplayName().getLocaleValue();
    }

    String relationType = (String) this.getModel().getValue(RELATIONTYPE);
    // The relation clause needs both a target name and a relation type.
    if (isNotEmpty(targetEntityName) && isNotEmpty(relationType)) {
      String srcField = (String) this.getModel().getValue(SRCFIELD);
      String targetField = (String) this.getModel().getValue(TARGETFIELD);
      sb.append(ResManager.loadKDString("关系描述：", "EntityRelationshipPlugin_11", "bos-bec-formplugin"))
          .append(targetEntityName)
          .append(ResManager.loadKDString("是", "EntityRelationshipPlugin_12", "bos-bec-formplugin"))
          .append(srcEntityName)
          .append(ResManager.loadKDString("的", "EntityRelationshipPlugin_13", "bos-bec-formplugin"));
      String errorInfo;
      switch (relationType) {
        case RELATIONTYPE_UPSTREAM: {
          sb.append(ResManager.loadKDString("BOTP上游实体", "EntityRelationshipPlugin_14",
              "bos-bec-formplugin"));
          break;
        }
        case RELATIONTYPE_DOWNSTREAM: {
          sb.append(ResManager.loadKDString("BOTP下游实体", "EntityRelationshipPlugin_15",
              "bos-bec-formplugin"));
          break;
        }
        case RELATIONTYPE_CUSTOMDOWN: {
          sb.append(ResManager.loadKDString("自定义下游实体", "EntityRelationshipPlugin_16",
              "bos-bec-formplugin"));

          // A cached error for the field combo replaces the field mapping clause, so the
          // description states why the relation cannot be defined.
          errorInfo = this.getPageCache().get(String.format(ERROR_S, TARGETFIELD));
          if (isNotEmpty(errorInfo)) {
            sb.append(
                ResManager.loadKDString("，但是", "EntityRelationshipPlugin_17",
                    "bos-bec-formplugin"))
                .append(errorInfo);
            break;
          }

          // The mapping clause is added only once both fields are chosen.
          if (!isNotEmpty(srcField) || !isNotEmpty(targetField)) {
            break;
          }
          // The field value is a path such as "entryentity.qty", and its caption is looked up in
          // the item list cached by chanageCustomRelationCfg; with no match the caption stays
          // empty and the bill-number wording is used.
          String itemStr = this.getPageCache().get(TARGETFIELD);
          List<ComboItem> items = SerializationUtils.fromJsonStringToList(itemStr, ComboItem.class);
          // 目标实体字段名
          String targetFieldName = "";
          for (ComboItem item : items) {
            if (targetField.equals(item.getValue())) {
              targetFieldName = item.getCaption().getLocaleValue();
              break;
            }
          }
          // The key side (SRCFIELD here) decides the wording: "id" gives the ID text, any other
          // value, such as a bill number field, gives the bill-number text.
          if (isNotEmpty(targetFieldName) && ID.equals(srcField)) {
            sb.append('，')
                .append(targetEntityName)
                .append(ResManager.loadKDString("的", "EntityRelationshipPlugin_18",
                    "bos-bec-formplugin"))
                .append(targetFieldName)
                .append(ResManager.loadKDString("等于", "EntityRelationshipPlugin_19",
                    "bos-bec-formplugin"))
                .append(srcEntityName)
                .append(ResManager.loadKDString("的ID", "EntityRelationshipPlugin_20",
                    "bos-bec-formplugin"));
          } else {
            sb.append('，')
                .append(targetEntityName)
                .append(ResManager.loadKDString("的", "EntityRelationshipPlugin_18",
                    "bos-bec-formplugin"))
                .append(targetFieldName)
                .append(ResManager.loadKDString("等于", "EntityRelationshipPlugin_19",
                    "bos-bec-formplugin"))
                .append(srcEntityName)
                .append(ResManager.loadKDString("的单据编码", "EntityRelationshipPlugin_27",
                    "bos-bec-formplugin"));
          }

          break;
        }
        case RELATIONTYPE_CUSTOMUP: {
          sb.append(ResManager.loadKDString("自定义上游实体", "EntityRelationshipPlugin_21",
              "bos-bec-formplugin"));

          // Custom up mirrors custom down with the roles swapped: the error and field captions
          // come from SRCFIELD, and TARGETFIELD is the key side.
          errorInfo = this.getPageCache().get(String.format(ERROR_S, SRCFIELD));
          if (isNotEmpty(errorInfo)) {
            sb.append(
                ResManager.loadKDString("，但是", "EntityRelationshipPlugin_22",
                    "bos-bec-formplugin"))
                .append(errorInfo);
            break;
          }

          if (!isNotEmpty(srcField) || !isNotEmpty(targetField)) {
            break;
          }
          String itemStr = this.getPageCache().get(SRCFIELD);
          List<ComboItem> items = SerializationUtils.fromJsonStringToList(itemStr, ComboItem.class);
          // 当前实体字段名
          String fieldName = "";
          for (ComboItem item : items) {
            if (srcField.equals(item.getValue())) {
              fieldName = item.getCaption().getLocaleValue();
              break;
            }
          }
          if (isNotEmpty(fieldName) && ID.equals(targetField)) {
            sb.append('，')
                .append(srcEntityName)
                .append(ResManager.loadKDString("的", "EntityRelationshipPlugin_23",
                    "bos-bec-formplugin"))
                .append(fieldName)
                .append(ResManager.loadKDString("等于", "EntityRelationshipPlugin_24",
                    "bos-bec-formplugin"))
                .append(targetEntityName)
                .append(ResManager.loadKDString("的ID", "EntityRelationshipPlugin_25",
                    "bos-bec-formplugin"));
          } else {
            sb.append('，')
                .append(srcEntityName)
                .append(ResManager.loadKDString("的", "EntityRelationshipPlugin_23",
                    "bos-bec-formplugin"))
                .append(fieldName)
                .append(ResManager.loadKDString("等于", "EntityRelationshipPlugin_24",
                    "bos-bec-formplugin"))
                .append(targetEntityName)
                .append(ResManager.loadKDString("的单据编码", "EntityRelationshipPlugin_27",
                    "bos-bec-formplugin"));
          }

          break;
        }
        default:
          break;
      }
    }
    // Also reached with no target or relation type set, in which case only the leading sentence is
    // stored.
    this.getModel().setValue(RELATIONDESC, sb.toString());
  }
}
