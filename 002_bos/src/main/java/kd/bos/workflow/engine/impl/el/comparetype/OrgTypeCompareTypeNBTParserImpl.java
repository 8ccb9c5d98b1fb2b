/*
 * Negates the superclass's check of whether organizations belong to an organization type. Every
 * case the superclass answers false, including empty or unsupported left operands, therefore
 * becomes true.
 */
package kd.bos.workflow.engine.impl.el.comparetype;

import de.odysseus.el.misc.TypeConverter;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 组织不属于组织类型比较符解析
 */
public class OrgTypeCompareTypeNBTParserImpl extends OrgTypeCompareTypeBTParserImpl{
	
	private static Log logger = LogFactory.getLog(OrgTypeCompareTypeNBTParserImpl.class);
	
	@Override
	public boolean parser(Object left, Object right, TypeConverter converter) {
		logger.info("不属于组织类型比较符解析开始：参数left：" + left + "，right：" + right);
		return !super.parser(left, right, converter);
	}

}
