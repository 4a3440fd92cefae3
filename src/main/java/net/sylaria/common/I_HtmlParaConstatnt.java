/*
 * Shared string keys and flags used as parameter names between pages and the server. They cover
 * client time and date values, assistance and user-group data, and markers that switch page
 * features such as input help, the date picker and template parsing. One numeric system-code type
 * value sits beside the key that names the code type.
 */
package net.sylaria.common;

public interface I_HtmlParaConstatnt {
	
	public static final int INT_SYSTEM_CODE_DATE_TYPE = 1;

	public static final String SYSTEM_CODE_TYPE = "systype";

	/**
	 * 客户端当前时间，该时间向服务器传递，使用格式("yyyyMMddHHmmss")
	 */
	public static final String SYSTEM_TIME = "time";
    /**
     * 当前时间为整数格式．
     */
	
	public static final String SYSTEM_TIME1 = "time1";
	
	/**
	 * 客户端当前日期，该类型的日期向服务器传递，使用格式("yyyyMMdd")
	 */
	public static final String SYSTEM_DATE = "date";

	/***
	 * 辅助信息．
	 */
	public static final String SYSTEM_ASSIS = "assis";
	
	
	/**
	 * 系统为单独创建的二级用户组信息
	 */
	public static final String SYSTEM_USERGROUP = "grp";
	
	/**
	 * 网页中加入输入帮助功能的标志
	 */
	public static final String INPUT_ASSISTANCE = "InputAssistance";
	
	/**
	 * 网页中加载日期选择组件的标志
	 */
	public static final String CALENDAR_JAVASCRIPT = "calendar_javascript";
	
	/**
	 * 销模板标识
	 */
	public static final String TEMPLATE_PARSER = "templateParser";
	
	public static final String JAVASCRIPT_DREE = "dree"; 
	
	/**
	 * 当此参数值为1时为系统自动生树形码
	 */
 
	public static final String FORM_CODE = "formcode";
	
	public static final String TEMPLATE_ENTER_ACTION = "template_eneter_action";

}
