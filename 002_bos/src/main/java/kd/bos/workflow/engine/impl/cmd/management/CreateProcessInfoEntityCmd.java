package kd.bos.workflow.engine.impl.cmd.management;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessInfoEntity;

/**
 * Base of the commands that record a process (one per scheme) in wf_processinfo: the process info
 * row plus one detail row per designer shape, which the batch property setting lists and filters.
 * <p>
 * A default scheme is recorded with scheme type "model" (its resource holds the whole designer
 * json); any other scheme with "custom" (its resource holds a patch on the parent scheme). The
 * detail rows are always taken from the complete json given in the resource.
 */
public abstract class CreateProcessInfoEntityCmd implements Command<Void>, Serializable {

	private static final long serialVersionUID = 1L;

	public static final String SCHEMETYPE_MODEL = "model";
	public static final String SCHEMETYPE_CUSTOM = "custom";

	private static final String CHILD_SHAPES = "childShapes";
	private static final String PROPERTIES = "properties";

	/**
	 * Fills the scheme type and the detail rows of the process info from the resource data, and
	 * inserts it. A resource without data gives a process info without details.
	 */
	protected void createProcessInfo(CommandContext commandContext, ProcessInfoEntity processInfo, ResourceEntity resource) {
		DynamicObject info = processInfo.getDynamicObject();
		// isIsDefaultScheme alone decides the type; the data is handled the same way for both.
		info.set("schemeType", processInfo.isIsDefaultScheme() ? SCHEMETYPE_MODEL : SCHEMETYPE_CUSTOM);
		Date now = new Date();
		// Creation and modification get the same instant.
		info.set("createDate", now);
		info.set("modifyDate", now);
		String data = resource == null ? null : resource.getData();
		if (WfUtils.isNotEmpty(data)) {
			JSONObject model = JSON.parseObject(data);
			DynamicObjectCollection rows = info.getDynamicObjectCollection("details");
			// An entity without a details collection is inserted without rows.
			if (rows != null) {
				addDetails(rows, model.getJSONArray(CHILD_SHAPES));
			}
		}
		commandContext.getProcessInfoEntityManager().insert(processInfo);
	}

	/** One row per shape, sub-process contents included (depth first). */
	private void addDetails(DynamicObjectCollection rows, JSONArray shapes) {
		if (shapes == null) {
			return;
		}
		for (int i = 0; i < shapes.size(); i++) {
			JSONObject shape = shapes.getJSONObject(i);
			// A shape without a resourceId is skipped together with its nested shapes.
			if (shape == null || WfUtils.isEmpty(shape.getString("resourceId"))) {
				continue;
			}
			JSONObject stencil = shape.getJSONObject("stencil");
			String type = stencil == null ? null : stencil.getString("id");
			JSONObject props = shape.getJSONObject(PROPERTIES);
			// The row is added before properties are read, so a shape without properties gets only
			// its id and type.
			DynamicObject row = rows.addNew();
			row.set("activityid", shape.getString("resourceId"));
			row.set("activitytype", type);
			// The type name is the stencil id itself, and may be null.
			row.set("activitytypename", new LocaleString(type));
			if (props != null) {
				row.set("activityname", toLocaleString(props.get("name")));
				row.set("activitynumber", props.getString("number"));
				row.set("activityentityid", props.getString("entityNumber"));
			}
			// Depth first: [A{childShapes:[A1]}, B] gives rows A, A1, B.
			addDetails(rows, shape.getJSONArray(CHILD_SHAPES));
		}
	}

	/** The designer keeps a name either as text or as a map of language to text. */
	private static LocaleString toLocaleString(Object name) {
		LocaleString value = new LocaleString();
		// A json object is a Map here and gives one item per language, with null texts dropped.
		// Any other value is stored as its string, e.g. 5 as "5"; null gives an empty value.
		if (name instanceof Map) {
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) name).entrySet()) {
				if (entry.getValue() != null) {
					value.setItem(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
				}
			}
		} else if (name != null) {
			value.setLocaleValue(String.valueOf(name));
		}
		return value;
	}
}
