/*
 * Exports chosen workflow model rows, each with its three linked resource rows, to a
 * pretty-printed JSON file under the user's home directory, and imports such a JSON array from the
 * classpath back into models. Export queries wf_model, builds one map per row, fetches each of
 * bpmnxmlid, pngid and graphid through getResourceJson, then writes the file with writeToDisk.
 * Import parses the text with readFromDisk, copies each map into a new ModelEntityImpl with
 * setModelEntity, deletes any model with the same key, and saves the new one with its resources.
 * updateModelMapIds then rewrites the map's ids to those of the saved entity, so the returned list
 * carries new ids rather than the file's.
 */
package kd.bos.workflow.design.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.util.JSONUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityImpl;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

import org.apache.commons.io.FilenameUtils;

/**
 * 工作流模型的导入导出工具类
 * */
public class WFModelManagerUtil {

	/**
	 * Shared by all methods; IO failures are logged here as stack traces and not rethrown, except
	 * in importJson.
	 */
	private static Log logger = LogFactory.getLog(WFModelManagerUtil.class);

	/**
	 * 导出所选的工作流模型为JSON文件，返回文件路径
	 * @param ids 流程定义标识
	 * */
	public static String exportRecord(String[] ids) {
		// Stays empty when ids is null or empty or no row matches; once the name is built below it
		// is returned even if writeToDisk only logs a failure.
		String jsonName="";
		if (ids == null || ids.length < 1) {
			return jsonName;
		}
		List<Map<String, Object>> jsons = new ArrayList<>();
		ORM orm = ORM.create();

		// bpmnxmlid, pngid and graphid must stay in this list because the resource lookups read
		// them from each row; key feeds the file name.
		String fields = "id,key,name,description,orgunitid,entrabill,categoryid,version,deploymentid,bpmnxmlid,pngid,graphid,entrabillid,operation,parentprocid,type,creatorid,createdate,modifierid,modifydate";
		// Ids with no matching row are skipped silently, so only found rows reach the JSON.
		QFilter filter = new QFilter("id", "in", ids);

		QFilter[] qFilters = new QFilter[] { filter };

		DataSet modelDs = orm.queryDataSet("WfModleTest_wf_model", "wf_model", fields, qFilters, null);
		StringBuffer fileName = new StringBuffer();
		try {
			for (Iterator<Row> iter = modelDs.iterator(); iter.hasNext();) {
				Row row = iter.next();
				String fname = row.getString("key");
				// Blank keys fall back to processWithoutName, so the file name never has an empty
				// segment.
				fname = StringUtils.isBlank(fname) ? "processWithoutName" : fname;
				// Each key is followed by '_'; keys a and b give "a_b_", and the write step cuts
				// the last '_' to make a_b.json.
				fileName.append(fname).append('_');
				// These map keys must match what setModelEntity reads back, including category
				// from categoryid and the mixed-case entraBill and deploymentId.
				Map<String, Object> mdlMap = new HashMap<>(21);
				mdlMap.put("id", row.getString("id"));
				mdlMap.put("key", row.getString("key"));
				mdlMap.put("name", row.getString("name"));
				mdlMap.put("description", row.getString("description"));
				// Ids are stored as long; after the JSON round trip setModelEntity reads them as
				// Number.
				mdlMap.put("orgunitid", row.getLong("orgunitid"));
				mdlMap.put("entraBill", row.getString("entraBill"));
				mdlMap.put("category", row.getString("categoryid"));
				mdlMap.put("version", row.getString("version"));
				mdlMap.put("deploymentId", row.getString("deploymentId"));

				mdlMap.put("bpmnxmlid", row.getString("bpmnxmlid"));
				mdlMap.put("pngid", row.getString("pngid"));
				mdlMap.put("graphid", row.getString("graphid"));
				mdlMap.put("entrabillid", row.getString("entrabillid"));

				mdlMap.put("operation", row.getString("operation"));
				mdlMap.put("parentprocid", row.getString("parentprocid"));
				mdlMap.put("type", row.getString("type"));
				mdlMap.put("creatorid", row.getLong("creatorid"));
				mdlMap.put("modifierid", row.getLong("modifierid"));
				// setModelEntity reads both dates back by casting to Long, so the JSON form of a
				// Date must parse as a millisecond number.
				mdlMap.put("createdate", row.getDate("createdate"));
				mdlMap.put("modifydate", row.getDate("modifydate"));

				List<Map<String, Object>> resources = new ArrayList<>();
				// The three lookups match the bpmnxmlid, pngid, graphid order; a null column gives
				// a null id.
				resources.add(getResourceJson((String) mdlMap.get("bpmnxmlid")));
				resources.add(getResourceJson((String) mdlMap.get("pngid")));
				resources.add(getResourceJson((String) mdlMap.get("graphid")));
				mdlMap.put("resources", resources);
				jsons.add(mdlMap);
				resources = null;
				mdlMap = null;
			}
		} finally {
			// Closing in finally releases the DataSet even when reading a row throws.
			modelDs.close();
		}
		try {
			String json = JSONUtils.toString(jsons, true);
			// fileName is blank only when no row was read, so an empty result creates neither
			// directory nor file.
			if (StringUtils.isNotBlank(fileName)) {
				// mkdirs below also creates any missing parent directories on first use.
				String directory = FilenameUtils.normalize(System.getProperty("user.home")+"/exportJSON");				
				File fileAbovePath = new File(directory);
				if(!fileAbovePath.exists()){					
					fileAbovePath.mkdirs();	
				}
				jsonName = FilenameUtils.normalize(directory +"/" +fileName.substring(0,fileName.length()-1)+ ".json");
				writeToDisk(jsonName, json);
			}
		} catch (IOException e) {
			logger.error(WfUtils.getExceptionStacktrace(e));
		}
		return jsonName;
	}

	/**
	 * Returns null for a blank id, an empty map when no wf_resource row has that id, else the
	 * row's id, content, name, deploymentid and generated; a non-numeric id makes Long.valueOf
	 * throw NumberFormatException.
	 */
	private static Map<String, Object> getResourceJson(String id) {
		if (StringUtils.isBlank(id)) {
			return null;
		}
		ORM orm = ORM.create();
		String fields = "id,name,deploymentid,content,generated";
		QFilter filter = new QFilter("id", "=", Long.valueOf(id));

		QFilter[] qFilters = new QFilter[] { filter };

		DataSet rsDs = orm.queryDataSet("WfModleTest_wf_resource", "wf_resource", fields, qFilters, null);
		Map<String, Object> resourceMap = new HashMap<>();
		try {
			Iterator<Row> iter = rsDs.iterator();
			if (iter.hasNext()) {
				Row row = iter.next();
				resourceMap.put("id", row.getString("id"));
				resourceMap.put("content", row.getString("content"));
				resourceMap.put("name", row.getString("name"));
				resourceMap.put("deploymentid", row.getString("deploymentid"));
				// generated keeps its raw type; getResourceEntity later casts it to Boolean.
				resourceMap.put("generated", row.get("generated"));
			}
		} finally {
			rsDs.close();
		}
		return resourceMap;
	}

	/**
	 * Blank JSON writes nothing, and IO errors are logged, not thrown, so exportRecord still
	 * returns the path.
	 */
	private static void writeToDisk(String path, String json) {
		if (StringUtils.isBlank(json)) {
			return;
		}
		OutputStream fos = null;
		try {
			// The file is written to the path built by the caller.
			fos = Files.newOutputStream(Paths.get(path));
			// Files.newOutputStream with no options creates or truncates the file, so exporting
			// the same keys again overwrites it.
			fos.write(json.getBytes(StandardCharsets.UTF_8));
			fos.close();
		} catch (IOException e) {
			logger.error(WfUtils.getExceptionStacktrace(e));
		} finally {
			if (fos != null) {
				try {
					// A second close on an already closed stream has no effect, so this only
					// matters when write threw.
					fos.close();
				} catch (IOException e) {
					logger.error(WfUtils.getExceptionStacktrace(e));
				}
			}
		}
	}

	/**
	 * 根据文件内容，创建对应的流程定义模型
	 * @param fileName 文件名称
	 * */
	public static List<Map<String, Object>> importJson(String fileName) {
		// 从resource读取json
		List<Map<String, Object>> jsonItems = readFromDisk(fileName);
		// A null list from readFromDisk makes the loop throw; like any failure here it is logged
		// and rethrown.
		try {
			WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
			for (Map<String, Object> mdlMap : jsonItems) {
				ModelEntityImpl modelEntity = new ModelEntityImpl();
				// 复制ModelEntity属性
				setModelEntity(modelEntity, mdlMap);

				List<Map<String, Object>> resourceList = (List<Map<String, Object>>) mdlMap.get("resources");
				Map<String, Object> resources = new HashMap<>();
				// Resources are matched by the old ids held in the map: pngid content goes under
				// svg_xml, bpmnxmlid under graph_json, graphid under graph_xml; toString needs all
				// three ids present.
				resources.put("svg_xml", getResourceEntity(mdlMap.get("pngid").toString(), resourceList));
				resources.put("graph_json", getResourceEntity(mdlMap.get("bpmnxmlid").toString(), resourceList));
				resources.put("graph_xml", getResourceEntity(mdlMap.get("graphid").toString(), resourceList));
				// 判断key是否存在
				QFilter qFilter = new QFilter("key", "=", modelEntity.getKey());
				List<ModelEntity> models = wfService.getRepositoryService().findModelsByFilters(new QFilter[] { qFilter });
				// 删除key对应的数据
				if (models != null && models.size() > 0) {
					// Matching is by key alone and only the first match is deleted, so importing
					// the same file twice replaces the model instead of duplicating it.
					wfService.getRepositoryService().deleteModel(models.get(0).getId());
				}
				// 保存数据
				wfService.getRepositoryService().saveModel(modelEntity, resources);
				// 更新mapIds
				updateModelMapIds(mdlMap, modelEntity);
			}
		} catch (Exception e) {
			logger.error(WfUtils.getExceptionStacktrace(e));
			// The rethrow compiles without a throws clause because the try body throws only
			// unchecked exceptions.
			throw e;
		}
		// This is the list read from the file, with its ids rewritten to the saved model's.
		return jsonItems;
	}

	/**
	 * Reads the new ids from the entity, so it runs after saveModel.
	 */
	private static void updateModelMapIds(Map<String, Object> mdlMap, ModelEntityImpl entity) {
		List<Map<String, Object>> resourceList = (List<Map<String, Object>>) mdlMap.get("resources");
		// Old ids are captured before the map's id keys are overwritten at the end.
		String oldJsonId = mdlMap.get("bpmnxmlid").toString();
		String oldPngId = mdlMap.get("pngid").toString();
		String id = null;
		for(Map<String, Object> resource : resourceList){
			id = resource.get("id").toString();
			// Old bpmnxmlid maps to the new BPMNXMLID, old pngid to the new PNGID, and any other
			// id to the new graph id; old ids 1, 2, 3 with bpmnxmlid 1 and pngid 2 become those
			// three in order.
			resource.put("id", oldJsonId.equals(id) ? entity.getBPMNXMLID() : (oldPngId.equals(id) ? entity.getPNGID() : entity.getGraphId()));
		}
		mdlMap.put("id", entity.getId());
		mdlMap.put("bpmnxmlid", entity.getBPMNXMLID());
		mdlMap.put("pngid", entity.getPNGID());
		mdlMap.put("graphid", entity.getGraphId());
	}

	/**
	 * Returns the content of the last item whose id equals the given one, or the data of a fresh
	 * ResourceEntityImpl when id is blank or nothing matches; only getData() leaves the method.
	 */
	private static String getResourceEntity(String id, List<Map<String, Object>> resourceList) {
		ResourceEntityImpl resource = new ResourceEntityImpl();
		for (Map<String, Object> item : resourceList) {
			if (StringUtils.isNotBlank(id) && id.equals(item.get("id").toString())) {
				resource.setData((String) item.get("content"));
				resource.setContent(new LocaleString((String) item.get("content")));
				resource.setName((String) item.get("name"));
				resource.setCurrentLanguage(RequestContext.get().getLang().toString());
				// Every matching item needs a deploymentid, as toString is called on it.
				resource.setDeploymentId(WfUtils.normalizeId(item.get("deploymentid").toString()));
				resource.setDeleted((Boolean) item.get("generated"));
			}
		}
		return resource.getData();
	}

	/**
	 * The file's id, bpmnxmlid, pngid and graphid are not copied onto the entity.
	 */
	private static void setModelEntity(ModelEntityImpl modelEntity, Map<String, Object> mdlMap) {
		modelEntity.setKey((String) mdlMap.get("key"));
		modelEntity.setName((String) mdlMap.get("name"));
		modelEntity.setDescription((String) mdlMap.get("description"));
		// The parsed JSON holds these ids as Integer or, when too large for int, as Long; both are
		// read as long.
		long orgunitid = ((Number) mdlMap.get("orgunitid")).longValue();
		modelEntity.setOrgUnitId(orgunitid);
		modelEntity.setEntraBill((String) mdlMap.get("entraBill"));
		String entraBillId = (String) mdlMap.get("entrabillid");		
		// The application id is derived from the bill id through WfUtils, not read from the file.
		modelEntity.setApplicationId(WfUtils.getApplicationIdByBillId(entraBillId));
		// toString then Long.valueOf accepts the category as text or number, so "123" and 123 both
		// give 123L.
		modelEntity.setCategory(Long.valueOf(mdlMap.get("category").toString()));
		modelEntity.setVersion((String) mdlMap.get("version"));
		modelEntity.setDeploymentId(WfUtils.normalizeId(mdlMap.get("deploymentId").toString()));

		modelEntity.setEntraBillId(entraBillId);

		modelEntity.setOperation((String) mdlMap.get("operation"));
		modelEntity.setParentprocid(WfUtils.normalizeId(mdlMap.get("parentprocid").toString()));
		modelEntity.setType((String) mdlMap.get("type"));
		long creatorid = ((Number) mdlMap.get("creatorid")).longValue();
		modelEntity.setCreatorId(creatorid);
		long modifierid = ((Number) mdlMap.get("modifierid")).longValue();

		modelEntity.setModifierId(modifierid);
		modelEntity.setCreateDate(new Date((Long) mdlMap.get("createdate")));
		modelEntity.setModifyDate(new Date((Long) mdlMap.get("modifydate")));
	}

	/**
	 * 从类路径中读取JSON文件
	 * @param className 文件名称
	 * */
	public static List<Map<String, Object>> readFromDisk(String className) {
		// The name is resolved on the system class loader's classpath, not the file system, so
		// exported files must be on the classpath to import.
		InputStream in = null;
		BufferedReader reader = null;
		StringBuilder json = new StringBuilder();
		try {
			in = ClassLoader.getSystemResourceAsStream(className);
			// No charset is given, so the platform default charset decodes the file.
			reader = new BufferedReader(new InputStreamReader(in));
			String tempString = null;
			while ((tempString = reader.readLine()) != null) {
				// Line breaks are dropped, which parsing tolerates because whitespace between JSON
				// tokens is insignificant.
				json.append(tempString);
			}
			reader.close();
		} catch (IOException e) {
			logger.error(WfUtils.getExceptionStacktrace(e));
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e1) {
					logger.error(WfUtils.getExceptionStacktrace(e1));
				}
			}
		}

		List<Map<String, Object>> jsonItems = null;
		// Blank text or a parse failure leaves the result null.
		if (!StringUtils.isBlank(json)) {
			try {
				jsonItems = (List<Map<String, Object>>) JSONUtils.cast(json.toString(), List.class);
			} catch (IOException e) {
				logger.error(WfUtils.getExceptionStacktrace(e));
			}
		}
		return jsonItems;
	}
}
