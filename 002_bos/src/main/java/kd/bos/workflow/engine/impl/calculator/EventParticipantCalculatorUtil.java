/*
 * Computes user ids for an event's participants from a JSON list of specs, each with a "type" and
 * a "value". Person entries contribute comma-separated ids, while entity and event entries
 * evaluate ${value.id} against the object through ExpressionCalculatorUtil. Plugin entries are
 * merged and run once at the end through the remote IEventService.invokeEventPlugin with method
 * calcUserIds. All ids go into one set, so duplicates collapse and the returned order is not
 * fixed.
 */
package kd.bos.workflow.engine.impl.calculator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.bec.api.IEventService;
import kd.bos.bec.engine.EventDispatchContext;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.login.service.DispatchServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.exception.BECEngineException;

public class EventParticipantCalculatorUtil {

	public static final String VALUE = "value";
	private static final String ERRORDESCRIPTION = "Error while evaluating expression: ";

	/**
	 * Returns an empty list when returnDataList is empty.
	 */
	public static List<Long> participantCalculator(String returnDataList, DynamicObject obj, VariableScope scope,
			EventDispatchContext edContext) {
		HashSet<Long> userSet = new HashSet<Long>();
		if (!WfUtils.isEmpty(returnDataList)) {
			List<Map<String, Object>> participants = SerializationUtils.fromJsonString(returnDataList, List.class);
			Map<String, Object> pluginMap = new HashMap<String, Object>();
			Iterator<Map<String, Object>> iterator = participants.iterator();
			while (iterator.hasNext()) {
				Map<String, Object> participant = iterator.next();
				String type = (String) participant.get("type");
				if ("person".equals(type)) {
					// E.g. value "1001, 1002,,1001" yields 1001 and 1002; a non-numeric id throws
					// NumberFormatException.
					String[] ids = String.valueOf(participant.get(VALUE)).split(",");
					List<Long> list = new ArrayList<Long>();
					for (int j = 0; j < ids.length; j++) {
						String id = ids[j].trim();
						if (id.isEmpty() || list.contains(Long.valueOf(id))) {
							continue;
						}
						list.add(Long.valueOf(id));
					}
					userSet.addAll(list);
				} else if ("entity".equals(type)) {
					String entityValue = "${" + participant.get(VALUE) + ".id}";
					Object id = null;
					try {
						// Evaluation errors are wrapped with the failing expression; a list result
						// contributes only its first element.
						id = ExpressionCalculatorUtil.parseValue(obj, scope, entityValue,
								new HashMap<>());
					} catch (Exception e) {
						throw new BECEngineException(ERRORDESCRIPTION + entityValue, e);
					}
					if (id != null) {
						if (id instanceof List) {
							if (!((List<?>) id).isEmpty()) {
								id = ((List<?>) id).get(0);
								userSet.add(Long.valueOf(String.valueOf(id)));
							}
						} else {
							userSet.add(Long.valueOf(String.valueOf(id)));
						}
					}
				} else if ("event".equals(type)) {
					String eventValue = "${" + participant.get(VALUE) + ".id}";
					// Unlike the entity branch, exceptions here propagate unwrapped; every
					// non-null result goes through String.valueOf and Long.valueOf, and a list
					// again contributes only its first element.
					Object id = ExpressionCalculatorUtil.parseValue(obj, scope, eventValue,
							new HashMap<>());
					if (id instanceof String) {
						userSet.add(Long.valueOf(String.valueOf(id)));
					} else if (id instanceof Long) {
						userSet.add(Long.valueOf(String.valueOf(id)));
					} else if (id instanceof List) {
						if (!((List<?>) id).isEmpty()) {
							id = ((List<?>) id).get(0);
							userSet.add(Long.valueOf(String.valueOf(id)));
						}
					} else if (id != null) {
						userSet.add(Long.valueOf(String.valueOf(id)));
					}
				} else if ("Plugin".equals(type)) {
					// Several Plugin entries merge into one map, later keys overwriting earlier
					// ones, so at most one plugin call is made.
					pluginMap.putAll(participant);
				}
			}
			if ((pluginMap != null) && (!pluginMap.isEmpty())) {
				pluginCalculator(pluginMap, edContext, userSet);
			}
		}
		return new ArrayList<Long>(userSet);
	}

	@SuppressWarnings("unchecked")
	private static void pluginCalculator(Map<String, Object> pluginMap, EventDispatchContext edContext,
			HashSet<Long> userSet) {
		// "class" holds a JSON string that itself carries "appid" and the plugin "class".
		String plugin = (String) pluginMap.get("class");
		Map<String, Object> participantsMap = SerializationUtils.fromJsonString(plugin, Map.class);
		String appId = (String) participantsMap.get("appid");
		plugin = (String) participantsMap.get("class");
		KDBizEvent event = edContext.getEvent();
		// Without an appid, the app of the event's entity is used for entity events, otherwise
		// "wf".
		if (WfUtils.isEmpty(appId) && (event instanceof EntityEvent)) {
			String entityNumber = ((EntityEvent) event).getEntityNumber();
			MainEntityType dt = EntityMetadataCache.getDataEntityType(entityNumber);
			appId = dt.getAppId();
		} else if (WfUtils.isEmpty(appId)) {
			appId = "wf";
		}
		Object ids = DispatchServiceHelper.invokeBOSServiceByAppId(appId, IEventService.class.getSimpleName(),
				"invokeEventPlugin", new Object[] { plugin, "calcUserIds", new Object[] { edContext.getEvent() } });
		// Results that are not a List are ignored.
		if ((ids instanceof List)) {
			List<Long> idList = (List<Long>) ids;
			for (int i = 0; i < idList.size(); i++) {
				userSet.add(idList.get(i));
			}
		}
	}
}
