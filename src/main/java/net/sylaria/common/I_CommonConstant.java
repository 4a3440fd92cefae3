/*
 * Collects the system's shared constants as fields of one interface, so any class can read them by
 * the interface name or by implementing it. It groups an output content type and encoding, entity,
 * permission, access, sharing and import codes, names used in form content markup, two regular
 * expressions and three names ending in ".show".
 */
package net.sylaria.common;

/**
 * 功能：系统公开常量参数
 */
public interface I_CommonConstant {

    /**
     * The charset named here must stay equal to DEFAULT_ENCODING, since both give GBK; if one
     * changed alone, the declared charset and the encoding of the bytes would differ.
     */
    public final static String CONTENT_TYPE = "text/html; charset=GBK"; //默认输入输出流编码格式，不可变更

    public final static String DEFAULT_ENCODING = "GBK"; //默认字符集

    public final static String DEFAULT_SYSTEMMARK = "smartcms"; //默认系统标示为“smartcms”

    public final static String DEFAULT_DATE_FORMAT = "yyyy/MM/dd"; //默认列表的日期格式

    public final static int ENTITY_USER = 1; //用户对象类型代码

    public final static int ENTITY_ROLE = 2; //角色对象类型代码

    public final static int ENTITY_ORGANIZATION = 3; //机构对象类型代码

    /**
     * Kept at 99, well apart from the single-object codes 1 to 3, so it stays clear of any codes
     * added directly after 3.
     */
    public final static int ENTITY_MIXED = 99; //混合对象类型代码

    public final static int PERMISSION_ADMIN = 1;

    public final static int PERMISSION_USAGE = 2;

    public final static int PERMISSION_SHARE = 3;

    public final static int ACCESS_PRIVATE = 0;

    public final static int ACCESS_PUBLIC = 1; //缺省的动作私有或公开

    public final static int UNSHARED = 0;

    public final static int SHARED = 1; //共享

    /**
     * The three import modes are distinct powers of two (replace 1, add 2, relate 4), so each one
     * occupies its own bit.
     */
    public final static int IMPORT_METHOD_ADD = 2; //导入加载模式为追加

    public final static int IMPORT_METHOD_REPLACE = 1; //导入加载模式为覆盖

    public final static int IMPORT_METHOD_RELATE = 4; //导入加载模式为关联

    public static final int LIST_FIELD_RIGHT_READ = 1; //表单流程中用于表示字段的只读(或可读)权限，不可更改

    public static final int LIST_FIELD_RIGHT_LINK = 2; //表单流程中用于表示字段的链接权限，不可更改

    public static final String FIELD_COLUMN_POSITION = "fieldPos"; //记录字段来源模板的值的属性名，请不要变更

    public static final String FORWARD_URL = "forward_url"; //表单内容标记中用于标记转向URL的名称

    public static final String BACK_URL = "back_url"; //表单内容标记中用于标记返回URL的名称

    public static final String JAVA_SCRIPT_CODE = "javascript"; //表单内容标记中用于表达内嵌的javascript代码的label名称

    public static final String QUERY_CUSTOM_PARAMETER = "queryCustomPara";

    public static final String CUSTOM_FILE_SAVE_PATH = "_fileSavePath";

    public static final String REFRESH_OPENER = "refresh"; //对话框提交后刷新父窗口(不指定时不刷新)

    public static final String CONFIRM = "yes"; //对话框提交前确认(不指定不确认)

    public static final String UPLOAD_FILE_SAVE_DIR = "upFileURLdefine";

    public static final String DEFAULT_ATTACHMENT = "Attachment_User";

    public static final String CALL_WINDOW = "clallwin";

    public static final String COMPONENT_NAME = "componentName";

    public static final String COMMON_CODE_PREFIX = "assistance";

    public static final String EDIT_FORM_PREFIX = "frm_Edit_";

    public static final String PAGE_DATA = "page_data";

    public static final String PAGE_NUMBER_CTRL_NAME = "currentPage";

    /**
     * Matches a hash sign followed by exactly six hex digits of either case, such as "#1A2b3C"; a
     * three-digit form like "#fff" does not match.
     */
    public static final String REG_COLOR = "#[0-9a-fA-F]{6,6}";

    /**
     * Matches one or more Java-style identifiers joined by dots, such as "pkg.sub_1.Factory"; an
     * identifier may not start with a digit, so "a.1b" fails.
     */
    public static final String REG_FACTORY_CLASS = "[A-Za-z_][A-Za-z_0-9]*(\\.[A-Za-z_][A-Za-z_0-9]*)*";

    public static final String SHOW_BINARY_CONTENT = "showbinarycontent.show";

    public static final String SHOW_BLOB_FIELD = "showblofield.show";

    public static final String SHOW_FILE_CONTENT = "showfilecontent.show";

}
