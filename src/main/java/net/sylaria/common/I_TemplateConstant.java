/*
 * Shared constants for a template-based form system: single-character template type and use-method
 * codes, integer field access levels, HTML control type names, table action and object-type codes,
 * marker strings placed in template content, query state bits, form encoding types and query
 * control codes. The interface has no methods and no state, so implementing classes read these
 * values directly. Only the three byte-array markers are computed rather than literal; they are
 * derived from their string forms once, when the interface is initialised.
 */
package net.sylaria.common;

public interface I_TemplateConstant {

	/**
	 * Template type codes are single chars, and each value in this group is distinct, so one char
	 * field selects exactly one type.
	 */
	public static final char TEMPLATE_TYPE_VIEW = 'v';
	public static final char TEMPLATE_TYPE_EDIT = 'e';
	public static final char TEMPLATE_TYPE_QUERY = 'q';
	/**
	 * 框架组合类模板
	 */
	public static final char TEMPLATE_TYPE_FRAME = 'f';
	/**
	 * 混合类模板(表单和查询混合、视图和查询混合、统计和查询混合等),增加该类型模板是为了适应外部的应用要求
	 */
	public static final char TEMPLATE_TYPE_MIXED = 'm';

	/**
	 * 统计类(报表等)模板(表单和查询混合、视图和查询混合等)
	 */
	public static final char TEMPLATE_TYPE_STATISTICS = 's';

	/**
	 * 纯运行类模板。有些应用需要将客户端的请求跳转到另外的应用去。
	 */
	public static final char TEMPLATE_TYPE_EXECUTE = 'r';

	/**
	 * Use-method codes are the digit characters '1' to '3', not ints; '1' has the int value 49, so
	 * comparing it with the int 1 does not match.
	 */
	public static final char USE_METHOD_VIEW = '1';
	public static final char USE_METHOD_EDIT = '2';
	public static final char USE_METHOD_QUERY = '3';

	// 字段隐藏
	public static final int FIELD_HIDDEN = 0;

	// 字段可见但只读
	public static final int FIELD_READONLY = 1;
	// 字段可读可写
	public static final int FIELD_WRITE = 2;

	// 字段控件类型text
	public static final String CONTROL_TYPE_TEXT = "text";
	// 字段控件类型textarea
	public static final String CONTROL_TYPE_TEXTAREA = "textarea";
	// 字段控件类型select
	public static final String CONTROL_TYPE_SELECT = "select";
	// 字段控件类型radio
	public static final String CONTROL_TYPE_RADIO = "radio";
	// 字段控件类型checkbox
	public static final String CONTROL_TYPE_CHECKBOX = "checkbox";
	// 字段控件类型hidden
	public static final String CONTROL_TYPE_HIDDEN = "hidden";
	// 字段控件类型password
	public static final String CONTROL_TYPE_PASSWORD = "password";
	// 字段控件类型file
	public static final String CONTROL_TYPE_FILE = "file";
	// 字段控件类型UNKNOWN
	public static final String CONTROL_TYPE_UNKNOWN = "UNKNOWN";

	// 数据库表操作类型为插入
	public static final int ACTION_TYPE_ADD = 0;
	// 数据库表操作类型为更新
	public static final int ACTION_TYPE_UPDATE = 1;
	// 数据库表操作类型为删除
	public static final int ACTION_TYPE_DELETE = 2;
	// 数据库表操作类型为未知
	public static final int ACTION_TYPE_UNKNOWN = -1;

	/**
	 * 向后台取数据的操作类型
	 */
	public static final int TABLE_OBJECT_TYPE_ADD = 0; // 需要插入数据库和表
	/**
	 * Object-type codes are not contiguous: the compiled variants use 10 and 11 rather than
	 * following 4, so the set cannot serve as a dense index range starting at 0.
	 */
	public static final int TABLE_OBJECT_TYPE_VIEW = 1; // 视图类型
	public static final int TABLE_OBJECT_TYPE_VIEW_COMPILE = 10; // 编译后的视图类型
	public static final int TABLE_OBJECT_TYPE_MIXED_COMPILE = 11; // 编译后的混合类型
	public static final int TABLE_OBJECT_TYPE_UPDATE = 2; // 需要从数据库或视图中查询更新数据表
	public static final int TABLE_OBJECT_TYPE_QUERY = 3; // 需要从数据库或视图中查询数据
	public static final int TABLE_OBJECT_TYPE_SUBMIT = 4; // 需要对数据库中单条值更新

	// 模板内容替换串
	public static final String REPLACE_CONTEXT_PAHT = "----REPLACE_CONTEXT_PAHT----";

	/**
	 * Like REPLACE_CONTEXT_PAHT, this marker is wrapped in four hyphens on each side, which sets
	 * it apart from ordinary template words.
	 */
	public static final String REPLACE_ITEM_QUERYSTRING = "----REPLACE_ITEM_QUERYSTRING----";

	/**
	 * The marker text reads ----ADDITION_FORM_ELEMENT----, which differs from the constant name;
	 * any match has to use this exact string.
	 */
	public static final String ADDITIONAL_FORM_ELEMENT = "----ADDITION_FORM_ELEMENT----";
	
	/**
	 * Bare name without the hyphen wrapping, so it is a different string from
	 * ADDITIONAL_FORM_ELEMENT.
	 */
	public static final String V_ADDITIONAL_FORM_ELEMENT = "ADDITIONAL_FORM_ELEMENT";

	/**
	 * Byte form of the marker, computed once at interface initialisation by String.getBytes() with
	 * the platform default charset; it allows matching against raw byte content without first
	 * building a String.
	 */
	public static final byte[] BYTES_REPLACE_CONTEXT_PAHT = REPLACE_CONTEXT_PAHT
			.getBytes();

	public static final byte[] BYTES_REPLACE_ITEM_QUERYSTRING = REPLACE_ITEM_QUERYSTRING
			.getBytes();

	public static final byte[] BYTES_ADDITIONAL_FORM_ELEMENT = ADDITIONAL_FORM_ELEMENT
			.getBytes();

	public static final String REPLACE_ICON = "----REPLACE_ICON_IMAGE_URL----";

	/**
	 * Marker spelled letter by letter between hyphens; QUOTE_MARK below follows the same pattern.
	 */
	public static final String CRLF_MARK = "--n--e--w--l--i--n--e--";
	
	public static final String QUOTE_MARK = "--q--u--o--t--e--";

	public static final String TEMP_ICON_URL = "sysadmin/templatedefine/images/icon";

	// 表单对象字段的默认长度
	public static final String FIELD_DEFAULT_LENGTH = "50";

	/**
	 * 从session中取字段值
	 */
	public static final String TABLE_TYPE_SESSION = "session";
	/**
	 * 从表单中取字段值
	 */
	public static final String TABLE_TYPE_FORM = "form";

	/**
	 * 从session中更新字段值
	 */
	public static final int FIELDVALUE_FROM_SESSION = 1;
	/**
	 * 从表单中更新字段值
	 */
	public static final int FIELDVALUE_FROM_FORM = 2;

	/**
	 * FIELDVALUE_KEEP (9) and FIELDVALUE_CONSTANT (10) sit apart from the session and form sources
	 * (1 and 2), so all four codes are distinct.
	 */
	public static final int FIELDVALUE_KEEP = 9;

	public static final int FIELDVALUE_CONSTANT = 10;

	/**
	 * 自定义有效性验证函数名
	 */
	public static final String CUSTOM_VALID_FUNCTION = "other_Valid";

	public static final String CUSTOM_VALID1_FUNCTION = "other_ValidForSetting";
	/*
	 * 自定义有效性验证函数的参数前缀
	 */
	public static final String CUSTOM_VALID_PARAM = "mv_";

	/**
	 * 查询模板的查询类别
	 */
	public static final String QUERY_TYPE = "query_type";

	/**
	 * Query state values are single bits (1, 2, 4), so they can be combined with | and tested with
	 * &; for example NORMAL | NOFIELD is 5, and 5 & QUERY_STATE_HIDDEN is 0. QUERY_HTML_ISSUE
	 * (0x0080, 128) is also a single bit, clear of these three.
	 */
	public static final int QUERY_STATE_NORMAL = 0x0001;

	public static final int QUERY_STATE_HIDDEN = 0x0002;

	public static final int QUERY_STATE_NOFIELD = 0x0004;

	// 查询模板对应组件信息的HTML_ISSUE设置
	public static final int QUERY_HTML_ISSUE = 0x0080;

	// 表单提交
	public static final String POST_UPLOAD_MULTIPART = "multipart/form-data";
	/**
	 * Each encoding string is paired with an int code, multipart as 1 and url-encoded as 0; the
	 * strings are the standard HTML form enctype values.
	 */
	public static final int INT_POST_UPLOAD_MULTIPART = 1;
	public static final String POST_NORMAL = "application/x-www-form-urlencoded";
	public static final int INT_POST_NORMAL = 0;

	// 数据库控件
	public static final int QUERY_CONTROL_TYPE_NONE = 0;
	/**
	 * Query control codes are sparse, running 0 to 4 and then 9 to 11, so they cannot be used as
	 * array indices.
	 */
	public static final int QUERY_CONTROL_TYPE_RADIO = 1;
	public static final int QUERY_CONTROL_TYPE_CHECKBOX = 2;
	public static final int QUERY_CONTROL_TYPE_TEXT = 3;
	public static final int QUERY_CONTROL_TYPE_HIDDEN = 4;
	public static final int QUERY_CONTROL_TYPE_SELECT = 9;
	public static final int QUERY_CONTROL_TYPE_TEXTAREA = 10;
	public static final int QUERY_CONTROL_TYPE_FILE = 11;
	/**
	 * QUERY_EXECUTE_SCRIPT shares this numbering but sits at 99, well away from the control codes.
	 */
	public static final int QUERY_EXECUTE_SCRIPT = 99;

	// LINK_TPE
	public static final int LINK_PARA_TYPE_TEMPLATE = 0;
	public static final int LINK_PARA_TYPE_ADDITIONAL = 1;

	public static final int ADD_METHOD_FILE = 1;

	/**
	 * BOLB类型的数据库字段更新方式
	 */
	public static final int ADD_METHOD_BOLB = 2;
	
	
	/**
	 * ADD_METHOD_ALL is 3, which equals ADD_METHOD_FILE | ADD_METHOD_BOLB (1 | 2).
	 */
	public static final int ADD_METHOD_ALL = 3;

	/**
	 * String.split treats this delimiter literally because @ is not a regex metacharacter.
	 */
	public static final String TEMPLATE_PARA_DELIMITER = "@@";
	
	// session中保持的权限对象
	public static final String PERMIT_OBJECT = "per_smartform_permit";
}
