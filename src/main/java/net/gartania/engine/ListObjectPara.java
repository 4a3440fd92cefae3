package net.gartania.engine;

import net.gartania.engine.node.context.QueryListContext;
import net.sylaria.util.StringTools;

/**
 * This class is described in detail as follows: and then 列表表单的运行时参数类
 */
public class ListObjectPara {
    /**
     * listObject 该运行时参数类所对应的列表表单对象
     */
    private ListObject listObject = null;

    /**
     * currentPage 指定的分页回显参数，其值>=1,缺省时为1
     */
    private int currentPage = 1;

    /**
     * control pagesize 每页的记录的条数
     */
    private int pageSize = 0;

    /**
     * isPrintSql 是否打印数据集合的生成描述，该标志在调试数据集合功能时用于查看集合生成的正确性，缺省为false
     */
    private boolean isPrintSql = false;

    /**
     * isTransition 该SQL语句是否是用于数据传递，为true时直接使用baseSql而不再生成动态SQL
     */
    private boolean isTransition = false;

    /**
     * paginationId 分页号，用于分页时对动态sql的保存
     */
    private int paginationId = 0;

    /**
     * formatFloat 是否进行浮点数自动格式化
     */
    private boolean formatFloat = false;

    /**
     * formPrefix 控件前缀
     */
    private String formPrefix;

    /**
     * fields 运行时参数对应的字段参数集合
     */
    private ListFieldPara[] fPara = null;

    /**
     * liststyle 该标识标志指定了该运行时对象的访问风格（参见列表表单对象的同名字段定义）
     */
    private int listStyle = 0;

    private TableObject tables[] = null;

    /**
     * baseSql 基本形式SQL
     */
    private String baseSql = null;

    /**
     * orderfields record排序字段，其设置格式为：fieldid1(空格)ASC（升排），fieldid2 (空格)DESC（降排），.....
     */
    private String orderFields;

    /**
     * otherSortField 与排序字段对应的一个代码字段
     */
    private String otherSortField = null;

    /**
     * temp_id 记录模版
     */
    private int temp_Id = 0;

    /**
     * 行级权限
     */
    private String rowRight;

    /**
     * 是否在结果集中再加入一行(如要作合计等)
     */
    private int addResultLine = 0;

    /**
     * context 上下文信息
     */
    private QueryListContext context = null;

    /**
     * setContext 设置上下文信息
     * 
     * @param context
     *            上下文信息
     */
    public void setContext(QueryListContext context) {
        this.context = context;
    }

    /**
     * getContext 获取上下文信息
     * 
     * @return QueryListContext 上下文数据
     */
    public QueryListContext getContext() {
        return this.context;
    }

    /**
     * 获取当前的页数
     * 
     * @return int 当前页号
     */
    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * setTablesObjects 设置列表表单查询数据表对应的数据表对象集合
     * 
     * @param tables
     *            数据表对象集合
     */
    void setTablesObjects(TableObject[] tables) {
        this.tables = tables;
    }

    /**
     * getTableObject 获取列表表单查询数据表对应的数据表对象集合
     * 
     * @return TableObject 数据表对象集合
     */
    public TableObject[] getTableObject() {
        return tables;
    }

    public void setCurrentPage(int currentPage) {
        if (currentPage <= 0) {
            this.currentPage = 1;
        } else {
            this.currentPage = currentPage;
        }
    }

    /**
     * setFieldsPara 设置字段参数集合(由ListObject调用，故设置为包访问)
     * 
     * @param fPara
     *            设置字段参数集合
     */
    void setFieldsPara(ListFieldPara[] fPara) {
        this.fPara = fPara;
    }

    /**
     * get 获取对应的字段参数
     * 
     * @param index
     *            字段数组的索引
     * @return ListFieldPara 字段参数
     */
    public ListFieldPara get(int index) {
        return this.fPara[index];
    }

    /**
     * length 获取列表表单字段的个数
     * 
     * @return int 列表表单字段的个数
     */
    public int length() {
        return this.fPara.length;
    }

    /**
     * getPageSize 获取分页控制时的每页行数
     * 
     * @return int 每页的行数
     */
    public int getPageSize() {
        return pageSize;
    }

    /**
     * setPageSize 设置分页控制时的每页行数
     * 
     * @param pageSize
     *            int 每页的行数
     */
    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    private String dynamicSql = null;

    /**
     * getQuerySql 获取动态sql语句
     * 
     * @return String 返回动态sql语句
     */
    public String getQuerySql() throws Exception {
        if (this.isTransition) {
            return this.baseSql;
        }

        if (dynamicSql == null) {
            dynamicSql = generateSql(tables, this.baseSql);
        }

        return dynamicSql;
    }

    /**
     * setFormatFloat 设置是否进行浮点数自动格式化
     * 
     * @param formatFloat
     *            boolean 是否进行格式化
     */
    public void setFormatFloat(boolean formatFloat) {
        this.formatFloat = formatFloat;
    }

    /**
     * isFormatFloat 是否进行浮点数自动格式化
     * 
     * @return boolean 是否进行浮点数自动格式化
     */
    public boolean isFormatFloat() {
        return formatFloat;
    }

    /**
     * setListObject 设置该运行时参数类所对应的列表表单对象
     * 
     * @param listObject
     *            列表表单对象
     */
    void setListObject(ListObject listObject) {
        this.listObject = listObject;
    }

    /**
     * getListObject 获取该运行时参数类所对应的列表表单对象
     * 
     * @return ListObject 列表表单对象
     */
    public ListObject getListObject() {
        return listObject;
    }

    /**
     * setPaginationId 设置分页号，分页号用与配合动态分页Sql用的
     * 
     * @param paginationId
     *            分页号（该值>0）
     */
    public void setPaginationId(int paginationId) {
        this.paginationId = paginationId;
    }

    /**
     * getPaginationId 获取分页号
     * 
     * @return int 分页号（该值>0）
     */
    public int getPaginationId() {
        return paginationId;
    }

    /**
     * setFormPrefix 设置前缀
     * 
     * @param formPrefix
     *            前缀
     */
    public void setFormPrefix(String formPrefix) {
        this.formPrefix = formPrefix;
    }

    /**
     * getFormPrefix 获取前缀
     * 
     * @return String 前缀
     */
    public String getFormPrefix() {
        return formPrefix;
    }

    /**
     * setListStyle 设置该列表表单的显示风格
     * 
     * @param listStyle
     *            ListObject的显示风格
     */
    public void setListStyle(int listStyle) {
        this.listStyle = listStyle;
    }

    /**
     * getListStyle 获取该列表表单的显示风格
     * 
     * @return int 列表表单的显示风格
     */
    public int getListStyle() {
        return listStyle;
    }

    /**
     * setBaseSql 设置基本SQL（该SQL为template所设置的SQL）
     * 
     * @param baseSql
     *            基本SQL
     */
    public void setBaseSql(String baseSql) {
        this.baseSql = baseSql;
    }

    /**
     * 用于动态模版，用作跳转
     * 
     * @param sql
     */
    public void setTransitionSql(String sql) {
        this.baseSql = sql;
        this.isTransition = true;
    }

    /**
     * getBaseSql 获取基本SQL（该SQL为template所设置的SQL）
     * 
     * @return String 基本SQL
     */
    public String getBaseSql() {
        return this.baseSql;
    }

    /**
     * getTemp_Id 获取模版编号
     * 
     * @return int 模版编号
     */
    public int getTemp_Id() {
        return temp_Id;
    }

    /**
     * setTemp_Id 设置模版编号
     * 
     * @param temp_Id
     *            模版编号
     */
    public void setTemp_Id(int temp_Id) {
        this.temp_Id = temp_Id;
    }

    /**
     * 获取record的排序字段集合信息
     * 
     * @return String record的排序字段集合信息
     */
    public String getOrderFields() {
        return orderFields != null ? orderFields.trim() : "";
    }

    /**
     * 设置record的排序字段集合信息
     * 
     * @param orderFields
     *            record的排序字段集合信息
     */
    void setOrderFields(String orderFields) {
        this.orderFields = orderFields == null ? "" : orderFields;
    }

    /**
     * 获取排序字段
     * 
     * @return String 排序字段
     */
    public String getOtherSortField() {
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
     * 获取行级权限
     * 
     * @return 行级权限
     */
    public String getRowRight() {
        return rowRight;
    }

    /**
     * 处理行级权限（将"@@"替换为" and "）
     * 
     * @return 行级权限
     */
    public String doWithRowRight() {
        if (StringTools.isBlankStr(rowRight)) {
            return "";
        } else {
            return rowRight.replaceAll("@@", " and ");
        }
    }

    /**
     * 设置行级权限
     * 
     * @param rowRight
     *            行级权限
     */
    public void setRowRight(String rowRight) {
        this.rowRight = rowRight;
    }

    protected String generateSql(TableObject[] tables, String sql)
            throws Exception {
        String theFormTransCondition = "";
        StringBuffer totalSql = new StringBuffer();
        if (sql != null) {
            // 替换SQL中的部门代码占位符
            totalSql.append(sql.replaceAll(ListObject.SQL_REPLACE_DEPTCODE,
                    listObject.deptCode));
            // 获取查询条件
            theFormTransCondition = listObject.getFormCondition(tables);
            // 处理行级权限
            if (!StringTools.isBlankStr(this.rowRight)) {
                if (totalSql.toString().toLowerCase().indexOf(" where ") > 0) {
                    totalSql.append(new StringBuffer(" And ").append(
                            this.doWithRowRight()).toString());
                } else {
                    totalSql.append(new StringBuffer(" where ").append(
                            this.doWithRowRight()).toString());
                }
            }
            // 将表单查询条件加入到生成的SQL中
            if (!theFormTransCondition.equals("")) {
                // 如果不存在"where"，则说明该基础SQL其实仅仅为"select...from tableName"
                if (totalSql.toString().toLowerCase().indexOf(" where ") > 0) {
                    totalSql.append(new StringBuffer(" And ").append(
                            theFormTransCondition).toString());
                } else {
                    totalSql.append(new StringBuffer(" where ").append(
                            theFormTransCondition).toString());
                }
            }
        } else {
            throw new Exception("数据提取规则不存在！");
        }
        return totalSql.toString();
    }

    public void setAddResultLine(int addResultLine) {
        this.addResultLine = addResultLine;
    }

    public int getAddResultLine() {
        return this.addResultLine;
    }

    /**
     * 是否打印sql
     * 
     * @param isPrintSql
     *            是否打印sql
     */
    public void setPrintSql(boolean isPrintSql) {
        this.isPrintSql = isPrintSql;
    }

    /**
     * 是否打印sql
     * 
     * @return boolean 是否打印sql
     */
    public boolean isPrintSql() {
        return isPrintSql;
    }
}
