/*
 * String keys that tag each collected ValidationData with its kind; BillTaskValidator tags bill
 * entries with BILL and summary entries with BIllSUMMARY. Keys are matched as exact strings, and
 * EXTITF alone is mixed case.
 */
package kd.bos.workflow.validation;

/**
 * 收集的验证数据类型
 */
public class ValidationDataTypeConstant 
{
	public static final String BILL = "bill";
	public static final String BILLOPERATION = "billoperation";
	public static final String EXTITF = "extItf";
	public static final String BIllSUMMARY = "billsummary";
	public static final String ROLE = "role";
	public static final String USER = "user";
	public static final String KS = "ks";
	public static final String ORG = "org";
	public static final String CONDRULE = "condrule";

}
