/*
 * Defines the template engine's codes: integer codes for its processing phases, the string markers
 * for those phases, codes for kinds of HTML unit, loop tokens, pagination variable names and list
 * variable names. Most integer phase codes pair with a string marker, such as CUSTOM_TYPE_FIELD 4
 * with "F_" and CUSTOM_TYPE_PAGINATION with "PAGE".
 */
package net.sylaria.common;

/**
 * 功能：模板引擎定义的常量参数
 */
public interface I_CustomConstant {
    /**
     * Phases 0 to 7 are numbered consecutively, running from main processing through body entry
     * and exit to field, component, variable and region replacement.
     */
    public static final int CUSTOM_TYPE_HTML = 0; //模板主处理阶段

    public static final int CUSTOM_TYPE_PRE_BODY = 1; //模板进入逻辑体之前

    public static final int CUSTOM_TYPE_END_BODY = 2; //模板离开逻辑体之后

    public static final int CUSTOM_TYPE_END_HTML = 3; //模板结束,此处只做标记

    public static final int CUSTOM_TYPE_FIELD = 4; //模板字段替换阶段

    public static final int CUSTOM_TYPE_COMPONENT = 5; //模板组件替换阶段

    public static final int CUSTOM_TYPE_VARIABLE = 6; //模板变量替换阶段

    public static final int CUSTOM_TYPE_REPLACE = 7; //模板普通区域替换阶段

    /**
     * At 99, and at 100 for the next two codes, these values stand outside the consecutive phase
     * range 0 to 7.
     */
    public static final int CUSTOM_TYPE_NEXT = 99; //用于应付模板中的$NEXT$标记

    public static final int CUSTOM_TYPE_CONSTANT = 100; //模板变量初始定位，之前可用未处理的模板，之后用已处理过模板

    public static final int CUSTOM_TYPE_PAGINATION = 100;

    /**
     * The markers for the outer phases use ^ for entering and $ for leaving, with H for the whole
     * template and B for the logic body, as in "^B" and "$B".
     */
    public static final String STR_CUSTOM_TYPE_HTML = "^H"; //模板主处理阶段

    public static final String STR_CUSTOM_TYPE_PRE_BODY = "^B"; //模板进入逻辑体之前

    public static final String STR_CUSTOM_TYPE_END_BODY = "$B"; //模板离开逻辑体之后

    public static final String STR_CUSTOM_TYPE_END_HTML = "$H"; //模板结束,此处只做标记

    /**
     * The field, component, variable and region markers are each a capital letter plus an
     * underscore, while the next and pagination markers are whole words.
     */
    public static final String STR_CUSTOM_TYPE_FIELD = "F_"; //模板字段替换阶段

    public static final String STR_CUSTOM_TYPE_NEXT = "NEXT"; //用于应付模板中的$NEXT$标记

    public static final String STR_CUSTOM_TYPE_PAGINATION = "PAGE";

    public static final String STR_CUSTOM_TYPE_COMPONENT = "C_"; //模板组件替换阶段

    public static final String STR_CUSTOM_TYPE_VARIABLE = "V_"; //模板变量替换阶段

    public static final String STR_CUSTOM_TYPE_REPLACE = "S_"; //模板普通区域替换阶段

    public static final int HTML_UNIT_DATALIST = 1; //列表

    public static final int HTML_UNIT_PAGINATION = 2; //列表分页

    public static final int HTML_UNIT_UNFIXED_EDIT = 3; //自由编辑

    public static final int HTML_UNIT_ITEM = 4; //内容

    /**
     * 流程转移：流程流转的转移过程菜单项
     */
    public static final int HTML_WORKFLOW_TRANSITION = 5;

    public static final String LOOP_START_TOKEN = "loopStart";

    public static final String LOOP_END_TOKEN = "loopEnd";

    /**
     * Seven lower-case names cover the record count, the current page and the page total, plus the
     * four navigation steps first, previous, next and last.
     */
    public static final String TotalRecord = "totalrecord"; //此变量的值不可更改

    public static final String CurrentPage = "currentpage"; //此变量的值不可更改

    public static final String TotalPage = "totalpage"; //此变量的值不可更改

    public static final String First = "first"; //此变量的值不可更改

    public static final String Previous = "previous"; //此变量的值不可更改

    public static final String Next = "next"; //此变量的值不可更改

    public static final String Last = "last"; //此变量的值不可更改

    public static final String INPUT = "input"; //此变量的值与html的type值相关，不可更改

    public static final String BUTTON = "button"; //此变量的值与html的type值相关，不可更改

    public static final String FORMNAME = "formname"; //在模板中写入此变量，可以被模板中的表单替换

    /**
     * 列表序号循环变量的属性名称
     */
    public final static String VARIABLE_LIST_SEQUENCE = "v_no";

    /**
     * Like "v_no" above, each list variable name starts with a lower-case "v_", which differs in
     * case from the marker STR_CUSTOM_TYPE_VARIABLE "V_".
     */
    public final static String VARIABLE_EDITROW = "v_editRow";

    public final static String VARIABLE_UNFIX_DELETE_ROW ="v_unfix_delete";

    public final static String VARIABLE_LIST_TITLE="v_title";

    public final static String VARIABLE_LIST_ITEMID="v_itemid";
}
