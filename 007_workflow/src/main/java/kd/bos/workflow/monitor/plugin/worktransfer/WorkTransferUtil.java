/*
 * Rewrites a filter list for querying. Each filter whose value is a QEmptyValue becomes a test of
 * property is null, OR equals "", OR equals a single space; all other filters are copied in their
 * original order.
 */
package kd.bos.workflow.monitor.plugin.worktransfer;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;

/**
 * 工作重新设置参与人工具类
 */
public class WorkTransferUtil {
	
	public static List<QFilter> formatNullFilter(List<QFilter> qFilters){
		
		List<QFilter> newFilters = new ArrayList<>(qFilters.size());
		
		for(QFilter f :qFilters){
			Object value = f.getValue();
			if(value instanceof QEmptyValue){
				String properties = f.getProperty();
				newFilters.add(new QFilter(properties, "is null",null).or(properties, "=", "").or(properties, "=", " "));
			}else{
				newFilters.add(f);
			}
		}
		
		return newFilters;
	}

}
