/*
 * Abstract base for database-specific managers that write, delete and read the rows behind form
 * templates and query lists; subclasses supply dialect SQL and LOB access through the abstract
 * methods. getInstance loads the subclass by package name, and statements run on the inherited
 * connection conn unless one is passed in. Form reads parse the select list of a template's
 * retrieval rule, let getDataType fill the shared tableAlias map with each column's type and code
 * item, add the page's conditions, and turn the first row into XML, a typed map or strings.
 * saveUserData moves the main table to the front and copies related key values into later tables
 * before inserting them.
 */
package net.gartania.engine.manager;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import net.gartania.engine.FieldDataTypeValue;
import net.gartania.engine.ListFieldBean;
import net.gartania.engine.ListFieldPara;
import net.gartania.engine.ListLinkObject;
import net.gartania.engine.ListObject;
import net.gartania.engine.ListObjectBean;
import net.gartania.engine.ListObjectPara;
import net.gartania.engine.ListResult;
import net.gartania.engine.Pagination;
import net.gartania.engine.TableField;
import net.gartania.engine.TableObject;
import net.gartania.engine.Template;
import net.gartania.engine.TemplateField;
import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.common.Formation;
import net.gartania.engine.common.I_ListItem;
import net.gartania.engine.common.I_TemplatePara;
import net.gartania.engine.control.unit.UnfixedField;
import net.gartania.engine.eo.UniqueFieldBean;
import net.gartania.engine.node.context.QueryListContext;
import net.sylaria.common.A_DbManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.I_DbConstant;
import net.sylaria.common.exception.TemplateInitException;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;
import net.sylaria.util.Tools;

/**
 * Concrete subclasses must sit in a package named after the database type and be called
 * UserDataManager, because getInstance builds the class name that way and needs a public
 * no-argument constructor.
 */
public abstract class UserDataManager extends A_DbManager
{
    //编辑转的点
    private static final String DOT = "...";

    /**
     * Per-instance cache looked up by lower-cased underscored names such as a_name, each entry a
     * String[] whose slot 0 is the type text and slot 1 the code item. getDataType fills it and
     * getTableFieldType and getTableFieldCodeItem read it, so getDataType must run first. No
     * method here removes entries, so they build up across reads on the same instance.
     */
    private Hashtable tableAlias = new Hashtable();

    public UserDataManager()
    {
    }

    /**
     * Returns the manager for the default database type by passing null through.
     */
    public static UserDataManager getInstance()
    {
        return getInstance(null);
    }

    public static UserDataManager getInstance(String db_Type)
    {
        UserDataManager udm = null;
        // The type name becomes a package segment: a type of abc loads
        // net.gartania.engine.manager.abc.UserDataManager.
        String pkName = db_Type;
        try
        {
            // A null type falls back to A_DbManager.DEFAULT_DATABASE.
            if (pkName == null)
            {
                pkName = A_DbManager.DEFAULT_DATABASE;
            }
            // newInstance needs a public no-argument constructor in the subclass, and the cast
            // fails if the loaded class does not extend this one.
            udm = (UserDataManager)
                  Class.forName("net.gartania.engine.manager." + pkName + ".UserDataManager").
                  newInstance();
        }
        catch (Exception ex)
        {
            // Any failure, such as a missing class, a constructor error or a bad cast, is only
            // printed, so callers get null and must check for it.
            ex.printStackTrace();
        }
        return udm;
    }

    /**
     * 创建表单，有系统字段采用系统字段
     * @param tables TableObject[]
     * @param template Template
     * @param sysFields Vector 作为系统字段回写参数
     * @return TableObject[]
     */
    public TableObject[] saveUserData(TableObject[] tables, Template template, Vector sysFields)
        throws Exception
    {
        // Kept outside the try so the catch block can log which table failed; it holds the
        // business name followed by the table name in brackets, e.g. Name(TABLE).
        String theTableName = null; //初始化状态值

        // Pairs of related columns, each side written as alias.field; the alias on the left side
        // of row 0 is treated as the main table below.
        String[][] relation = null;

        if (template != null)
        {
            relation = template.getTableRelation();
        }

        //子表要保存数据，调整主体顺序
        if (template != null && tables.length > 1 && template.getAccessMethod() == 'e'
            && tables[0].getActionType() == 0)
        {
            // Runs only for access method 'e' with more than one table when the first table is an
            // insert (action type 0). If row 0 of the relation does not start with the first
            // table's alias, the table whose alias it does start with is swapped to the front.
            // Example: relation[0][0] = m.id with aliases [d, m] becomes [m, d], so m is written
            // before d copies m.id through setValueFromRelation.
            String[][] temp = relation;

            if (temp != null)
            {
                TableObject tabObj = null;

                relation = temp;

                //确定不是主表
                if (!temp[0][0].startsWith(tables[0].getAlias() + "."))
                {
                    // tabObj stays null when the first table is already the main one, which skips
                    // the search below.
                    tabObj = tables[0];
                }
                if (tabObj != null)
                {
                    //确定主表的位置
                    for (int x = 1; x < tables.length; x++)
                    {
                        // 当前表是主表，调整
                        if (temp[0][0].startsWith(tables[x].getAlias() + "."))
                        {
                            // Only the first match is swapped; the displaced table takes the main
                            // table's old slot.
                            tables[0] = tables[x];
                            tables[x] = tabObj;
                            break;
                        }
                    }
                }

            }
        }
        // Set only for tables being inserted, so the catch block knows whose cached ids to reset.
        TableObject tempTable = null;
        try
        {
            // Action type 0 inserts, 1 updates and 2 deletes; state 0 marks a table whose data did
            // not change, as the branches below show.
            for (int i = 0; i < tables.length; i++)
            {
               // Cleared on each pass so a failure in a later update or delete does not reset the
               // ids of an earlier insert.
               tempTable = null;
               theTableName = tables[i].getBusinessName() + "(" + tables[i].getTableName() +
                               ")"; //初始化状态值
                // Builds the statement for the table's current action type; the delete branch
                // reads the result through getOperationSQL.
                tables[i].initTableSQL(); //首先创建相应使用操作类型的SQL
                if (tables[i].getActionType() == 0)
                {
                    // An unchanged insert-type table is a reference table whose row already
                    // exists, so only its system field values are passed back.
                    if (tables[i].getState() == 0)
                    {
                        if (tables[i].sysLength() > 0)
                        {
                            //由于参照表是已经保存在数据库的表，可以直接将值
                            //加到回写数组中
                            storeSysFields(tables[i], sysFields);
                        }
                    }
                    else
                    {
                        // Detail tables (index above 0) of an 'e' template first copy key values
                        // from related tables; this relies on the main table having been moved to
                        // index 0 and inserted on an earlier pass.
                        if (template != null && i > 0 && template.getAccessMethod() == 'e')
                        {
                            //从关联表取得关联字段的值
                            setValueFromRelation(relation, tables[i], tables);
                        }
                        tempTable = tables[i];

                        //插入数据的操作
                        //插入数据由于有主键关联问题需要特殊处理
                        addUserData(conn, tables[i], sysFields);
                    }
                }
                else if (tables[i].getActionType() == 1)
                {
                    // An unchanged table in update mode writes nothing, but its system fields are
                    // still handed back through sysFields.
                    if (tables[i].getState() == 0)
                    {
                        //未变更数据，只回写系统字段
                        if (tables[i].sysLength() > 0)
                        {
                            storeSysFields(tables[i], sysFields);
                        }
                    }
                    else
                    {
                        //更新数据的操作
                        updateUserData(conn, tables[i], sysFields);
                    }
                }
                else if (tables[i].getActionType() == 2)
                {
                    // A lone table being deleted is skipped when unchanged and rejected when
                    // initTableSQL produced no statement; with several tables every delete goes
                    // through updateUserData.
                    if (tables.length == 1)
                    {
                        if (tables[i].getState() == 0)
                        {
                            continue;
                        }
                        if (tables[i].getOperationSQL().trim().equals(""))
                        {
                            throw new Exception(tables[i].getBusinessName() +
                                                "不能执行删除操作!");
                        }
                    }
                    //执行删除，全部采用update语句
                    updateUserData(conn, tables[i], sysFields);
                }
            }
        }
        catch (Exception ex)
        {
           // After a failed insert, the field referenced by each system field has its cached
           // maximum id reset to 0, under a lock on that field object, so the value computed for
           // the failed row is not kept.
           if (tempTable != null)
            {
                for (int m = 0; m < tempTable.sysLength(); m++)
                {
                    TableField _field = tempTable.getSysField(m).getReferField();

                    if (_field.getMaxIdValue() > 0)
                    {
                        synchronized (_field)
                        {
                            _field.setMaxIdValue(0);
                        }
                    }
                }
            }

            // Logs the template id and the failing table, then rethrows the original exception
            // unchanged.
            if (!theTableName.equals(""))
            {
                System.out.println("当前操作表为[模板ID," + template.getTemp_Id() + "]：" + theTableName + "," +
                                   ex.getMessage());
            }
            throw ex;
        }
        // Returns the same array it received, possibly with its first entry swapped as above.
        return tables;
    }

    private void testShowSystemValue(TableObject table)
    {
        for (int k = 0; k < table.sysLength(); k++)
        {
            System.out.println("[" + table.getBusinessName() + "]" +
                               table.getSysField(k).getFieldName() + "=" +
                               table.getSysField(k).getFieldValue());
        }

    }

    /**
     * 通过查询结果为表对象字段赋值
     * @param relation String[][]表关联关系
     * @param table TableObject本地表
     * @param tables TableObject[]所有表
     */
    private void setValueFromRelation(String[][] relation, TableObject table,
                                      TableObject[] tables) throws Exception
    {
        // Without a relation there is nothing to copy and the table keeps its own values.
        if (relation == null)
        {
            return;
        }
        int pos = -1;

        // Each relation row is scanned; the side starting with this table's alias plus a dot is
        // the target and the other side the source. Example: row {m.id, d.mid} with table alias d
        // copies m's id value into d's mid field.
        for (int j = 0; j < relation.length; j++)
        {
            String selfField = null, relaField = null;
            TableObject tagetTable = null;
            TableField targetField = null, sourceField = null;
            // Column 1 is tested first, so a row naming this alias on both sides treats column 1
            // as the target.
            if (relation[j][1].startsWith(table.getAlias() + "."))
            {
                selfField = relation[j][1];
                relaField = relation[j][0];
            }
            else if (relation[j][0].startsWith(table.getAlias() + "."))
            {
                selfField = relation[j][0];
                relaField = relation[j][1];
            }
            if (selfField != null)
            {
                // The text after the first dot is the field name; the text before the dot on the
                // other side is looked up with getTableByAlias among all tables.
                pos = selfField.indexOf(".");
                //取出对应的表字段
                targetField = table.getFieldByName(selfField.substring(pos + 1));
                pos = relaField.indexOf(".");
                tagetTable = getTableByAlias(tables,
                                             relaField.substring(0, pos));
                if (tagetTable != null)
                {
                    //取出目标值
                    sourceField = tagetTable.getFieldByName(relaField.substring(pos
                        + 1));

                }
                // A missing table or field on either side, or an empty source value, leaves the
                // target untouched.
                if (sourceField != null && targetField != null)
                {
                    if (!sourceField.isEmptyValue())
                    {
                        //对少对应情况暂时处理
                        targetField.setFieldValue(sourceField.getFieldValue());
                    }
                }
            }
        }
    }

    /**
     * 通过表别名获取表操作对象
     * @param tables TableObject[]
     * @param alias String
     * @return TableObject
     */
    private TableObject getTableByAlias(TableObject[] tables, String alias)
    {
        // Returns the first table whose alias equals the given one exactly, or null when none
        // matches or the array is null.
        TableObject table = null;
        if (tables != null)
        {
            for (int i = 0; i < tables.length; i++)
            {
                if (alias.equals(tables[i].getAlias()))
                {
                    return tables[i];
                }
            }
            return null;

        }
        return table;
    }

    /**
     * 更新数据
     * @param conn Connection
     * @param usersTable TableObject
     * @param sysWord Vector
     */
    protected abstract void updateUserData(Connection conn,
                                           TableObject usersTable,
                                           Vector sysWord) throws Exception;


    /**
     * 存储系统字段
     * @param theTable TableObject
     * @param sysFields Vector
     */
    private void storeSysFields(TableObject theTable, Vector sysFields)
    {
        TableField theField = null;

        // Appends each system field object of the table to sysFields in order; a null sysFields
        // makes this a no-op.
        for (int k = 0; k < theTable.sysLength(); k++)
        {
            //取出系统字段值
            theField = theTable.getSysField(k);
            if (sysFields != null)
            {
                //保存系统字段值到模板参照表
                //由于是参照表，所以将系统字段值加进去后直接返回
                sysFields.add(theField);
            }

        }
    }

    /**
     * Inserts one table's row on the given connection; saveUserData calls it for changed
     * insert-type tables and passes its sysFields vector along.
     */
    protected abstract void addUserData(Connection conn,
                                        TableObject usersTable,
                                        Vector system) throws Exception;


    /**
     * 判断是否可以为空
     * @param theField TableField
     * @return boolean
     */
    protected boolean checkNull(TableField theField)
    {
        // Returns true only when the trimmed, lower-cased check string is addone on an integer
        // field or guid on a character field, the two rules generateValueByRule can fill. Example:
        // " AddOne " on a TYPE_INT field gives true, guid on a TYPE_INT field gives false.
        boolean type = false;
        String addMethod = theField.getCheckString().trim().
                           toLowerCase();
        if (addMethod.equals("addone") && theField.getFieldType() == I_DbConstant.TYPE_INT)
        {
            type = true;
        }
        if (addMethod.equals("guid") &&
            theField.getFieldType() == I_DbConstant.TYPE_CHAR)
        {
            type = true;
        }

        return type;
    }


    /**
     * 删除数据
     * @param tables TableObject[]
     * @param sysFields Vector
     */
    public void deleteUserData(TableObject[] tables, Vector sysFields) throws Exception
    {
        // tableDoneNum counts tables whose delete statement ran; tempTable collects system field
        // names across all tables of the call.
        int k = 0, tableDoneNum = 0;
        TableField theField = null;
        Hashtable tempTable = new Hashtable();

        for (int i = 0; i < tables.length; i++)
        {
            // Null tables and tables without system fields are skipped.
            if (tables[i] == null || tables[i].sysLength() == 0)
            {
                continue;
            }
            if (tables[i].sysLength() == 0)
            {
                throw new Exception("模板定义中[" + tables[i].getBusinessName() + "]的系统字段为空！");
            }
            // Forces delete mode before building the SQL, whatever action type the caller set.
            tables[i].setActionType(2);
            tables[i].initTableSQL();
            // Unchanged tables are skipped and do not count toward tableDoneNum.
            if (tables[i].getState() == 0)
            {
                continue;
            }

            // Parameters are bound by each system field's own using index, so the order of fields
            // here need not match the order of placeholders.
            PreparedStatement ps = conn.prepareStatement(tables[i].getOperationSQL());

            for (k = 0; k < tables[i].sysLength(); k++)
            {
                theField = tables[i].getSysField(k);
                if (tempTable.contains(theField.getFieldName()))
                {
                    continue;
                }

                // Index 0 is never a valid JDBC parameter position, so such fields are left
                // unbound.
                if (theField.getUsingIndex() == 0)
                {
                    continue;
                }
                if (theField.getUsingIndex() == 0)
                {
                    continue;
                }
                tempTable.put(theField.getFieldName(), " ");

                // Blank values are not bound and not reported back in sysFields, although the name
                // was already recorded in tempTable above.
                if (theField.getFieldValue().trim().equals(""))
                {
                    continue;
                }
                // Integer and float fields are bound as numbers through toNumber; every other type
                // is bound as a string.
                if (theField.getFieldType() == I_DbConstant.TYPE_INT ||
                    theField.getFieldType() == I_DbConstant.TYPE_FLOAT)
                {
                    if (theField.getFieldType() == I_DbConstant.TYPE_INT)
                    {
                        ps.setInt(theField.getUsingIndex(), theField.toNumber());
                    }
                    else if (theField.getFieldType() == I_DbConstant.TYPE_FLOAT)
                    {
                        ps.setDouble(theField.getUsingIndex(),
                                     theField.toNumber());
                    }
                }
                else
                {
                    ps.setString(theField.getUsingIndex(),
                                 theField.getFieldValue());
                }
                // Only fields that were actually bound are handed back to the caller.
                sysFields.add(theField);
            }
            // The statement runs and is closed once per changed table.
            ps.execute();
            ConnectionManager.close(ps);
            tableDoneNum++;

        }
        // Raises an error when no table was changed, e.g. when every table had state 0, so a
        // delete that touched nothing does not return normally.
        if (tableDoneNum == 0)
        {
            throw new Exception("系统错误，没有进行任何删除操作！");
        }
    }

    /**
     * 处理字段的分页统计
     * @param paraObject ListObjectPara
     * @param total long
     */
    protected void doFieldCount(ListObjectPara paraObject, long total)
    {
        // For each list column whose statistic method is 1, stores the overall row total in the
        // query context under $count_ plus the column index; e.g. column 3 with a total of 120
        // yields $count_3 = 120 as a Long.
        ListObject listObject = paraObject.getListObject();
        QueryListContext context = paraObject.getContext();

        for (int i = 0; i < listObject.length(); i++)
        {
            if (listObject.get(i).getStatMethod() == 1)
            {
                context.put("$count_" + i, new Long(total));
            }
        }
    }

    /**
     * 获取固定名称
     * @param fieldAlias String
     * @param sql String
     * @return String
     */
    protected String findStaticFieldName(String fieldAlias, String sql)
    {
        // Finds the select-list expression whose alias is fieldAlias with dots turned into
        // underscores. Example: alias a.price with sql "select t.a as t_a, sum(x) as a_price from
        // t" finds a_price followed by a space, steps back to the preceding comma, then forward to
        // " as", and returns sum(x).
        fieldAlias = fieldAlias.replace('.', '_');
        int pos = sql.indexOf(fieldAlias + ",");

        // The alias is accepted when followed by either a comma or a space; otherwise null is
        // returned.
        if (pos == -1)
        {
            pos = sql.indexOf(fieldAlias + " ");
        }
        if (pos == -1)
        {
            return null;
        }
        else
        {
            int pos1 = sql.lastIndexOf(",", pos);

            // With no comma before the alias, the start is taken just after the last " from " that
            // precedes it, skipping its six characters; if there is none, null is returned.
            if (pos1 == -1)
            {
                pos1 = sql.toLowerCase().lastIndexOf(" from ", pos);
                if (pos1 == -1)
                {
                    return null;
                }
                else
                {
                    pos1 += 6;
                }
            }
            else
            {
                pos1++;
            }
            // The expression ends at the first " as" after its start, searched in lower case; none
            // gives null.
            pos = sql.toLowerCase().indexOf(" as", pos1);

            if (pos == -1)
            {
                return null;
            }

            return sql.substring(pos1, pos).trim();
        }
    }

    /**
     * Subclass variant of doFieldStatistic, used for base queries that contain " union ".
     */
    protected abstract void doUnionFieldStatistic(ListObjectPara paraObject,
                                                    String baseSql) throws Exception;
    /**
     * 分页表格的汇总计算
     * @param paraObject ListObjectPara
     * @param baseSql String
     */
    protected void doFieldStatistic(ListObjectPara paraObject,
                                                    String baseSql) throws
        Exception
    {
        // Union queries go to doUnionFieldStatistic and nothing below runs for them.
        if (baseSql.indexOf(" union ") != -1)
        {
            doUnionFieldStatistic(paraObject, baseSql);
            return;
        }
        // Everything from the first " from " onward, filters included, becomes the tail of each
        // sum query; baseSql must contain " from " or substring fails.
        String suffixSql = baseSql.substring(baseSql.indexOf(" from "));
        StringBuffer sqlBuf = new StringBuffer();
        StringBuffer tempSql = null;
        ListObject listObject = paraObject.getListObject();
        Statement smt = null;
        ResultSet rs = null;
        boolean isIncFloat = false;

        // Each column with statistic method 2 adds one select of the form "select i as idx,type as
        // tp, sum(expr) as value <tail>", joined with union, so one query returns one row per
        // summed column.
        for (int i = 0; i < listObject.length(); i++)
        {
            if (listObject.get(i).getStatMethod() == 2)
            {
                String fnName = findStaticFieldName(listObject.get(i).getFieldAlias(),
                    baseSql);
                //具有浮点类型的数据
                if (!isIncFloat && listObject.get(i).getFieldType() == I_DbConstant.TYPE_FLOAT)
                {
                    // The first float column, when earlier selects already exist, also gets a copy
                    // of its select placed at the front, so the union starts with a float-typed
                    // branch. Example: an int column 0 followed by a float column 2 gives "select
                    // 2 ... union select 0 ... union select 2 ...".
                    isIncFloat = true;
                    if (sqlBuf.length() > 0)
                    {
                        if (tempSql == null)
                        {
                            tempSql = new StringBuffer();
                        }
                        else
                        {
                            tempSql.delete(0, tempSql.length());
                        }
                        tempSql.append("select ").append(i).append(" as idx,").append(listObject.get(i).
                            getFieldType()).       append(" as tp,sum(")
                               .append(fnName).append(") as value ").append(suffixSql).append(" union ");
                        sqlBuf.insert(0, tempSql);
                    }
                }

                if (sqlBuf.length() > 0)
                {
                    sqlBuf.append(" union ");
                }
                sqlBuf.append("select ").append(i).append(" as idx,").append(
                    listObject.get(i).
                    getFieldType()).append(" as tp, sum(").append(fnName).
                    append(
                        ") as value ").append(suffixSql);
            }
        }
        smt = conn.createStatement();
        rs = smt.executeQuery(sqlBuf.toString());
        QueryListContext context = paraObject.getContext();
        int type = 0;

        // Rows with tp 1 are stored as a Long and rows with tp 256 as a BigDecimal under $count_
        // plus idx; other type codes are dropped, and a column listed twice simply writes the same
        // key again.
        while (rs.next())
        {
            type = rs.getInt("tp");
            if (type == 1)
            {
                context.put("$count_" + rs.getInt("idx"), new Long(rs.getInt("value")));
            }
            else if (type == 256)
            {
                context.put("$count_" + rs.getInt("idx"), rs.getBigDecimal("value"));
            }
        }
    }


    /**
     * Runs a list query and returns its page of results; implemented per database.
     */
    public abstract ListResult makeQuery(ListObjectPara listObjectPara) throws Exception;

    public abstract ResultSet makeQuery(Pagination pagination) throws Exception;

    /**
     * 取得需要编辑的XML数据
     * @param deptcode String
     * @param tempPara I_TemplatePara
     * @return String
     */
    public String makeXmlResult(String deptcode, I_TemplatePara tempPara) throws Exception
    {
        // Builds one XML element per selected column for the single row that the template's
        // retrieval rule returns once the page's conditions are applied.
        StringBuffer xmlResultBuffer = new StringBuffer();
        String sql = "";
        Hashtable fieldCodeItem = new Hashtable();
        Statement statement = null;
        ResultSet rs = null;
        String sqlOriginal, xmlResult, strSqlAdd = "";
        String[] strArray;
        String[] strParameter;
        String fieldType = "";
        String tableField = "", codeItem = "", theCodeValue = "";
        boolean isCodeItem = false;
        int i;
        int tempIntValue = 0;
        double tempDoubleValue = 0;
        String tableFieldTag = "";
        TemplateField tField = null;

        // Input problems come back as <Error> XML strings rather than exceptions, so callers must
        // inspect the returned text.
        if (tempPara == null)
        {
            return "<Error>模板对象不可为空</Error>";
        }

        if (tempPara.getDataRetrRule() == null || tempPara.getDataRetrRule().equals(""))
        {
            return "<Error>该模板未定义和生成数据提取规则</Error>";
        }

        //判断是否存在符合标准的sql语句
        if (tempPara.getDataRetrRule().trim().indexOf("select ") == -1 ||
            tempPara.getDataRetrRule().trim().indexOf(" from ") == -1)
        {
            // A rule counts as valid only when it contains both "select " and " from ", spaces
            // included; an invalid rule is echoed back escaped or inside CDATA.
            return "<Error>subItem.getDataRetrRule()中的SQL语句不符合规范<Sql>" + formatXMLString(tempPara.getDataRetrRule()) +
                "</Sql></Error>";
        }
        sqlOriginal = (tempPara.getDataRetrRule()).trim();
        sql = sqlOriginal;

        // The text between "select " and the first " from " is the select list; e.g. "select
        // a.name a_name, a.age from t a" yields "a.name a_name, a.age".
        xmlResult = sql.substring(sql.indexOf("select ") + 7,
                                  sql.indexOf(" from ")).trim();
        //生成包含查询条件的SQL语句
        strArray = xmlResult.split(",");
        // Each item is cut at its first space so only the column reference remains, e.g. a.name
        // a_name becomes a.name; the row's values are later read by position i + 1.
        for (i = 0; i < strArray.length; i++)
        {
            if (strArray[i].trim().indexOf(" ") != -1)
            {
                strArray[i] = strArray[i].trim().substring(0, strArray[i].indexOf(" "));
            }

        }

        //对表别名和字段别名的定义类型进行初始化
        getDataType(conn, strArray, this.tableAlias);

        // Conditions are joined with " where " when the rule has none and with " and " otherwise;
        // e.g. "... from t a where a.x=1" plus condition a.id=5 becomes "... where a.x=1 and
        // a.id=5". An empty condition leaves the SQL as it is.
        strSqlAdd = getQueryStringCondition(tempPara);
        if (sqlOriginal.indexOf(" where ") == -1 || (sqlOriginal.indexOf(" where ") != -1 && strSqlAdd.equals("")))
        {
            if (!strSqlAdd.equals(""))
            {
                sql += " where " + strSqlAdd;
            }
        }
        else
        {
            sql += " and " + strSqlAdd;
        }
        try
        {
            // Only the first row is read; an empty result gives an empty string.
            statement = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY,
                                             ResultSet.CONCUR_READ_ONLY);
            //执行SQL语句
            rs = statement.executeQuery(sql);
            //遍历数据
            if (rs.next())
            {
                for (i = 0; i < strArray.length; i++)
                {
                    // Dots become underscores, so a.name is looked up and tagged as a_name;
                    // getTableFieldType lower-cases the key, so case in the rule does not matter.
                    tableField = strArray[i].replace('.', '_').trim();
                    fieldType = getTableFieldType(tableField).toLowerCase();
                    tableFieldTag = tableField;
                    codeItem = "";
                    theCodeValue = "";
                    strParameter = new String[3];
                    isCodeItem = false;
                    tField = tempPara.getTemplate().getFieldByName(tableField);

                    // getTableFieldType returns an empty string rather than null, so every column
                    // gets an element; a type that matches no branch leaves the element empty.
                    if (fieldType != null)
                    {
                        codeItem = getTableFieldCodeItem(tableField);
                        //对于编码的隐藏字段请求
                        //隐藏字段在引用种类项时不进行代码的专门显示操作
                        if (!codeItem.equals("") &&
                            (tField == null ||
                             !tField.getFormCtrlType().equalsIgnoreCase("hidden")))
                        {
                            // A column with a code item gets a tag ending in _code and carries its
                            // raw code, unless its template field is a hidden control, which keeps
                            // the plain tag and the normal value.
                            tableFieldTag += "_code";
                            //获取其编码值
                            isCodeItem = true;
                        }
                        //加入标签头
                        xmlResultBuffer.append("<" + tableFieldTag + ">");

                        // Type names are matched by substring, so varchar-like names land in the
                        // char branch, and longdate is tested before date because it contains it;
                        // CLOB types reach isClob only when their type text contains char.
                        if (fieldType.indexOf("char") != -1)
                        {
                            boolean isClob = isClob(fieldType);
                            // Code values are written raw, without XML escaping; all other text
                            // goes through formatXMLString.
                            if (isCodeItem && !isClob)
                            {
                                xmlResultBuffer.append(StringTools.ifNull(rs.getString(i + 1)));
                                if (isCodeItem)
                                {
                                    theCodeValue = StringTools.ifNull(rs.getString(i + 1));
                                }
                            }
                            else
                            {
                                if(isClob)
                                {
                                    xmlResultBuffer.append(formatXMLString(getClobValue(rs,i+1)));
                                }else
                                {
                                    xmlResultBuffer.append(formatXMLString(StringTools.ifNull(rs.getString(i + 1))));
                                }
                                
                            }
                        }
                        else if (fieldType.indexOf("int") != -1)
                        {
                            // SQL NULL gives an empty element instead of 0.
                            tempIntValue = rs.getInt(i + 1);
                            if (rs.wasNull())
                            {
                                xmlResultBuffer.append("");

                            }
                            else
                            {
                                xmlResultBuffer.append(tempIntValue);
                                if (isCodeItem)
                                {
                                    theCodeValue = Integer.toString(tempIntValue);
                                }

                            }
                        }
                        else if (fieldType.indexOf("longdate") != -1)
                        {
                            // For timestamp, date and float code items only theCodeValue is set
                            // and the element stays empty; the value reaches getCodeXMLValues
                            // through fieldCodeItem instead.
                            if (isCodeItem)
                            {
                                theCodeValue = StringTools.dateToString(rs, i + 1);
                            }
                            else
                            {
                                // Without a template field or a data format the default date text
                                // is used; otherwise the template's format is applied.
                                if (tField == null ||
                                    tField.geDataFormat() == null)
                                {
                                    xmlResultBuffer.append(StringTools.dateToString(rs, i + 1));
                                }
                                else
                                {
                                    xmlResultBuffer.append(StringTools.
                                        getDateByFormat(rs.getTimestamp(i + 1),
                                                        tField.geDataFormat()));
                                }
                            }
                        }
                        else if (fieldType.indexOf("date") != -1)
                        {
                            if (isCodeItem)
                            {
                                theCodeValue = StringTools.dateToString(rs.getDate(i + 1), false);
                            }
                            else
                            {
                                if (tField == null ||
                                    tField.geDataFormat() == null)
                                {
                                    xmlResultBuffer.append(StringTools.dateToString(rs.getDate(i + 1), false));
                                }
                                else
                                {
                                    xmlResultBuffer.append(StringTools.
                                        getDateByFormat(rs.getDate(i + 1),
                                                        tField.geDataFormat()));
                                }
                            }
                        }
                        else if (fieldType.indexOf("float") != -1)
                        {
                            tempDoubleValue = rs.getDouble(i + 1);

                            if (rs.wasNull())
                            {
                                xmlResultBuffer.append("");
                            }
                            else
                            {
                                if (isCodeItem)
                                {
                                    theCodeValue = Double.toString(tempDoubleValue);
                                }

                                else
                                {
                                    // A positive float precision on the template field formats the
                                    // number through getFormatFloatValue; otherwise Java's default
                                    // double text is written, such as 1.5E7 for 15000000.
                                    if (tField == null ||
                                        tField.getFloatPrecision() <= 0)
                                    {
                                        xmlResultBuffer.append(tempDoubleValue);
                                    }
                                    else
                                    {
                                        xmlResultBuffer.append(StringTools.
                                            getFormatFloatValue(String.valueOf(
                                            tempDoubleValue),
                                                                tField.
                                                                getFloatPrecision(),
                                                                false));
                                    }

                                }
                            }
                        }
                        else if (fieldType.indexOf("blob") != -1)
                        {
                            // BLOB content is read as text first, and wasNull then tells whether
                            // the column was NULL.
                            String blobValue = Tools.readFromBlob(rs.getBlob(
                                i + 1));
                            if (rs.wasNull())
                            {
                                xmlResultBuffer.append("");
                            }
                            else
                            {
                                xmlResultBuffer.append(blobValue);

                            }
                        }

                        //加入标签尾
                        xmlResultBuffer.append("</" + tableFieldTag + ">");

                        // Each code field is recorded once as [field, code item, code value], and
                        // only when its code item has a dot after the first character;
                        // getCodeXMLValues then appends the options for all of them after the row.
                        if (isCodeItem && !fieldCodeItem.containsKey(tableField))
                        {
                            //取得codeItem
                            strParameter[0] = tableField;
                            strParameter[1] = codeItem;
                            strParameter[2] = theCodeValue;

                            //非子表定义字段
                            if (codeItem.indexOf(".") > 0)
                            {
                                fieldCodeItem.put(tableField, strParameter);
                            }
                        }
                    }
                }
                //加上代码项的选项
                if (fieldCodeItem.size() > 0)
                {
                    xmlResultBuffer.append(getCodeXMLValues(conn, fieldCodeItem, deptcode));
                }
            }
        }
        catch (Exception ex)
        {
            // SQL failures return an <Error> element with the message and the full SQL; errors
            // raised before this try, such as from getDataType or the keyword check, propagate
            // instead.
            ex.printStackTrace();
            return "<Error><Alert>在makeXmlResult()方法中SQL执行有误</Alert><SourceError>" +
                formatXMLString(ex.getMessage()) + "</SourceError><Sql>" + sql + "</Sql></Error>";
        }
        finally
        {
            ConnectionManager.close(rs);
            ConnectionManager.close(statement);
        }
        return xmlResultBuffer.toString();
    }


    /**
     * 对表单文本输入框返回特定的内容
     * @param tempPara I_TemplatePara
     * @return HashMap
     */
    public HashMap getResult(I_TemplatePara tempPara) throws Exception
    {
        // Reads the same single row as makeXmlResult but returns a map from names such as a_name
        // to FieldDataTypeValue holders, whose data type codes are set below as 1 int, 2 text, 8
        // date, 128 timestamp and 256 decimal.
        HashMap result = new HashMap();
        String sql = "";
        Hashtable fieldCodeItem = new Hashtable();
        Statement statement = null;
        ResultSet rs = null;
        String sqlOriginal, xmlResult, strSqlAdd = "";
        String[] strArray;
        String[] strParameter;
        int i;
        String fieldType = "";
        String tableField = "", codeItem = "", theCodeValue = "";
        boolean isCodeItem = false;

        int tempIntValue = 0;
        //正确初始化
        if (tempPara == null)
        {
            // Unlike makeXmlResult, bad input here throws instead of returning error text.
            throw new Exception("模板对象为空");
        }

        if (tempPara.getDataRetrRule() == null ||
            tempPara.getDataRetrRule().equals(""))
        {
            throw new Exception("该模板未定义和生成数据提取规则");
        }

        //判断是否存在符合标准的sql语句
        if (tempPara.getDataRetrRule().trim().indexOf("select ") == -1 ||
            tempPara.getDataRetrRule().trim().indexOf(" from ") == -1)
        {
            // The invalid rule is printed with the template id before the TemplateInitException is
            // thrown.
            System.out.println("模板[" + tempPara.getTemplate().getTemp_Id() +
                               "]SQL语句不符合规范：" + tempPara.getDataRetrRule());
            throw new
                TemplateInitException("SQL语句不符合规范");
        }
        sqlOriginal = (tempPara.getDataRetrRule()).trim();
        sql = sqlOriginal;

        // Select-list parsing and condition joining follow the same steps as makeXmlResult.
        xmlResult = sql.substring(sql.indexOf("select ") + 7,
                                  sql.indexOf(" from ")).trim();
        //生成包含查询条件的SQL语句
        strArray = xmlResult.split(",");
        for (i = 0; i < strArray.length; i++)
        {
            if (strArray[i].trim().indexOf(" ") != -1)
            {
                strArray[i] = strArray[i].trim().substring(0, strArray[i].indexOf(" "));
            }

        }

        //对表别名和字段别名的定义类型进行初始化
        getDataType(conn, strArray, this.tableAlias);

        strSqlAdd = getQueryStringCondition(tempPara);
        if (sqlOriginal.indexOf(" where ") == -1 || (sqlOriginal.indexOf(" where ") != -1 && strSqlAdd.equals("")))
        {
            if (!strSqlAdd.equals(""))
            {
                sql += " where " + strSqlAdd;
            }
        }
        else
        {
            sql += " and " + strSqlAdd;
        }

        try
        {
            statement = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY,
                                             ResultSet.CONCUR_READ_ONLY);
            //执行SQL语句
            rs = statement.executeQuery(sql);
            //遍历数据
            if (rs.next())
            {
                for (i = 0; i < strArray.length; i++)
                {
                    tableField = strArray[i].replace('.', '_').trim();
                    fieldType = getTableFieldType(tableField).toLowerCase();
                    codeItem = "";
                    theCodeValue = "";
                    strParameter = new String[3];
                    isCodeItem = false;
                    // A fresh holder per column; code columns are keyed with a _code suffix and
                    // plain columns by their name.
                    FieldDataTypeValue dtv = new FieldDataTypeValue();

                    if (fieldType != null)
                    {
                        codeItem = getTableFieldCodeItem(tableField);
                        // Unlike makeXmlResult, hidden controls are not exempt: any column with a
                        // code item is treated as code.
                        if (!codeItem.equals(""))
                        {
                            isCodeItem = true;
                        }
                        if (fieldType.indexOf("char") != -1)
                        {
                            // CLOB columns are never treated as code items, and a NULL CLOB stores
                            // a null value.
                            boolean isClob = isClob(fieldType);
                            //clob字段不做代码项处理
                            if (isCodeItem && !isClob)
                            {
                                if (isCodeItem)
                                {
                                    theCodeValue = StringTools.ifNull(rs.
                                        getString(i + 1));
                                }
                                dtv.setDataType(2);
                                dtv.setValue(theCodeValue);
                                result.put(tableField + "_code", dtv);
                            }
                            else
                            {
                                dtv.setDataType(2);
                                if(isClob)
                                {
                                    if(rs.getClob(i+1) == null)
                                        dtv.setValue(null);
                                    else
                                        dtv.setValue(getClobValue(rs, i + 1));
                                }
                                else
                                    dtv.setValue(rs.getString(i + 1));
                                result.put(tableField, dtv);
                            }
                        }
                        else if (fieldType.indexOf("int") != -1)
                        {
                            // getInt turns NULL into 0; plain int columns then leave the value
                            // unset, but a code column stores 0.
                            tempIntValue = rs.getInt(i + 1);

                            //由于支持代码项
                            if (isCodeItem)
                            {
                                theCodeValue = Integer.toString(tempIntValue);
                                dtv.setDataType(1);
                                dtv.setValue(new Integer(tempIntValue));
                                result.put(tableField + "_code", dtv);
                            }
                            else
                            {
                                dtv.setDataType(1);
                                if (!rs.wasNull())
                                {
                                    dtv.setValue(new Integer(tempIntValue));
                                }
                                result.put(tableField, dtv);
                            }
                        }
                        else if (fieldType.indexOf("longdate") != -1)
                        {
                            if (isCodeItem)
                            {
                                theCodeValue = StringTools.dateToString(rs, i + 1);
                                dtv.setDataType(128);
                                dtv.setValue(rs.getTimestamp(i + 1));
                                result.put(tableField + "_code", dtv);
                            }
                            else
                            {
                                // The holder goes into the map before the read, so a failed
                                // timestamp read still leaves an entry with type 128 and no value.
                                dtv.setDataType(128);
                                result.put(tableField, dtv);
                                try
                                {
                                    dtv.setValue(rs.getTimestamp(i + 1));
                                }
                                catch(Exception ex)
                                {
                                    //去掉日期类型的出错判断
                                }
                            }
                        }
                        else if (fieldType.indexOf("date") != -1)
                        {
                            if (isCodeItem)
                            {
                                theCodeValue = StringTools.dateToString(rs.getDate(i + 1), false);
                                dtv.setDataType(8);
                                dtv.setValue(rs.getDate(i + 1));
                                result.put(tableField + "_code", dtv);
                            }
                            else
                            {
                                dtv.setDataType(8);
                                result.put(tableField, dtv);
                                try
                                {
                                    dtv.setValue(rs.getDate(i + 1));
                                }
                                catch(Exception ex)
                                {
                                    //去掉日期类型的出错判断
                                }
                            }
                        }
                        else if (fieldType.indexOf("float") != -1)
                        {
                            // Float columns keep the database's BigDecimal, null for NULL, in both
                            // the code and the plain case.
                            BigDecimal _value = rs.getBigDecimal(i + 1);
                            //取得原值
                            if (isCodeItem)
                            {
                                dtv.setDataType(256);
                                dtv.setValue(_value);
                                result.put(tableField + "_code", dtv);
                            }

                            else
                            {
                                dtv.setDataType(256);
                                dtv.setValue(_value);
                                result.put(tableField, dtv);
                            }
                        }
                        else if (fieldType.indexOf("blob") != -1)
                        {
                            // BLOB content is returned as text with data type 2.
                            String blobValue = Tools.readFromBlob(rs.getBlob(
                                i + 1));
                            dtv.setDataType(2);
                            dtv.setValue(blobValue);
                            result.put(tableField, dtv);
                        }

                        if (isCodeItem && !fieldCodeItem.containsKey(tableField))
                        {
                            //取得codeItem
                            strParameter[0] = tableField;
                            strParameter[1] = codeItem;
                            strParameter[2] = theCodeValue;
                            //非子表定义字段
                            if (codeItem.indexOf(".") > 0)
                            {

                                fieldCodeItem.put(tableField, strParameter);
                            }
                        }
                    }
                }
                //加上代码项的选项
                if (fieldCodeItem.size() > 0)
                {
                    // Display values for the code fields are added by setCodeMapValues on the same
                    // connection.
                    this.setCodeMapValues(conn, fieldCodeItem, result);
                }
                // An empty result set skips this return and ends with the empty map below.
                return result;
            }

        }
        catch (Exception ex)
        {
            // Any failure while reading is printed with the template id and the SQL, then replaced
            // by a TemplateInitException that does not carry the original message.
            ex.printStackTrace();
            System.out.println("表单错误：模板[" + tempPara.getTemplate().
                               getTemp_Id() + "]返回结果出错的SQL为--" + sql);
            throw new TemplateInitException("返回结果出错!");
        }
        finally
        {
            ConnectionManager.close(rs);
            ConnectionManager.close(statement);

        }
        return result;
    }


    /**
     * Returns the SQL that resolves the collected code fields, with columns itemname and
     * fieldAlias as setCodeMapValues reads them, or an empty string when there is nothing to look
     * up.
     */
    protected abstract String getCodeXMLValuesSql(Connection conn,
                                                    Hashtable fieldCodeItem, String deptcode)
        throws Exception;

    /**
     * 对字段的代码值进行HashMap的赋值处理
     * @param conn Connection
     * @param tb Hashtable
     * @param result HashMap
     * @throws Exception
     */
    protected void setCodeMapValues(Connection conn, Hashtable tb,
                                    HashMap result)
        throws Exception
    {
        FieldDataTypeValue dtv;
        // deptcode is passed as an empty string here.
        String sql = getCodeXMLValuesSql(conn, tb, "");

        // An empty SQL means no code lookup and leaves result unchanged.
        if (sql.length() > 0) //如果存在代码项
        {
            Statement statement = conn.createStatement();
            //执行SQL语句
            ResultSet rs = statement.executeQuery(sql);

            //遍历数据
            while (rs.next())
            {
                //获取字段别名
                dtv = new FieldDataTypeValue();
                // Each row adds a text value holding the item name under the trimmed fieldAlias
                // column, replacing any entry with that key.
                dtv.setDataType(2);
                dtv.setValue(rs.getString("itemname"));
                result.put(rs.getString("fieldAlias").trim(), dtv);
            }
            ConnectionManager.close(rs);

            ConnectionManager.close(statement);

        }
    }

    /**
     * Returns XML for the code options of the collected fields, which makeXmlResult appends after
     * the row's elements.
     */
    protected abstract String getCodeXMLValues(Connection conn,
                                               Hashtable fieldCodeItem, String deptcode)
        throws Exception;


    /**
     * 获取查询限制条件，包含form url传递参数和模板定义
     * @param tempPara I_TemplatePara
     * @return String
     */
    private String getQueryStringCondition(I_TemplatePara tempPara) throws
        Exception
    {
        String queryString = null;

        // A blank query string uses the limit condition alone; otherwise both are joined with @@,
        // so a null limit condition becomes the text null, which the filter below drops because it
        // lacks = and a dot.
        if (StringTools.isBlankStr(tempPara.getQueryString()))
        {
            queryString = tempPara.getLimitCondition();
        }
        else
        {
            queryString = tempPara.getQueryString() + "@@" +
                tempPara.getLimitCondition();
        }
        StringBuffer theCondition = new StringBuffer("");

        // No conditions give an empty string, which callers take as no extra filter.
        if (queryString == null || queryString.trim().equals(""))
        {
            return "";
        }
        else
        {
            // Each @@ piece is checked by Tools.checkKeyword on its lower-cased text, kept only if
            // it contains both = and a dot, and joined with and; e.g. a.id=5@@x@@a.dept='d'
            // becomes a.id=5 and a.dept='d'.
            String[] arrQueryString = queryString.split("@@");
            for (int i = 0; i < arrQueryString.length; i++)
            {
                //关键字检查
                net.gartania.engine.common.Tools.checkKeyword(arrQueryString[i].
                    toLowerCase());

                if (arrQueryString[i].indexOf("=") < 0 ||
                    arrQueryString[i].indexOf(".") < 0)
                {
                    continue;
                }
                if (theCondition.length() > 0)
                {
                    theCondition.append(" and ");
                }
                theCondition.append(arrQueryString[i]);
            }
            return theCondition.toString();
        }

    }

    /**
     * Fills fieldAliases for the given select items with the String[] entries that
     * getTableFieldType and getTableFieldCodeItem read.
     */
    protected abstract void getDataType(Connection conn, String[] fieldNames,
                                         Hashtable fieldAliases) throws Exception;

    private String getTableFieldType(String tableField)
    {
        String[] fieldType = null;
        // Lower-cased lookup in tableAlias; a missing entry or missing type yields an empty
        // string, never null.
        fieldType = (String[]) tableAlias.get(tableField.toLowerCase());
        if (fieldType == null || fieldType[0] == null)
        {
            return "";
        }
        else
        {
            return fieldType[0].trim();
        }
    }


    private String getTableFieldCodeItem(String tableField)
    {
        String[] codeItem = null;
        // Same lookup for slot 1, the code item; an empty string when absent.
        codeItem = (String[]) tableAlias.get(tableField.toLowerCase());
        if (codeItem == null || codeItem[1] == null) //不存在代码
        {
            return "";
        }
        return codeItem[1].trim();

    }


    /**
     * 根据规则产生表字段的值
     * @param conn Connection
     * @param theTable TableObject
     * @param theField TableField
     * @return String
     */
    protected static String generateValueByRule(Connection conn,
                                                TableObject theTable,
                                                TableField theField) throws
        Exception
    {
        String retValue = "";
        // The check string is lower-cased but not trimmed, so it must be exactly addone or guid,
        // in any letter case.
        String addRule = theField.getCheckString().toLowerCase();

        AddRuleManager arm = AddRuleManager.getInstance();
        if (addRule.equals("addone"))
        {
            // generateSql must run before getSqlStatement so getNextNumber receives this table's
            // current statement.
            theTable.generateSql();
            retValue = arm.getNextNumber(conn, theField,
                                         theTable.getSqlStatement()); //从数据库中获取最大的数值
        }
        else if (addRule.equals("guid"))
        {
            retValue = arm.getNextGUID(); //产生新的id号
        }
        else
        {
            throw new Exception("不支持的数值产生规则");
        }
        return retValue;
    }

    /**
     * 为时间取一个完整的表达方式
     * @param strDate String
     * @return String
     */
    private String formatFullDate(String strDate)
    {
        // Blank or null input gives null, which all three callers pass straight back.
        if (strDate == null || strDate.trim().equals(""))
        {
            return null;
        }
        String strNewDate = null;

        int pos = -1;
        // Missing time parts are padded: a value without a space gets " 00:00:00", one with a
        // space but no colon gets ":00:00", and one with a single colon gets ":00"; e.g. Y/M/D H:m
        // becomes Y-M-D H:m:00.
        if (strDate.indexOf(" ") == -1)
        {
            strNewDate = strDate + " 00:00:00";
        }
        else
        {
            if ( (pos = strDate.indexOf(":")) == -1)
            {
                strNewDate = strDate + ":00:00";
            }
            else
            {
                if (strDate.indexOf(":", pos + 1) == -1)
                {
                    strNewDate = strDate + ":00";
                }
                else
                {
                    strNewDate = strDate;
                }
            }
        }
        // Slashes become dashes last, so both separators are accepted.
        strNewDate = strNewDate.replaceAll("/", "-");
        return strNewDate;
    }

    /**
     * 将字符型的日期型转化成字符串格式
     * @param strDate String
     * @return String
     * @throws Exception
     */
    protected String formatTheDatetoString(String strDate) throws Exception
    {
        String strNewDate = formatFullDate(strDate);

        if (strNewDate == null)
        {
            return null;
        }
        try
        {
            // Parsing and reformatting with the same pattern normalises the text, e.g.
            // single-digit months and hours are padded to two digits; SimpleDateFormat is lenient
            // by default, so out-of-range parts roll over instead of failing.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date myDate = df.parse(strNewDate);
            return df.format(myDate);
        }
        catch (ParseException ex)
        {
            // Parse failures are rethrown as a plain Exception quoting the original input.
            throw new Exception("时间格式错误(" + strDate + ")！");
        }
    }


    protected java.sql.Date formatTheStringtoDate(String strDate) throws
        Exception
    {
        String strNewDate = formatFullDate(strDate);

        if (strNewDate == null)
        {
            return null;
        }
        strNewDate = strNewDate.replaceAll("/", "-");
        try
        {
            // The java.sql.Date built here keeps the parsed time of day in its millisecond value.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date myDate = df.parse(strNewDate);
            return new java.sql.Date(myDate.getTime());
        }
        catch (ParseException ex)
        {
            throw new Exception("时间格式错误(" + strDate + ")！");
        }
    }

    protected Timestamp formatTheStringtoTimestamp(String strDate) throws
        Exception
    {
        String strNewDate = formatFullDate(strDate);

        if (strNewDate == null)
        {
            return null;
        }
        try
        {
            // Same parse as above, keeping the full date and time as a Timestamp; the formatter is
            // created per call, as SimpleDateFormat is not thread-safe.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date myDate = df.parse(strNewDate);
            return new Timestamp(myDate.getTime());
        }
        catch (ParseException ex)
        {
            throw new Exception("时间格式错误（" + strDate + "）！");
        }
    }

    /**
     * 取得查询初始化部分的默认值
     * @param tempPara I_TemplatePara
     * @param deptcode String
     * @return Hashtable
     */
    public Hashtable makeQueryInitValue(I_TemplatePara tempPara,
                                        String deptcode)
        throws Exception
    {
        // Maps raw select items such as a.name to string values of the first row, used as query
        // defaults.
        Hashtable result = new Hashtable();
        Statement smt = null;
        ResultSet rs = null;
        String[] strArray;

        String strSqlAdd = "";
        String sqlOriginal;
        String sql;
        String xmlResult;
        int i;
        String fieldType = "", tableField = "";

        int tempIntValue = 0;
        double tempDoubleValue = 0;

        // Without a query string or a rule the table comes back empty; a nonblank rule lacking
        // "select " or " from " throws instead.
        if (tempPara.getQueryString() == null ||
            tempPara.getQueryString().equals("")
            ||
            tempPara.getDataRetrRule() == null)
        {
            return result; //返回空值
        }

        if (tempPara.getDataRetrRule().trim().equals(""))
        {
            return result; //返回空值
        }
        //判断是否存在符合标准的sql语句
        if (tempPara.getDataRetrRule().trim().indexOf("select ") == -1 ||
            tempPara.getDataRetrRule().trim().indexOf(" from ") == -1)
        {
            throw new
                Exception("SQL语句不符合规范，可能是手动修改，请重新系统生成模板");
        }
        sqlOriginal = (tempPara.getDataRetrRule()).trim();
        sql = sqlOriginal;

        xmlResult = sql.substring(sql.indexOf("select ") + 7,
                                  sql.indexOf(" from ")).trim();

        //生成包含查询条件的SQL语句
        strArray = xmlResult.split(",");
        for (i = 0; i < strArray.length; i++)
        {
            if (strArray[i].trim().indexOf(" ") != -1)
            {
                strArray[i] = strArray[i].trim().substring(0, strArray[i].indexOf(" "));
            }

        }
        getDataType(conn, strArray, this.tableAlias);

        strSqlAdd = getQueryStringCondition(tempPara);
        // A rule containing where anywhere gets the conditions appended with and; otherwise a
        // where clause is added.
        if (sqlOriginal.indexOf("where") == -1 || (sqlOriginal.indexOf("where") != -1 && strSqlAdd.equals("")))
        {
            if (!strSqlAdd.equals(""))
            {
                sql += " where " + strSqlAdd;
            }
        }
        else
        {
            sql += " and " + strSqlAdd;
        }

        try
        {
            smt = conn.createStatement();
            //执行SQL语句
            rs = smt.executeQuery(sql);

            //遍历数据
            if (rs.next())
            {
                for (i = 0; i < strArray.length; i++)
                {
                    // Values are stored under the raw select item, not the underscored name used
                    // for the type lookup.
                    tableField = strArray[i].replace('.', '_').trim();
                    fieldType = getTableFieldType(tableField).toLowerCase();

                    if (fieldType != null)
                    {
                        // Numeric kinds are told apart by a comma in the type text: an int type
                        // counts only without a comma and a float type only with one, so other
                        // numeric columns get no entry; NULL numbers become empty strings.
                        if (fieldType.indexOf("char") != -1)
                        {
                            result.put(strArray[i],
                                       StringTools.ifNull(rs.getString(i + 1)));
                        }
                        else if (fieldType.indexOf("int") != -1 &&
                                 fieldType.indexOf(",") == -1)
                        {
                            tempIntValue = rs.getInt(i + 1);
                            if (rs.wasNull())
                            {
                                result.put(strArray[i], ""); //滤掉null值
                            }
                            else
                            {
                                result.put(strArray[i],
                                           new StringBuffer().append(
                                    tempIntValue).toString());
                            }
                        }
                        else if (fieldType.indexOf("longdate") != -1)
                        {
                            result.put(strArray[i],
                                       StringTools.dateToString(rs, i + 1));
                        }
                        else if (fieldType.indexOf("date") != -1)
                        {
                            result.put(strArray[i],
                                       StringTools.dateToString(rs.getDate(i +
                                1), false));

                        }
                        else if (fieldType.indexOf("float") != -1 &&
                                 fieldType.indexOf(",") != -1)
                        {
                            tempDoubleValue = rs.getDouble(i + 1);
                            if (rs.wasNull())
                            {
                                result.put(strArray[i], ""); //滤掉null值
                            }
                            else
                            {
                                result.put(strArray[i],
                                           new StringBuffer().append(
                                    tempDoubleValue).toString());
                            }
                        }
                    }
                }
                return result;
            }

        }
        catch (Exception ex)
        {
            // Any SQL failure is printed and yields an empty table rather than an exception.
            ex.printStackTrace();
            result = new Hashtable();
            //出错则返回空值
        }
        return result;

    }


    /**
     * 对表单提交xml中值的格式化处理
     * @param str1 String
     * @return String
     */
    protected String formatXMLString(String str1)
    {
        String theFormatString = str1;

        // Blank input is returned unchanged; text over 150 characters is wrapped in CDATA without
        // escaping and shorter text is escaped with toXmlString. The input must not be null, since
        // trim is called on it.
        if (!str1.trim().equals(""))
        {
            if (str1.length() > 150)
            {
                theFormatString = "<![CDATA[" + str1 + "]]>";
            }
            else
            {
                theFormatString = StringTools.toXmlString(theFormatString);
            }
        }
        return theFormatString;
    }


    /**
     * 获取字段值ID或者编码值
     * @param rs ResultSet
     * @param theItem I_ListItem
     * @param fieldPara ListFieldPara
     * @return String
     * @throws Exception
     */
    protected String getColCodeValue(ResultSet rs, I_ListItem theItem,
                                     ListFieldPara fieldPara) throws
        Exception
    {
        String colValue = null;

        // Reads the code column named by getDbFieldCodeName according to the item's type: 1 as an
        // int, 2 as a string, 256 as a double, anything else as an empty string. NULL ints and
        // doubles come back as 0 and 0.0, NULL strings as null.
        switch (theItem.getFieldType())
        {
            case 1:
                colValue = String.valueOf(rs.getInt(fieldPara.getDbFieldCodeName()));
                break;
            case 2:
                colValue = rs.getString(fieldPara.getDbFieldCodeName());
                break;
            case 256:
                colValue = String.valueOf(rs.
                                          getDouble(fieldPara.
                    getDbFieldCodeName()));
                break;
            default:
                colValue = "";
                break;
        }
        return colValue;
    }


    /**
     * 获取字段值
     * @param rs ResultSet
     * @param theItem I_ListItem
     * @param fieldPara ListFieldPara
     * @return String
     * @throws Exception
     */
    protected String getColValue(ResultSet rs, I_ListItem theItem,
                                 ListFieldPara fieldPara) throws Exception
    {
        // Starts empty, so NULLs, hidden zeros and swallowed date errors all yield an empty
        // string.
        String colValue = "";
        int fieldType = theItem.getFieldType();
        // Code items are read as text whatever their declared type.
        if (theItem.isCodeItem())
        {
            fieldType = 2; //有代码值就字符串类型
        }

        switch (fieldType)
        {
            case 1:
            {
                // getInt turns NULL into 0, so a NULL shows as 0 only when showZeroValue is set.
                int _value = rs.getInt(theItem.getUsingField());
                if (!String.valueOf(_value).equals("") &&
                    ( (_value == 0 && theItem.showZeroValue()) || _value != 0))
                {
                    colValue = String.valueOf(_value);
                }
                break;
            }
            case 2:
            {
                colValue = rs.getString(theItem.getUsingField());
                // With formatting on, text containing < is converted from HTML to plain text, then
                // Formation.getString applies its rules with DOT ("...") as the marker text.
                if (colValue != null && fieldPara != null &&
                    fieldPara.isFormat())
                {
                    //非正常HTML转普通视图
                    if (colValue.indexOf("<") != -1)
                    {
                        colValue = StringTools.htmlToText(colValue);
                    }
                    Formation _f = fieldPara.getFormation();
                    colValue = _f.getString(colValue, DOT);
                }
                break;
            }
            case 32:
            {
                // CLOB columns take the same path, read through the subclass's getClobValue by
                // column name.
                colValue = this.getClobValue(rs, theItem.getUsingField());
                if (colValue != null && fieldPara != null &&
                    fieldPara.isFormat())
                {
                    //非正常HTML转普通视图
                    if (colValue.indexOf("<") != -1)
                    {
                        colValue = StringTools.htmlToText(colValue);
                    }
                    Formation _f = fieldPara.getFormation();
                    colValue = _f.getString(colValue, DOT);
                }
                break;
            }
            case 64:
            {
                //是否忽略大字段数据
                if (fieldPara.isIgnoreLobField())
                {
                    // When large fields are ignored only presence is reported: "1" for a non-empty
                    // BLOB, "" otherwise. This branch dereferences fieldPara, so BLOB columns need
                    // one.
                    Blob lob = rs.getBlob(theItem.getUsingField());
                    colValue = (lob == null || lob.length() == 0) ? "" : "1";
                    break;
                }

                colValue = Tools.readFromBlob(rs.getBlob(theItem.getUsingField()));

                if (fieldPara != null && fieldPara.isFormat())
                {
                    Formation _f = fieldPara.getFormation();
                    colValue = _f.getString(colValue, DOT);
                }

                break;
            }
            case 128:
            {
                try
                {
                    // Timestamp columns use the field's Formation when formatting is on and the
                    // default date text otherwise; any exception here is swallowed and leaves the
                    // empty string.
                    if (fieldPara == null || fieldPara.isFormat())
                    {
                        Formation _f = fieldPara.getFormation();
                        colValue = _f.getDate(rs.getTimestamp(theItem.
                            getUsingField()));
                    }
                    else
                    {
                        colValue = StringTools.dateToString(rs,
                            theItem.getUsingField());
                    }

                }
                catch (Exception e)
                {
                    //取值或格式化失败时保留原值
                }
                break;
            }
            case 8:
            {

                try
                {
                    // Date columns follow the same rule as timestamps, reading through getDate.
                    if (fieldPara == null || fieldPara.isFormat())
                    {
                        Formation _f = fieldPara.getFormation();
                        colValue = _f.getDate(rs.getDate(theItem.getUsingField()));
                    }
                    else
                    {
                        colValue = StringTools.dateToString(rs.getDate(theItem.getUsingField()), false);
                    }
                }
                catch (Exception e)
                {
                    //取值或格式化失败时保留原值
                }

                break;
            }
            case 256:
            {

                // Decimal values print through BigDecimal's own text; zero shows only with
                // showZeroValue, and NULL stays empty.
                BigDecimal value = rs.getBigDecimal(theItem.getUsingField());
                if (value != null &&
                    ( (value.doubleValue() == 0.0 && theItem.showZeroValue()) ||
                      value.doubleValue() != 0.0))
                {

                    colValue = String.valueOf(value);
                }

                break;
            }
            default:
            {
                // An unknown type code is logged with the list id, template id and field alias,
                // and the column stays empty.
                System.out.println(
                    "系统定义错误：查询列表[ID：" + fieldPara.getListField().getListObject().getId() +
                    ",引用模板ID:" + fieldPara.getListField().getListObject().getTemp_Id() + "]的字段[别名:" + fieldPara.getListField().getFieldAlias() +
                    "]对应的数据库字段定义类型错误");
                break;
            }
        }
        return colValue;
    }

    /**
     * 读入系统编辑二进制对象流的信息
     * @param conn Connection
     * @param aTemplate Template
     * @param theCondition I_TemplatePara
     * @return String[][]
     */
    public String[][] getBinaryContentState(Connection conn,
                                            Template aTemplate,
                                            I_TemplatePara theCondition)
    {
        // Conditions come from the query string and the limit condition joined by @@; with none
        // the method returns null before any SQL is built.
        String queryString = null;
        if (StringTools.isBlankStr(theCondition.getQueryString()))
        {
            queryString = theCondition.getLimitCondition();
        }
        else
        {
            queryString = theCondition.getQueryString() + "@@" +
                theCondition.getLimitCondition();
        }

        String[] arrCondition = null;
        String sql = theCondition.getDataRetrRule();
        StringBuffer sqlBuf = new StringBuffer();
        TemplateField field = null;
        String _fAlias = null;
        int pos = 0, fieldCount = 0;

        Statement smt = null;
        ResultSet rs = null;
        ResultSetMetaData rsmd;

        String[][] values = null;
        String temp = null;
        String alias = null;

        if (queryString == null || queryString.trim().length() == 0)
        {
            return null;
        }

        //构造附件字段的查询列
        for (int x = 0; x < aTemplate.fileLength(); x++)
        {
            field = aTemplate.getFileField(x);
            if (theCondition.getEditType() == 0 &&
                field.getUseMethod() == '2')
            { //过滤附件上传控制
                continue;
            }

            // A field whose underscored alias, preceded by a space, appears in the rule followed
            // by a space or comma is selected directly as t_<control name>; otherwise its
            // <alias>_ext column is selected as b_<control name>. Example: a.file1 with control f1
            // and " a_file1," in the rule adds "a.file1 as t_f1".
            _fAlias = " " + field.getFieldAlias().replace('.', '_');
            if (sql.indexOf(_fAlias + " ") == -1 &&
                sql.indexOf(_fAlias + ",") == -1)
            {
                _fAlias = "b_" + field.getFormCtrlName();
                if (sqlBuf.indexOf(_fAlias) == -1)
                {
                    if (sqlBuf.length() > 0)
                    {
                        sqlBuf.append(",");
                    }
                    sqlBuf.append(field.getFieldAlias() + "_ext as " +
                                  _fAlias);
                }
            }
            else
            {

                _fAlias = "t_" + field.getFormCtrlName();

                if (sqlBuf.indexOf(_fAlias) == -1)
                {
                    if (sqlBuf.length() > 0)
                    {
                        sqlBuf.append(",");
                    }
                    sqlBuf.append(field.getFieldAlias() + " as " + _fAlias);
                }
            }
            fieldCount++;
            // The table alias of the first attachment field names the table when the rule has no
            // from clause.
            if (alias == null)
            {
                alias = field.getFieldAlias().substring(0,
                                                        field.getFieldAlias().
                                                        indexOf("."));
            }
        }
        // No attachment columns means null is returned without querying.
        if (sqlBuf.length() > 0)
        {
            sqlBuf.insert(0, "select ");
            // The rule's from clause, with any filter, is reused; otherwise the table name comes
            // from ObjectCache by alias.
            if ( (pos = sql.toLowerCase().indexOf(" from ")) != -1)
            {
                sqlBuf.append(sql.substring(pos));
            }
            else
            {
                sqlBuf.append(" from " +
                              ObjectCache.getInstance().getTableNameByAlias(
                    alias) + " " + alias);
            }

            arrCondition = queryString.split("@@");

            // Conditions start with and when the built SQL already has " where ", otherwise with
            // where, and are joined by and.
            for (int x = 0; x < arrCondition.length; x++)
            {
                if (x == 0)
                {
                    if (sqlBuf.indexOf(" where ") != -1)
                    {
                        sqlBuf.append(" and ");
                    }
                    else
                    {
                        sqlBuf.append(" where ");
                    }
                }
                if (x > 0)
                {
                    sqlBuf.append(" and ");
                }
                sqlBuf.append(arrCondition[x]);
            }

            Connection _conn = conn;

            try
            {
                // A null connection makes the method open one for the template and close it in
                // finally; a connection passed in by the caller is left open.
                if (conn == null)
                {
                    _conn = getConnection(aTemplate);
                }

                smt = _conn.createStatement();
                rs = smt.executeQuery(sqlBuf.toString());
                if (rs.next())
                {
                    // One [control name, value] pair per attachment column; a value from a t_
                    // column gets a $ prefix, e.g. a stored x.doc becomes $x.doc, while b_ values
                    // are kept as read.
                    values = new String[fieldCount][2];
                    rsmd = rs.getMetaData();
                    for (int x = 0; x < aTemplate.fileLength(); x++)
                    {
                        field = aTemplate.getFileField(x);
                        if (theCondition.getEditType() == 0 &&
                            field.getUseMethod() == '2')
                        { //过滤附件上传控制
                            continue;
                        }

                        String _s = rsmd.getColumnName(x + 1).toLowerCase();
                        // The two-character t_ or b_ prefix is cut off so the rest can be compared
                        // with the control name.
                        String fieldName = _s.substring(2);
                        // Blank values leave their slot null.
                        if ( (temp = StringTools.ifNull(rs.getString(x + 1))) != null &&
                            !temp.trim().equals(""))
                        {
                            if (fieldName.equalsIgnoreCase(field.
                                getFormCtrlName()))
                            {
                                values[x][0] = field.getFormCtrlName();
                                values[x][1] = temp;
                                if (_s.startsWith("t_"))
                                {
                                    values[x][1] = "$" + values[x][1];
                                }
                            }
                        }
                    }

                }
            }
            catch (Exception ex)
            {
                // Query failures are printed and the method returns whatever values holds,
                // possibly null.
                ex.printStackTrace();
            }
            finally
            {
                ConnectionManager.close(rs);
                ConnectionManager.close(smt);
                if (conn == null)
                {
                    ConnectionManager.close(_conn);
                }
            }
            return values;
        }
        return null;
    }

    /**
     * 获取选择器的初始化值
     * @param sql String
     * @param queryString String
     * @return HashMap
     */
    public HashMap getSelValues(String sql, String queryString)
    {
        HashMap values = new HashMap();
        String finalSql = null;
        Statement smt = null;
        ResultSet rs = null;
        ResultSetMetaData rsd = null;

        // A blank query string gives an empty map without running any SQL.
        if (StringTools.isBlankStr(queryString))
        {
            return values;
        }
        // @@ separators become and, appended after the existing where or after a new one; e.g.
        // "select ... from t" with a.id=1@@a.k=2 runs "... where a.id=1 and a.k=2".
        if (sql.indexOf(" where ") != -1)
        {
            finalSql = sql + " and " + queryString.replaceAll("@@", " and ");
        }
        else
        {
            finalSql = sql + " where " + queryString.replaceAll("@@", " and ");
        }

        try
        {
            smt = conn.createStatement();
            rs = smt.executeQuery(finalSql);
            if (rs.next())
            {
                rsd = rs.getMetaData();
                // Columns of the first row are stored under lower-cased names; a failure midway
                // keeps the values gathered so far.
                for (int i = 1; i <= rsd.getColumnCount(); i++)
                {
                    values.put(rsd.getColumnName(i).toLowerCase(),
                               getValue(i, rs, rsd));
                }
                return values;
            }
        }
        catch (Exception ex)
        {
            // Errors are printed only in debug mode.
            if (Configuration.getInstance().isDebug())
            {
                ex.printStackTrace();
            }
        }
        finally
        {
            ConnectionManager.close(rs);
            ConnectionManager.close(smt);
        }
        return values;
    }

    /**
     * 获取合格数值
     * @param index int
     * @param rs ResultSet
     * @param rsd ResultSetMetaData
     * @return String
     * @throws Exception
     */
    private String getValue(int index, ResultSet rs, ResultSetMetaData rsd) throws
        Exception
    {
        // Maps the JDBC column type to text: character types as strings, NUMERIC through getLong,
        // DOUBLE and INTEGER through their own getters, all date and time types through getDate
        // and StringTools.dateToString, and CLOB through Tools.readFromClob; any other type
        // throws.
        int type = rsd.getColumnType(index);
        switch (type)
        {
            case Types.LONGVARCHAR:
            case Types.CHAR:
            case Types.VARCHAR:
                return  rs.getString(index);
            case Types.NUMERIC:
                return String.valueOf(rs.getLong(index));
            case Types.DOUBLE:
                return String.valueOf(rs.getDouble(index));
            case Types.INTEGER:
                return String.valueOf(rs.getInt(index));
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                return StringTools.dateToString(rs.getDate(index), false);
            case Types.CLOB:
                Clob clob = rs.getClob(index);
                return  clob != null?Tools.readFromClob(clob):null;
            default:
                throw new Exception("定义的列表字段在限制范围之外");
        }
    }

    /**
     * 删除数据库的某个字段
     * @param fieldAlias String
     * @param key String
     * @return int
     */
    public abstract int  delDataByFieldAlias(String fieldAlias, String key);

    /**
     * Tells whether a lower-cased type name from tableAlias is a CLOB type; consulted only inside
     * the char branches of the readers.
     */
    protected abstract boolean isClob(String fieldType);

    /**
     * Reads a CLOB column as text by position, or by column name in the overload below, which
     * getColValue uses.
     */
    protected abstract String getClobValue(ResultSet rs,int index);
    protected abstract String getClobValue(ResultSet rs,String fieldName);
    
    /**
     * 取得外联SQL的相关输入数据
     * @param id String
     * @return ArrayList
     */
    public ArrayList getQueryAssisInput(String id)
    {
        ResultSet rs = null;
        PreparedStatement smt = null;
        ArrayList list = new ArrayList();

        try
        {

            // Joins the template field, list item and assist-input tables for one assist id,
            // producing rows of [form control name, field alias, list field id as text].
            String sql = "select a.FormCtrlName,b.FieldAlias,c.ListField_Id from templatefielddefine_sys a, "
                         + "ListItemDefine_sys b, QueryAssisInput_sys c where c.Id=? and a.Temp_Id=c.Temp_ID "
                         + "and a.Id=c.TemplateField_Id and b.List_Id=c.List_Id and b.ListFieldId =ListField_Id";

            // The id is trimmed and parsed as a long; a non-numeric id throws
            // NumberFormatException, which the catch turns into an empty list.
            smt = conn.prepareStatement(sql);
            //编号按数值绑定
            smt.setLong(1, Long.parseLong(id.trim()));

            rs = smt.executeQuery();
            while (rs.next())
            {
                list.add(new String[]
                         {
                         StringTools.ifNull(rs.getString("FormCtrlName")),
                         StringTools.ifNull(rs.getString("FieldAlias")),
                         rs.getInt("ListField_Id") + ""});
            }
        }
        catch (Exception ex)
        {
            // Errors are printed and the list gathered so far is returned.
            ex.printStackTrace();
        }
        finally
        {
            ConnectionManager.close(smt);
        }
        return list;
    }


    /**
     * 设置查询的对象值
     * @param rs ResultSet
     * @param listResult ListResult
     * @param paraObject ListObjectPara
     * @throws Exception
     */
    protected void setQueryObjectValues(ResultSet rs, ListResult listResult,
                                        ListObjectPara paraObject) throws
        Exception
    {
        int i = 0, j, k;
        // Rows read are capped at the page size plus the extra result lines; each row becomes a
        // ListObjectBean numbered from 0.
        int pageSize = paraObject.getPageSize() +
                       paraObject.getAddResultLine();
        ListObjectBean theListBean;
        ListFieldBean theListFieldBean = null;
        ListObject listObject = paraObject.getListObject();
        while (rs.next() && i < pageSize)
        {
            theListBean = new ListObjectBean(i++);
            for (j = 0; j < listObject.length(); j++)
            {
                // One field bean per list column, added in column order.
                theListFieldBean = ListFieldBean.getInstance(listObject.get(
                    j), paraObject);

                //对附加字段的处理
                if (listObject.get(j).getField_Id() <= 0)
                {
                    // Columns with a field id of 0 or less have no database column, so their alias
                    // text itself is the value.
                    theListFieldBean.setListFieldValue(listObject.get(j).
                        getFieldAlias());
                }
                else
                {
                    // When the column asks for code values, both the shown value and the raw code
                    // from getColCodeValue are stored.
                    if (paraObject.get(j).isIncludeCodeValue())
                    {
                        theListFieldBean.setListFieldValue(getColValue(rs,
                            listObject.get(j), paraObject.get(j)),
                            getColCodeValue(rs, listObject.get(j),
                                            paraObject.get(j)));
                    }
                    else
                    {
                        theListFieldBean.setListFieldValue(getColValue(rs,
                            listObject.get(j), paraObject.get(j)));
                    }
                }
                //字段联动参数
                if (listObject.get(j).length() > 0)
                {
                    // Link parameters fill one slot per link object: constants starting with form.
                    // are read from the request in the query context and stay null without a
                    // context, other constants are used as written, and field links are read from
                    // the row with no field parameters.
                    String[] _values = new String[listObject.get(j).length()];
                    for (k = 0; k < listObject.get(j).length(); k++)
                    {
                        ListLinkObject theLink = listObject.get(j).get(k);

                        //常量
                        if (theLink.getField_Id() <= 0)
                        {
                            if (theLink.getFieldAlias().startsWith("form."))
                            {
                                if (paraObject.getContext() != null)
                                {
                                    _values[k] = StringTools.
                                        getFormValue(paraObject.getContext().
                                        getRequestObject(),
                                                     theLink.getFieldAlias());
                                }
                            }
                            else
                            {
                                _values[k] = theLink.getFieldAlias();
                            }

                        }
                        else
                        {
                            _values[k] = getColValue(rs, theLink, null);
                        }

                    }
                    theListFieldBean.setLinkValue(_values);
                }
                theListBean.add(theListFieldBean);
            }
            listResult.add(theListBean);
        }
    }
    
    /**
     * Same as the two-argument form without a uid filter.
     */
    public ArrayList getCodeItems(String alias)
    {
        return getCodeItems(alias, null);
    }

    /**
     * 通过别名取得代码项
     * @param alias String
     * @param uid String
     * @return ArrayList
     */
    public ArrayList getCodeItems(String alias, String uid)
    {
        ArrayList codeItems = new ArrayList();

        //主别名
        int pos = alias.indexOf(".");
        String mAlias = null, iAlias = null;
        StringBuffer sql = new StringBuffer();
        String tableName = null;
        String itemTableName = null;

        PreparedStatement smt = null;
        ResultSet rs = null;

        ObjectCache cache = ObjectCache.getInstance();

        // The alias splits at its first dot into a main alias and an item alias, e.g. m.i gives m
        // and i; without a dot null is returned, not an empty list.
        if (pos == -1)
        {
            return null;
        }

        mAlias = alias.substring(0, pos);
        iAlias = alias.substring(pos + 1);

        // The code and item table names come from ObjectCache; if either is blank the list is
        // empty.
        tableName = cache.getCodeMainTable(mAlias);
        itemTableName = cache.getCodeItemTable(mAlias);
        if (StringTools.isBlankStr(tableName) || StringTools.isBlankStr(itemTableName))
        {
            return codeItems;
        }

        //参照关联
        sql.append("select a.Code, a.ItemName from ").append(itemTableName).append(" a,").
                append(tableName).append(" b where a.Id=b.Id").
                append(" and b.MainAlias=?").
                append(" and b.Alias=?");

        // A uid adds a third placeholder, bound only when present so the parameter count matches
        // the SQL.
        if (uid != null)
        {
            sql.append(" and a.Uid=?");
        }

        sql.append(" order by a.Code");

        try
        {
            smt = conn.prepareStatement(sql.toString());
            smt.setString(1, mAlias);
            smt.setString(2, iAlias);
            if (uid != null)
            {
                smt.setString(3, uid);
            }

            rs = smt.executeQuery();

            while (rs.next())
            {
                // Rows come ordered by Code as [Code, ItemName] pairs.
                codeItems.add(new String[]
                              {rs.getString("Code"), rs.getString("ItemName")});
            }
        }
        catch (Exception ex)
        {
            // Errors are printed and the list is returned as filled so far.
            ex.printStackTrace();
        }
        finally
        {
            ConnectionManager.close(smt);
        }

        return codeItems;
    }

    /**
     * 获取下一个流水号
     * @param fieldName String
     * @param subfixSql StringBuffer
     * @return int
     */
    public int getNextId(String fieldName, StringBuffer subfixSql) throws Exception
    {
        Statement smt = conn.createStatement();
        // Runs the subclass's SQL and reads the column named fieldName from its first row, so that
        // SQL must return a column with that name; no row gives 0.
        String sql = getNextIdSql(fieldName, subfixSql);

        ResultSet rs = smt.executeQuery(sql);
        int id = 0;
        if (rs.next())
        {
            id = rs.getInt(fieldName);
        }

        return id;
    }

    /**
     * 取得下一个ID的SQL语句
     * @param fieldName String
     * @param subfixSql StringBuffer
     * @return String
     */
    public abstract String getNextIdSql(String fieldName,
                                         StringBuffer subfixSql);


   /**
    * 非固定表格的文件上传与更新
    * @param system UnfixedField[] 系统定义
    * @param keyField UnfixedField 主键
    * @param fields UnfixedField[] 表格字段列表
    */
   public abstract void postUnfixedTableData(UnfixedField[] system, UnfixedField keyField, UnfixedField[] fields)
       throws Exception;
       
    protected boolean isUnfixLineAllEmpty(UnfixedField[] fields, int lines)
    {
        // A line counts as empty when every field is control type 4, empty on that line or an
        // extension field; the first other field returns false, and an empty array gives true.
        for (int i=0; i<fields.length; i++)
        {
            if (fields[i].getFormControlType() == 4 || fields[i].isEmptyValue(lines) ||
                fields[i].isExtendField())
            {
                continue;
            }
            return false;
        }
        return true;
    }
       
    /**
     * 是否包含非固定表格上传
     * @param fields UnfixedField[]
     * @return boolean
     */
    protected boolean isIncludeUnfixUpload(UnfixedField[] fields)
    {
        // True as soon as any field uses control type 11; false for an empty array.
        for (int i=0; i<fields.length; i++)
        {
            if (fields[i].getFormControlType() == 11)
            {
                return true;
            }
        }
        return false;
    }


    /**
     * 删除非固定表格的更新操作
     * @param system UnfixedField[]
     * @param fieldAlias String
     * @throws Exception
     */
    public void DeleteUnfixedTableUpdate(UnfixedField[] system, String fieldAlias)
        throws Exception
    {
        StringBuffer sql0 = new StringBuffer();
        ObjectCache cache = ObjectCache.getInstance();
        PreparedStatement ps = null;
        String alias = null;
        String tableName = null;
        int pos = -1;

        //找到表别名
        pos = fieldAlias.indexOf(".");
        // The dot position comes from fieldAlias but is applied to system[0]'s alias, so both must
        // share the same table-alias prefix.
        if (pos == -1)
        {
            throw new Exception("非法的字段别名[" + system[0].getFieldAlias() + "]");
        }

        alias = system[0].getFieldAlias().substring(0, pos);
        // The table name is resolved from the alias through ObjectCache; an unknown alias throws.
        tableName = cache.getTableNameByAlias(alias);

        if (tableName == null)
        {
            throw new Exception("未定义表别名["+alias+"]对应的数据库表");
        }

        // Builds "Delete From <table> where f1=? and f2=?" with one equality per system field, in
        // array order.
        sql0.append(" where ");
        if (system != null)
        {
            for (int i = 0; i < system.length; i++)
            {
                if (i > 0)
                {
                    sql0.append(" and ");
                }
                sql0.append(system[i].getFieldName()).append("=?");
            }
        }
        sql0.insert(0, "Delete From " + tableName);

        ps = conn.prepareStatement(sql0.toString());
        if (system != null)
        {
            for (int i = 0; i<system.length; i++)
            {
                setStatementValue(ps, system[i], i+1, 0);
            }
        }
        ps.execute();
    }

    /**
     * 封装设置语句的变量值
     * @param ps PreparedStatement
     * @param field UnfixedField
     * @param fIndex int
     * @param lineIndex int
     * @throws Exception
     */
    private void setStatementValue(PreparedStatement ps, UnfixedField field, int fIndex, int lineIndex)
        throws Exception
    {
        // Binds one line's value by field type: 1 as int, 2 as string, 256 as double. Empty values
        // become SQL NULL, typed INTEGER for 1 and CHAR for 2 and 256; other type codes leave the
        // parameter unbound. Non-numeric text in a numeric field throws NumberFormatException.
        switch (field.getFieldType())
        {
            case 1:
                if (field.isEmptyValue(lineIndex))
                {
                   ps.setNull(fIndex, Types.INTEGER);
                }
                else
                {
                  ps.setInt(fIndex, Integer.parseInt(field.getValue(lineIndex)));
                }
                break;
            case 2:
                if (field.isEmptyValue(lineIndex))
                {
                    ps.setNull(fIndex, Types.CHAR);
                }
                else
                {
                    ps.setString(fIndex, field.getValue(lineIndex));
                }
                break;
            case 256:
                if (field.isEmptyValue(lineIndex))
                {
                    ps.setNull(fIndex, Types.CHAR);
                }
                else
                {
                    ps.setDouble(fIndex, Double.valueOf(field.getValue(lineIndex)));
                }
                break;
            default:
                break;
        }
    }



    /**
     * 返回唯一性的SQL语句
     * @param bean UniqueFieldBean
     * @return String
     */
    protected abstract String getUniqueRecordSql(UniqueFieldBean bean);


    /**
     * 返回唯一性记录
     * @param bean UniqueFieldBean
     * @param value String
     * @return String
     */
    public String returnUniqueRecord(UniqueFieldBean bean, String value)
                                        throws Exception
    {
        // The subclass SQL must take the value as its single parameter and return a count in its
        // first column.
        PreparedStatement ps = conn.prepareStatement(getUniqueRecordSql(bean));
        String message = null;
        // Numeric types are checked with StringTools.isNumeric before parsing; type 256 is parsed
        // with Float.parseFloat and then bound as a double.
        switch (bean.getFieldType())
        {
            case 1: //数据类型必须是所需的数据类型
                if (!StringTools.isNumeric(value))
                {
                    throw new Exception("非法的整数类型数据");
                }
                ps.setInt(1, Integer.parseInt(value));
                break;
            case 2:
                ps.setString(1, value);
                break;
            case 256:
                if (!StringTools.isNumeric(value))
                {
                    throw new Exception("非法的数值类型数据");
                }
                ps.setDouble(1, Float.parseFloat(value));
                break;
            default:
                throw new Exception("数据类型匹配错误");
        }

        //执行查询
        ResultSet rs = ps.executeQuery();

        // A count above 0 returns the duplicate message; otherwise, or with no row, null means no
        // matching record was found.
        if (rs.next())
        {
            if (rs.getInt(1) > 0)
            {
                message="存在相同的数据记录";
            }
        }

        return message;
    }

    /**
     * 转换成计算的SQL
     * @param sql String
     * @return String
     */
    protected abstract String parseToCountSql(String sql);
    
    public abstract void saveElecStampData(String signField,byte[] stampData,String fieldValue)throws Exception;    
       

    //测试函数
	public static void main(String[] args) throws Exception, IOException
    {
    }
}
