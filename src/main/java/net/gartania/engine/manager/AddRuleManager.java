/*
 * Base class for the numbering rules of each database. The static factory uses reflection to load
 * the subclass from a package named after the database type. getNextNumber hands out the next
 * number for a field, either by adding one to a maximum cached on the field's referenced field or
 * by running the subclass's add-one SQL through AddOne. Subclasses only supply getAddOneSql.
 */
package net.gartania.engine.manager;

import java.sql.Connection;

import net.gartania.engine.TableField;
import net.sylaria.util.GUID;
import net.sylaria.common.A_DbManager;

/**
 * 不同数据库新增算法遵循的规则
 */

public abstract class AddRuleManager {

    /**
     * 取本数据库的新增规则管理器
     * 
     * @return AddRuleManager
     */
    public static AddRuleManager getInstance() {
        return getInstance(null);
    }
    
    /**
     * 取到当前配置数据库对应的操作器实例
     * @param db_Type 数据库类型, 如MySql, 如果为空就调用配置的默认数据库类型对应的操作器
     * @return AddRuleManager
     */
    public static AddRuleManager getInstance(String db_Type) {
        AddRuleManager arm = null;
        String pkName = db_Type;
        try {
            // 确定本机数据库类型
            if (pkName == null) {
                // With no type given, the configured default is used. For example, the type
                // "MySql" loads net.gartania.engine.manager.MySql.AddRuleManager.
                pkName = A_DbManager.DEFAULT_DATABASE;
            }
            // 建立对应的操作器
            arm = (AddRuleManager) Class.forName(
                                    new StringBuffer("net.gartania.engine.manager.")
                                            .append(pkName)
                                            .append(".AddRuleManager")
                                            .toString()).newInstance();
        } catch (Exception ex) {
            // A missing class, a wrong type or a failed instantiation is only printed, and null is
            // returned, so callers must check the result.
            ex.printStackTrace();
        }
        return arm;

    }

    /**
     * 获取下一个GUID号
     * 
     * @return String
     */
    String getNextGUID() {
        return new GUID().toString();

    }

    /**
     * 获取下一个编号. 首次使用时通过加一算法SQL从数据库中取值, 之后在内存中的最大值上加一
     * 
     * @param con 数据库连接
     * @param theField 字段
     * @param sql 新增SQL语句
     * @return String
     */
    String getNextNumber(Connection con, TableField theField, String sql)
            throws Exception {

        int maxId = 0;

        // The referenced field holds the in-memory maximum shared by all calls. Synchronizing on
        // it serializes the increments for that field.
        TableField field = theField.getReferField();

        // 数据库中的最大ID值已应用, 后续直接使用
        if (field != null && field.getMaxIdValue() > 0) {
            synchronized (field) {
                field.setMaxIdValue(field.getMaxIdValue() + 1);
                maxId = field.getMaxIdValue();
            }

        } else if (field == null) {
            // 无引用字段时直接从数据库中获取值
            maxId = new AddOne(con, theField, sql, this).getNextNumber();
        } else {
            // 数据库中可能有值, 需要从数据库中获取值!!!
            synchronized (field) {
                // The value is checked again inside the lock because another thread may have
                // loaded it while this one waited. A value of 0 means "not loaded", so if the
                // query returns 0 the next call queries again.
                if (field.getMaxIdValue() == 0) {
                    AddOne addOne = new AddOne(con, theField, sql, this);
                    maxId = addOne.getNextNumber();
                    field.setMaxIdValue(maxId);

                } else {
                    // 其他运行时线程可能已完成读取任务
                    field.setMaxIdValue(field.getMaxIdValue() + 1);
                    maxId = field.getMaxIdValue();
                }
            }
        }
        // The number is returned as its decimal string, for example 42 becomes "42".
        return new StringBuffer().append(maxId).toString();
    }

    /**
     * 返回对应数据库的加一算法SQL语句. 此方法根据用户设置的新增SQL语句, 取出新增时需要的查询语句
     * 语句中的 select 和 from 分别只应出现一次!
     * 
     * @return String getAddOneSql
     */

    protected abstract String getAddOneSql(int startPos, int endPos, String sql,
            String FieldName);
}
