package kd.bos.workflow.bpmn.converter;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.cfg.CoercionAction;
import com.fasterxml.jackson.databind.cfg.CoercionInputShape;
import com.fasterxml.jackson.databind.deser.BeanDeserializerModifier;
import com.fasterxml.jackson.databind.introspect.BeanPropertyDefinition;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.ser.BeanPropertyWriter;
import com.fasterxml.jackson.databind.ser.BeanSerializerModifier;
import com.fasterxml.jackson.databind.type.LogicalType;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.converter.field.TransIgnore;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntityImpl;

/**
 * Reads JSON properties into model objects and writes model objects as JSON, one property at a
 * time: a property that cannot be read or written is logged and left out, so one odd setting
 * never loses the rest of an element. Null values are left out of the JSON; an empty string
 * where a list is expected reads as no list.
 */
final class ModelJsonMapper {

	private static final Log log = LogFactory.getLog(ModelJsonMapper.class);

	private static final ModelJsonMapper INSTANCE = new ModelJsonMapper();

	/**
	 * Read-only values worked out from other settings (a partial's or base data's kind, a bill
	 * task's call activity, a rule's condition); they are not written.
	 */
	private static final Set<String> DERIVED = new HashSet<>(Arrays.asList("partialType", "baseDataType", "callActivity", "conditionRule"));

	private final ObjectMapper mapper;

	/**
	 * The two abstract type mappings give Jackson a concrete class for ConditionalRuleEntity and
	 * ILocaleString properties. ReadableProperties.readable keeps exactly these two interfaces, so
	 * a new mapping needs an entry there as well.
	 */
	private ModelJsonMapper() {
		SimpleModule module = new SimpleModule("wf-model");
		module.addAbstractTypeMapping(ConditionalRuleEntity.class, ConditionalRuleEntityImpl.class);
		module.addAbstractTypeMapping(ILocaleString.class, LocaleString.class);
		module.setDeserializerModifier(new ReadableProperties());
		module.setSerializerModifier(new TolerantProperties());
		// Property names match regardless of case, and unknown names are skipped. An empty string
		// read into any collection type becomes null.
		mapper = JsonMapper.builder()
				.enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES)
				.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
				.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
				.withCoercionConfig(LogicalType.Collection, c -> c.setCoercion(CoercionInputShape.EmptyString, CoercionAction.AsNull))
				.addModule(module)
				.build();
	}

	static ModelJsonMapper get() {
		return INSTANCE;
	}

	ObjectNode createObjectNode() {
		return mapper.createObjectNode();
	}

	/**
	 * Sets each property of the JSON object on the bean.
	 */
	void apply(Object bean, ObjectNode properties) {
		Iterator<Map.Entry<String, JsonNode>> fields = properties.fields();
		while (fields.hasNext()) {
			Map.Entry<String, JsonNode> field = fields.next();
			// Each field gets its own readerForUpdating call, so a bad value throws only for that
			// property. Properties already set stay on the bean.
			ObjectNode single = mapper.createObjectNode();
			single.set(field.getKey(), field.getValue());
			try {
				mapper.readerForUpdating(bean).readValue(single);
			} catch (Exception e) {
				log.info(String.format("BpmnJsonConverter: property %s of %s not read: %s", field.getKey(),
						bean.getClass().getSimpleName(), e.getMessage()));
			}
		}
	}

	/**
	 * The bean's readable properties as a JSON object.
	 */
	ObjectNode toTree(Object bean) {
		JsonNode node = mapper.valueToTree(bean);
		// A bean that does not turn into a JSON object gives an empty object, so callers always
		// get a node they can add fields to.
		return node instanceof ObjectNode ? (ObjectNode) node : mapper.createObjectNode();
	}

	/**
	 * Leaves out properties of an abstract type that names no concrete class to read into (host
	 * and engine interfaces other than the mapped ones), so the rest of the bean can still be read.
	 */
	private static final class ReadableProperties extends BeanDeserializerModifier {

		private static final long serialVersionUID = 1L;

		@Override
		public List<BeanPropertyDefinition> updateProperties(DeserializationConfig config, BeanDescription beanDesc,
				List<BeanPropertyDefinition> propDefs) {
			// This also applies when reading: a field marked serialize=false is neither written
			// nor read.
			propDefs.removeIf(def -> !readable(def.getRawPrimaryType())
					|| notSerialized(fieldAnnotation(beanDesc.getBeanClass(), def.getName())));
			return propDefs;
		}

		private static boolean readable(Class<?> type) {
			// Null, primitives, arrays and java.* types (List and Map included) have default
			// handling, so they are kept.
			if (type == null || type.isPrimitive() || type.isArray() || type.getName().startsWith("java.")
					|| type == ConditionalRuleEntity.class || type == ILocaleString.class) {
				return true;
			}
			return !type.isInterface() && !java.lang.reflect.Modifier.isAbstract(type.getModifiers());
		}
	}

	/**
	 * Writes each property on its own, leaving out nulls, properties marked TransIgnore and
	 * properties whose value cannot be written.
	 */
	private final class TolerantProperties extends BeanSerializerModifier {

		private static final long serialVersionUID = 1L;

		@Override
		public List<BeanPropertyWriter> changeProperties(SerializationConfig config, BeanDescription beanDesc,
				List<BeanPropertyWriter> beanProperties) {
			// TransIgnore and JSONField are checked on the accessor here and on the same-named
			// field below, so marking either place is enough.
			beanProperties.removeIf(writer -> writer.getAnnotation(TransIgnore.class) != null
					|| DERIVED.contains(writer.getName())
					|| notSerialized(writer.getAnnotation(JSONField.class))
					|| notSerialized(fieldAnnotation(beanDesc.getBeanClass(), writer.getName())));
			// Every remaining writer is wrapped, so a failing getter or value drops only that
			// property. TolerantProperties is an inner class because TolerantWriter needs the
			// enclosing mapper.
			for (int i = 0; i < beanProperties.size(); i++) {
				beanProperties.set(i, new TolerantWriter(beanProperties.get(i)));
			}
			return beanProperties;
		}
	}

	/**
	 * Entities mark what is no setting of theirs (their DynamicObject, state flags) as not
	 * serialized.
	 */
	private static boolean notSerialized(JSONField field) {
		return field != null && !field.serialize();
	}

	private static JSONField fieldAnnotation(Class<?> type, String name) {
		// Walks up to, but not into, Object. The nearest field of that name wins even if it has no
		// annotation. Only a field named exactly as the property is found.
		for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
			try {
				return c.getDeclaredField(name).getAnnotation(JSONField.class);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		return null;
	}

	private final class TolerantWriter extends BeanPropertyWriter {

		private static final long serialVersionUID = 1L;

		TolerantWriter(BeanPropertyWriter base) {
			super(base);
		}

		@Override
		public void serializeAsField(Object bean, JsonGenerator gen, SerializerProvider prov) throws Exception {
			JsonNode value;
			try {
				Object raw = get(bean);
				// Empty collections and maps are left out just like null, so an emptied list shows
				// as absent rather than [].
				if (raw == null || raw instanceof java.util.Collection && ((java.util.Collection<?>) raw).isEmpty()
						|| raw instanceof Map && ((Map<?, ?>) raw).isEmpty()) {
					return;
				}
				// The value becomes a tree before the field name is written, so a failure leaves
				// no dangling name in the output. Nested beans go through the same mapper and so
				// through these writers too. StackOverflowError is caught so that a value
				// referring back to itself is dropped, not the whole bean.
				value = mapper.valueToTree(raw);
			} catch (Exception | StackOverflowError e) {
				log.info(String.format("BpmnJsonConverter: property %s of %s not written: %s", getName(),
						bean.getClass().getSimpleName(), e.getMessage()));
				return;
			}
			gen.writeFieldName(getName());
			gen.writeTree(value);
		}
	}

}
