/*
 * Bean describing an uploaded file attachment: ids for the record, its table and its sequence,
 * plus the file name, content type, size, url, a redact value and a submit time. The ints start at
 * 0 and the strings at null.
 */
package net.gartania.engine.eo;

/**
 * 附件记录(上传文件)
 */
public class Attachment {

	private int id = 0;

	private int tableId = 0;

	private int seqId = 0;

	private String fileName = null;

	private String contentType = null;

	private int size = 0;

	private String url = null;

	private String redact = null;

	private String submitTime = null;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getTableId() {
		return tableId;
	}

	public void setTableId(int tableId) {
		this.tableId = tableId;
	}

	public int getSeqId() {
		return seqId;
	}

	public void setSeqId(int seqId) {
		this.seqId = seqId;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getRedact() {
		return redact;
	}

	public void setRedact(String redact) {
		this.redact = redact;
	}

	/**
	 * The submit time is held as text, so no date parsing or format check happens here.
	 */
	public void setSubmitTime(String submitTime) {
		this.submitTime = submitTime;
	}
}
