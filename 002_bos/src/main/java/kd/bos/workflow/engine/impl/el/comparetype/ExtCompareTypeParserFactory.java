/*
 * Keeps a process-wide registry that maps an extended compare-type id to its parser class and
 * evaluates conditions by that id. Registration stores only the class. The first evaluation for an
 * id loads the class by name, builds it with its no-argument constructor and caches the instance
 * for later calls. Null operands never reach a parser, and every failure during evaluation reaches
 * the caller as a KDException.
 */
package kd.bos.workflow.engine.impl.el.comparetype;

import de.odysseus.el.misc.TypeConverter;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.comparetype.WfCompareTypeDto;
import kd.bos.workflow.engine.impl.util.ReflectUtil;
import kd.bos.workflow.exception.WFErrorCode;

import org.apache.commons.beanutils.MethodUtils;

/**
 * 扩展的条件表达式<br>
 * 扩展比较符 
 */
public class ExtCompareTypeParserFactory {
	
	private Log logger = LogFactory.getLog(getClass());
	
	/**
	 * Maps an id to its parser class and is filled by registExtCompareTypeParser; each single map
	 * operation is synchronized.
	 */
	protected Map<String, Class<? extends CompareTypeParser>>		extOperationParsers			= Collections.synchronizedMap(new HashMap<>());
	
	/**
	 * Maps an id to its parser instance; an entry is written only after that parser has been
	 * invoked without throwing.
	 */
	protected Map<String, CompareTypeParser>    extOperationParserInstances = Collections.synchronizedMap(new HashMap<>());
	
	private static ExtCompareTypeParserFactory instance;
	
	private ExtCompareTypeParserFactory() {}
	
	/**
	 * Lazy singleton: the null check is repeated inside the class lock so that callers racing past
	 * the first check still create only one factory.
	 */
	public static  ExtCompareTypeParserFactory newInstance() {
		if (null != instance) {
			return instance;
		} else {
			synchronized(ExtCompareTypeParserFactory.class) {
				if (null == instance) {
					instance = new ExtCompareTypeParserFactory();
				} 
			}
		}
		return instance;
	}

	/**
	 * 自定义比较符解析
	 * @param compareType 业务约定比较符（枚举）---扩展的比较符---本质上一个名字（字符串），解析器根据这个名称获取比较符类型
	 * @param left 左参数
	 * @param right 右参数
	 * @param converter 类型转换器
	 * @return 解析结果
	 */
	public boolean parserExtCompareType(String compareType, Object left, Object right, TypeConverter converter) {
		logger.info("开始解析：compareType：" + compareType + "，left：" + left + "，right：" + right);
		boolean result = false;
		try {
			// If either operand is null, no parser is looked up or invoked, and the answer comes
			// from getNullResult.
			if (left == null || right == null) {
				return getNullResult(compareType);
			}
			CompareTypeParser parser = extOperationParserInstances.get(compareType);
            if (null == parser) {
                Class<? extends CompareTypeParser> clazz = extOperationParsers.get(compareType);
                if (null != clazz) {
                    // The class is loaded again by name through ReflectUtil rather than built from
                    // the stored Class object. The declared no-argument constructor is made
                    // accessible, so a non-public constructor also works.
                    Class<? extends CompareTypeParser> cls = (Class<? extends CompareTypeParser>) ReflectUtil.loadClass(clazz.getName());
                    Constructor<? extends CompareTypeParser> cst = cls.getDeclaredConstructor();
                    cst.setAccessible(true);
                    parser = cst.newInstance();
                }
            }

            // This is reached when the id was never registered; the KDException thrown here is
            // caught below and wrapped again.
            if (null == parser) {
            	throw new KDException(WFErrorCode.conditionParseError(), ResManager.loadKDString("条件解析异常，找不到比较符为：", "ExtCompareTypeParserFactory_1", "bos-wf-engine", new Object[0]) + compareType + ResManager.loadKDString("的解析解析类", "ExtCompareTypeParserFactory_2", "bos-wf-engine", new Object[0]));
            }
            // Calls the parser's parser method by name through reflection. A null return counts as
            // false, and any other value must be a Boolean or the cast fails.
            Object parseResult = MethodUtils.invokeMethod(parser, "parser", new Object[]{left, right, converter});
            this.extOperationParserInstances.put(compareType, parser);
            logger.info("解析结束：compareType：" + compareType + "，left：" + left + "，right：" + right + "，结果：" + parseResult);
            if (null != parseResult) {
                result = (Boolean) parseResult;
            }
            return result;
		} catch (Exception e) {
			logger.info("parserExtCompareType异常：" + e.getMessage());
			// Every exception, including those thrown inside a parser, becomes a KDException whose
			// message carries the compare type and the full stack trace text.
			throw new KDException(WFErrorCode.conditionParseError(), ResManager.loadKDString("条件解析异常，比较符为：", "ExtCompareTypeParserFactory_3", "bos-wf-engine", new Object[0]) + compareType + ResManager.loadKDString("的解析异常,message：", "ExtCompareTypeParserFactory_4", "bos-wf-engine", new Object[0]) + WfUtils.getExceptionStacktrace(e));
		}
	}
	
	public void registExtCompareTypeParser(WfCompareTypeDto dto) {
        String className = dto.getClassName();
		logger.info(dto.getId() + ":[registExtCompareTypeParser]注册比较符解析类：" + className);

		if (WfUtils.isNotEmpty(className)) {
		    // computeIfAbsent keeps the first class registered for an id and ignores later
		    // registrations with the same id; a blank class name registers nothing.
		    extOperationParsers.computeIfAbsent(dto.getId(), k -> TypesContainer.getOrRegister(className));
		}
	}
	
	/**
	 * Only the compare type "NOTC" gives true for a null operand; any other id, including null,
	 * gives false.
	 */
	public boolean getNullResult(String compareType) {
		boolean result = false;
		if ("NOTC".equals(compareType)) {
			result = true;
		}
		return result;
	}

}
