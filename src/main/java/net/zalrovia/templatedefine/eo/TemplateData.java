/*
 * Carries a template's compile inputs. The id is fixed at construction, while type, component
 * data, file name and URL are set afterwards.
 */
package net.zalrovia.templatedefine.eo;

import java.io.Serializable;

import net.sylaria.util.StringTools;

/**
 * 编译模板数据：编译模板时，模板的有效信息
 */

public class TemplateData implements Serializable {

	private char templateType;

	private String componentData;

	private String tempFileName;

	private int temp_Id;

	private String tempFileUrl;

	public TemplateData(int temp_Id) {
		this.temp_Id = temp_Id;
	}

	public int getTemp_Id() {
		return temp_Id;
	}

	public char getTemplateType() {
		return templateType;
	}

	public void setTemplateType(char templateType) {
		this.templateType = templateType;
	}

	public String getComponentData() {
		return componentData;
	}

	public void setComponentData(String componentData) {
		// The value passes through StringTools.ifNull before storage, so the getter returns that
		// result rather than the raw argument.
		this.componentData = StringTools.ifNull(componentData);
	}

	public String getTempFileName() {
		return tempFileName;
	}

	public void setTempFileName(String tempFileName) {
		this.tempFileName = tempFileName;
	}

	public String getTempFileUrl() {
		return tempFileUrl;
	}

	public void setTempFileUrl(String tempFileUrl) {
		this.tempFileUrl = tempFileUrl;
	}

}
