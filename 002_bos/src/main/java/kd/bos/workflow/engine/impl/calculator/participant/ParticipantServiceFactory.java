/*
 * Hands out relation parsers by string key from a registry filled once when the lazily created
 * singleton is built. Each lookup creates a new parser instance by reflection. An empty key
 * throws, and an unknown key returns null.
 */
package kd.bos.workflow.engine.impl.calculator.participant;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.exception.WFErrorCode;

public class ParticipantServiceFactory {

	private static Log logger = LogFactory.getLog(ParticipantServiceFactory.class);

	/**
	 * Volatile, so the double-checked locking in getInstance publishes a fully constructed factory
	 * to other threads.
	 */
	private static volatile ParticipantServiceFactory instance = null;

	private final Map<String, Class<? extends IRelationParser>> participantServices = new HashMap<>();

	private ParticipantServiceFactory() {
		register();
	}

	private void register() {
		// "adminOrgService" is the only key registered, so it is the only key that can yield a
		// parser.
		participantServices.put("adminOrgService", AdminOrgRelationParser.class);
	}

	public static ParticipantServiceFactory getInstance() {
		if (instance == null) {
			synchronized (ParticipantServiceFactory.class) {
				if (instance == null) {
					instance = new ParticipantServiceFactory();
				}
			}
		}
		return instance;
	}

	public IRelationParser getRelationParser(String key) {
		logger.info("[participantParse]:解析类标识开始：" + key);
		if (WfUtils.isEmpty(key)) {
			throw new KDException(WFErrorCode.participantParseError(),
					new Object[] { ResManager.loadKDString("参与人协作类型计算实例化解析类异常，实例化类标识为空", "ParticipantServiceFactory_1",
							"bos-wf-engine", new Object[0]) });
		}
		Class<? extends IRelationParser> clazz = participantServices.get(key);
		if (clazz != null) {
			try {
				// Requires a public no-argument constructor on the registered class; any
				// reflection failure is rethrown as a KDException with the key appended to the
				// message.
				IRelationParser parser = clazz.newInstance();
				logger.info("[participantParse]:解析类标识完成：" + key);
				return parser;
			} catch (Exception e) {
				throw new KDException(WFErrorCode.participantParseError(),
						new Object[] {
								ResManager.loadKDString("参与人协作类型计算实例化解析类异常，实例化类标识：", "ParticipantServiceFactory_2",
										"bos-wf-engine", new Object[0]) + key });
			}

		}
		logger.info("[participantParse]:未找到对应的解析类：" + key);
		// Callers must handle null for keys that are not registered.
		return null;
	}

}
