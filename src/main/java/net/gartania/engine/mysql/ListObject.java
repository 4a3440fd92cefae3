/*
 * Builds MySQL-flavoured SQL text for a configurable list query. makeQuerySql walks the list
 * fields and their link fields to build the select columns, collects the table aliases named
 * before the dot in each field alias, and adds a left outer join to a code table for each code
 * item that TemplateManager can resolve. The aliases are then resolved into table objects through
 * ResourceBuilder, which drive the from clause or, in outer-join mode, CommonSqlParser's join
 * text. getFormCondition separately turns the filled-in fields of given table objects into an
 * And-joined condition, quoting values through dealWithSingleQuote.
 */
package net.gartania.engine.mysql;

import java.sql.Connection;
import java.util.Hashtable;
import java.util.Vector;

import net.gartania.engine.ListField;
import net.gartania.engine.ListLinkObject;
import net.gartania.engine.ResourceBuilder;
import net.gartania.engine.TableField;
import net.gartania.engine.common.Tools;
import net.gartania.engine.manager.TemplateManager;
import net.sylaria.common.I_DbConstant;

public class ListObject extends net.gartania.engine.ListObject{
  private static final long serialVersionUID=-1;
  /**
   * 转义值中的反斜杠和单引号后加上单引号，like匹配时前后加%
   */
  protected String dealWithSingleQuote(String theOriginalValue,boolean isLikeMatch){
	if(isLikeMatch){
	   return new StringBuffer("'%").append(theOriginalValue.replaceAll("\\\\", "\\\\\\\\").replaceAll("'", "\\\\'")).append("%'").toString();
	}else{
	   return new StringBuffer("'").append(theOriginalValue.replaceAll("\\\\", "\\\\\\\\").replaceAll("'", "\\\\'")).append("'").toString();
	}
  }

  /**
   * The column list is built first, with the table aliases gathered along the way; the table part
   * and conditions are added after it, and "select " is inserted at the front last. Throws if no
   * field maps to a column, no table alias is found or the table objects cannot be built.
   */
  public String makeQuerySql(String joinString, String[] tableAliasName,
                             Connection conn, int joinMethod,
                             boolean ignoreLobFields,boolean isIncludeCode) throws
      Exception {
    ListField listField = null;
    ListLinkObject link = null;
    Vector allFields = new Vector(); //存放所有查询字段的“别名”
    Vector codeItemFields = new Vector(); //存放所有需加载的代码集
    // Maps a code alias to a three-element array: [0] is compared with the joined table's id, [1]
    // is the table joined and [2] equal to "1" adds the deptCode filter.
    Hashtable assisAliasInfo = new Hashtable();
    Vector tableAlias = new Vector(); //存放所有表对象的别名
    StringBuffer sqlBuffer = new StringBuffer();
    int pos = 0;
    String tempTableAlias = "";
    net.gartania.engine.TableObject[] tempTableObjects = null;
    String[] tempAssisInfoArr = new String[3];
    // Counter for the join aliases tb1, tb2, …; it is raised once per joined code field, so each
    // join gets its own alias.
    int tabMub = 0;
    String conditionFromCode = "";
    String tableFromCode = "";
    StringBuffer outerJoin=new StringBuffer();
    // Caller-supplied aliases are registered first, so their tables are queried even when no field
    // uses them; null and empty entries are skipped.
    if (tableAliasName != null) {
      for (int i = 0; i < tableAliasName.length; i++) {
        if (tableAliasName[i] != null && !tableAliasName[i].equals("")) {
          tableAlias.add(tableAliasName[i]);
        }
      }
    }

    // Distinct code aliases are collected so TemplateManager is asked once for all of them.
    for (int i = 0; i < length(); i++) {
      if (get(i).isCodeItem() && !codeItemFields.contains(get(i).getCodeAlias())) {
        codeItemFields.add(get(i).getCodeAlias());
      }
    }
    if (codeItemFields.size() > 0) {
      String[] tempArr = new String[codeItemFields.size()];
      tempArr = (String[]) codeItemFields.toArray(tempArr);
      TemplateManager tm = TemplateManager.getInstance();
      // The shared TemplateManager instance gets this connection before the lookup uses it.
      tm.setConnection(conn);
      assisAliasInfo = tm.getInfoByAssisAlias(tempArr);
    }
    for (int i = 0; i < length(); i++) {
      listField = get(i);
      // Only fields with a positive id and a non-blank alias not already selected become columns;
      // a duplicate alias is skipped, but its link fields below are still processed.
      if (listField.getField_Id() > 0 &&
          !allFields.contains(listField.getFieldAlias().trim()) &&
          !listField.getFieldAlias().trim().equals("")) {
        // The text before the first dot is the table alias, e.g. "u.name" gives "u"; an alias with
        // no dot, or one starting with a dot, adds no table.
        pos = listField.getFieldAlias().indexOf(".");
        if (pos > 0) {
          tempTableAlias = listField.getFieldAlias().substring(0, pos).trim();
          if (!tempTableAlias.equals("") &&
              !tableAlias.contains(tempTableAlias)) {
            tableAlias.add(tempTableAlias);
          }
        }
        allFields.add(listField.getFieldAlias().trim());
        if (sqlBuffer.length() > 0) {
          sqlBuffer.append(",");
        }
        // A code item whose code alias has no lookup result falls through to a plain column. With
        // an entry {"7","ct","0"}, field "u.sex" selects "tb1.itemname as u_sex" and joins "left
        // outer join ct tb1 on u.sex=tb1.code and tb1.id=7"; isIncludeCode also selects the raw
        // value as u_sex_code.
        if (listField.isCodeItem() && (tempAssisInfoArr = (String[]) assisAliasInfo.get(listField.getCodeAlias())) != null) {
          if (isIncludeCode) {
            sqlBuffer.append(listField.getFieldAlias().trim()).append(" as ")
                .append(listField.getFieldAlias().trim().replace('.', '_')).
                append("_code");
            if (sqlBuffer.length() > 0) {
              sqlBuffer.append(",");
            }
          }
          sqlBuffer.append("tb").append(++tabMub).append(".itemname").append(" as ").
              append(listField.getFieldAlias().trim().replace('.', '_'));
          outerJoin.append(" left outer join ").append(tempAssisInfoArr[1].trim()).append(" tb").append(tabMub);
          outerJoin.append(new StringBuffer(" on ").append(listField.getFieldAlias()).toString()).append("=tb").append(tabMub).append(".code");
          outerJoin.append(" and tb").append(tabMub).append(".id=").append(tempAssisInfoArr[0]);
          // The deptcode filter on the code table is added only when the lookup flag is "1" and
          // the inherited deptCode is non-empty.
          if (tempAssisInfoArr[2].equals("1") && !deptCode.equals("")) {
            outerJoin.append(new StringBuffer(" and tb").append(tabMub).append(".deptcode='").append(deptCode).append("'").toString());
          }

        } else {
          sqlBuffer.append(listField.getFieldAlias().trim());
          sqlBuffer.append(" as ").append(listField.getFieldAlias().trim().
                                          replace('.', '_'));
        }
      }
      // Link fields are deduplicated by alias plus "_para". The key is recorded before the id
      // check, so a link with id <= 0 still registers its table alias but adds no column. For
      // example, "o.id" selects "o.id as o_id_para".
      for (int j = 0; j < listField.length(); j++) {
        link = listField.get(j);
        if (allFields.contains(new StringBuffer(link.getFieldAlias().trim())
                               .append("_para").toString()) ||
            link.getFieldAlias().trim().equals("")) {
          continue;
        } else {
          pos = link.getFieldAlias().trim().indexOf(".");
          if (pos > 0) {
            tempTableAlias = link.getFieldAlias().substring(0, pos).trim();
            if (!tempTableAlias.equals("") &&
                !tableAlias.contains(tempTableAlias)) {
              tableAlias.add(tempTableAlias);
            }
          }
        }
        allFields.add(new StringBuffer(link.getFieldAlias().trim())
                      .append("_para").toString());
        if (link.getField_Id() <= 0 || link.getFieldAlias().trim().equals("")) {
          continue;
        }
        if (sqlBuffer.length() > 0) {
          sqlBuffer.append(",");
        }
        sqlBuffer.append(link.getFieldAlias().trim());
        sqlBuffer.append(" as ").append(link.getFieldAlias().trim().replace('.',
            '_')).
            append("_para");
      }
    }

    if (allFields.size() <= 0) {
      throw new Exception("系统定义错误！列表字段至少需对应一个数据库字段");
    }

    if (tableAlias.size() <= 0) {
      throw new Exception("查询列表定义错误！");
    }
    String[] theTableAlises = new String[tableAlias.size()];
    theTableAlises = (String[]) tableAlias.toArray(theTableAlises);
    // Table objects come back for the aliases in registration order: caller aliases first, then
    // aliases in field order.
    tempTableObjects = new ResourceBuilder().createTableObjectByAlias(
        theTableAlises,
        conn);
    if (tempTableObjects == null) {
      throw new Exception("系统定义错误！");
    }
    // 非外联方式或无连接条件时拼接from部分
    if (joinMethod != 1 || joinString.trim().equals("")) {
      sqlBuffer.append(" from ");
      for (int i = 0; i < tempTableObjects.length; i++) {
        if (i > 0) {
          sqlBuffer.append(",");
        }
        sqlBuffer.append(tempTableObjects[i].getTableName())
            .append(" ").append(tempTableObjects[i].getAlias());
      }
    }

    /**
     * <p>拼SQL From/Where部分, 如果有from部分, 需要处理外联</p>
     */
    if (tableFromCode.length() > 0) {
      sqlBuffer.append(",").append(tableFromCode);
    }
    sqlBuffer.insert(0, "select ");
    if (!joinString.trim().equals("")) {
      // In outer-join mode the code-table joins follow the parser's join text. Otherwise they must
      // come before the where clause, because SQL needs joins ahead of it.
      if (joinMethod == 1) {
        sqlBuffer.append( CommonSqlParser.getInstance().getOuterJionString(joinString,
            tempTableObjects));
        if(outerJoin.length()>0) sqlBuffer.append(outerJoin);
      } else {
        if(outerJoin.length()>0) sqlBuffer.append(outerJoin);
        sqlBuffer.append(" where ").append(joinString);
      }
    }else {
      if(outerJoin.length()>0) sqlBuffer.append(outerJoin);
    }




    if (conditionFromCode.length() > 0) {
      // Appends with and when the buffer already contains "where", otherwise opens a where clause.
      if (sqlBuffer.indexOf("where") > 0) {
        sqlBuffer.append(" and ").append(conditionFromCode);
      } else {
        sqlBuffer.append(" where ").append(conditionFromCode);
      }
    }

    // Each comma-separated order entry must have the form alias.column, with an alias among the
    // queried tables; "u.name" passes when u is queried, while "name" throws.
    if (this.orderFields != null && !this.orderFields.trim().equals("")) {
      String[] orderFields = this.orderFields.split(",");
      for (int i = 0; i < orderFields.length; i++) {
        if (orderFields[i].indexOf(".") == -1) {
          throw new Exception("非法的排序字段" + orderFields[i] + "！");
        } else if (! (tableAlias.contains(orderFields[i].substring(0,
            orderFields[i].indexOf("." ))))) {
          throw new Exception("排序字段" + orderFields[i] +
                              "不在进行查询的范围之内！");
        }
      }
    }
    return sqlBuffer.toString();  }

   /**
    * Returns "" for null tables. For each table, system fields are handled before ordinary fields.
    * A field with status 0 or an empty value is skipped, and each condition is the table alias, a
    * dot, the field name, the operator and the value.
    */
   protected String getFormCondition(net.gartania.engine.TableObject[] tables)throws Exception{
      StringBuffer sqlCondition=new StringBuffer();
      TableField theField=null;
      String theValue="";
      String strOpeartor="";
      if (tables==null) return "";
      for(int i=0;i<tables.length;i++){
        for(int x=0;x<tables[i].sysLength();x++){
            theField=tables[i].getSysField(x);
            if (theField.getStatus()==0) continue;
            theValue=theField.getFieldValue();
            strOpeartor=theField.getOperator();
            if (theValue.equals("")) continue;
            // "[blank]" is turned into an empty value, which is then quoted as '' for the
            // comparison.
            if(theValue.equals("[blank]")) theValue="";
            if (sqlCondition.length()>0) sqlCondition.append(" And ");
            if (theField.getFieldType()==I_DbConstant.TYPE_CHAR ||theField.isDate()) {
                // Char and date values of system fields are passed, lowercased, to
                // Tools.checkKeyword; the ordinary-field loop below makes no such call.
                Tools.checkKeyword(theValue.toLowerCase());
                // A like value without % is wrapped in %, so "ab" becomes '%ab%', while "ab%" is
                // kept as 'ab%'. The operator is padded with spaces.
                if (strOpeartor.equals("like")) {
                    if (theValue.indexOf("%")==-1){
                      theValue=dealWithSingleQuote(theValue,true);
                    }
                    else theValue=dealWithSingleQuote(theValue,false);
                    strOpeartor=new StringBuffer(" ").append(strOpeartor).append(" ").toString();
                }
                else if(!strOpeartor.equals("in")){
                   if(theValue.equals("[blank]")) theValue="''";
                    else if (theValue.equals("[null]")){
                      if(strOpeartor.endsWith("<>")) {strOpeartor=" ";theValue="is not null";}
                      else if(strOpeartor.endsWith("=")) {strOpeartor=" "; theValue="is null";}
                  } else{
                    theValue = dealWithSingleQuote(theValue,false);
                  }
                }
                // Slashes in date values are replaced with dashes.
                if (theField.isDate()) theValue=theValue.replaceAll("/","-");
            }
            else if(!strOpeartor.equals("in")) theValue=dealWithSingleQuote(theValue,false);
            // An in value is handed to the inherited makeInList, and the operator gets a leading
            // space.
            if(strOpeartor.equals("in")){
              strOpeartor=new StringBuffer(" ").append(strOpeartor).toString();
              theValue=makeInList(theValue);
            }
            sqlCondition.append(new StringBuffer(String.valueOf(tables[i].getAlias())).append(".").append(theField.getFieldName())
                                                 .append(strOpeartor).append(theValue).toString());
        }
        for(int y=0;y<tables[i].length();y++){
            theField=tables[i].get(y);
            if (theField.getStatus()==0) continue;
            theValue=theField.getFieldValue();
            strOpeartor=theField.getOperator();
            if (theValue.equals("")) continue;
            if (sqlCondition.length()>0) sqlCondition.append(" And ");
            if (theField.getFieldType()==I_DbConstant.TYPE_CHAR || theField.isDate()){
                if (strOpeartor.equals("like")) {
                    if (theValue.indexOf("%")==-1){
                      theValue = dealWithSingleQuote(theValue,true);
                    }
                    else theValue=dealWithSingleQuote(theValue,false);
                    strOpeartor=new StringBuffer(" ").append(strOpeartor).append(" ").toString();
                }
                else if(!strOpeartor.equals("in")){
                    if(theValue.equals("[blank]")) theValue="''";
                    else if (theValue.equals("[null]")){
                      if(strOpeartor.endsWith("<>")) {strOpeartor=" ";theValue="is not null";}
                      else if(strOpeartor.endsWith("=")) {strOpeartor=" "; theValue="is null";}
                  } else{
                    theValue = dealWithSingleQuote(theValue,false);
                  }
                }

                if (theField.isDate()){
                   theValue=theValue.replaceAll("/","-");
                   // For a <= bound with no time part, the closing quote is dropped and an
                   // end-of-day time is appended, so 'd' becomes 'd 23:59:59' and the whole day is
                   // included.
                   if(strOpeartor.equals("<=") && theValue.indexOf(" ")==-1) theValue=new StringBuffer(theValue.substring(0,theValue.length()-1)).append(" 23:59:59'").toString();
                }
            }
            else if(!strOpeartor.equals("in")) theValue=dealWithSingleQuote(theValue,false);
            if(strOpeartor.equals("in")){
              strOpeartor=new StringBuffer(" ").append(strOpeartor).toString();
              theValue=makeInList(theValue);
            }
            // Operators other than like and in are used as given, so "=" produces e.g. u.age='5'.
            sqlCondition.append(tables[i].getAlias()).append(".").append(theField.getFieldName())
                  .append(strOpeartor).append(theValue);
        }
      }
      return sqlCondition.toString();
   }



}
