package net.gartania.engine.common;

import java.util.HashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.gartania.engine.TableObject;
import net.sylaria.common.upload.FileUpLoad;

/**
 * <p>Title: 单据窗口显示代码
 * </p>
 *
 * <p>Description:实现此接口就实现一个Java对象，可以实现在单据上
 * </p>
 */
public interface I_Component extends I_DataOperator {

	void setTemplatePara(I_TemplatePara templatePara, TableObject[] tables);

	void setFileUpload(FileUpLoad fileUpLoad);

	void setName(String string);

	void setCnName(String string);

	/**
	 * 类内解析参数:值，名称存放在Map attrMap变量中
	 * @param attrs String
	 * @throws Exception
	 */
	void setAttribute(String attrs, boolean isCache) throws Exception;

	void setParameterValues(HashMap parameterValues);

	/**
	 * 视图方法
	 * @param application ServletContext
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @return String
	 * @throws Exception
	 */
	String doView(ServletContext application, HttpServletRequest request,
		HttpServletResponse response) throws Exception;

	String getTailHtml();

	String getTopHtml();

	String getValidScriptCode();

	String getOtherScriptCode();

}
