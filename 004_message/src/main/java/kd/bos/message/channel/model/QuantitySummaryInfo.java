/*
 * Holds one message quantity summary: a user ID, a data type, a bill type and an int count, plus
 * an optional id. It is a mutable serializable bean. Alongside it sit string constants, and the
 * last four of these match the instance field names in lowercase. copy() produces a separate
 * instance that carries the same five values.
 */
package kd.bos.message.channel.model;

import java.io.Serializable;

/**
 * 消息数量汇总实体
 */
public class QuantitySummaryInfo implements Serializable {

	/**
	 * A fixed serialVersionUID keeps serialized instances readable for as long as this value stays
	 * unchanged.
	 */
	private static final long serialVersionUID = -4245036977358517385L;

	public static final String TOHANDLE = "tohandle";
	public static final String HANDLED = "handled";
	public static final String TOAPPLY = "toapply";
	public static final String APPLYED = "applyed";
	public static final String TRANSFER = "transfer";
	public static final String DELEGATE = "delegate";
	public static final String CUSTOMFILE = "custom";
	public static final String MSG = "msg";
	public static final String ENTITYNUMBER = "msg_quantitysum";
	public static final String USERID = "userid";
	public static final String DATATYPE = "datatype";
	public static final String BILLTYPE = "billtype";
	public static final String QUANTITYSUM = "quantitysum";

	private Long id;
	private Long userId;
	private String dataType;
	private String billType;
	/**
	 * A primitive int, so an instance made with the no-arg constructor counts 0 rather than null.
	 */
	private int quantitysum;

	public QuantitySummaryInfo() {
	}

	/**
	 * id is not set here and stays null until setId is called.
	 */
	public QuantitySummaryInfo(Long userId, String dataType, String billType, int quantitysum) {
		this.userId = userId;
		this.dataType = dataType;
		this.billType = billType;
		this.quantitysum = quantitysum;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getBillType() {
		return billType;
	}

	public void setBillType(String billType) {
		this.billType = billType;
	}

	public int getQuantitysum() {
		return quantitysum;
	}

	public void setQuantitysum(int quantitysum) {
		this.quantitysum = quantitysum;
	}

	@Override
	public String toString() {
		return "QuantitySummaryInfo [id=" + id + ", userId=" + userId + ", dataType=" + dataType + ", billType="
				+ billType + ", quantitysum=" + quantitysum + "]";
	}

	/**
	 * Every field is copied, including id, and Long and String are immutable. Setters called on
	 * the copy therefore never change the original.
	 */
	public QuantitySummaryInfo copy() {
		QuantitySummaryInfo quantitySummaryInfo = new QuantitySummaryInfo();
		quantitySummaryInfo.setId(getId());
		quantitySummaryInfo.setUserId(getUserId());
		quantitySummaryInfo.setDataType(getDataType());
		quantitySummaryInfo.setBillType(getBillType());
		quantitySummaryInfo.setQuantitysum(getQuantitysum());
		return quantitySummaryInfo;
	}
}
