/*
 * Implements the engine's user-data operations for MySQL using hand-built SQL on the inherited
 * connection `conn`. It covers three jobs: reading field types and code-item names from the table
 * catalogue, binding `TableObject` and `UnfixedField` values into prepared insert and update
 * statements, and running paged list queries with record counts and column sums.
 * `makeQuery(ListObjectPara)` runs in a fixed order: statistics on the bare query, then a count,
 * then `order by` and `limit`, then `parseUnionAndOrder`, and finally `setQueryObjectValues`. For
 * tables without a main card, `postUnfixedTableData` chooses per row between insert and update. It
 * builds each statement from the matching SQL builder, and those builders must list columns in the
 * same order that `addUnfixData` and `updateUnfixData` bind them. Several methods branch on
 * `Configuration`'s db version: at 5.0 or above they wrap the query as a derived table, and below
 * that they rewrite each union branch.
 */
package net.gartania.engine.manager.mysql;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import net.gartania.engine.ListObject;
import net.gartania.engine.ListObjectPara;
import net.gartania.engine.ListResult;
import net.gartania.engine.Pagination;
import net.gartania.engine.TableField;
import net.gartania.engine.TableObject;
import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.control.unit.UnfixedField;
import net.gartania.engine.eo.UniqueFieldBean;
import net.gartania.engine.manager.IntegerSequence;
import net.gartania.engine.node.context.QueryListContext;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.I_DbConstant;
import net.sylaria.util.Configuration;
import net.sylaria.util.GUID;
import net.sylaria.util.StringTools;

/**
 * 进行业务表数据维护的实现类
 */
public class UserDataManager extends net.gartania.engine.manager.UserDataManager {
    /**
     * Appended to the fieldAlias literal of the first union branch in getCodeXMLValuesSql.
     * getCodeXMLValues trims the alias before writing tags, so the padding never reaches the XML.
     */
    private static final String PADDING="                      ";//用来处理取标准名称时多并SQL后多出来的空格

    /**
     * 取得字段列表的数据类型
     *
     * @param conn Connection
     * @param fieldNames String[]
     * @param fieldInfo Hashtable 存放字段的数据类型
     * @throws Exception
     *
     */
    protected void getDataType(Connection conn, String[] fieldNames,
                               Hashtable fieldInfo) throws Exception {
        // Fills fieldInfo with the lower-cased "tableAlias_field" label as key, mapped to
        // {fieldtype lower-cased, codeitem}. Each name "a.b" is searched as "a_b", matching the
        // concat of table alias, '_' and field name in the query.
        String sql = "";
        String aliasField = "";
        Statement smt = null;
        ResultSet rs = null;



        if (fieldNames != null) {
            for (int i = 0; i < fieldNames.length; i++) {
                // Builds the inside of an in('...') list, with the outer quotes supplied by the
                // SQL text. Example: {"emp.name", " emp.age"} gives emp_name','emp_age, so the
                // query ends with in('emp_name','emp_age').
                if (i >= 1) {
                    aliasField += "'" + "," + "'" + fieldNames[i].trim().replace('.','_');
                }
                else {
                    aliasField += fieldNames[i].trim().replace('.','_');
                }
            }
        }


        try {
            Statement statement = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY,
                    ResultSet.CONCUR_READ_ONLY);
            sql =
                    "select b.fieldtype, concat(trim(a.alias), '_' , trim(b.fieldname)) as alias,b.Codeitem from UsertableDefine_sys a,UsertableField_sys b where a.id = b.tableId and concat((a.alias),'_',trim(b.fieldname)) in('" +
                    aliasField + "')";
            rs = statement.executeQuery(sql);

            while (rs.next()) {
                // A null fieldtype column throws here, and the catch below rethrows it as a plain
                // Exception carrying the message.
                String[] tempArr = {rs.getString("fieldtype").toLowerCase(),
                                   rs.getString("codeitem")};
                fieldInfo.put(rs.getString("alias").toLowerCase(), tempArr);
            }

        }
        catch (Exception ex) {
            throw new Exception("在getDataType()方法中SQL提交数据库执行有误<br>" +
                                ex.getMessage());
        }
        finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(smt);
        }
    }


    /**
     * 取得代码字段的值（以XML格式的SQL字符串）
     *
     * @param conn Connection
     * @param fieldInfo Hashtable  字段的数据类型
     * @param deptCode String 登录人员所属机构的代码
     * @return String
     *
     */
    protected String getCodeXMLValuesSql(Connection conn, Hashtable fieldInfo,String deptCode) throws Exception {
        // Returns "" when there are no fields, and getCodeXMLValues then runs no query.
        if (fieldInfo.size() == 0) {
            return "";
        }

        // Each fieldInfo value is read as a String array of at least three items: [0] the result
        // alias, [1] the "tableAlias.field" reference, and [2] the code value. This is a different
        // shape from what getDataType stores.
        String[][] strSqlParams = new String[fieldInfo.size()][7]; //按字段数建数组，0-tableName, 1-itemtableName,  2-fieldalias 3- field, 4-code,5-别名,6-类表类型
        String[] arrTemp = null;
        StringBuffer finalSql = new StringBuffer("");
        String deptRelative = "";


        Hashtable allTables = new Hashtable(); //所有的表的SQL参数

        int i = 0;
        int num = 0;

        Enumeration enums = fieldInfo.elements();
        while (enums.hasMoreElements()) {
            arrTemp = (String[]) enums.nextElement();
            strSqlParams[i][2] = arrTemp[0];
            strSqlParams[i][3] = arrTemp[1];
            strSqlParams[i][4] = arrTemp[2];
            i++;
        }


        // Loads the auxiliary-input register keyed by alias as "tablename,itemtablename
        // ,alias,flag". The space before the second comma stays in the item table name, but it
        // only ends up between name and alias in the generated SQL.
        String sql =
                "select tablename, itemtablename, alias,ISDEPTRELATIVE from ASSISINPUTREGISTER_SYS";
        Statement statement = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
        ResultSet rs = statement.executeQuery(sql);

        while (rs.next()) {
            allTables.put(rs.getString("alias"),
                          rs.getString("tablename") + "," +
                          rs.getString("itemtablename") + " ," +
                          rs.getString("alias") + "," +
                          rs.getInt("ISDEPTRELATIVE"));
        }
        ConnectionManager.close(rs);
        if (allTables.size() == 0) {
            return "<Error>辅助输入中没有登记的数据库表</Error>";
        }

        // Fields whose code is blank produce no branch. A reference without '.' makes substring
        // throw. An alias missing from the register gives null, and the split then throws.
        for (int x = 0; x < strSqlParams.length; x++) {
            if (!StringTools.isBlankStr(strSqlParams[x][4])) { //去掉代码为空的字段
                String twoTables = (String) allTables.get(strSqlParams[x][3].substring(0, strSqlParams[x][3].indexOf("."))); //根据别名取出表名信息
                String[] strArrTemp = twoTables.split(",", 4);
                strSqlParams[x][0] = strArrTemp[0];
                strSqlParams[x][1] = strArrTemp[1];
                strSqlParams[x][5] = strArrTemp[2];
                strSqlParams[x][6] = strArrTemp[3];

                // Restricts items to the user's department only when the register flag is 1 and
                // deptCode is non-blank. Backslashes and single quotes are doubled so the code
                // stays inside the MySQL string literal.
                if (strSqlParams[x][6].equals("1") && !deptCode.trim().equals("")) {
                    deptRelative = " and b.deptcode = '" + deptCode.replace("\\", "\\\\").replace("'", "''") +
                                   "' ";
                }
                else {
                    deptRelative = "";
                }

                if (finalSql.length() > 0) {
                    finalSql.append(" union ");
                }

                // num counts emitted branches rather than array rows, so the padding goes to the
                // first branch actually written even when earlier rows were skipped for a blank
                // code.
                if (num == 0) {//是第一个，则进行空格的补齐

                    strSqlParams[x][2] = strSqlParams[x][2] +UserDataManager.PADDING;
                }

                // Example: alias "emp_dept", reference "emp.dept", code "01" and register entry
                // "ct,ci ,emp,0" give "select 'emp_dept<pad>' as fieldAlias ,b.itemname from ct a
                // ,ci  b where a.id=b.id and concat('emp' , '.', a.alias) = 'emp.dept' and b.code
                // ='01'".
                finalSql.append("select " + "'" + strSqlParams[x][2] + "'" +
                                " as fieldAlias ,b.itemname from " + strSqlParams[x][0] +
                                " a ," + strSqlParams[x][1] +
                                " b where a.id=b.id and concat('" +
                                strSqlParams[x][5] + "' , '.', a.alias) = '" +
                                strSqlParams[x][3] + "' and b.code ='" +
                                strSqlParams[x][4].replace("\\", "\\\\").replace("'", "''") + "'" + deptRelative);
                num++;
            }
        }
        // The result is empty when every field had a blank code, and the caller then skips
        // execution.
        sql = finalSql.toString();



        return sql;
    }


    /**
     * 取得代码字段的值（以XML格式的字符串）
     *
     * @param conn Connection
     * @param fieldInfo Hashtable  字段的数据类型
     * @param deptCode String 登录人员所属机构的代码
     * @return String
     *
     */
    protected String getCodeXMLValues(Connection conn, Hashtable fieldInfo, String deptCode) throws Exception {
            // Each result row becomes <fieldAlias>itemname</fieldAlias>. Trimming removes PADDING
            // from the tag name, and formatXMLString handles the text. Example: row ("emp_dept",
            // "Sales") gives <emp_dept>Sales</emp_dept>.
            String sql = this.getCodeXMLValuesSql(conn,fieldInfo,deptCode);
            StringBuffer xmlResult = new StringBuffer();
            if(sql.length()> 0) {
                Statement statement = conn.createStatement();
                ResultSet rs = statement.executeQuery(sql);
                while(rs.next()) {
                    xmlResult.append("<").append(rs.getString("fieldAlias").trim()).append(">");
                    xmlResult.append(this.formatXMLString(rs.getString("itemname")));
                    xmlResult.append("</").append(rs.getString("fieldAlias").trim()).append(">");
                }
                ConnectionManager.close(rs);
                ConnectionManager.close(statement);
            }
            return xmlResult.toString();

    }




    /**
     * 更新一个表的中各字段信息
     *
     * @param conn Connection
     * @param theTable TableObject
     * @param sysFields Vector 收集系统字段
     * @throws Exception
     */
    protected void updateUserData(Connection conn, TableObject theTable,Vector sysFields) throws Exception {
        // Parameter positions come from each field's getUsingIndex, so the operation SQL built
        // elsewhere must number its placeholders the same way.
        PreparedStatement ps = conn.prepareStatement(theTable.getOperationSQL());
        Hashtable tempTable = new Hashtable();
        TableField theField;

        // 应用程序赋值的字段
        for (int k = 0; k < theTable.length(); k++) {
            theField = theTable.get(k);
            if(tempTable.contains(theField.getFieldName())){
                // 是相同字段,则排除
                continue;
            }else {
                // A using index of 0 means the field has no placeholder, and JDBC positions start
                // at 1, so such fields are not bound.
                if(theField.getUsingIndex()!=0)
                {
                  tempTable.put(theField.getFieldName()," ");
                }
                else{
                  continue;
                }

            }
            switch (theField.getFieldType()) {
            case 1:
                if (theField.isEmptyValue()) {
                    ps.setNull(theField.getUsingIndex(),Types.INTEGER);
                }
                else {
                    ps.setInt(theField.getUsingIndex(), theField.toNumber());
                }
                break;
            // A binary field is bound only when its status is 1; otherwise nothing is set for this
            // field at all.
            case 64:
                if (theField.getStatus()==1) {
                    if (theField.isEmptyValue()) {
                      ps.setNull(theField.getUsingIndex(),Types.BLOB);
                    }
                    else {
                        ps.setBytes(theField.getUsingIndex(),theField.getByteValue());
                    }
                }
                break;
            case 256:
                if (theField.isEmptyValue()) {
                  ps.setNull(theField.getUsingIndex(),Types.FLOAT);
                }
                else {
                    ps.setDouble(theField.getUsingIndex(), theField.toFloat());
                }
                break;
            default:
                // Dates are reformatted before the empty test, so that test sees the formatted
                // value. An empty date is bound as a DATE null; other empty values are bound as
                // VARCHAR nulls.
                if (theField.isDate()) {
                    theField.setFieldValue(formatTheDatetoString(theField.
                            getFieldValue()));
                }
                if (theField.isEmptyValue()) {
                    if (theField.isDate()) {
                      ps.setNull(theField.getUsingIndex(),Types.DATE);
                    }
                    else {
                      ps.setNull(theField.getUsingIndex(),Types.VARCHAR);
                   }
                }
                else {
                    ps.setString(theField.getUsingIndex(), theField.getFieldValue());
                }
            }
        }
        // 系统字段
        for(int k=0;k<theTable.sysLength();k++) {
            theField = theTable.getSysField(k);
            if(!theField.isEmptyValue()) {
                // setInt takes toNumber(), so it yields an int. The float branch therefore binds
                // that same integer value widened to double.
                if(theField.getFieldType()==I_DbConstant.TYPE_INT || theField.getFieldType() == I_DbConstant.TYPE_FLOAT) {
                    if(theField.getFieldType() == I_DbConstant.TYPE_INT) {
                        ps.setInt(theField.getUsingIndex(),theField.toNumber());

                    }else if(theField.getFieldType() == I_DbConstant.TYPE_FLOAT) {
                        ps.setDouble(theField.getUsingIndex(),theField.toNumber());

                    }
                }else {
                    ps.setString(theField.getUsingIndex(),theField.getFieldValue());
                }
            }else {
                // An empty system field is accepted only if checkNull allows it; otherwise the
                // update aborts before execute, with the table, its alias and the field's Chinese
                // name in the message.
                if(this.checkNull(theField)!=true) {
                    throw new Exception("表["+theTable.getBusinessName()+",别名"+theTable.getAlias()+"]的系统字段["+theField.getCnFieldName()+"]未能赋值！");
                }
            }
            // Every system field is collected after binding, including empty ones that checkNull
            // accepted.
            if (sysFields != null) {
                 sysFields.add(theField);
            }

        }
        ps.execute();
        ConnectionManager.close(ps);
    }

    /**
     * 保存一个表的中各字段信息
     *
     * @param conn Connection
     * @param theTable TableObject
     * @param sysFields Vector 收集系统字段
     * @throws Exception
     */
    protected void addUserData(Connection conn,TableObject theTable,Vector sysFields) throws Exception {
        // Same binding rules as updateUserData, plus rule-based value generation for empty fields
        // before they are bound.
        TableField theField;
        Hashtable tempTable = new Hashtable();
        PreparedStatement ps = conn.prepareStatement(theTable.getOperationSQL());

        // 应用程序赋值的字段
        for (int k = 0; k < theTable.length(); k++) {
            theField = theTable.get(k);
            // An empty field that has a check string gets a value from generateValueByRule first,
            // so it is then bound as non-empty. A null check string would throw here.
            if(theField.isEmptyValue() && !theField.getCheckString().trim().equals("")) {
                theField.setFieldValue(generateValueByRule(conn,theTable,theField));
            }
            if(tempTable.contains(theField.getFieldName())){
                // 是相同字段,则排除
                continue;
            }else {
                if(theField.getUsingIndex()!=0 && theField.getUsingIndex()!=0)
                {
                  tempTable.put(theField.getFieldName()," ");
                }
                else{
                    continue;
                }

            }
            switch (theField.getFieldType()) {
            case 1:
                if (!theField.isEmptyValue()) {
                    ps.setInt(theField.getUsingIndex(), theField.toNumber());
                }
                else {
                  ps.setNull(theField.getUsingIndex(),Types.INTEGER);
                }
                break;
            case 64:
                if (theField.getStatus() == 1) {
                    if (theField.isEmptyValue()) {
                      ps.setNull(theField.getUsingIndex(),Types.BLOB);
                    }
                    else {
                        ps.setBytes(theField.getUsingIndex(),theField.getByteValue());
                    }
                }
                break;
            case 256:
                if (!theField.isEmptyValue()) {
                    ps.setDouble(theField.getUsingIndex(), theField.toFloat());
                }
                else {
                  ps.setNull(theField.getUsingIndex(),Types.FLOAT);
                }
                break;
            default:
                if (theField.isDate()) {
                    theField.setFieldValue(formatTheDatetoString(theField.
                            getFieldValue()));
                }
                if (theField.isEmptyValue()) {
                    if (theField.isDate()) {
                      ps.setNull(theField.getUsingIndex(),Types.DATE);
                    }
                    else {
                      ps.setNull(theField.getUsingIndex(),Types.VARCHAR);
                   }
                }
                else {
                    ps.setString(theField.getUsingIndex(), theField.getFieldValue());
                }
            }
        }
        // 系统字段
        for(int k=0;k<theTable.sysLength();k++) {
            theField = theTable.getSysField(k);
            // System fields are generated the same way before the empty and checkNull test, so a
            // rule-backed system field never reaches the error below.
            if(theField.isEmptyValue() && !theField.getCheckString().trim().equals("")) {
                theField.setFieldValue(generateValueByRule(conn,theTable,theField));
            }
            if(!theField.isEmptyValue()) {
                if(theField.getFieldType()==I_DbConstant.TYPE_INT || theField.getFieldType() == I_DbConstant.TYPE_FLOAT) {
                    if(theField.getFieldType() == I_DbConstant.TYPE_INT) {
                        ps.setInt(theField.getUsingIndex(),theField.toNumber());

                    }else if(theField.getFieldType() == I_DbConstant.TYPE_FLOAT) {
                        ps.setDouble(theField.getUsingIndex(),theField.toNumber());
                    }
                }else {
                    ps.setString(theField.getUsingIndex(),theField.getFieldValue());
                }
            }else {
                if(this.checkNull(theField)!=true) {
                    throw new Exception("表["+theTable.getBusinessName()+"]的系统字段["+theField.getCnFieldName()+"]未能赋值！");
                }
            }
            if (sysFields != null) {
                 sysFields.add(theField);
            }

        }
        ps.execute();
        ConnectionManager.close(ps);
    }


    /**
     * Turns a list query into a count query. Keyword detection is case-insensitive, but the cuts
     * search for lower-case " from " and " union ", so those words must appear in lower case with
     * spaces around them.
     */
    protected String parseToCountSql(String sql) {
        StringBuffer sqlBuf = new StringBuffer();
        int pos = -1;
        boolean isNotIncUnion = (pos = sql.toLowerCase().indexOf(" union ")) == -1;
        boolean isDistinct = (pos = sql.toLowerCase().indexOf(" distinct ")) != -1;



        if (isNotIncUnion) {
            if ((Configuration.getInstance().getDbVersion() >= 5.0) &&
                isDistinct) {
                // Wrapping as a derived table keeps DISTINCT semantics. Example: "select distinct
                // a.x from t a" becomes "select count(*) from (select distinct a.x from t a) x".
                sqlBuf.append("select count(*) from (").append(sql).append(
                        ") x");
            }else {

                // Replaces everything before the first " from " with count(*). Example: "select
                // a.x,a.y from t a where a.k=1" becomes "select count(*) from t a where a.k=1".
                sqlBuf.append(sql);
                sqlBuf.delete(0, sqlBuf.indexOf(" from "));
                sqlBuf.insert(0, "select count(*)");
            }
        } else {
            if (Configuration.getInstance().getDbVersion() >= 5.0) {
                sqlBuf.append("select count(*) from (").append(sql).append(
                        ") x");
            } else {
                // Each branch is counted separately, and makeQuery adds the counts together. The
                // branch number i makes every row distinct, so UNION cannot merge two branches
                // that return equal counts. Example: "select a from t1 union select b from t2"
                // becomes "select count(*), 0 from t1 union select count(*), 1 from t2".
                String[] arr = sql.split(" union ");
                for (int i = 0; i < arr.length; i++) {
                    if (i > 0) {
                        sqlBuf.append(" union ");
                    }
                    sqlBuf.append("select count(*), ").append(i).append(arr[i].
                            substring(arr[i].indexOf(" from ")));
                }

            }
        }
        return sqlBuf.toString();
    }

    /**
     * 根据给定条件生成SQL查询语句并查询，返回结果集
     *
     * @param paraObject ListObjectPara
     * @throws Exception
     * @return ListResult
     */
    public ListResult makeQuery(ListObjectPara paraObject) throws Exception {
        // Uses the inherited connection. The statement and the last result set are closed in
        // finally, and any failure is printed with its SQL and rethrown as a generic query error.
        ListResult listResult = new ListResult();
        int totalRecords = 0;
        int totalPages = 0;
        int startPos = 0;
        String finalSql = null;
        StringBuffer sqlBuf = new StringBuffer(paraObject.getQuerySql());
        Statement smt = conn.createStatement();
        ResultSet rs = null;
        ListObject listObject = paraObject.getListObject();

        listResult.setTemp_Id(listObject.getTemp_Id());
        listResult.setCurrentPage(paraObject.getCurrentPage());
        listResult.setPageSize(listObject.getPageSize());

        try {

            // Bit 2 of the stat method asks for column sums, which run on the raw query before
            // order by and limit are added.
            if ((listObject.getStatMethod() & 2) == 2) {
                this.doFieldStatistic(paraObject, sqlBuf.toString());
            }

            //判断是否为分页显示或有统计
            if (paraObject.getListStyle() == 1 ||
                (listObject.getStatMethod() & 1) == 1) {

                //获取纪录数
                rs = smt.executeQuery(parseToCountSql(paraObject.
                        getQuerySql()));

                // Adds up every row because the pre-5.0 union count returns one row per branch. A
                // row that cannot be read as an int is ignored.
                while (rs.next()) {
                    try {
                        totalRecords += rs.getInt(1);
                    }
                    catch (Exception e) {
                    }
                }
                //执行计数统计
                if ((listObject.getStatMethod() & 1) == 1) {
                    this.doFieldCount(paraObject, totalRecords);
                }

                listResult.setTotalRecord(totalRecords);

                //判断是否为分页显示
                if (paraObject.getListStyle() == 1) {
                    //页数统计
                    if (paraObject.getPageSize() == 0) {
                        paraObject.setPageSize(12);
                    }
                    // Rounds the page count up. Example: 25 records at size 10 give 3 pages. Zero
                    // records still report one page.
                    if (totalRecords % paraObject.getPageSize() == 0) {
                        totalPages = totalRecords / paraObject.getPageSize();
                    } else {
                        totalPages = totalRecords / paraObject.getPageSize() + 1;
                    }
                    if (totalPages == 0) {
                        totalPages = 1;
                    }

                    listResult.setTotalPage(totalPages);
                }

            }
            //纪录数从1条开始，索引从0
            String orderStr = null;//用于处理order by的显示别名处理

            // A separate sort field takes precedence over the template's order fields. Whichever
            // is used is also passed to parseUnionAndOrder.
            if (!paraObject.getOtherSortField().equals("")) {
                orderStr = paraObject.getOtherSortField();
                sqlBuf.append(" order by ").append(paraObject.getOtherSortField());
            }
            else {
                if (!paraObject.getOrderFields().equals("")) {
                    orderStr = paraObject.getOrderFields();
                    sqlBuf.append(" order by ").append(paraObject.getOrderFields());
                }
            }

            // A page size of 0 means no limit clause.
            if (paraObject.getPageSize() > 0) {
                // Example: page 3 at size 10 with one extra line gives "limit 20,11". The extra
                // lines are read beyond the page size, and a page below 1 starts at 0.
                if (paraObject.getCurrentPage() >= 1) { //索引从0，根据页码算索引起始点
                    startPos = (paraObject.getCurrentPage() - 1) *
                               paraObject.getPageSize();
                }
                if (startPos < 0) {
                    startPos = 0;
                }
                sqlBuf.append(" limit ").append(startPos).
                        append(",").append(paraObject.getPageSize() + paraObject.getAddResultLine());
            }

            finalSql = parseUnionAndOrder(sqlBuf.toString(),orderStr);
            if (paraObject.isPrintSql()) {
                System.out.println("模板[ID:" + paraObject.getTemp_Id() + "]执行的SQL为:" + ( (finalSql == null) ? sqlBuf.toString() : finalSql));
            }
            rs = smt.executeQuery(finalSql);
            // Replaces 0 with the maximum page size before the rows are read, so
            // setQueryObjectValues sees a usable size when the query had no limit.
            if (paraObject.getPageSize() == 0) {
                paraObject.setPageSize(I_DbConstant.MAX_PAGE_SIZE);
            }

            setQueryObjectValues(rs, listResult, paraObject);

        }
        catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("模板[ID:" + paraObject.getTemp_Id() + "]查询出错,查询SQL为:" + ((finalSql == null) ? sqlBuf.toString() : finalSql));
            throw new Exception("查询出错");
        }
        finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(smt);
        }

        return listResult;
    }

    /**
     * 在进行多表查询统计时，以union方式联接
     * @param paraObject ListObjectPara
     * @throws Exception
     */
    protected void doUnionFieldStatistic(ListObjectPara paraObject,
                                         String baseSql) throws Exception {
        // For each list column whose stat method is 2, sums that column over the whole query and
        // stores the total in the query context as "$count_<column index>".
        ListObject listObject = paraObject.getListObject();
        Statement smt = null;
        ResultSet rs = null;
        int poss = -1;

        for (int i = 0; i < listObject.length(); i++) {
            if (listObject.get(i).getStatMethod() != 2) {
                        continue;
            }
            int type = -1;
            long lgValue = 0;
            BigDecimal bigValue = new BigDecimal(0);

            StringBuffer sqlBuf = new StringBuffer();
            // At 5.0 or above the sum runs over the query as a derived table. The name from
            // findStaticFieldName is referenced with '.' turned into '_'.
            if (Configuration.getInstance().getDbVersion() >= 5.0) {
                String fnName = findStaticFieldName(listObject.get(i).
                                                    getFieldAlias(), baseSql);
                sqlBuf.append("select ").append(listObject.get(i).
                        getFieldType()).append(" as tp, sum(").
                        append(fnName.replace('.', '_')).append(") as value from (").append(
                        baseSql).append(") x");
            }
            else {
                // Below 5.0 each union branch that contains the field is rewritten. The text up to
                // the last " select " is kept, and the select list is replaced with "<type> as tp,
                // sum(field) as value".
                String[] arrSql = baseSql.split(" union ");
                for (int j = 0; j < arrSql.length; j++) {
                    String fnName = findStaticFieldName(listObject.get(i).
                            getFieldAlias(), arrSql[j]);
                    if (fnName != null) {
                        if (sqlBuf.length() > 0) {
                            sqlBuf.append(" union ");
                        }
                        String suffixSql = arrSql[j].
                                substring(arrSql[j].lastIndexOf(" from "));
                        // Adding 8 (the length of " select ") lands after that keyword. A branch
                        // starting with "select " has no match, and -1 + 8 gives 7, which keeps
                        // exactly "select ". Example: "select a.x,a.y from t a" becomes "select
                        // 256 as tp, sum(a.y) as value  from t a".
                        poss = arrSql[j].lastIndexOf(" select ") + 8;
                        sqlBuf.append(arrSql[j].substring(0, poss)).
                                append(listObject.get(i).getFieldType()).
                                append(" as tp, sum(").append(fnName).append(
                                ") as value ").append(suffixSql);

                    }
                }
            }
            //没有符合要求的SQL时，就不执行SQL语句
            if (sqlBuf.length() != 0) {
                smt = conn.createStatement();
                rs = smt.executeQuery(sqlBuf.toString());
                QueryListContext context = paraObject.getContext();
                while (rs.next()) {
                    // The type is taken from the first row. Type 1 is summed as long and type 256
                    // as BigDecimal, skipping nulls. Any other type, or no rows at all, stores
                    // nothing.
                    if (type == -1) {
                        type = rs.getInt("tp");
                    }
                    if (type == 1) {
                        lgValue += rs.getLong("value");
                    }
                    else if (type == 256 &&
                             rs.getBigDecimal("value") != null) {
                        bigValue = bigValue.add(rs.getBigDecimal("value"));
                    }
                }
                if (type == 1) {
                    context.put(new StringBuffer("$count_").append(i).toString(),
                                new Long(lgValue));
                }
                else if (type == 256) {
                    context.put(new StringBuffer("$count_").append(i).toString(),
                                bigValue);
                }
            }

        }

    }

    /**
     * 用来处理SQL中的Union与Order的问题
     * @param sql String 完整的SQL语句
     * @param orderStr String
     * @return String
     */

    private String parseUnionAndOrder(String sql,String orderStr) {

        //判断是否使用了union
        if (orderStr == null || sql.toLowerCase().indexOf(" union ") == -1) {
            // Rewrites only when an order string was given and the query contains " union ".
            // Otherwise the SQL is returned unchanged.
            return sql;
        }
        int pos = sql.indexOf(" order by ");
        int pos1 = -1;
        //第一步:找到排序中用到的字段
        String _orderStr = orderStr.replaceAll("(?i)\\s+desc|\\s|asc","");
        String[] arr = _orderStr.split(",");
        String[] arr1 = new String[arr.length];
        //第二步:找到第一个sql中没有的
        StringBuffer sql0 = new StringBuffer(sql);
        if (pos != -1) {
            sql0.delete(pos, sql0.length());
        }
        while ((pos = sql0.indexOf(" where ")) != -1) {
            pos1 = sql0.indexOf(" union ", pos);
            if (pos1 != -1) {
                sql0.delete(pos, pos1);
            }
            else {
                sql0.delete(pos, sql0.length());
            }
        }
        // A sort field not found in the copy is added to the front of every select, as "field as
        // field_1_..." with dots replaced by "_1_". Because replaceAll matches every "select ",
        // subqueries get it too. A field that is found is renamed with '.' turned into '_'.
        for (int i = 0; i < arr.length; i++) {
            if (sql0.indexOf(arr[i]) == -1) {
                orderStr = this.getOrderStr(arr[i]);
                arr1[i] = arr[i].replaceAll("\\.", "_1_");
                sql = sql.replaceAll("(?i)select ", "select " + orderStr + ",");

            }
            else {
                arr1[i] = arr[i].replace('.', '_');
            }
        }
        //第三步：将sql语句中Order By子句中内容也修改
        pos1 = -1;
        // Replaces the first occurrence of each sort field after " order by " with its new name.
        // Example: "... union select b.x from u b order by a.y" becomes "select a.y as a_1_y,..."
        // with "order by a_1_y".
        pos = sql.indexOf(" order by ");
        if (pos != -1) {
            StringBuffer newOrder = new StringBuffer(sql.substring(pos));
            for (int i = 0; i < arr.length; i++) {
                pos1 = newOrder.indexOf(arr[i]);
                newOrder.replace(pos1, pos1 + arr[i].length(), arr1[i]);
            }
            sql = sql.substring(0, pos) + newOrder.toString();

        }
        return sql;
    }

    /**
     * Example: "a.b" gives "a.b as a_1_b". A comma list aliases each item the same way and joins
     * them with commas.
     */
    private String getOrderStr(String orderStr) {
        if (orderStr.indexOf(",") == -1) {
            return orderStr + " as " + orderStr.replaceAll("\\.", "_1_");
        }

        String[] temp = orderStr.split(",");
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < temp.length; i++) {
            if(i>0) {
                sb.append(",");
            }
            sb.append(temp[i]).append(" as ").append(temp[i].replaceAll("\\.", "_1_"));
        }
        return sb.toString();
    }

    /**
     * 判断是否为CLOB大字段类型
     *
     * @param fieldType String
     * @return boolean
     */
    protected boolean isClob(String fieldType) {
        // This implementation never treats a field as CLOB, so CLOB handling elsewhere is not used
        // here.
        return false;
    }

    /**
     * 取得CLOB大字段的值
     *
     * @param rs ResultSet
     * @param index int
     * @return String
     */
    protected String getClobValue(ResultSet rs, int index) {
        // CLOB text is read as a plain string, and any read error returns "" instead of throwing.
        try {
            return rs.getString(index);
        }
        catch (Exception e) {
            return "";
        }
    }

    /**
     * 取得CLOB大字段的值
     *
     * @param rs ResultSet
     * @param fieldName String
     * @return String
     */
    protected String getClobValue(ResultSet rs, String fieldName) {
        try {
            return rs.getString(fieldName);
        }
        catch (Exception e) {
            return "";
        }
    }

    /**
     * 根据给定条件生成SQL查询语句并查询，返回结果集
     *
     * @param pagination Pagination
     * @throws Exception
     * @return ResultSet
     */
    public ResultSet makeQuery(Pagination pagination) throws Exception {
        // Uses the inherited connection. The returned ResultSet stays open together with its
        // Statement, so closing them is left to the caller.
        int totalRecords = 0;
        int totalPages = 0;
        int startPos = 0;
        String sql = pagination.getQuerySql();
        Statement smt = conn.createStatement();
        ResultSet rs = null;

        // 获取限定纪录的子句部分
        sql = sql.substring(sql.indexOf(" from "), sql.length());
        sql = "select count(*) " + sql;
        try {
            rs = smt.executeQuery(sql);

            if (rs.next()) {
                try {
                    totalRecords = rs.getInt(1);

                    pagination.setTotalRecord(totalRecords);
                }
                catch (Exception e) {
                }
            }
            // 页数统计
            if (totalRecords % pagination.getPageSize() == 0) {
                totalPages = totalRecords / pagination.getPageSize();
            }
            else {
                totalPages = totalRecords / pagination.getPageSize() + 1;
            }
            if (totalPages == 0) {
                totalPages = 1;
            }
            pagination.setTotalPage(totalPages);

            sql = pagination.getQuerySql();
            if (!pagination.getOrderFields().equals("")) {
                sql = sql + " order by " + pagination.getOrderFields();
            }
            // 纪录数从1条开始，索引从0
            if (pagination.getPageSize() != -1) {
                if (pagination.getCurrentPage() >= 1) {
                    startPos = (pagination.getCurrentPage() - 1) *
                               pagination.getPageSize();
                }
                if (startPos < 0) {
                    startPos = 0;
                }
                sql = sql + " limit " + startPos + "," + pagination.getPageSize();
            }
            rs = smt.executeQuery(sql);
            return rs;
        }
        catch (Exception ex) {
            throw new Exception(ex);
        }
    }

    /**
     * 按给定的字段及ID，删除记录
     *
     * @param fieldAlias String 所在表的别名-业务字段.业务字段名称
     * @param ids String 批量的业务字段ID值
     * @return int 结果：0-成功，-1-失败
     */
    public int delDataByFieldAlias(String fieldAlias, String ids) {
      // Returns 0 when ids is blank, since nothing needs deleting. Returns -1 when the alias has
      // no '.' or maps to no table, and -1 when any delete fails after rolling back.
      int state = 0;
      String tableName = null;
      String pkField = null; //主键字段
      String alias = null; //表别名
      String sql = null;
      PreparedStatement ps = null;
      int pos = fieldAlias.indexOf(".");
      String[] arrDelIds = null;

      if(StringTools.isBlankStr(ids)) {
        return 0;
      }
      if(pos == -1) {
        return -1;
      }
      alias = fieldAlias.substring(0,pos);
      pkField = fieldAlias.substring(pos+1);

      tableName = ObjectCache.getInstance().getTableNameByAlias(alias);
      if(tableName == null) {
        return -1;
      }
      // The table name and key column are placed into the SQL text. Only the id values are bound.
      sql = "delete from " + tableName + " where "+pkField+"=?";
      arrDelIds = ids.split(",");
      try {
        // All ids are deleted in one transaction. Auto-commit is switched back on after commit and
        // again in finally, so it is restored on every path.
        ConnectionManager.setAutoCommit(conn,false);
        ps = conn.prepareStatement(sql);
        for (int i=0; i<arrDelIds.length; i++) {
          // Example: "'A1','B2'" deletes the string keys A1 and B2, while "3,4" deletes integer
          // keys 3 and 4. A token that is neither quoted nor numeric fails parseInt and rolls back
          // the whole batch.
          if(arrDelIds[i].startsWith("'") && arrDelIds[i].endsWith("'")) {
             ps.setString(1, arrDelIds[i].substring(1,arrDelIds[i].length()-1));
          }else {
             ps.setInt(1,Integer.parseInt(arrDelIds[i]));
          }
          ps.execute();
        }
        conn.commit();
        ConnectionManager.setAutoCommit(conn,true);
        return state;
      }catch(Exception ex) {
        state = -1;
        ex.printStackTrace();

        ConnectionManager.rollback(conn);
      }finally {
        ConnectionManager.close(ps);
        ConnectionManager.setAutoCommit(conn,true);
      }

      return state;
    }

    /**
     * 共用模板维护无主卡自定义表提交数据
     *
     * @param systemFields UnfixedField[]：系统字段
     * @param sequence UnfixedField：自定义表序号字段（一般为upid）
     * @param fields UnfixedField[]：自定义字段
     */
    public void postUnfixedTableData(UnfixedField[] systemFields,
                                     UnfixedField sequence,
                                     UnfixedField[] fields) throws Exception {
        boolean isHaveUpload = this.isIncludeUnfixUpload(fields);
        PreparedStatement psAdd=null;
        PreparedStatement update0=null;
        PreparedStatement update1=null;

        ObjectCache cache = ObjectCache.getInstance();
        String addSql=null;
        String updateSql=null;
        // The sequence field's alias, in the form "tableAlias.field", identifies the table. The
        // number of values it holds sets how many rows are processed.
        int pos = sequence.getFieldAlias().indexOf(".");
        String alias=null,tableName=null;
        int lines = sequence.valuesLength(); //取得数据行数
        if(lines==0){
            return;
        }
        IntegerSequence ints=null;

        if(pos==-1){
            throw new Exception("非法的字段别名["+sequence.getFieldAlias()+"]");
        }
        alias = sequence.getFieldAlias().substring(0,pos);
        tableName = cache.getTableNameByAlias(alias);
        if(tableName==null){
            throw new Exception("未定义表别名["+alias+"]对应的数据库表");
        }

        // Only an integer sequence needs the cached IntegerSequence. A character sequence gets a
        // GUID in addUnfixData.
        if(sequence.getFieldType()==I_DbConstant.TYPE_INT){
            ints = cache.getIntegerSequence(tableName,sequence.getFieldName());
        }

        for(int i=0;i<lines;i++){
            // A blank sequence value marks a new row. It is inserted unless every field in that
            // row is empty. The insert statement is prepared once, on the first such row.
            if(StringTools.isBlankStr(sequence.getValue(i))){
                if(!this.isUnfixLineAllEmpty(fields,i)) {//全空则不入库
                    if(addSql==null){
                        addSql = this.getUnfixedTableAddSql(systemFields,sequence,fields,tableName);
                        psAdd = conn.prepareStatement(addSql);
                    }
                    this.addUnfixData(psAdd,systemFields,sequence,fields,ints,i);
                }
            }else{//update
                // The regular update statement is also prepared once. It stays null when no field
                // qualifies, and then no regular update runs.
                if(updateSql==null){
                    updateSql = this.getUnfixedTableUpdateSql(systemFields,sequence,fields,tableName);
                    if(!StringTools.isBlankStr(updateSql)) {
                        update0 = conn.prepareStatement(updateSql);
                    }
                }
                if(update0!=null) {
                    this.updateUnfixData(update0,systemFields,sequence,fields,i,2);
                }

                // Upload columns are handled by a separate update built for each row, because
                // which upload columns are included depends on that row's non-empty values.
                if(isHaveUpload){
                    String sqlUpload = this.getUnfixedTableUploadUpdateSql(systemFields,sequence,fields,tableName,i);
                    if(!StringTools.isBlankStr(sqlUpload)) {
                        update1 = conn.prepareStatement(sqlUpload);
                        if(update1!=null) {
                            this.updateUnfixData(update1,systemFields,sequence,fields,i,3);
                        }
                    }
                }
            }
        }

    }

    /**
     * 更新自定义表及无主卡自定义表中的数据，无主卡需要专门处理上传字段的更新
     *
     * @param ps PreparedStatement
     * @param systemFields UnfixedField[]
     * @param sequence UnfixedField
     * @param fields UnfixedField[]
     * @param index int
     * @param type int:一般更新，上传字段更新
     * @throws Exception
     */
    private void updateUnfixData(PreparedStatement ps,UnfixedField[] systemFields,
                                 UnfixedField sequence,
                                 UnfixedField[] fields,int index,int type) throws Exception{
        // type 2 binds regular columns and type 3 binds upload columns. The skip rules here must
        // match the matching SQL builder so that placeholder positions line up.
        int fIndex = 0;
        int x=0;
        for(int i=0;i<fields.length;i++){
            if(type==2){//一般更新
                if(fields[i].getFormControlType()==11 ||
                   fields[i].isExtendField()) {
                    continue;
                }
            }else if(type==3){//上传字段更新
                if(fields[i].getFormControlType()==11 &&
                   (!fields[i].isEmptyValue(index))){
                }else {
                    continue;
                }
            }

            this.setStatementValue(ps,fields[i],++fIndex,index);
            // Each upload column's related field is bound right after it, in the same position
            // getUnfixedTableUploadUpdateSql gives it.
            if(type == 3 && fields[i].getRelatedField()!=null){
               this.setStatementValue(ps,fields[i].getRelatedField(),++fIndex,index);

            }
            x++;
        }
        // When no column qualifies the statement is not executed, because the builder would have
        // produced no SQL for it.
        if(x==0){
            return;
        }
        if(systemFields!=null){
            for(int i=0;i<systemFields.length;i++){
                // System field values always come from row 0. They are bound in the where clause,
                // before the sequence value, which is bound last.
                this.setStatementValue(ps,systemFields[i],++fIndex,0);
            }
        }
        ++fIndex;
        this.setStatementValue(ps,sequence,fIndex,index);
        ps.execute();

    }
    /**
     * 添加自定义表及无主卡自定义表中的数据
     *
     * @param ps PreparedStatement
     * @param systemFields UnfixedField[]
     * @param sequence UnfixedField
     * @param fields UnfixedField[]
     * @param ints IntegerSequence
     * @param index int
     */
    private void addUnfixData(PreparedStatement ps,UnfixedField[] systemFields,
                              UnfixedField sequence,
                              UnfixedField[] fields,IntegerSequence ints,int index) throws Exception{
        // Binds in the same order as getUnfixedTableAddSql lists columns: system fields, then the
        // sequence, then the custom fields.
        int fIndex = 0;
        if(systemFields!=null){
            for(int i=0;i<systemFields.length;i++){
                this.setStatementValue(ps,systemFields[i],++fIndex,0);
            }
        }
        if(sequence.getFieldType()==I_DbConstant.TYPE_INT){
            // A new integer key comes from the table's IntegerSequence, and a character key is a
            // fresh GUID string. Any other sequence type aborts the row.
            ps.setInt(++fIndex,ints.getNextId(this));
        }else if(sequence.getFieldType()==I_DbConstant.TYPE_CHAR){
             ps.setString(++fIndex,new GUID().toString());
        }else{
            throw new Exception("序号字段只能是整数或字符型");
        }
        for(int i=0;i<fields.length;i++){
            this.setStatementValue(ps,fields[i],++fIndex,index);
        }
        ps.execute();
    }
    /**
    * PreparedStatement赋值
    *
    * @param ps PreparedStatement
    * @param field UnfixedField
    * @param fIndex int
    * @param lineIndex int 仅对取表段中字段的值有效
    */
    private void setStatementValue(PreparedStatement ps,UnfixedField field,int fIndex,int lineIndex) throws Exception{
        byte[] _bt;
        // lineIndex selects the row's value. Types without a case here leave the parameter
        // unbound.
        switch (field.getFieldType()) {
        case 1:
            if(field.isEmptyValue(lineIndex)) {
                ps.setNull(fIndex,Types.INTEGER);
            }else {
                // Thousands separators are removed before parsing. Example: "1,234" binds 1234,
                // and "1,234.5" binds 1234.5 in the type 256 case.
                ps.setInt(fIndex,Integer.parseInt(field.getValue(lineIndex).replaceAll(",","")));
            }
            break;
        case 2:
            if(field.isEmptyValue(lineIndex)) {
                ps.setNull(fIndex,Types.CHAR);
            }else {
               ps.setString(fIndex,field.getValue(lineIndex));
            }
            break;
        case 8:
             if(field.isEmptyValue(lineIndex)) {
                 ps.setNull(fIndex,Types.DATE);
             }else {
                 // Both date types (8 and 128) are bound as the text returned by
                 // formatTheDatetoString. Only the null's declared type differs: DATE for 8,
                 // TIMESTAMP for 128.
                 ps.setString(fIndex,formatTheDatetoString(field.getValue(lineIndex)));
             }
            break;
        case 64:
            if(field.isEmptyValue(lineIndex)) {
                ps.setNull(fIndex,Types.BLOB);
            }else {
                _bt = field.getBytesValue(lineIndex);
                ps.setBytes(fIndex,_bt);
            }
            break;

        case 128:
            if(field.isEmptyValue(lineIndex)) {
                ps.setNull(fIndex,Types.TIMESTAMP);
            }else {
                ps.setString(fIndex,formatTheDatetoString(field.getValue(lineIndex)));
            }
            break;
        case 256:
             if(field.isEmptyValue(lineIndex)) {
                 ps.setNull(fIndex,Types.CHAR);
             }else {
                 ps.setDouble(fIndex,Double.valueOf(field.getValue(lineIndex).replaceAll(",","")).doubleValue());
             }
            break;
        default:
            break;
        }

    }
    /**
     * 得到无主卡更新SQL
     *
     * @param system UnfixedField[]
     * @param sequence UnfixedField
     * @param fields UnfixedField[]
     * @param tableName String
     * @return String
     */
    private String getUnfixedTableUpdateSql(UnfixedField[] system,UnfixedField sequence,UnfixedField[] fields,String tableName) throws Exception{
         StringBuffer sql = new StringBuffer();
         // Uses the same skip rule as updateUnfixData type 2. Example: fields name and age, system
         // field deptid, sequence upid and table T give "Update T set name=?,age=? where deptid=?
         // and upid=?".
         for(int i=0;i<fields.length;i++){
             if(fields[i].getFormControlType()==11 ||
                fields[i].isExtendField()) {
                 continue;
             }
             if(sql.length()>0) {
                  sql.append(",");
             }
             sql.append(fields[i].getFieldName()).append("=?");
         }

         if(sql.length()>0){
             if(system!=null){
                   sql.append(" where ");
                 for(int i=0;i<system.length;i++){
                     if(i>0)sql.append(" and ");
                     sql.append(system[i].getFieldName()).append("=?");
                 }
             }
           if(sql.indexOf(" where ")!=-1){
                sql.append(" and ");
            }else {
                sql.append(" where ");
            }
            sql.append(sequence.getFieldName()).append("=?");
         }
         // When no field qualifies the result is "", and the caller then prepares no statement.
         if(sql.length()>0){
              sql.insert(0,"Update "+tableName+" set ");
         }
         return sql.toString();
    }
    /**
     * 得到无主卡专门用于上传字段更新SQL
     *
     * @param system UnfixedField[]
     * @param sequence UnfixedField
     * @param fields UnfixedField[]
     * @param tableName String
     * @param lines int
     * @return String
     */
    private String getUnfixedTableUploadUpdateSql(UnfixedField[] system,UnfixedField sequence,UnfixedField[] fields,String tableName,int lines) throws Exception{
        StringBuffer sql0 = new StringBuffer();
        // Includes only upload controls with a value in row `lines`, each followed by its related
        // field. Example: photo with related photoname gives "Update T set photo=?,photoname=?
        // where deptid=? and upid=?".
        for(int i=0;i<fields.length;i++){
            if(fields[i].getFormControlType()==11 &&
                (!fields[i].isEmptyValue(lines))){
                if(sql0.length()>0) {
                     sql0.append(",");
                }
                sql0.append(fields[i].getFieldName()).append("=?");
                if(fields[i].getRelatedField()!=null){
                    sql0.append(",");
                    sql0.append(fields[i].getRelatedField().getFieldName()).append("=?");
                }
            }else {
                continue;
            }
        }

        if(sql0.length()>0){
            if(system!=null){
                  sql0.append(" where ");
                for(int i=0;i<system.length;i++){
                    if(i>0) {
                        sql0.append(" and ");
                    }
                    sql0.append(system[i].getFieldName()).append("=?");
                }
            }
          if(sql0.indexOf(" where ")!=-1){
               sql0.append(" and ");
           }else {
               sql0.append(" where ");
           }
           sql0.append(sequence.getFieldName()).append("=?");
        }
        if(sql0.length()>0){
             sql0.insert(0,"Update "+tableName+" set ");
        }

        return sql0.toString();
    }
    /**
     * 得到无主卡添加SQL
     *
     * @param system UnfixedField[]
     * @param sequence UnfixedField
     * @param fields UnfixedField[]
     * @param tableName String
     * @return String
     */
    private String getUnfixedTableAddSql(UnfixedField[] system,UnfixedField sequence,UnfixedField[] fields,String tableName) throws Exception{
         StringBuffer sql = new StringBuffer();
         int fieldCount=0;
         // Example: system {deptid}, sequence upid and fields {name} give "Insert into
         // T(deptid,upid,name) values(?,?,?)".
         sql.append("Insert into ").append(tableName).append("(");
         if(system!=null){
             for(int i=0;i<system.length;i++){
                 if(i>0) {
                      sql.append(",");
                 }
                 sql.append(system[i].getFieldName());
                 fieldCount++;
             }
             sql.append(",").append(sequence.getFieldName());
             fieldCount++;
         }else {
             sql.append(sequence.getFieldName());
             fieldCount++;
         }
         for(int i=0;i<fields.length;i++){
             sql.append(",").append(fields[i].getFieldName());
             fieldCount++;
         }
         // The receiver chain is evaluated before sql.length(), so the length already includes the
         // repeated "?," text, and deleteCharAt removes its trailing comma.
         sql.append(") values(").append(StringTools.repeatString("?,",fieldCount)).deleteCharAt(sql.length()-1);
         sql.append(")");

         return sql.toString();
    }
    /**
     * 生成取排序字段的下一个序号的SQL
     * @param fieldName String
     * @param subfixSql StringBuffer
     * @return String
     */
    public String getNextIdSql(String fieldName,StringBuffer subfixSql) {
        // Prefixes the caller's buffer, which is changed in place and is expected to begin with "
        // from ...". Example: field seq with " from T where k=1" gives "select
        // IfNull(max(seq),0)+1 as seq from T where k=1". An empty set yields 1.
        return subfixSql.insert(0, new StringBuffer("select IfNull(max(").
                                append(fieldName).append("),0)+1 as ").append(fieldName).toString()).
                toString();
    }

    /**
     * 取得判断唯一型字段不重复的SQL语句
     * @param bean UniqueFieldBean
     * @return String
     */
    protected String getUniqueRecordSql(UniqueFieldBean bean) {
        // Character fields are compared with the column trimmed. The value for the single
        // placeholder is bound by the caller.
        if(bean.getFieldType() == I_DbConstant.TYPE_CHAR) {
            return (new StringBuffer("Select count(*) from ").append(bean.getTableName()).
                    append(" where trim(").append(bean.getFieldName()).append(")=?")).toString();

        }else {
            return (new StringBuffer("Select count(*) from ").append(bean.getTableName()).
                    append(" where ").append(bean.getFieldName()).append("=?")).toString();
        }
    }
    /**
     * 保存电子印章
     *
     * @param guid String
     * @param fileContent byte[]
     * @param description String
     * @throws Exception
     */
    public void saveElecStampData(String guid,byte[] fileContent,String description) throws Exception {
      String memo;
      String sql = "Select guid,Memo from ElecStampData_sys where guid=?";
      PreparedStatement query = conn.prepareStatement(sql);
      query.setString(1,guid);
      ResultSet rs = query.executeQuery();
      // For an existing stamp, the description is appended to a non-empty memo unless the memo
      // already contains it. Example: memo "a,b" with description "c" stores "a,b,c".
      if(rs.next()) {
          memo = rs.getString("Memo");
          if((memo!=null) && (!memo.equals(""))) {
             if(memo.indexOf(description) == -1) { //是否已经存在
                 description = memo+","+description;
             }
          }
          sql = "Update ElecStampData_sys set FileContent=?,Memo=? where guid=?";
      }else {
          sql = "Insert into ElecStampData_sys(FileContent,Memo,Guid) values(?,?,?)";
      }

      PreparedStatement ps = conn.prepareStatement(sql);
      // FileContent, Memo and guid occupy the same three positions in both the update and the
      // insert, so one binding sequence serves both.
      ps.setBytes(1,fileContent);
      ps.setString(2,description);
      ps.setString(3,guid);
      ps.execute();

    }

}
