/*
 * Abstract base for a list form: it keeps an ordered collection of list fields with display,
 * sorting and paging settings, and turns them into a ListObjectPara holding the runtime
 * parameters. getInstance picks a subclass by reflection from a database-type name. Subclasses
 * supply the search-condition SQL, quote handling and query building. add numbers each field,
 * links it back to this object and merges its statistics bits. getListObjectPara copies the
 * settings and wraps every field in a ListFieldPara; ListObjectPara.generateSql later calls back
 * into getFormCondition and reads deptCode. A float precision taken from the template is kept in a
 * field and reused by later calls.
 */
package net.gartania.engine;

import java.io.Serializable;
import java.sql.Connection;
import java.util.Vector;

import net.gartania.engine.common.I_TemplatePara;
import net.sylaria.common.A_DbManager;
import net.sylaria.common.I_DbConstant;

/**
 * This class is described in detail as follows: and then 解析列表表单对象的虚基类（基类），其子类为 <br>
 * 1、列表表单对象没有访问权限控制（即不区分角色） <br>
 * 2、列表表单对象存在访问权限控制（即区分角色） ，注意区分列表表单字段的方式，前者在字段上设置链与查看的进行访问权限控制，后者没有该访问权限控制
 * 
 */
public abstract class ListObject implements Serializable {
    /** 普通分页显示方式 */
    public static final int LIST_STYLE_PAGE = 1;

    /** 直接显示方式 */
    public static final int LIST_STYLE_DIRECT = 2;

    /** 通过链接连接到下一级功能 */
    public static final int LIST_LINK = 0;

    /** 按钮式<BUTTON></BUTTON> */
    public static final int LIST_BUTTON = 1;

    /** 显示列标题 */
    public static final int SHOW_COLUMN_TITLE = 0x0001;

    /** 显示对象标题 */
    public static final int SHOW_MAIN_TITLE = 0x0002;

    /** 显示删除提示 */
    public static final int SHOW_DELETE_MESSAGE = 0x0100;

    /** SQL中部门代码的占位符 */
    public static final String SQL_REPLACE_DEPTCODE = "----SQL_REPLACE_DEPTCODE----";

    /** 剔号字符串 */
    protected static final String singleQuotes = "'";

    /**
     * listname 列表的名称
     */
    protected String listName = "";

    /**
     * temp_id 列表对应的模版 ID
     */
    protected int temp_Id = 0;

    /**
     * 列表字段集合
     */
    protected Vector listFields = new Vector();

    /**
     * memo 列表表单对象的说明
     */
    protected String memo;

    /**
     * id 列表表单对象的标识号
     */
    protected int id;

    /**
     * 分页控制时的每页记录数
     */
    private int pageSize = 0;

    /**
     * deptcode 使用部门代码
     */
    protected String deptCode = "";

    /**
     * liststyle 列表表单对象访问风格，即使用分页式访问还是直接显示风格
     */
    protected int listStyle = 0;

    /**
     * orderfields record排序字段，其设置格式为：fieldid1(空格)ASC（升排），fieldid2(空格)DESC（降排），.....
     */
    protected String orderFields;

    /**
     * otherSortField 与排序字段对应的一个代码字段
     */
    private String otherSortField = null;

    /**
     * stylesheet 附加风格
     */

    private String styleSheet;

    /**
     * linkButtonStyle 指定不同的输出样式[0:链接；1：Html按钮] 这里的所指的样式目前仅针对带有链接的
     * 字段的输出起作用
     */
    private int linkButtonStyle = 0;

    /**
     * isShowTitleName 针对列表是否显示列标题
     */
    private int isShowTitleName = 0;

    /**
     * statMethod 包含的字段中所有的统计方式的位组合设置值
     */
    private int statMethod = 0;

    /**
     * showSequence 是否显示编号,1:显示,0:不显示
     */
    private int showSequence = 1;

    /**
     * attachHtml 附加的HTML内容
     */
    private String attachHtml;

    /**
     * Next position handed out by add; it only ever increases, so field indexes follow the order
     * of addition, starting at 0.
     */
    private int index = 0;

    /**
     * paginationId 分页线程ID
     */
    private int paginationId = 0;

    /**
     * Tests bit 0x0002 of isShowTitleName; for example, a value of 3 shows both the main title and
     * the column titles, while 0x0100 shows neither.
     */
    public boolean isShowMainTitle() {
        if ((this.isShowTitleName & SHOW_MAIN_TITLE) == SHOW_MAIN_TITLE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Tests bit 0x0001; with the default of 0 no titles are shown.
     */
    public boolean isShowColumnTitle() {
        if ((this.isShowTitleName & SHOW_COLUMN_TITLE) == SHOW_COLUMN_TITLE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Bit 0x0100 is independent of the two low bits, so 0x0101 shows the column titles and the
     * delete message but not the main title.
     */
    public boolean isShowDeleteMessage() {
        if ((this.isShowTitleName & SHOW_DELETE_MESSAGE) == SHOW_DELETE_MESSAGE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * getInstance 获取默认数据库环境的列表表单对象
     * 
     * @return ListObject 列表表单对象
     */
    public static ListObject getInstance() {
        // Passing null makes the overload fall back to A_DbManager.DEFAULT_DATABASE.
        return ListObject.getInstance(null);
    }

    /**
     * 设置链接类型
     * 
     * @param button
     *            0:链接，1：按钮
     */
    public void setLinkButtonStyle(int button) {
        // Values other than 0 (LIST_LINK) and 1 (LIST_BUTTON) are ignored, and the earlier style
        // is kept (default 0).
        if (button > 1 || button < 0) {
            return;
        }
        this.linkButtonStyle = button;
    }

    /**
     * 获取链接类型
     * 
     * @return 0:链接，1：按钮
     */
    public int getLinkButtonStyle() {
        return this.linkButtonStyle;
    }

    /**
     * getInstance 获取指定数据库环境的列表表单对象
     * 
     * @param db_Type
     *            数据环境类型
     * @return ListObject 列表表单对象
     */
    public static ListObject getInstance(String db_Type) {
        ListObject list = null;
        // The type name becomes a package segment: for type "x" the class loaded is
        // net.gartania.engine.x.ListObject, which needs a public no-argument constructor.
        String pkName = db_Type;

        try {
            if (pkName == null) {
                pkName = A_DbManager.DEFAULT_DATABASE;
            }
            list = (ListObject) Class
                    .forName(
                            (new StringBuffer("net.gartania.engine."))
                                    .append(pkName).append(".ListObject")
                                    .toString()).newInstance();
        } catch (Exception ex) {
            // Any failure, such as a missing class, a failed cast or a failed instantiation, is
            // only printed, so the method returns null and callers must check for it.
            ex.printStackTrace();
        }
        return list;
    }

    /**
     * add 向列表表单对象中加入一个表单字段
     * 
     * @param theListField
     *            表单字段
     */
    public void add(ListField theListField) {
        // The index is read before it is incremented, so the first field gets 0.
        theListField.setIndex(index++);
        theListField.setListObject(this);
        listFields.add(theListField);
        // Statistics flags are OR-ed together, so the combined value only gains bits as fields are
        // added.
        statMethod |= theListField.getStatMethod();
    }

    public int getStatMethod() {
        return this.statMethod;
    }

    /**
     * get 获得指定位置的列表表单字段对象
     * 
     * @param index
     *            列表字段的数组索引位置
     * @return ListField 列表表单字段
     */
    public ListField get(int index) {
        // Positions run from 0 to length()-1; Vector.get throws ArrayIndexOutOfBoundsException
        // outside that range.
        return (ListField) listFields.get(index);
    }

    /**
     * length 获取列表表单字段的个数
     * 
     * @return int 列表表单字段的个数
     */
    public int length() {
        return this.listFields.size();
    }

    /**
     * getFormCondition 获取搜索关键字集合所生成的SQL语句SQL片段的实现（由于该处理子过程在不同的数据环境下其实现算法可能不同，故声明为抽象过程）
     * 
     * @param tables
     *            出现在列表表单数据表
     * @return String 搜索条件语句SQL片段
     * @exception Exception
     */
    protected abstract String getFormCondition(TableObject tables[])
            throws Exception;

    /**
     * getAllTableAlias 推演出出现在列表表单与表单字段中的所有的表别名
     * 
     * @param tables
     *            已有的数据表对象集合
     * @return String[] 表别名集合，没有时为null
     */
    public String[] getAllTableAlias(TableObject[] tables) {
        ListField listField = null;
        ListLinkObject link = null;
        Vector tableAlias = new Vector();
        String tempTableAlias = "";
        int pos = 0;

        // Aliases of the non-null table objects are added as given, without a duplicate check;
        // only the prefixes found below are de-duplicated.
        if (tables != null) {
            for (int i = 0; i < tables.length; i++) {
                if (tables[i] != null) {
                    tableAlias.add(tables[i].getAlias());
                }
            }
        }

        for (int i = 0; i < this.length(); i++) {
            listField = this.get(i);

            // 获取字段的表别名
            pos = listField.getFieldAlias().indexOf(".");
            // pos > 0 requires at least one character before the first dot; for example "t1.name"
            // gives "t1", while ".name" and "name" add nothing.
            if (pos > 0) {
                tempTableAlias = listField.getFieldAlias().substring(0, pos)
                        .trim();
                if (!tempTableAlias.equals("")) {
                    if (!tableAlias.contains(tempTableAlias)) {
                        tableAlias.add(tempTableAlias);
                    }
                }
            }

            // 获取链接参数里的表别名
            for (int j = 0; j < listField.length(); j++) {
                link = listField.get(j);
                pos = link.getFieldAlias().indexOf(".");
                if (pos > 0) {
                    tempTableAlias = link.getFieldAlias().substring(0, pos)
                            .trim();
                    if (!tempTableAlias.equals("")) {
                        if (!tableAlias.contains(tempTableAlias)) {
                            tableAlias.add(tempTableAlias);
                        }
                    }
                }
            }
        }

        // Stays null when no alias was found, so callers get null rather than an empty array.
        String[] theTableAlises = null;

        if (tableAlias.size() > 0) {
            theTableAlises = new String[tableAlias.size()];
            // The presized array is filled in place and returned by toArray.
            theTableAlises = (String[]) tableAlias.toArray(theTableAlises);
        }

        return theTableAlises;
    }

    public String makeQuerySql(String joinString, String[] tableAliasName,
            Connection conn, int joinMethod) throws Exception {
        // Adds ignoreLobField=false; the next overload then adds includeCodeValue=false.
        return makeQuerySql(joinString, tableAliasName, conn, joinMethod, false);
    }

    /**
     * makeQuerySql 获取创建动态列表表单的查询语句
     * 
     * @param joinString
     *            联接表对象的子句，（仅对视图对象起作用）
     * @param tableAliasName
     *            查询的表
     * @param conn
     *            数据库连接对象 （仅对无中文编码数据库起作用）
     * @param joinMethod
     *            联接方式
     * @param ignoreLobField
     *            是否忽略大类字段
     * @param includeCodeValue
     *            是否导出代码字段相应的值项内容
     * @return String 查询语句的SQL
     * @exception Exception
     */
    public abstract String makeQuerySql(String joinString,
            String[] tableAliasName, Connection conn, int joinMethod,
            boolean ignoreLobField, boolean includeCodeValue) throws Exception;

    public String makeQuerySql(String joinString, String[] tableAliasName,
            Connection conn, int joinMethod, boolean ignoreLobField)
            throws Exception {
        // Every short overload ends in the abstract six-argument form that the database-specific
        // subclass implements.
        return makeQuerySql(joinString, tableAliasName, conn, joinMethod,
                ignoreLobField, false);
    }

    /**
     * 获取列表表单名称
     * 
     * @return String 列表表单名称
     */
    public String getListName() {
        return listName;
    }

    /**
     * 设置列表表单名称
     * 
     * @param listName
     *            列表表单名称
     */
    public void setListName(String listName) {
        this.listName = listName;
    }

    /**
     * 获取列表表单对应的模版ID
     * 
     * @return int 列表表单对应的模版ID
     */
    public int getTemp_Id() {
        return temp_Id;
    }

    /**
     * 设置列表表单对应的模版ID
     * 
     * @param temp_Id
     *            int 列表表单对应的模版ID
     */
    public void setTemp_Id(int temp_Id) {
        this.temp_Id = temp_Id;
    }

    /**
     * 获取该列表表单对象的说明
     * 
     * @return String 该列表表单对象的说明
     */
    public String getMemo() {
        return memo;
    }

    /**
     * 设置该列表表单对象的说明
     * 
     * @param memo
     *            列表表单对象的说明
     */
    public void setMemo(String memo) {
        this.memo = memo;
    }

    /**
     * 获取列表表单对象的标识号
     * 
     * @return int 列表表单对象的标识号
     */
    public int getId() {
        return id;
    }

    /**
     * 设置列表表单对象的标识号
     * 
     * @param id
     *            列表表单对象的标识
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * 设置代码组的使用部门代码
     * 
     * @param deptCode
     *            代码组的使用部门代码
     */
    public void setDeptCode(String deptCode) {
        this.deptCode = deptCode;
    }

    /**
     * 获取列表表单对象的访问风格
     * 
     * @return int 列表表单对象的访问风格
     */
    public int getListStyle() {
        return listStyle;
    }

    /**
     * 设置列表表单对象的访问风格
     * 
     * @param listStyle
     *            列表表单对象的访问风格（0时按分页方式处理）
     * @param paginationId
     *            分页序号（>0时强制使用分页方式）
     */
    public void setListStyle(int listStyle, int paginationId) {
        // A style of 0 becomes LIST_STYLE_PAGE.
        if (listStyle == 0) {
            listStyle = ListObject.LIST_STYLE_PAGE;
        }
        this.paginationId = paginationId;

        // A positive paginationId forces paging: setListStyle(2, 5) stores style 1,
        // setListStyle(2, 0) keeps 2, and setListStyle(0, 0) stores 1. The id itself is stored
        // whatever its value.
        if (paginationId > 0) {
            this.listStyle = ListObject.LIST_STYLE_PAGE;
        } else {
            this.listStyle = listStyle;
        }
    }

    /**
     * 获取record的排序字段集合信息
     * 
     * @return String record的排序字段集合信息
     */
    public String getOrderFields() {
        // Null reads back as "", and surrounding blanks are trimmed on read; the setter stores the
        // text untrimmed.
        return orderFields != null ? orderFields.trim() : "";
    }

    /**
     * 设置record的排序字段集合信息
     * 
     * @param orderFields
     *            record的排序字段集合信息
     */
    public void setOrderFields(String orderFields) {
        this.orderFields = orderFields == null ? "" : orderFields;
    }

    /**
     * 获取排序字段
     * 
     * @return String 排序字段
     */
    public String getOtherSortField() {
        // The initial null reads back as "".
        return otherSortField != null ? otherSortField : "";
    }

    /**
     * 设置排序字段
     * 
     * @param otherSortField
     *            排序字段
     */
    public void setOtherSortField(String otherSortField) {
        this.otherSortField = otherSortField == null ? "" : otherSortField;
    }

    /**
     * 处理字符串中的剔号（单引号），使其能够满足SQL字符串的需求
     * 
     * @param str
     *            字符串
     * @param singleUpperCase
     *            是否单独对小写字母进行处理
     * @return String 处理后的字符串
     */
    protected abstract String dealWithSingleQuote(String str,
            boolean singleUpperCase);

    /**
     * 将以|分隔的in条件值逐项加引号，生成(...)列表
     */
    protected String makeInList(String theOriginalValue) {
        // A limit of -1 keeps trailing empty items; for example "a|'b'|" splits into "a", "'b'"
        // and "", giving three quoted entries. A null argument throws NullPointerException.
        String[] items = theOriginalValue.split("\\|", -1);
        StringBuffer result = new StringBuffer("(");
        for (int k = 0; k < items.length; k++) {
            String item = items[k].trim();
            if (k > 0) result.append(",");
            // Strips one pair of enclosing single quotes before quoting, so "'b'" and "b" produce
            // the same entry; a lone "'" is too short and is passed on as is.
            if (item.length() >= 2 && item.startsWith("'") && item.endsWith("'")) item = item.substring(1, item.length() - 1);
            // Each item is quoted by the subclass's dealWithSingleQuote with
            // singleUpperCase=false.
            result.append(dealWithSingleQuote(item, false));
        }
        return result.append(")").toString();
    }

    /**
     * 返回附加风格
     * 
     * @return 附加风格
     */
    public String getStyleSheet() {
        // Null reads back as "".
        return this.styleSheet == null ? "" : this.styleSheet;
    }

    /**
     * 设置附加风格
     */
    public void setStyleSheet(String styleSheet) {
        this.styleSheet = styleSheet == null ? "" : styleSheet;
    }

    /**
     * 取得是否显示表单的标题
     * 
     * @return 是否显示表单的标题
     */
    public int getIsShowTitleName() {
        return this.isShowTitleName;
    }

    /**
     * 设置是否显示表单的标题
     * 
     * @param isShowTileName
     *            是否显示表单的标题
     */
    public void setIsShowTitleName(int isShowTileName) {
        this.isShowTitleName = isShowTileName;
    }

    /**
     * 返回附加HTML内容
     * 
     * @return 附加HTML内容
     */
    public String getAttachHtml() {
        // Unlike getStyleSheet, this returns null if the setter was never called.
        return this.attachHtml;
    }

    /**
     * 设置附加HTML内容
     */
    public void setAttachHtml(String attachHtml) {
        this.attachHtml = attachHtml == null ? "" : attachHtml;
    }

    /**
     * 取得是否显示编号
     * 
     * @return 是否显示编号
     */
    public int getShowSequence() {
        return showSequence;
    }

    /**
     * 设置是否显示编号
     * 
     * @param showSequence
     *            是否显示编号
     */
    public void setShowSequence(int showSequence) {
        this.showSequence = showSequence;
    }

    /**
     * 设置分页序号
     * 
     * @param paginationId
     *            分页序号
     */
    public void setPaginationId(int paginationId) {
        this.paginationId = paginationId;
    }

    /**
     * 获取分页序号
     * 
     * @return int 分页序号
     */
    public int getPaginationId() {
        return paginationId;
    }

    /**
     * 获取分页控制时的每页行数
     * 
     * @return int 每页记录数
     */
    public int getPageSize() {
        // Default 0; getListObjectPara copies it into every ListObjectPara it builds.
        return pageSize;
    }

    /**
     * 设置分页控制时的每页行数
     * 
     * @param pageSize
     *            int 每页记录数
     */
    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    /**
     * -1 means no template precision. Once set by getListObjectPara(tables, para) it stays on this
     * object and applies to later calls of the four-argument overload.
     */
    private int precision = -1;

    /**
     * getListObjectPara 获取列表表单的运行时参数
     * 
     * @param tables
     *            出现在列表表单数据表
     * @param para
     *            模版参数（其中的参数包含了数据提取规则）
     * @return ListObjectPara 列表表单的运行时参数对象
     * @exception Exception
     */
    public ListObjectPara getListObjectPara(TableObject[] tables,
            I_TemplatePara para) throws Exception {
        String originalSql = "";

        // A null template parameter is rejected with an exception before anything else is read.
        if (para != null) {
            // Precision is read only for access method 'q' with a "float" variable; a non-numeric
            // value throws NumberFormatException.
            if (para.getTemplate().getAccessMethod() == 'q'
                    && para.getTemplate().getVariable("float") != null) {
                precision = Integer.parseInt(para.getTemplate().getVariable(
                        "float"));
            }
            // Precision is updated before the rule is checked, so it stays changed even when the
            // blank-rule exception below is thrown.
            originalSql = para.getDataRetrRule();
        } else {
            throw new Exception("该模板不存在！");
        }

        // A null, empty or whitespace-only data retrieval rule is an error rather than an empty
        // query.
        if (originalSql != null && !originalSql.trim().equals("")) {
            return getListObjectPara(tables, originalSql);
        } else {
            throw new Exception("数据提取规则不存在，请在定制中生成！");
        }
    }

    /**
     * getListObjectPara 获取列表表单的运行时参数
     * 
     * @param tables
     *            出现在列表表单数据表
     * @param originalSql
     *            数据提取规则
     * @return ListObjectPara 列表表单的运行时参数对象
     * @exception Exception
     */
    public ListObjectPara getListObjectPara(TableObject[] tables,
            String originalSql) throws Exception {
        // Both flags default to false.
        return getListObjectPara(tables, originalSql, false, false);
    }

    /**
     * 经过安全控制后的运行时参数
     * 
     * @param tables
     *            出现在列表表单数据表
     * @param originalSql
     *            数据提取规则
     * @param ignoreLobField
     *            是否忽略大类字段
     * @return ListObjectPara 列表表单的运行时参数对象
     * @exception Exception
     */
    public ListObjectPara getListObjectPara(TableObject[] tables,
            String originalSql, boolean ignoreLobField) throws Exception {

        // includeCodeValue defaults to false.
        return getListObjectPara(tables, originalSql, ignoreLobField, false);
    }

    /**
     * 经过安全控制后的运行时参数
     * 
     * @param tables
     *            出现在列表表单数据表
     * @param originalSql
     *            数据提取规则
     * @param ignoreLobField
     *            是否忽略大类字段
     * @param includeCodeValue
     *            是否导出代码字段相应的值项内容
     * @return ListObjectPara 列表表单的运行时参数对象
     * @exception Exception
     */
    public ListObjectPara getListObjectPara(TableObject[] tables,
            String originalSql, boolean ignoreLobField, boolean includeCodeValue)
            throws Exception {
        ListObjectPara listPara = new ListObjectPara();
        /* 设置每页行数 */
        listPara.setPageSize(this.pageSize);
        // The rule is stored unchanged; ListObjectPara.getQuerySql later builds the final SQL from
        // it once, replacing the department-code placeholder and appending row-right and form
        // conditions.
        listPara.setBaseSql(originalSql);
        listPara.setTablesObjects(tables);
        listPara.setListObject(this);
        listPara.setPaginationId(this.paginationId);
        listPara.setListStyle(this.listStyle);
        // ListObjectPara's setters turn a null orderFields or otherSortField into "".
        listPara.setOrderFields(this.orderFields);
        listPara.setOtherSortField(this.otherSortField);
        listPara.setTemp_Id(this.temp_Id);

        // One parameter per field in the same order, so fieldsPara[i] matches get(i).
        ListFieldPara[] fieldsPara = new ListFieldPara[this.length()];

        for (int i = 0; i < this.length(); i++) {
            fieldsPara[i] = new ListFieldPara(this.get(i));
            fieldsPara[i].setIgnoreLobField(ignoreLobField);
            fieldsPara[i].setIncludeCodeValue(includeCodeValue);
            // Precision applies only when set and only to fields of type I_DbConstant.TYPE_FLOAT;
            // other fields keep their own precision.
            if (precision != -1
                    && fieldsPara[i].getListField().getFieldType() == I_DbConstant.TYPE_FLOAT) {
                fieldsPara[i].setPrecision(precision);
            }
        }
        listPara.setFieldsPara(fieldsPara);
        return listPara;
    }

    /**
     * 得到设置统计属性的值
     */
    public int statMethod() {
        // Returns the same combined flags as getStatMethod.
        return this.statMethod;
    }
}
