/*
 * Checks the mobile bill summaries referenced by workflow validation data and appends a
 * ValidationError for each problem found. validate sorts each summary string into one of two
 * formats: a value ending in "$" names a record of wf_mbillsummary_cfg, while a value shaped like
 * prefix_@_number names a record of bos_mobileformconfig. Each format is then checked by its own
 * method after one batch query, new format first. The record must exist, be enabled and name a
 * bill type, and every field key in its entry rows must exist on that bill's runtime entity
 * metadata, which getItems turns into a key lookup.
 */
package kd.bos.workflow.validation.validator.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataReader;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.bpmn.converter.util.CollectionUtils;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationDataCollator;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.ValidationInfo;
import kd.bos.workflow.validation.validator.DataValidatorImpl;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

public class BillSummaryValidator extends DataValidatorImpl {

	/**
	 * Property name used both as the query filter field and as the key for indexing the loaded
	 * records.
	 */
	private static final String NUMBER = "number";

	@Override
	public void validate(final ValidationDataCollator validationDataCollator, final List<ValidationError> errors) {
		final List<ValidationData> validationDatas = validationDataCollator.getSummarys();
		final List<ValidationData> oldValidationDatas = new ArrayList<>();
		final List<ValidationData> newValidationDatas = new ArrayList<>();
		final Set<String> oldBillSummary = new HashSet<>();
		final Set<String> newBillSummary = new HashSet<>();
		// When the collator holds no summaries, nothing is checked and no query runs.
		if (CollectionUtils.isNotEmpty(validationDatas)) {
			// 校验移动端单据摘要的合法性
			for (final ValidationData validationData : validationDatas) {
				final String billSummary = validationData.getBillSummary();
				// An empty summary counts as unset and produces no error.
				if (StringUtils.isEmpty(billSummary)) {
					continue;
				}
				// The "$" test comes first, so a value such as "x_@_y$" is handled as new format
				// with key "x_@_y". The set feeds the batch query, while the list keeps each
				// ValidationData so errors can be reported per item.
				if (billSummary.endsWith("$")) {// 区别旧的单据摘要
					newBillSummary.add(billSummary.substring(0, billSummary.length() - 1));
					newValidationDatas.add(validationData);
				} else {
					// A value with neither a trailing "$" nor "_@_" is ignored without an error.
					if (billSummary.indexOf("_@_") != -1) {
						final String[] split = billSummary.split("_@_");
						// String.split drops trailing empty parts. So "a_@_" gives one part and is
						// skipped, "_@_b" gives two and uses "b", and "a_@_b_@_c" gives three and
						// is skipped. Skipped values raise no error.
						if (split.length != 2) {
							continue;
						}
						oldBillSummary.add(split[1]);
						oldValidationDatas.add(validationData);
					}
				}
			}
			validateNewBillSummary(newValidationDatas, newBillSummary, errors);

			validateOldBillSummary(oldValidationDatas, oldBillSummary, errors);

		}
	}

	/**
	 * Validates old-format summaries against bos_mobileformconfig. validate only passes values
	 * that split into exactly two parts, so index 1 of the split below always exists.
	 */
	private void validateOldBillSummary(final List<ValidationData> oldValidationDatas, final Set<String> oldBillSummary,
			final List<ValidationError> errors) {
		final QFilter[] filters = new QFilter[] { new QFilter(NUMBER, "in", oldBillSummary) };
		final String selectFields = "number,enable,billtype,entryentity.fieldkey,entryentity.fieldname";

		final DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bos_mobileformconfig", selectFields,
				filters);

		// Indexes the loaded records by number. If two records share a number, the later one wins.
		final Map<String, DynamicObject> summaryInfos = new HashMap<>();
		if (dynamicObjects.length > 0) {
			for (final DynamicObject dynamicObject : dynamicObjects) {
				summaryInfos.put(dynamicObject.getString(NUMBER), dynamicObject);
			}
		}

		final String mobileDes = ResManager.loadKDString("移动单据摘要", "BillSummaryValidator_8", "bos-wf-engine");

		// One reader is reused for every item in the loop.
		final MetadataReader reader = new MetadataReader();

		for (final ValidationData validationData : oldValidationDatas) {
			final String billSummary = validationData.getBillSummary().split("_@_")[1];
			final DynamicObject summaryInfo = summaryInfos.get(billSummary);
			final ValidationInfo vInfo = validationData.getValidationInfo();
			final String info = vInfo.getInfo();

			// A missing record ends the checks for this item, because every later check reads it.
			if (summaryInfo == null) {
				final ValidationError validationError = ValidatorUtil.getValidationError(vInfo);

				final String info1 = ValidatorUtil.strConcat(info, mobileDes + "(" + billSummary + ")"
						+ ResManager.loadKDString("不存在", "BillSummaryValidator_1", "bos-wf-engine"));
				validationError.setInfo(info1);
				errors.add(validationError);
				continue;
			}

			final boolean enable = summaryInfo.getBoolean("enable");
			// A disabled record is reported, but checking goes on. One item can therefore yield
			// this error plus the field errors below.
			if (!enable) {
				final ValidationError validationError = ValidatorUtil.getValidationError(vInfo);
				final String info1 = ValidatorUtil.strConcat(info, mobileDes + "(" + billSummary + ")"
						+ ResManager.loadKDString("未启用", "BillSummaryValidator_2", "bos-wf-engine"));
				validationError.setInfo(info1);
				errors.add(validationError);
			}

			// billtype_id holds the value of the billtype reference loaded above. It is used as
			// the form number to find the entity metadata, so an empty value stops this item.
			String billNumber = summaryInfo.getString("billtype_id");
			if (StringUtils.isEmpty(billNumber)) {
				final ValidationError validationError = ValidatorUtil.getValidationError(vInfo);
				final String info1 = ValidatorUtil.strConcat(info, mobileDes + "(" + billSummary + ")"
						+ ResManager.loadKDString("单据不能为空", "BillSummaryValidator_3", "bos-wf-engine"));
				validationError.setInfo(info1);
				errors.add(validationError);
				continue;
			}

			final String entityId = reader.loadIdByNumber(billNumber, MetaCategory.Entity);
			final EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(entityId,
					MetaCategory.Entity);
			// The keys of the entity's items form the set that each configured field key must
			// belong to.
			final Map<String, EntityItem<?>> mapItems = getItems(entityMetadata);

			final DynamicObjectCollection fields = (DynamicObjectCollection) summaryInfo.get("entryentity");
			if (CollectionUtils.isNotEmpty(fields)) {
				for (final DynamicObject field : fields) {
					final String fieldKey = field.getString("fieldkey");
					// One error is added for each field key the entity lacks. The message marks
					// the summary as old and uses the plain fieldname value.
					if (mapItems.get(fieldKey) == null) {
						final ValidationError validationError = ValidatorUtil.getValidationError(vInfo);
						final String info1 = ValidatorUtil.strConcat(info,
								mobileDes + "(" + billSummary + ")" + "(" + ResManager.loadKDString("旧", "BillSummaryValidator_4", "bos-wf-engine")+")"+ResManager.loadKDString("字段 ", "BillSummaryValidator_5",
										"bos-wf-engine")
										+ field.getString("fieldname") + "(" + fieldKey + ")"
										+ ResManager.loadKDString("不存在", "BillSummaryValidator_1", "bos-wf-engine"));
						validationError.setInfo(info1);
						errors.add(validationError);
					}
				}
			}

		}
	}

	/**
	 * Validates new-format summaries against wf_mbillsummary_cfg with the same sequence of checks
	 * as the old format. The lookup key is the summary with its trailing "$" removed.
	 */
	private void validateNewBillSummary(final List<ValidationData> newValidationDatas, final Set<String> newBillSummary,
			final List<ValidationError> errors) {
		final QFilter[] filters = new QFilter[] { new QFilter(NUMBER, "in", newBillSummary) };
		final String selectFields = "number,enable,billtype,entryentity.fieldkey,entryentity.fieldname";

		final DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("wf_mbillsummary_cfg", selectFields,
				filters);

		final Map<String, DynamicObject> summaryInfos = new HashMap<>();
		if (dynamicObjects.length > 0) {
			for (final DynamicObject dynamicObject : dynamicObjects) {
				summaryInfos.put(dynamicObject.getString(NUMBER), dynamicObject);
			}
		}

		final String mobileDes = ResManager.loadKDString("移动单据摘要", "BillSummaryValidator_8", "bos-wf-engine");

		final MetadataReader reader = new MetadataReader();

		for (final ValidationData validationData : newValidationDatas) {
			final String billSummary = validationData.getBillSummary()
					.substring(0, validationData.getBillSummary().length() - 1);
			final DynamicObject summaryInfo = summaryInfos.get(billSummary);
			final ValidationInfo vInfo = validationData.getValidationInfo();
			final String info = vInfo.getInfo();

			if (summaryInfo == null) {
				final ValidationError validationError = ValidatorUtil.getValidationError(vInfo);

				final String info1 = ValidatorUtil.strConcat(info, mobileDes + "(" + billSummary + ")"
						+ ResManager.loadKDString("不存在", "BillSummaryValidator_1", "bos-wf-engine"));
				validationError.setInfo(info1);
				errors.add(validationError);
				continue;
			}

			final boolean enable = summaryInfo.getBoolean("enable");
			if (!enable) {
				final ValidationError validationError = ValidatorUtil.getValidationError(vInfo);
				final String info1 = ValidatorUtil.strConcat(info, mobileDes + "(" + billSummary + ")"
						+ ResManager.loadKDString("未启用", "BillSummaryValidator_2", "bos-wf-engine"));
				validationError.setInfo(info1);
				errors.add(validationError);
			}

			String billNumber = summaryInfo.getString("billtype_id");
			if (StringUtils.isEmpty(billNumber)) {
				final ValidationError validationError = ValidatorUtil.getValidationError(vInfo);
				final String info1 = ValidatorUtil.strConcat(info, mobileDes + "(" + billSummary + ")"
						+ ResManager.loadKDString("单据不能为空", "BillSummaryValidator_3", "bos-wf-engine"));
				validationError.setInfo(info1);
				errors.add(validationError);
				continue;
			}

			final String entityId = reader.loadIdByNumber(billNumber, MetaCategory.Entity);
			final EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(entityId,
					MetaCategory.Entity);
			final Map<String, EntityItem<?>> mapItems = getItems(entityMetadata);

			final DynamicObjectCollection fields = (DynamicObjectCollection) summaryInfo.get("entryentity");
			if (CollectionUtils.isNotEmpty(fields)) {
				for (final DynamicObject field : fields) {
					final String fieldKey = field.getString("fieldkey");
					if (mapItems.get(fieldKey) == null) {
						final ValidationError validationError = ValidatorUtil.getValidationError(vInfo);

						// Unlike the old format, the field name is read as a localized string
						// value.
						final String info1 = ValidatorUtil.strConcat(info, mobileDes + "(" + billSummary + ")"
								+ ResManager.loadKDString(" 字段 ", "BillSummaryValidator_6", "bos-wf-engine")
								+ field.getLocaleString("fieldname").getLocaleValue() + "(" + fieldKey + ")"
								+ ResManager.loadKDString("不存在", "BillSummaryValidator_1", "bos-wf-engine"));
						validationError.setInfo(info1);
						errors.add(validationError);
					}
				}
			}
		}

	}

	/**
	 * 获取bill的所有字段
	 */
	private Map<String, EntityItem<?>> getItems(final EntityMetadata entityMetadata) {
		// An item with a repeated key replaces the earlier one. The initial capacity only sizes
		// the map, which grows as needed.
		final Map<String, EntityItem<?>> mapItems = new HashMap<>(2);
		final List<EntityItem<?>> items = entityMetadata.getItems();
		for (final EntityItem<?> item : items) {
			mapItems.put(item.getKey(), item);
		}
		return mapItems;
	}

}
