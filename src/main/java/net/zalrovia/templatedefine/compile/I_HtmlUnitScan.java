package net.zalrovia.templatedefine.compile;

import java.util.ArrayList;

/**
 * 此接口用于对html中所有的可解析单元类型进行调用
 * 此处指的是单元包括:	1、循环单元
 						2、分页单元
 						3、标签单元
 						...
 						
 * 此结构是为了方便扩展，方便对词法分析另作调用
 *  
 */
public interface I_HtmlUnitScan {
	/*
	 * 自定义起始标记正则式
	 * <%
	 */
	public static final String REGEXP_CUSTOM_START_TOKEN = ".*<\\%";

	/*
	 * 自定义结束标记正则式
	 * %>
	 */
	public static final String REGEXP_CUSTOM_END_TOKEN = ".*\\%>";
	
	/**
	 * 变量名的形式
	 */
	public static final String REGEXP_VARIABLE_NAME = "[a-zA-Z][a-zA-Z0-9_]*.\\.?([a-zA-Z][a-zA-Z0-9_]*)*";

	/**
	 * 组件名形式，例如下拉选择框，图片等
	 */
	public static final String REGEXP_COMPONENT = "(c|C)_.+";

	/**
	 * 设置需要处理的内容
	 */
	public void setContent(String content);
	
	/**
	 * 设置单元类型
	 */
	public void setType(int type);
	
	/**
	 * 返回找到的标记列表
	 * 
	 * @return 找到的标记列表
	 */
	public ArrayList getToken();
	
	/**
	 * 返回处理完成后的目标内容
	 *   
	 * @return 处理完成后的目标内容
	 */
	public abstract String getTargetContent() throws Exception;
}
