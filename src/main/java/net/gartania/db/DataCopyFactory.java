/*
 * Builds the SQL that copies one record of a template into a new record. For each editable table,
 * and for each list component on the template, it writes an "insert into T(...) select ... from T
 * where ..." statement. In the returned text, {T} marks where the new key value goes and {O} where
 * the source record's key values go; nothing here replaces them. getDataCopyObject gathers the
 * table statements first, then appends the list-component statements, and returns them in a
 * DataCopyObject, with all definitions coming from ObjectCache.
 */
package net.gartania.db;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

import net.gartania.engine.ComponentData;
import net.gartania.engine.ListField;
import net.gartania.engine.ListObject;
import net.gartania.engine.TableField;
import net.gartania.engine.TableObject;
import net.gartania.engine.Template;
import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.control.io.ComponentParser;
import net.sylaria.common.I_DbConstant;

public class DataCopyFactory implements Serializable {
    private static final long serialVersionUID = 1L;
    private DataCopyFactory() {

    }

    /**
     * filerTableAlias lists table aliases to leave out, compared ignoring case, or null for none.
     * A table with no system fields aborts the whole build with an exception, as does a template
     * for which the cache returns no tables.
     */
    public static DataCopyObject getDataCopyObject(int temp_Id,
                                                   String[] filerTableAlias) throws
        Exception {
        DataCopyFactory df = new DataCopyFactory();
        ArrayList sqlList = new ArrayList();
        TableObject[] tables = ObjectCache.getInstance().getTableObject(temp_Id,
            2);
        if (tables == null) {
            throw new Exception("指定的模板没有定义可编辑字段");
        }
        for (int i = 0; i < tables.length; i++) {
            if (df.isInFilter(tables[i].getAlias(), filerTableAlias)) {
                continue;
            }
            if (tables[i].sysLength()==0){
                throw new Exception(new StringBuffer("表[").append(tables[i].getBusinessName()).append("]的没有定义系统字段").toString());
            }
            sqlList.add(df.getCopySql(tables[i]));

        }
        df.setCommentSql(temp_Id, sqlList);
        DataCopyObject object = new DataCopyObject();
        object.executeSql = sqlList;
        return object;
    }

    /**
     * Active system fields form the key. The first one, at index 0, receives {T}, the others are
     * copied unchanged, and all of them are matched to {O} in the where clause. Other active
     * fields are copied as they are, and a BLOB field brings its "_ext" column along. For example,
     * system fields ID (char) and VER plus field NAME on ORDERS give: insert into
     * ORDERS(ID,VER,NAME) Select '{T}',VER,NAME from ORDERS where ID='{O}' and VER={O}.
     */
    private String getCopySql(TableObject table) throws Exception {
        StringBuffer sqlStr = new StringBuffer();
        Enumeration tableEnum = table.getAllFields();
        TableField theField = null;
        Hashtable sysFields = new Hashtable();
        StringBuffer insertParameter = new StringBuffer();
        StringBuffer whereBuf = new StringBuffer();
        sqlStr.append(new StringBuffer("insert into ").append(table.getTableName()).append("(").toString());
        for (int i=0;i<table.sysLength();i++){
            theField = table.getSysField(i);
            // Fields with status 0 are left out of the copy entirely.
            if (theField.getStatus() == 0){
                continue;
            }
            // A system field name seen twice throws, because it would otherwise appear twice in
            // the column list.
            if (sysFields.containsKey(theField.getFieldName())){
                throw new Exception("系统定义错误，定义重复的编辑字段");
            }
            else{
                sysFields.put(theField.getFieldName()," ");
            }
            if (i>0){
                sqlStr.append(",");
                insertParameter.append(",");
            }
            sqlStr.append(theField.getFieldName());

            if (i==0){
                // A char key is quoted so that the substituted value becomes a string literal.
                if (theField.getFieldType() == I_DbConstant.TYPE_CHAR)
                    insertParameter.append("\'").append("{T}").append("\'");
                else
                    insertParameter.append("{T}");
            }
            else
                insertParameter.append(theField.getFieldName());
            if (whereBuf.length() > 0){
                whereBuf.append(" and ");
            }
            if (theField.getFieldType() == I_DbConstant.TYPE_CHAR){
                whereBuf.append(theField.getFieldName()).append("=\'").append("{O}").append("\'");
            }
            else{
                whereBuf.append(theField.getFieldName()).append("=").append("{O}");
            }
        }
        whereBuf.insert(0," where ");
        while (tableEnum.hasMoreElements()) {
            theField = (TableField) tableEnum.nextElement();
            // System fields were already written above, so they are skipped here along with
            // inactive fields.
            if (theField.getStatus()==0 || theField.isSystemField())
                continue;
            sqlStr.append(",");
            insertParameter.append(",");
            insertParameter.append(theField.getFieldName());
            sqlStr.append(theField.getFieldName());
            if (theField.getFieldType() ==I_DbConstant.TYPE_BLOB){
                sqlStr.append(",");
                insertParameter.append(",");
                insertParameter.append(theField.getFieldName()).append("_ext");
                sqlStr.append(theField.getFieldName()).append("_ext");
            }
        }
        sqlStr.append(")");
        insertParameter.insert(0,"Select ").append(" from ").append(table.getTableName()).append(whereBuf);
        sqlStr.append(" ").append(insertParameter);
        return sqlStr.toString();
    }

    /**
     * Compares ignoring case; a null filter excludes nothing.
     */
    private boolean isInFilter(String alias, String[] filter) {
        if (filter == null) {
            return false;
        }
        for (int i = 0; i < filter.length; i++) {
            if (alias.equalsIgnoreCase(filter[i])) {
                return true;
            }
        }

        return false;
    }

    /**
     * 把模板中列表组件的复制SQL加入sqlList
     * @param temp_Id int
     * @param sqlList ArrayList
     */
    private void setCommentSql (int temp_Id,ArrayList sqlList) throws Exception{
        Template template = ObjectCache.getInstance().getTemplate(new Integer(temp_Id));
        Enumeration enums = template.getComponentIds();
        if (enums == null) return;
        while (enums.hasMoreElements()){
            ComponentData cData = template.getComponent((String)enums.nextElement());
            // Only data list and unfixed table components get a copy statement; their class names
            // are compared ignoring case.
            if (cData.getClassName().equalsIgnoreCase("net.gartania.engine.control.DataListComponent")
                || cData.getClassName().equalsIgnoreCase("net.gartania.engine.control.UnFixedTable")){
                StringBuffer sqlStr = new StringBuffer();
                StringBuffer insertParameter = new StringBuffer();
                StringBuffer whereBuf = new StringBuffer();
                String sql = cData.getTagData();
                // The table alias is read between the first space and the first dot of the tag
                // data, so "select ord.id ..." yields "ord".
                int pos = sql.indexOf(" ");
                int pos1 = sql.indexOf(".");
                String alias = sql.substring(pos+1,pos1);
                String tableName = ObjectCache.getInstance().getTableNameByAlias(alias);
                ComponentParser parser = new ComponentParser();
                Map attris = parser.parseAttribute(cData.getAttr());
                String listId = (String)attris.get("listid");
                // listid must contain a comma, or substring throws. The part before the comma is
                // the list id, e.g. 12 from "12,3".
                listId = listId.substring(0,listId.indexOf(","));
                ListObject list = ObjectCache.getInstance().getListObject1(Integer.parseInt(listId));
                for (int i =0;i<list.length();i++){
                    ListField theField = list.get(i);
                    // Only list fields under the component's alias are copied, with the alias
                    // prefix removed.
                    if (theField.getFieldAlias().startsWith(new StringBuffer(alias).append(".").toString())){
                        String fieldName = theField.getFieldAlias().substring(theField.getFieldAlias().indexOf(".")+1);
                        boolean first = sqlStr.length() == 0;
                        if (!first){
                            sqlStr.append(",");
                            insertParameter.append(",");
                        }
                        sqlStr.append(fieldName);

                        // Unlike table copies, only the first matching field is the key: it gets
                        // {T} in the select list and is the only {O} condition.
                        if (first){
                            if (theField.getFieldType() == I_DbConstant.TYPE_CHAR)
                                insertParameter.append("\'").append("{T}").append("\'");
                            else
                                insertParameter.append("{T}");
                            if (theField.getFieldType() == I_DbConstant.TYPE_CHAR){
                                whereBuf.append(fieldName).append("=\'").append("{O}").append("\'");
                            }
                            else{
                                whereBuf.append(fieldName).append("=").append("{O}");
                            }
                        }
                        else
                            insertParameter.append(fieldName);
                        if (theField.getFieldType() ==I_DbConstant.TYPE_BLOB){
                            sqlStr.append(",");
                            insertParameter.append(",");
                            insertParameter.append(fieldName).append("_ext");
                            sqlStr.append(fieldName).append("_ext");
                        }
                    }
                }
                // Builds "Insert into T(" by inserting at the front in reverse order, then appends
                // the select part. For example, fields ID (char) and QTY under alias ord on table
                // ORD_ITEM give: Insert into ORD_ITEM(ID,QTY) Select '{T}',QTY from ORD_ITEM where
                // ID='{O}'.
                sqlStr.insert(0,"(").insert(0,tableName).
                    insert(0,"Insert into ").append(")").append(" Select ").append(insertParameter).append(" from ").append(tableName).append(" where ").append(whereBuf);

                sqlList.add(sqlStr.toString());

            }

        }
    }

}
