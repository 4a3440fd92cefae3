/*
 * Reads and writes page-template definitions kept in Oracle tables: the main TemplateDefine_sys
 * row with its BLOB columns, the per-field rows of TemplateFieldDefine_sys, HTML units in
 * HtmlUnit_sys and field permissions in TemplateCompile_sys. LOB columns are written in a fixed
 * order: an UPDATE resets the column to EMPTY_BLOB() or EMPTY_CLOB(), a SELECT ... FOR UPDATE on a
 * scrollable, updatable statement fetches and locks the row, Tools.saveOracleBlob or
 * saveOracleClob fills the column using oraConnState, and updateRow stores it. Statements run on
 * the inherited conn field, except in the four protected helpers that take a Connection parameter.
 * makeTemplateParser builds a parser subclass from one template row. The protected getters only
 * return SQL text that uses Oracle syntax such as NVL and (+) outer joins.
 */
package net.zalrovia.templatedefine.manager.oracle;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;

import net.zalrovia.templatedefine.compile.HtmlDataListUnitScan;
import net.zalrovia.templatedefine.compile.HtmlPaginationScan;
import net.zalrovia.templatedefine.compile.I_HtmlUnitScan;
import net.zalrovia.templatedefine.eo.A_TemplateParser;
import net.zalrovia.templatedefine.eo.EditTemplateParser;
import net.zalrovia.templatedefine.eo.ExecuteTemplateParser;
import net.zalrovia.templatedefine.eo.FrameTemplateParser;
import net.zalrovia.templatedefine.eo.MixedEditTemplateParser;
import net.zalrovia.templatedefine.eo.QueryTemplateParser;
import net.zalrovia.templatedefine.eo.StatisTemplateParser;
import net.zalrovia.templatedefine.eo.ViewTemplateParser;
import net.sylaria.common.ConnectionManager;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;
import net.sylaria.util.Tools;

/**
 * Oracle form of the template-definition manager, inheriting the conn connection from its
 * superclass and supplying the Oracle SQL and LOB handling that the generic class works with.
 */
public class TemplateDefineManager extends net.zalrovia.templatedefine.manager.TemplateDefineManager{

    /**
     * Read once at class load from the shared Configuration and passed to every
     * Tools.saveOracleBlob and saveOracleClob call, so all writes in this class use the same
     * setting.
     */
    private static int oraConnState = Configuration.getInstance().getDataBaseConnType();

    /**
     * Replaces the HtmlContent BLOB of one template. It leaves auto-commit as it finds it and does
     * not commit, so when the change becomes durable depends on the caller's transaction. A
     * missing Temp_Id writes nothing and raises no error.
     */
    public void savePageTemplate(int temp_Id, String htmlContent)throws Exception{
        Statement smt = null;
        ResultSet rs = null;
        String sql = new StringBuffer("select HtmlContent from TemplateDefine_sys where Temp_Id=")
               .append(temp_Id).append(" for update").toString();
        // The column is reset to EMPTY_BLOB() first so that the row holds an empty LOB locator for
        // the following SELECT ... FOR UPDATE to fetch and fill.
        String sql1 = new StringBuffer("update TemplateDefine_sys set HtmlContent=EMPTY_BLOB() where Temp_Id=")
                .append(temp_Id).toString();
        try{
        // A scroll-sensitive, updatable cursor is needed because the new content is written
        // through the ResultSet and stored with updateRow.
        smt=conn.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE
				,ResultSet.CONCUR_UPDATABLE);
		// The reset must run before the locking select; if the order were reversed, the select
		// would return the old locator and the reset would then discard what was written.
		smt.execute(sql1);
        rs=smt.executeQuery(sql);
		// Temp_Id is expected to be unique, so at most the first matching row is written.
		if(rs.next()){
			Tools.saveOracleBlob(rs,1,htmlContent,oraConnState);
			rs.updateRow();
		}
        rs.close();
        }finally{
            ConnectionManager.close(rs);
            ConnectionManager.close(smt);
        }
    }
    /**
     * Loads one TemplateDefine_sys row and returns a parser filled from its columns, or null when
     * no row matches or anything fails, because exceptions are only printed here.
     */
    public A_TemplateParser makeTemplateParser(int temp_Id) {
            A_TemplateParser parser = null;
            String sql = null;
            Statement smt = null;
            ResultSet rs = null;
            char accessmethod = ' ';

            try {
                smt = conn.createStatement();
                sql = new StringBuffer(
                        "select Temp_Id,TemplateName,AccessMethod,HtmlContent,DataRetrRule,ComponentDefine,VariableDefine,InputParameter,AccessCondition,AddDataRetrRule,isEntrance,"
                                + "SubmitTarget,Formular,RoleId,appName,isNeedLogin,BindingMode from TemplateDefine_sys where Temp_Id=")
                                .append(temp_Id).toString();
                rs = smt.executeQuery(sql);

                if (rs.next()) {
                    // The first character of AccessMethod picks the parser; an empty string or
                    // NULL makes this line throw, the catch below logs it, and null is returned.
                    accessmethod = rs.getString("accessmethod").charAt(0);
                    // Mapping of codes to parsers: q query, e edit, v view, s statistics, f frame,
                    // m mixed edit, r execute.
                    if ('q' == accessmethod) {
                        parser = new QueryTemplateParser();
                    } else if ('e' == accessmethod) {
                        parser = new EditTemplateParser();
                    } else if('v' == accessmethod) {
                        parser = new ViewTemplateParser();
                    } else if('s'==accessmethod){
                        parser = new StatisTemplateParser();
                    }
                    else if('f'==accessmethod){
                        parser = new FrameTemplateParser();
                    }
                    else if('m'==accessmethod){
                        parser = new MixedEditTemplateParser();
                    }
                    else if('r'==accessmethod){
                        parser = new ExecuteTemplateParser();
                    }



                    // With any other AccessMethod code, parser is still null, so this call throws,
                    // the catch logs the exception, and the method returns null.
                    parser.setTemp_Id(rs.getInt("Temp_Id"));
                    // HtmlContent, ComponentDefine, InputParameter and VariableDefine pass through
                    // StringTools.ifNull, while DataRetrRule and AddDataRetrRule are set straight
                    // from the BLOB read.
                    parser.setHtmlContent(StringTools.ifNull(Tools.readFromBlob(rs.getBlob("HTMLContent"))));
                    parser.setTemplateName(rs.getString("TemplateName"));
                    parser.setDataRetrRule(Tools.readFromBlob(rs.getBlob("DataRetrRule")));
                    parser.setAddDataRetrRule(Tools.readFromBlob(rs.getBlob("AddDataRetrRule")));
                    parser.setAccessMethod(rs.getString("AccessMethod"));
                    parser.setComponentDefine(StringTools.ifNull(Tools.readFromBlob(rs.getBlob("ComponentDefine"))));
                    parser.setInputParameter(StringTools.ifNull(rs.getString("InputParameter")));
                    parser.setVariableDefine(StringTools.ifNull(rs.getString("VariableDefine")));
                    parser.setAccessCondition(rs.getString("AccessCondition"));
                    parser.setIsEntrance(rs.getInt("isEntrance"));
                    parser.setSubmitTarget(rs.getString("SubmitTarget"));
                    parser.setFormular(rs.getString("Formular"));
                    parser.setAppName(rs.getString("appName"));
                    parser.setRoleId(rs.getString("RoleId"));
                    parser.setIsNeedLogin(rs.getInt("isNeedLogin"));
                    // Only a BindingMode of exactly 1 turns data binding on; 0, 2 or SQL NULL
                    // (which getInt reads as 0) leave it off.
                    boolean isDataBind = rs.getInt("BindingMode") ==1;
                    parser.setDataBinding(isDataBind);
                }
            } catch (Exception ex) {
                     ex.printStackTrace();
            }
            finally{
                ConnectionManager.close(rs);
                ConnectionManager.close(smt);
            }
            return parser;
        }
    /**
     * 添加数据到TemplateFieldDefine_sys表里
     * @param conn Connection
     * @param addString String
     * @throws Exception
     */
    protected void addAction(Connection conn, String addString,int temp_Id) throws Exception{
            // Inserts one TemplateFieldDefine_sys row per line of addString. Lines are separated
            // by CRLF, and each line is a comma list in the same field order that updateAction
            // uses, with index 0 left unread.
            String sql = null;
            PreparedStatement stmt = null;
            int j = 0;
            // An empty addString still yields one empty line, and reading index 1 of it throws;
            // that exception is rethrown below.
            String[] addArrValue = addString.split("\r\n");
            try{
                // The INSERT ... SELECT computes the new Id as the largest Id of this template
                // plus 1. Because an aggregate with no GROUP BY returns one row even when nothing
                // matches, the first field of a template gets Id 1, and a template holding 1 to 5
                // gets 6. Each execute sees the rows inserted before it on the same connection, so
                // consecutive lines get 6, 7 and so on.
                sql =
                        new StringBuffer(
                                "insert into TemplateFieldDefine_sys (Id,FieldAlias,DisChinaName,Field_Id, "
                                        + "FormCtrlName, FormCtrlType, Operator, DisplayStyle,"
                                        + "UseMethod, AssisAlias, IsMustInput, IsParameter,Example,Add_FieldAlias,Add_Field_Id,IsCodeItem,Temp_Id,PrintCell) "
                                        + "select NVL(max(Id),0)+1,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,? from TemplateFieldDefine_sys where temp_Id=")
                                        .append(temp_Id).toString();

                stmt = conn.prepareStatement(sql);

                for (int i = 0; i < addArrValue.length; i++) {
                    // The limit of 17 caps the array at indexes 0 to 16, so any further commas
                    // remain inside the last element, PrintCell.
                    String[] updateVolume = addArrValue[i].split(",", 17);

                    // j is pre-incremented before every read, so the first value read is index 1
                    // and index 0 (the Id slot) is skipped; parameters 1 to 15 take indexes 1 to
                    // 15.
                    j = 0;
                    j++;
                    stmt.setString(1, updateVolume[j]);
                    j++;
                    stmt.setString(2, updateVolume[j]);
                    j++;
                    // Field_Id is parsed with no empty check, so an empty or non-numeric value
                    // aborts the whole call with a NumberFormatException.
                    stmt.setInt(3, Integer.parseInt(updateVolume[j]));
                    j++;
                    stmt.setString(4, updateVolume[j]);
                    j++;
                    stmt.setString(5, updateVolume[j]);
                    j++;
                    stmt.setString(6, updateVolume[j]);
                    j++;
                    stmt.setString(7, updateVolume[j]);
                    j++;
                    stmt.setString(8, updateVolume[j]);
                    j++;
                    stmt.setString(9, updateVolume[j]);
                    j++;
                    // For IsMustInput, IsParameter, Add_Field_Id and IsCodeItem, an empty value is
                    // stored as 0 instead of failing to parse.
                    if (updateVolume[j].equalsIgnoreCase("")) {
                        stmt.setInt(10, 0);
                    } else {
                        stmt.setInt(10, Integer.parseInt(updateVolume[j]));
                    }
                    j++;
                    if (updateVolume[j].equalsIgnoreCase("")) {
                          stmt.setInt(11, 0);
                    } else {
                        stmt.setInt(11, Integer.parseInt(updateVolume[j]));
                    }
                    j++;
                    //===Example
                    stmt.setString(12, updateVolume[j]);
                    j++;
                    //===Add_FieldAlias
                    stmt.setString(13, updateVolume[j]);
                    j++;
                    //===Add_Field_Id
                    if (updateVolume[j].equalsIgnoreCase("")) {
                        stmt.setInt(14, 0);
                    } else {
                        stmt.setInt(14, Integer.parseInt(updateVolume[j]));
                    }
                    j++;
                    //===IsCodeItem
                    if (updateVolume[j].equalsIgnoreCase("")) {
                        stmt.setInt(15, 0);
                    } else {
                        stmt.setInt(15, Integer.parseInt(updateVolume[j]));
                    }
                    //===Temp_Id
                    stmt.setInt(16, temp_Id);
                    // Parameter 16 is bound from temp_Id rather than from the line, so PrintCell,
                    // the 17th parameter, comes from index 16.
                    j++;
                    //===PrintCell
                    stmt.setString(17,updateVolume[j]);

                    // Rows run one execute at a time with no batching; a failure stops the loop,
                    // and rows already inserted stay or go with the caller's transaction.
                    stmt.execute();
                }
            }catch(Exception ex){
                   // Only the message is kept, so the caller receives a plain Exception without
                   // the original type or stack trace.
                   throw new Exception(ex.getMessage());
            }finally{
                ConnectionManager.close(stmt);
            }
    }
    /**
     * 修改TemplateFieldDefine_sys表里的数据
     * @param conn Connection
     * @param updateString String
     * @throws Exception
     */
    protected void updateAction(Connection conn, String updateString,int temp_Id) throws Exception {
            // Updates one TemplateFieldDefine_sys row per CRLF-separated line of updateString,
            // matched by Id and this template's Temp_Id.
            String sql = null;
            String[] updateArrValue = updateString.split("\r\n");
            PreparedStatement stmt = null;
            int j = 0;
            try {
                sql =
                        new StringBuffer(
                                "update TemplateFieldDefine_sys set FieldAlias=?,DisChinaName=?,Field_Id=?,"
                                        + "FormCtrlName=?,FormCtrlType=?,Operator=?,DisplayStyle=?,"
                                        + "UseMethod=?,AssisAlias=?,IsMustInput=?,IsParameter=?,Example=?,Add_FieldAlias=?,Add_Field_Id=?,IsCodeItem=?,PrintCell=? where Id=? and Temp_Id = ").append(temp_Id).toString();

                stmt = conn.prepareStatement(sql);
                for (int i = 0; i < updateArrValue.length; i++) {
                    // Layout per line: index 0 is Id, indexes 1 to 15 match SET columns FieldAlias
                    // to IsCodeItem in order, and index 16 is PrintCell. For example,
                    // "7,name,Name,12,..." updates row Id 7 with Field_Id 12.
                    String[] updateVolume = updateArrValue[i].split(",", 17);
                    j = 0;
                    j++;
                    stmt.setString(1, updateVolume[j]);
                    j++;
                    stmt.setString(2, updateVolume[j]);
                    j++;
                    stmt.setInt(3, Integer.parseInt(updateVolume[j]));
                    j++;
                    stmt.setString(4, updateVolume[j]);
                    j++;
                    stmt.setString(5, updateVolume[j]);
                    j++;
                    stmt.setString(6, updateVolume[j]);
                    j++;
                    stmt.setString(7, updateVolume[j]);
                    j++;
                    stmt.setString(8, updateVolume[j]);
                    j++;
                    stmt.setString(9, updateVolume[j]);
                    j++;
                    //===IsMustInput
                    if("".equalsIgnoreCase(updateVolume[j])){
                         stmt.setInt(10,0);
                    }else{
                         stmt.setInt(10, Integer.parseInt(updateVolume[j]));
                    }
                    j++;
                    //===IsParameter
                    if("".equalsIgnoreCase(updateVolume[j])){
                        stmt.setInt(11,0);
                    }else{
                        stmt.setInt(11, Integer.parseInt(updateVolume[j]));
                    }
                    j++;
                    //===Example
                    stmt.setString(12,updateVolume[j]);
                    j++;
                    //===Add_FieldAlias
                    stmt.setString(13,updateVolume[j]);
                    j++;
                    //===Add_Field_Id
                    if(updateVolume[j].equalsIgnoreCase("")){
                         stmt.setInt(14,0);
                    }else{
                         stmt.setInt(14,Integer.parseInt(updateVolume[j]));
                    }
                    j++;

                    //===IsCodeItem
                    if(updateVolume[j].equalsIgnoreCase("")){
                          stmt.setInt(15,0);
                    }else{
                         stmt.setInt(15,Integer.parseInt(updateVolume[j]));
                    }
                    // Here j reaches 16 for PrintCell. The row Id parsed from index 0 binds the
                    // 17th parameter. An Id that belongs to another template matches nothing
                    // because Temp_Id is also in the WHERE clause, and no error is reported for
                    // it.
                    j++;

                    //===PrintCell
                    stmt.setString(16,updateVolume[j]);
                    //===Id
                    stmt.setInt(17, Integer.parseInt(updateVolume[0]));

                    stmt.execute();
                }
            }catch(Exception ex){
                throw new Exception(ex.getMessage());
            }finally{
                ConnectionManager.close(stmt);
            }

    }
    /**
         * 数组从TemplateFieldDefine_sys表里删除数据
         * @param conn Connection
         * @param deleteString String
         * @throws Exception
         */
    protected void deleteAction(Connection conn,String deleteString,int temp_Id) throws Exception {
            // Deletes field rows of this template, one numeric Id per CRLF-separated line. An
            // empty deleteString gives one empty line, whose parse throws, and that exception is
            // rethrown as a plain Exception.
            PreparedStatement stmt = null;
            String sql = null;
            int j = 0;
            String[] deleteArrValue = deleteString.split("\r\n");
            try {
                sql =
                        new StringBuffer("delete from TemplateFieldDefine_sys where Temp_Id=").append(temp_Id).append(" and Id=?")
                                .toString();
                stmt = conn.prepareStatement(sql);

                for (int i = 0; i < deleteArrValue.length; i++, j++) {
                    // The Id is bound as the only parameter, and the Temp_Id condition limits the
                    // delete to this template's rows.
                    stmt.setInt(1, Integer.parseInt(deleteArrValue[i]));
                    stmt.execute();
                }
            }catch(Exception ex){
                throw new Exception(ex.getMessage());
            }finally{
                ConnectionManager.close(stmt);
            }
    }
    /**
     * 生成输入校验脚本所用的字段查询SQL
     * @param temp_Id int
     * @return String
     */
    protected String getMakeValidInputScriptSql(int temp_Id) {
            // Builds the query behind input-validation scripts. It keeps fields with UseMethod 2
            // or 3 that are joined to a user-table field with a positive id and whose control type
            // is set and is neither file nor hidden, ordered by DisplayOrder and then Id.
            return new StringBuffer("select a.DisChinaName,a.FormCtrlName,a.FormCtrltype,a.IsMustInput,a.IsCodeItem,a.PrintCell,b.FieldType from TemplateFieldDefine_sys a,usertablefield_sys b where a.Field_Id = b.id and b.id>0 and (a.UseMethod='2' or a.UseMethod='3') and a.FormCtrltype<>'file' and a.FormCtrltype <>'hidden' and not a.FormCtrltype is null and a.Temp_Id=")
                           .append(temp_Id).append(" order by a.DisplayOrder, a.Id").toString();

    }

    /**
     * 保存构件定义信息
     * @param temp_Id int 模板ID
     * @param componentValues String 构件定义信息
     * @throws Exception
     */
    protected void saveComponentDefine(Connection conn,String componentValues, int temp_Id) throws Exception{
            // Replaces the ComponentDefine BLOB within its own transaction. Statements run on the
            // conn parameter while auto-commit, commit and rollback act on the inherited field.
            // Failures are printed and rolled back but not rethrown, so the caller cannot tell a
            // failed save from a successful one.
            String sql = new StringBuffer(
                           "select ComponentDefine from TemplateDefine_sys where Temp_Id=").append(temp_Id).append(" for update").
                           toString();
            String sql1 = new StringBuffer(
                            "update TemplateDefine_sys set ComponentDefine=EMPTY_BLOB() where Temp_Id=")
                            .append(temp_Id).toString();
            Statement smt = null;

            ResultSet rs=null;

            try {
                    // Auto-commit is turned off so that the EMPTY_BLOB reset and the LOB write
                    // commit together; the finally block turns it back on even after a rollback.
                    ConnectionManager.setAutoCommit(this.conn, false);
                    smt = conn.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE,
                                               ResultSet.CONCUR_UPDATABLE);
                    smt.execute(sql1);
                    rs=smt.executeQuery(sql);
                    if(rs.next()){
                            Tools.saveOracleBlob(rs,1,componentValues,oraConnState);
                            rs.updateRow();
                    }
                    rs.close();

                    ConnectionManager.commit(this.conn);
            } catch (Exception ex) {
                     ex.printStackTrace();
                     ConnectionManager.rollback(this.conn);
            } finally {
                     ConnectionManager.close(smt);
                     ConnectionManager.setAutoCommit(this.conn, true);
            }
    }
    /**
     * Clears a template's compiled state without deleting its TemplateDefine_sys row. It deletes
     * all field rows, then sets the five BLOB columns to NULL and Status and ItemTypePosition to
     * 0. It returns 0 on success and -1 after a rollback.
     */
    public int removeTemplateDefine(int temp_Id){
        String sql = null;
        PreparedStatement ps = null;
        int stateCode = 0;
        try{

             ConnectionManager.setAutoCommit(conn,false) ;

             //首先删除掉字段对应的记录
             sql = new StringBuffer("delete from TemplateFieldDefine_sys where Temp_Id=").append(temp_Id).toString();
             ps  = conn.prepareStatement(sql);
             ps.execute();
             // The first statement is closed before ps is reassigned; the finally block closes
             // only the second one.
             ConnectionManager.close(ps);

             // These columns are set to SQL NULL rather than EMPTY_BLOB(), so a later LOB save has
             // to create a locator again through its own EMPTY_BLOB reset.
             sql = new StringBuffer("update TemplateDefine_sys set HtmlContent=?,CompileContent=?,DataRetrRule=?,ComponentDefine=?,AddDataRetrRule=?,Status=0,ItemTypePosition=0 where Temp_Id = ").append(temp_Id).toString();
             ps = conn.prepareStatement(sql);
             ps.setNull(1, Types.BLOB);
             ps.setNull(2, Types.BLOB);
             ps.setNull(3, Types.BLOB);
             ps.setNull(4, Types.BLOB);
             ps.setNull(5, Types.BLOB);
             ps.execute();

             // The delete and the update commit together, so a failure in the update also restores
             // the deleted field rows.
             ConnectionManager.commit(conn);

        }catch(Exception ex){
            ex.printStackTrace();
            stateCode = -1;
            ConnectionManager.rollback(conn);
        }
        finally{
            ConnectionManager.close(ps);
            ConnectionManager.setAutoCommit(conn,true) ;
        }

        return stateCode;
    }
 /*
  * 获得表的代码别名对象
  */
    public String makeAssisInputXml(int temp_Id, String contextPath, HashMap variables) {
            // Builds <xml> island tags for the assisted-input code lists used by a template's
            // text, textarea and select fields. It records each emitted URL in the caller's
            // variables map, so a map shared across calls emits each URL only once. Any failure
            // returns an empty string.
            StringBuffer strAliasXml = new StringBuffer("");
            String strTablealias = "";
            String strTableName = "";
            String sqlForUnion = "";
            Statement smt = null;
            ResultSet rs = null;
            ArrayList existElement = new ArrayList();

            try {
                    smt = conn.createStatement();
                    // Phase one finds the registered code tables. AssisAlias is split at its first
                    // dot, so a field alias of "dept.code" matches a register row with alias
                    // "dept", and the row yields that table's name.
                    String sql = new StringBuffer(
                                    "SELECT distinct a.tablename, a.alias from AssisInputRegister_sys a, TemplateFieldDefine_sys b where not b.AssisAlias is null AND b.Temp_Id = ").
                                    append(temp_Id).append(" AND b.FormCtrltype <> 'hidden' AND ").
                                    append("b.FormCtrltype <> 'file' and not b.FormCtrltype is null and  ").
                                    append("a.alias = substr(b.AssisAlias, 1, instr(b.AssisAlias, '.')- 1)").
                                    toString();

                    rs = smt.executeQuery(sql);
                    while (rs.next()) {
                            strTablealias = rs.getString(2);
                            if (rs.wasNull()) {
                                    continue;
                            }
                            //防止同名的表别名
                            if (existElement.contains(strTablealias)) {
                                    continue;
                            } else {
                                    // An alias is marked as seen before its table name is checked,
                                    // so a later row with the same alias is skipped even when the
                                    // first had a blank table name.
                                    existElement.add(strTablealias);
                            }

                            strTableName = rs.getString(1);
                            if (rs.wasNull() || strTableName.trim().
                                equals("") ||
                                strTablealias.trim().equals("")) {
                                    continue;
                            }

                            // Per-table queries are joined with UNION, which also drops duplicate
                            // (AssisAlias, xmlUrl) pairs between tables.
                            if (!sqlForUnion.equals("")) {
                                    sqlForUnion = new StringBuffer(sqlForUnion).
                                                  append(" union ").toString();

                            }
                            // Each branch joins a code table to the template's fields where the
                            // table alias, a dot and the code's own alias equal AssisAlias. For
                            // table alias "dept" and code alias "code", it matches fields whose
                            // AssisAlias is "dept.code" and returns that code's xmlUrl.
                            sqlForUnion = new StringBuffer(sqlForUnion).append(
                                            "select distinct b.AssisAlias,a.xmlUrl from ").
                                          append(strTableName).append(
                                                  " a,TemplateFieldDefine_sys b where '"). //将表别名与其.拼在一起
                                          append(strTablealias).append(".' || a.alias =b.AssisAlias and b.Temp_Id =").
                                          append(temp_Id).append(
                                                          " and (b.FormCtrltype='text' or b.FormCtrltype='textarea' or b.FormCtrltype='select')").
                                          toString();
                    }
                    if (!sqlForUnion.trim().equals("")) {
                            // Phase two runs only when at least one code table was found.
                            rs = smt.executeQuery(sqlForUnion);
                            while (rs.next()) {
                                    String alias = rs.getString(1);
                                    if (rs.wasNull()) {
                                            continue;
                                    }
                                    String strXmlUrl = rs.getString(2);
                                    if (rs.wasNull() || alias.trim().
                                        equals("") ||
                                        strXmlUrl.trim().equals("")) {
                                            continue;
                                    }
                                    // The key is the last path segment of the URL, so
                                    // "/xml/dept.xml" gives "dept.xml". A URL with no slash is
                                    // used whole.
                                    int pos = strXmlUrl.lastIndexOf("/");
                                    String codeAlias = null;
                                    if (pos != -1) {
                                            codeAlias = strXmlUrl.substring(pos +
                                                    1);
                                    } else {
                                            codeAlias = strXmlUrl;
                                    }
                                    // The tag id replaces dots in the field alias with
                                    // underscores, so "dept.code" becomes id "Assias_dept_code".
                                    if (!variables.containsKey(codeAlias)) {
                                            variables.put(codeAlias, strXmlUrl);
                                            strAliasXml.append(new StringBuffer(
                                                    "<xml id=\"Assias_").
                                                    append(alias.replace('.', '_')).
                                                    append("\"").append(
                                                            " src=\"").append(strXmlUrl).
                                                    append(
                                                            "\"></xml>\r\n").toString());
                                    }
                            }
                    }
            } catch (Exception ex) {
                    ex.printStackTrace();
                    // Tags collected before the failure are discarded, although entries already
                    // put into variables remain.
                    strAliasXml = new StringBuffer();
            } finally {
                    ConnectionManager.close(rs);
                    ConnectionManager.close(smt);
            }
            return strAliasXml.toString();
    }

    /**
     * 保存编译内容
     * @param temp_Id int 页面模板ID
     * @param sqlForAdd String 用于添加数据所执行的SQL
     * @param sqlForEdit String 用于编辑或更新(删除/修改/查看)数据所执行的SQL
     * @param accessCondition String 访问控制条件
     * @param htmlContent byte[] 编译后的模板内容
     * @param position int 写入ItemTypePosition的值
     * @return int 返回状态码
     */
    public int saveCompileContent(int temp_Id,
                                              String sqlForAdd,
                                              String sqlForEdit,
                                              String accessCondition,
                                              byte[] htmlContent, int position) {
        // Stores a template's compiled output in one transaction. The first update empties three
        // BLOBs, sets ItemTypePosition to position and Status to 1; then the locked row receives
        // the add SQL, the edit SQL, AccessCondition and the compiled bytes. It returns 0 on
        // success and -1 after a rollback.
        int stateCode = 0;
        Statement statement = null;
        ResultSet rs = null;
        // Status 1 is written here, while removeTemplateDefine writes 0.
        String sql1 = new StringBuffer(
                "update TemplateDefine_sys set AddDataRetrRule=EMPTY_BLOB(),"
                        + "DataRetrRule=EMPTY_BLOB(),CompileContent=EMPTY_BLOB(),ItemTypePosition=")
                .append(position).append(",Status=1 where Temp_Id=").append(temp_Id).
                toString();
        String sql = new StringBuffer(
                "select AddDataRetrRule,DataRetrRule,AccessCondition,CompileContent from TemplateDefine_sys where Temp_Id=")
                .append(temp_Id).append(" for update").toString();
        try {
            conn.setAutoCommit(false);
            statement = conn.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE,
                                             ResultSet.CONCUR_UPDATABLE);
            statement.execute(sql1);
            rs = statement.executeQuery(sql);
            if (rs.next()) {
                // Column numbers follow the select list: 1 AddDataRetrRule, 2 DataRetrRule, 3
                // AccessCondition as a plain string, 4 CompileContent.
                Tools.saveOracleBlob(rs, 1, sqlForAdd, oraConnState); //添加数据对应的SQL
                Tools.saveOracleBlob(rs, 2, sqlForEdit, oraConnState); //编辑数据对应的SQL
                rs.updateString(3, accessCondition); //访问控制条件
                Tools.saveOracleBlob(rs, 4, htmlContent, oraConnState); //编译后的内容
                rs.updateRow();
            }
            rs.close();
            ConnectionManager.commit(conn);
        } catch (Exception ex) {
            ex.printStackTrace();
            stateCode = -1;
            ConnectionManager.rollback(conn);

        } finally {
            ConnectionManager.close(statement);
            ConnectionManager.setAutoCommit(conn, true);
        }

        return stateCode;
    }

    protected String getMakeTempFields(int temp_Id) {
        // The Oracle (+) outer join keeps template fields that have no matching UserTableField_sys
        // row; their FieldType is NULL.
        String sql = new StringBuffer("select a.*,b.FieldType from TemplateFieldDefine_sys a ,UserTableField_sys b where a.Temp_Id = ")
                .append(temp_Id).append(" and a.Field_Id=b.Id(+) order by a.DisplayOrder,a.id").toString();
        return sql;
    }

    protected String getDataRuleFromResultSet(ResultSet rs, String fieldName) throws Exception{
        // Reads the named BLOB column of the caller's current row through Tools.readFromBlob.
        return Tools.readFromBlob(rs.getBlob(fieldName));
    }

    protected  String getComponentDefine(ResultSet rs) throws Exception{
        return Tools.readFromBlob(rs.getBlob("ComponentDefine"));
    }

    /**
     * Decides from a type string whether a field is large. It takes the text between the first "("
     * and the last character, requires it to pass StringTools.isInteger, and then returns true
     * only when it is above 4000; a blank type returns false.
     */
    protected boolean isClob(String fieldType){
        if(StringTools.isBlankStr(fieldType)){
            return false;
        }

        // Worked example: "VARCHAR2(5000)" gives "5000)" here and then "5000", which is above
        // 4000, so the result is true. "VARCHAR2(4000)" gives false because the limit itself is
        // excluded.
        String type = fieldType.substring(fieldType.indexOf("(")+1);

        type = type.substring(0,type.length()-1);

        if(!StringTools.isInteger(type)){
            return false;
        }

        if(Integer.parseInt(type,10)>4000){
               return true;
        }
          return false;
      }

      /**
       * Splits the WHERE part of a join description into its conditions. obj[0] receives the array
       * of condition strings and obj[1] a Boolean for outer joins. Both stay null when relation is
       * null or has no " where ".
       */
      protected Object[] getFieldJoin(String relation){
          String[] arrTemp = null;
          Object[] obj = new Object[2];
          String tempSql = null;

          if(relation!=null && relation.indexOf(" where ")!=-1){
              int pos = relation.indexOf(" tb1.");

              // When " tb1." appears after the start, only the text before its first occurrence is
              // searched for "(+)"; otherwise the whole string is searched.
              if(pos>0){
                  obj[1] = new Boolean(relation.substring(0,pos).indexOf("(+)")!=-1);
              }
              else{
                  obj[1] = new Boolean(relation.indexOf("(+)")!=-1);
              }
              // Example: for "... where tb0.Id = tb1.Pid(+) and tb0.T = tb1.T", the (+) markers
              // are removed, "and" in any letter case with whitespace on both sides becomes " And
              // ", and the split gives "tb0.Id = tb1.Pid" and "tb0.T = tb1.T".
              tempSql = relation.substring(relation.indexOf(" where ")+" where ".length()).replaceAll("\\(\\+\\)","");
              tempSql = tempSql.replaceAll("\\s(a|A)(N|n)(D|d)\\s"," And ");
              arrTemp = tempSql.split(" And ");
          }

          if(arrTemp!=null){
              obj[0] = arrTemp;
          }

          return obj;
      }

    /**
     * 编译HTML单元并保存索引区域
     * @param id int
     * @throws Exception
     */
      public void compileHtmlUnit(int id) throws Exception{
          // Compiles one HtmlUnit_sys row in a transaction. It scans Content with the scanner
          // chosen by Type, then stores the scanner's target content in IndexArea, the token count
          // in TokenNumber and 1 in State. Unlike most methods here, failures are rolled back and
          // rethrown.
          I_HtmlUnitScan hus = null;
          String sqlUpdate = new StringBuffer("update HtmlUnit_sys set IndexArea=empty_blob() where Id=").append(id).toString();
          String sqlSelect = new StringBuffer("select Content,type,IndexArea,TokenNumber,State from HtmlUnit_sys where Id=").append(id).append(" for update").toString();
          Statement smt = null;
          ResultSet rs  = null;
          String indexArea = null;
          int type  = 0;
          try{
              ConnectionManager.setAutoCommit(conn,false);
              smt = conn.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE,ResultSet.CONCUR_UPDATABLE);
              smt.execute(sqlUpdate);
              rs  = smt.executeQuery(sqlSelect);
              if(rs.next()){

                  type = rs.getInt("Type");
                  // Types 1 and 3 use the data-list scanner and type 2 the pagination scanner; any
                  // other type throws below after IndexArea has already been emptied, and the
                  // rollback undoes that.
                  if(type==1||type==3){
                      hus = new HtmlDataListUnitScan();

                  }
                  else if(type==2){
                     hus = new HtmlPaginationScan();
                  }

                  if(hus!=null){
                      hus.setType(type);
                      hus.setContent(Tools.readFromBlob(rs.getBlob("Content")));
                  }

                  // This check fires only when no scanner was created, so setType and setContent
                  // above have always run before getTargetContent is called.
                  if(hus==null){
                      throw new Exception("不支持的HTML单元类型");
                  }

                  indexArea  =  hus.getTargetContent();

                  Tools.saveOracleBlob(rs,"IndexArea",indexArea,oraConnState);
                  // TokenNumber stores the size of the collection that getToken returns after the
                  // scan.
                  rs.updateInt("TokenNumber",hus.getToken().size());
                  rs.updateInt("State",1);

                  rs.updateRow();

                  ConnectionManager.commit(conn);
              }
              else{
                  throw new Exception("当前记录不存在");
              }
          }
          catch(Exception ex){
              // A missing row also ends here, so the IndexArea reset is rolled back and the
              // exception reaches the caller.
              ConnectionManager.rollback(conn);
              throw ex;
          }finally{
              ConnectionManager.close(rs);
              ConnectionManager.close(smt);
              ConnectionManager.setAutoCommit(conn,true);
          }
      }
    protected String getFieldSettingSql(int temp_Id) {
        // Field-settings query using the same outer join as getMakeTempFields. F_Id is the
        // UserTableField_sys Id, or -1000 when the field has no matching user-table field.
        return new StringBuffer(
                "select a.Id,DisChinaName,Field_Id,FormCtrlName,FormCtrlType,Operator,DisplayStyle,UseMethod,AssisAlias,a.PrintCell,IsMustInput,Example,IsParameter,FieldAlias,Add_FieldAlias,Add_Field_Id,IsCodeItem,b.FieldType,NVL(b.Id,-1000) as F_Id " +
                "from TemplateFieldDefine_sys a,UserTableField_sys b where a.Field_Id=b.Id(+) and Temp_id=").
                append(temp_Id).append(" order by a.DisplayOrder,a.id").toString();
    }

    /**
     * Stores a permission text in the TemplateCompile_sys CLOB. With no existing record and a
     * blank permission it does nothing; with no record it inserts one holding an empty CLOB; with
     * a record and a non-blank permission it resets the CLOB; with a record and a blank permission
     * it deletes the record. It then locks the row and writes the permission.
     */
    public void saveFieldPermission(int temp_Id,String permission)throws Exception{
        Statement smt0 = null;
        Statement smt  = null;
        ResultSet rs   = null;
        boolean _is    = isExistCompileRecord(temp_Id);
        String  sql0   = null;
        String  sql1   = null;

        if(!_is){
            if(StringTools.isBlankStr(permission)){
                return;
            }
            sql0 = new StringBuffer("Insert Into TemplateCompile_sys(Temp_Id,Permission) values(").
                             append(temp_Id).append(", EMPTY_CLOB())").toString();
        }
        else if(!StringTools.isBlankStr(permission)){
            sql0 = new StringBuffer("update TemplateCompile_sys set Permission=EMPTY_CLOB() where Temp_Id=").
                           append(temp_Id).toString();
            sql1 = new StringBuffer("Select Permission from TemplateCompile_sys where Temp_Id=").append(temp_Id).
                             append(" for update").toString();
        }
        else{
          sql0 = new StringBuffer("Delete from TemplateCompile_sys where Temp_Id=").append(temp_Id).toString();
        }

        // This select is built for every branch, so after the delete it still runs, finds no row,
        // and the commit applies only the delete.
        sql1 = new StringBuffer("Select Permission from TemplateCompile_sys where Temp_Id=").append(temp_Id).
                  append(" for update").toString();

        try{
        smt0 = conn.createStatement();
        smt0.execute(sql0);
        if(sql1==null){
            return;
        }

        smt  = conn.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE,ResultSet.CONCUR_UPDATABLE);
        rs   = smt.executeQuery(sql1);
        if(rs.next()){
            // The CLOB is filled through the locked row and stored with updateRow, followed by a
            // commit on the shared connection.
            Tools.saveOracleClob(rs,1,permission,oraConnState);
            rs.updateRow();
        }
        rs.close();
        ConnectionManager.commit(conn);
        }finally{
            ConnectionManager.close(rs);
            ConnectionManager.close(smt);
            ConnectionManager.close(smt0);
        }

    }

   /**
    * Returns the Permission CLOB of a template as text. It returns null when there is no
    * TemplateCompile_sys row or when reading fails, since exceptions are only printed.
    */
   public String getTemplateFieldPermission(int temp_Id) {
       Statement smt = null;
       ResultSet rs = null;
       String    permission = null;

       try{
          smt = conn.createStatement();
          rs = smt.executeQuery(new StringBuffer("Select Permission from TemplateCompile_sys where Temp_Id=")
                                .append(temp_Id).toString());
          if(rs.next()){
              permission = Tools.readFromClob(rs.getClob("Permission"));
          }

       }catch(Exception ex){
           ex.printStackTrace();
       }finally{
           ConnectionManager.close(rs);
           ConnectionManager.close(smt);
       }
       return permission;
   }

}
