/*
 * A serializable holder for one approval attachment, set and read through plain getters and
 * setters. size is a primitive long, so it reads 0 when never set, while the string fields read
 * null.
 */
package kd.bos.workflow.component.approvalrecord;

import java.io.Serializable;

/**
 * An attachment of an approval record: its id, name, type, size (bytes) and download url.
 */
public class ApprovalAttachmentInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private String id;
	private String name;
	private String type;
	private long size;
	private String url;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
