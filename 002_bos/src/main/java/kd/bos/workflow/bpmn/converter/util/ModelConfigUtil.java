package kd.bos.workflow.bpmn.converter.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.workflow.bpmn.model.UserTask;

/**
 * Configuration of the designer's node types: extended node types (扩展节点) inherit a built-in
 * stencil type and may name plug-ins and default property values.
 * <p>
 * The configuration ships as the classpath resource {@value #RESOURCE}:
 * {"MyNode": {"id": "…", "inherit": "AuditTask", "formatters": {"trdPrintRecordFormatter": "…"},
 * "isvProperties": {"prop": value}}}. Without the resource there are no extended types.
 */
public final class ModelConfigUtil {

	public static final String RESOURCE = "workflow/modelconfig.json";

	private static final String ENTITY_APP_KEY = "wf.entity.appid.";

	private static volatile JsonNode config;

	private ModelConfigUtil() {
	}

	/**
	 * Loaded on first use without a lock, so two threads may both load the same content. A missing
	 * resource gives an empty object. A resource that cannot be parsed throws, and since config
	 * stays null, every later call tries again.
	 */
	private static JsonNode config() {
		if (config == null) {
			JsonNode loaded = new ObjectMapper().createObjectNode();
			try (InputStream in = ModelConfigUtil.class.getClassLoader().getResourceAsStream(RESOURCE)) {
				if (in != null) {
					loaded = new ObjectMapper().readTree(in);
				}
			} catch (IOException e) {
				throw new IllegalStateException("unreadable " + RESOURCE, e);
			}
			config = loaded;
		}
		return config;
	}

	/**
	 * Every extended node type.
	 */
	public static Set<String> getAllExtendedStencilTypes() {
		Set<String> types = new LinkedHashSet<>();
		config().fieldNames().forEachRemaining(types::add);
		return types;
	}

	/**
	 * The built-in type an extended node type inherits, or null for an unknown type.
	 */
	public static String getExtendNodeInheritStencilType(String stencilType) {
		// An unknown type yields a missing node, whose get returns null.
		JsonNode inherit = stencilType == null ? null : config().path(stencilType).get("inherit");
		return inherit == null ? null : inherit.asText();
	}

	/**
	 * A plug-in the node type names under the key, or null.
	 */
	public static String getModelConfigFormatter(String stencilType, String key) {
		JsonNode formatter = config().path(stencilType).path("formatters").get(key);
		return formatter == null ? null : formatter.asText();
	}

	/**
	 * The flow record formatter of a node type: the one its configured default node carries, else
	 * the one in the configuration.
	 */
	public static String getFormatRecordsPlugin(String stencilType, Map<String, Map<String, UserTask>> configCache) {
		if (stencilType == null) {
			return null;
		}
		// A formatter on a cached default node wins over the configuration. The first map in
		// configCache's iteration order that has one decides.
		if (configCache != null) {
			for (Map<String, UserTask> nodes : configCache.values()) {
				UserTask node = nodes == null ? null : nodes.get(stencilType);
				if (node != null && node.getFlowRecordFormatter() != null) {
					return node.getFlowRecordFormatter();
				}
			}
		}
		return getModelConfigFormatter(stencilType, "flowRecordFormatter");
	}

	/**
	 * Default property values the configuration with this id gives its node type.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> getISVModelPropertiesConfig(Object configId) {
		if (configId == null) {
			return Collections.emptyMap();
		}
		// The id is compared as text, so a configId of 42 matches "42". The first matching entry
		// in file order wins. The empty result cannot be modified.
		for (JsonNode node : config()) {
			if (configId.toString().equals(node.path("id").asText()) && node.get("isvProperties") != null) {
				return new ObjectMapper().convertValue(node.get("isvProperties"), HashMap.class);
			}
		}
		return Collections.emptyMap();
	}

	/**
	 * Cache key of the application an entity belongs to.
	 */
	public static String getEntityNumberKey(String entityNumber) {
		// For example, "bill" gives "wf.entity.appid.bill".
		return ENTITY_APP_KEY + entityNumber;
	}

}
