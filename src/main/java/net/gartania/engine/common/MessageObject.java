/*
 * Carries an engine result as a code starting at 0, a message text and an Object array of result
 * data, each held through a plain setter.
 */
package net.gartania.engine.common;

/**
 * 引擎处理结果：状态码(0 成功，-1 失败，其他为模板校验状态)、提示信息及结果数据
 */
public class MessageObject {

	private int code = 0;

	private String message = null;

	private Object[] storage = null;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setStorage(Object[] storage) {
		this.storage = storage;
	}
}
