/*
 * Holds a table or view name with a numeric type code and turns that code into a Chinese label for
 * display.
 */
package net.zalrovia.eo.dbtable;

import java.io.Serializable;

public class ImportTable implements Serializable {
    private String tabName;
    private int tabType;
    public ImportTable() {
    }
    public ImportTable(String tabName, int tabType) {
        this.tabName = tabName;
        this.tabType = tabType;
    }
    /**
     * 
     * @return String
     */
    public String getTableName() {
        return tabName;
    }
    /**
     * 
     * @param tableName String
     */
    public void setTableName(String tableName) {
        this.tabName = tableName;
    }
    /**
     * 
     * @return int
     */
    public int getTabType() {
        return tabType;
    }
    /**
     * 
     * @param tabType int
     */
    public void setTabType(int tabType) {
        this.tabType = tabType;
    }
    /**
     * C:0 V:1
     * @return String
     */
    public String getCnTabTypeName(){
        // The no-arg constructor leaves tabType at 0, so an object whose type was never set reads
        // as 表, while any code other than 0 or 1 falls through to 未知.
        if(tabType == 0){
            return "表";
        }
        else if(tabType == 1){
            return "视图";
        }
        else{
            return "未知";
        }
    }
}
