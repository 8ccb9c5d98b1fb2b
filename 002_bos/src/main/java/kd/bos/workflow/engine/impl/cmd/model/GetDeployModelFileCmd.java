/*
 * Builds an export package for one workflow model as a DeployFile. getDeployModel fills a
 * DeployModel in a fixed order: the model row first, since later steps read its category, resource
 * id, bill entity number and key from it; then its category and possibly the parent category; then
 * the diagram resource, whose data text drives the final base-data scan; then the bill subject
 * registration. Missing categories or resources are only logged; a missing model throws.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;
import java.util.Set;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.bpmn.model.deploy.DeployModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.util.ImportExportProcessUtil;
import kd.bos.workflow.exception.WFIllegalArgumentException;

/**
 * 获取流程构造的文件包，由DeployFile构造
 *
 */
public class GetDeployModelFileCmd implements Serializable, Command<DeployFile> {

	private static final long serialVersionUID = 3818433633911856771L;
	
	protected static Log logger = LogFactory.getLog(GetDeployModelFileCmd.class);

	/**
	 * A primitive long, so an unset id is 0; execute rejects it when WfUtils.isEmpty reports it
	 * empty.
	 */
	private long modelId;
	
	private static final String FILE_SUFFIX = ".process";
	
	public GetDeployModelFileCmd(long modelId) {
		this.modelId = modelId;
	}

	/***
	 * 获取流程模型文件
	 */
	@Override
	public DeployFile execute(CommandContext commandContext) {
		
		if (WfUtils.isEmpty(modelId)) {
			throw new WFIllegalArgumentException(ResManager.loadKDString("流程模型modelId为空","GetDeployModelFileCmd_1","bos-wf-engine",new Object[0]));
		}

		return getDeployModel(modelId);
	}
	
	/**
	 * 构造流程模型的部署内容，导出文件包的文件名为编码+文件后缀，内容为数据包，由部署构件的数据，编码构成。
	 * 部署构件，流程模型，流程资源,单据主题业务注册,流程类别(菜单下的类别，被上级类别时，只取到2级,只有2级类别返回的数组长度为2，没有则为一个)
	 * @param id
	 * @return
	 */
	private DeployFile getDeployModel(Long id) {
		
		// Accumulates every entity that goes into the package; each load step adds to one of its
		// lists.
		DeployModel deploy = new DeployModel();

		//加载流程模型
		DynamicObject model = loadModel(id, deploy);

		//加载子流程类别和父流程类别
		loadCategory(deploy, model);

		//加载流程的资源bpmn信息
		Long bpmnxmlid = model.getLong("bpmnxmlid");
		String data = loadResource(deploy, bpmnxmlid);

		//加载流程的单据主题
		loadBillSubject(deploy, model);
		
		//加载基础数据
		loadBaseDatasForModel(deploy, data);
		
		String key = model.getString("key");
		// The file is named after the model key; for key "leave" it is "leave.process".
		return deploy.toDeployFile(key + FILE_SUFFIX);
	}

	private DynamicObject loadModel(Long id, DeployModel deploy) {
		DynamicObject[] models = BusinessDataReader.load(new Long[]{id},
				EntityMetadataCache.getDataEntityType("wf_model"), Boolean.TRUE);

		// Unlike the other load steps, a missing model row aborts the export with KDBizException.
		if (models == null || models.length == 0) {
			throw new KDBizException(ResManager.loadKDString("读取流程模型信息异常! ModelId: ","GetDeployModelFileCmd_2","bos-wf-engine",new Object[0]) + id);
		}

		DynamicObject model = models[0];
		deploy.getModels().add(model);

		return model;
	}

	private void loadCategory(DeployModel deploy, DynamicObject model) {

		// When the model has no category, id 0 is still looked up, and if that finds nothing only
		// an error is logged.
		Long categoryid = 0L;

		DynamicObject category = (DynamicObject)model.get("categoryid");

		if (category != null) {
			categoryid = category.getLong("id");
		}

		Long parentCategoryid = 0L;

		DynamicObject[] categories = BusinessDataReader.load(
				new Long[]{categoryid}, EntityMetadataCache.getDataEntityType("wf_processcagetory"), Boolean.FALSE);

		if (categories != null && categories.length == 1) {
			deploy.getCategories().add(categories[0]);

			// Only a leaf category has its parent exported as well, giving at most two category
			// levels in the package.
			boolean isleaf = categories[0].getBoolean("isleaf");
			if (isleaf) {
				parentCategoryid = categories[0].getLong("parentid");
			}

		} else {
			logger.error("读取流程子类别信息异常");
		}

		if (WfUtils.isNotEmpty(parentCategoryid)) {

			categories = BusinessDataReader.load(
					new Long[]{parentCategoryid}, EntityMetadataCache.getDataEntityType("wf_processcagetory"), Boolean.FALSE);

			if (categories != null && categories.length == 1) {
				deploy.getCategories().add(categories[0]);
			} else {
				logger.error("读取流程父类别信息异常");
			}
		}
	}

	private String loadResource(DeployModel deploy, Long bpmnxmlid) {

		// When the resource id is empty or the row is not found, the data stays empty and only an
		// error is logged, so the base-data scan below has no text to work from.
		String data = "";
		if (WfUtils.isNotEmpty(bpmnxmlid)) {
			DynamicObject resource = BusinessDataReader.loadSingle(bpmnxmlid, EntityMetadataCache.getDataEntityType("wf_resource"), Boolean.FALSE);

			if (resource != null) {
				data = resource.getString("data");
				deploy.getResources().add(resource);
			} else {
				logger.error("读取流程资源信息异常");
			}
		} else {
			logger.error("流程资源信息为空或缺少");
		}

		return data;
	}

	private void loadBillSubject(DeployModel deploy, DynamicObject model) {

		// Finds the bill subject registration whose entityNumber equals the model's entrabill
		// value; it is added only when one is found.
		DynamicObject billSubject = BusinessDataServiceHelper.loadSingle("wf_billsubjectmodel",
				"id,billId,billName,billSubject,entityNumber,formKey,formKeyName," ,
				new QFilter[]{
						new QFilter("entityNumber", "=", model.getString("entrabill"))});

		if (billSubject != null) {
			deploy.getBillSubject().add(billSubject);
		}
	}
	
	/**
	 * Scans the diagram data for referenced base data and fills the matching DeployModel lists.
	 */
	private void loadBaseDatasForModel(DeployModel deploy, String data){
		ImportExportProcessUtil.loadBaseDataForModel("wf_role", data, true, null, deploy.getRoles());
		ImportExportProcessUtil.loadBaseDataForModel("wf_orgtype", data, true, null, deploy.getOrgType());
		ImportExportProcessUtil.loadMobileBillSummaryForModel("bos_mobileformconfig", data, deploy.getMobileFormConfig());
		ImportExportProcessUtil.loadMobileBillSummaryForModel("wf_mbillsummary_cfg", data, deploy.getMobileBillSummaryCfg());
		// The audit comment ids found here are used for the group lookup on the next line, so
		// these two calls must stay in this order.
		Set<Long> auditCommentIds = ImportExportProcessUtil.loadCommonAuditCommentForModel("wf_commonauditcommenttree", data, deploy.getCommonAuditComment());
		ImportExportProcessUtil.loadAuditCommentGroupForSchemeOrModel("wf_auditcommentgroup", auditCommentIds, deploy.getAuditCommentGroup());
		// wf_expressionext也导出,标记mc_
		ImportExportProcessUtil.loadBaseDataForModel("wf_expressionext", data, false, "mc_", deploy.getExpressionExtension());
	}
}
