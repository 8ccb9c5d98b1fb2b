package kd.bos.workflow.design.util;

import com.alibaba.fastjson.JSONArray;

/**
 * What the base data change log asks of the form being logged: the rows it shows now.
 */
public interface IBaseChangeLogCallBack {

	/** The rows of the form's list (entry) as json, compared with the cached rows to log changes. */
	JSONArray getModelArray();
}
