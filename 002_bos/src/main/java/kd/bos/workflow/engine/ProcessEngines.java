/*
 * Keeps a static registry of process engines keyed by name, storing an engine whose name is null
 * under "default". init builds one engine from a MultiSchemaMultiTenantProcessEngineConfiguration
 * and registers it, and getProcessEngine calls init on first use. destroy closes every registered
 * engine and clears the flag, so a later lookup builds again. init and destroy are synchronized on
 * the class; registration and lookups are not, and rely on the concurrent map.
 */
package kd.bos.workflow.engine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.impl.cfg.multitenant.MultiSchemaMultiTenantProcessEngineConfiguration;

/**
 * Builds the default process engine once and hands it out by name.
 */
public final class ProcessEngines {

	private static final Log logger = LogFactory.getLog(ProcessEngines.class);

	public static final String NAME_DEFAULT = ProcessEngineConfiguration.DEFAULT_ENGINE_NAME;

	protected static final Map<String, ProcessEngine> processEngines = new ConcurrentHashMap<>();

	protected static volatile boolean isInitialized;

	private ProcessEngines() {
	}

	/** Builds the default engine unless it is built already. */
	public static synchronized void init() {
		// The check runs inside the synchronized method, so two threads racing through
		// getProcessEngine build the engine only once.
		if (isInitialized) {
			return;
		}
		logger.info("initializing process engines");
		ProcessEngine processEngine = new MultiSchemaMultiTenantProcessEngineConfiguration().buildProcessEngine();
		registerProcessEngine(processEngine);
		// Set last, after registration, so a reader that sees true through the volatile field
		// finds the engine already in the map.
		isInitialized = true;
	}

	public static void registerProcessEngine(ProcessEngine processEngine) {
		processEngines.put(processEngine.getName() == null ? NAME_DEFAULT : processEngine.getName(), processEngine);
	}

	public static void unregister(ProcessEngine processEngine) {
		processEngines.remove(processEngine.getName() == null ? NAME_DEFAULT : processEngine.getName());
	}

	public static boolean isInitialized() {
		return isInitialized;
	}

	/** The default engine; it is built on first request. */
	public static ProcessEngine getDefaultProcessEngine() {
		return getProcessEngine(NAME_DEFAULT);
	}

	public static ProcessEngine getProcessEngine(String processEngineName) {
		if (!isInitialized) {
			init();
		}
		// Returns null for a name that was never registered.
		return processEngines.get(processEngineName);
	}

	/** Closes every engine and forgets them. */
	public static synchronized void destroy() {
		if (isInitialized) {
			for (ProcessEngine processEngine : processEngines.values()) {
				try {
					// A failure while closing one engine is logged and the loop goes on to the
					// rest.
					processEngine.close();
				} catch (Exception e) {
					logger.error("exception while closing process engine " + processEngine.getName() + ": " + e.getMessage());
				}
			}
			processEngines.clear();
			isInitialized = false;
		}
	}
}
