package net.zalrovia.eo.dbtable;

import java.io.Serializable;

/**
 * <p>Description:表参数类 </p>
 */
public class TableDefine implements Serializable {
    private static final long serialVersionUID = 1L; 
    private int id = 0;//id号码
    private String eglName = "";//英文名  
    private String oldTableName = "";//备份用的旧表名
    private String cnnName = "";//中文名 
    private String describle = "";//描述
    private String sqlStatement = "";//创建视图的sql语句
    private String alias = "";//别名
    private int pageNumber = 1;//分页显示时的显示记录数
    private int tabType;//表类型 0:TABLE 1:VIEW
    private boolean isExistTable = false;//系统数据库是否存在该表
    public TableDefine() {
        super();
    } 
    /**
     * 
     * @param oldTableName String
     */
    public void setOldTableName(String oldTableName) {
        this.oldTableName = oldTableName;
    }
    /**
     * 
     * @return String
     */
    public String getOldTableName() {
        return this.oldTableName;
    }
    /**
     * 
     * @param sql String
     */
    public void setSqlStatement(String sql) {
        this.sqlStatement = sql;
    }
    /**
     * 
     * @return String
     */
    public String getSqlStatement() {
        return this.sqlStatement;
    }
    /**
     * 
     * @return int
     */
    public int getPageNumber() {
        return pageNumber;
    }
    /**
     * 
     * @param pageNumber int
     */
    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }
    /**
     * 
     * @param alias String
     */
    public void setAlias(String alias) {
        this.alias = alias;
    }
    /**
     * 
     * @return String
     */
    public String getAlias() {
        return this.alias;
    }
    /**
     * 
     * @param describle String
     */
    public void setDescrible(String describle) {
        this.describle = describle;
    }
    /**
     * 
     * @return String
     */
    public String getDescrible() {
        return describle;
    }
    /**
     * 
     * @param cnnName String
     */
    public void setCnnName(String cnnName) {
        this.cnnName = cnnName;
    }
    /**
     * 
     * @return String
     */
    public String getCnnName() {
        return this.cnnName;
    }
    /**
     * 
     * @param id int
     */
    public void setId(int id) {
        this.id = id;
    }
    /**
     * 
     * @return int
     */
    public int getId() {
        return this.id;
    }
    /**
     * 
     * @param eglName String
     */
    public void setEglName(String eglName) {
        this.eglName = eglName;
    }
    /**
     * 
     * @return String
     */
    public String getEglName() {
        return eglName;
    }
    /**
     * 0:TABLE 1:VIEW
     * @return int
     */
    public int getTabType() {
        return tabType;
    }
    /**
     * 0:TABLE 1:VIEW
     * @param tabType int
     */
    public void setTabType(int tabType) {
        this.tabType = tabType;
    }
    /**
     * 
     * @param isExistTable boolean
     */
    public void setExistTable(boolean isExistTable) {
        this.isExistTable = isExistTable;
    }
    /**
     * 
     * @return boolean
     */
    public boolean isExistTable() {
        return isExistTable;
    }
}
