/*
 * Builds MySQL statements for a tree of classes in HtmlUnitClassDefine_sys, where each level adds
 * three characters to the hierarchy string. getUpdateHtmlUnitClassSql marks a subtree by prefixing
 * '$', and getOrderOneHtmlUnitClass then replaces that marked prefix, so they run in that order.
 */
package net.zalrovia.manager.mysql;

import net.zalrovia.manager.SequenceManager;

public class HtmlUnitClassManager extends net.zalrovia.manager.HtmlUnitClassManager {
    protected String getChildHierarchySql(int id){
        // The first branch yields the node's own hierarchy and the second its largest direct
        // child, exactly three characters longer.
        String sql = "select hierarchy,0 from HtmlUnitClassDefine_sys where Id=" + id + " union " +
                     "select max(a.hierarchy),0 from HtmlUnitClassDefine_sys a,HtmlUnitClassDefine_sys b where b.id=" +
                     id + " and left(a.hierarchy,length(b.hierarchy))=b.hierarchy and length(a.hierarchy)=length(b.hierarchy)+3";
                     //因为是level=3,此值不同时需修改此值，修改请同时修改其它的几个sql语句
        return sql;

    }
    protected String getChildHierarchySql1(){
        // Top-level classes have three-character hierarchies.
        String sql = "select max(hierarchy) from HtmlUnitClassDefine_sys where length(hierarchy)=3";
        return sql;

    }
    protected String getAddHtmlUnitClassSql(){
        int seq = new SequenceManager("hclass", conn).getNextSequence();
        String id = null;
        // Wrapping the sequence in max() keeps the select aggregate, so it inserts one row even
        // when the table has many rows.
        if (seq > 0)
            id = "max(" + seq + ")";
        else
            id = "IFNULL(max(Id),0)+1";
        String sql =
                "Insert into HtmlUnitClassDefine_sys(Id,parentId,Type,name,hierarchy) select " + id +
                ",?,?,?,?  from HtmlUnitClassDefine_sys";

        return sql;

    }
    protected String getUpdateHtmlUnitClassSql(String len,String oldHierarchy){
        return "update HtmlUnitClassDefine_sys  set hierarchy=concat('$',hierarchy) where left(hierarchy," +
                len + ") in('" + oldHierarchy + "')";
    }
    protected String getOrderOneHtmlUnitClass(String resHierarchy,String newHierarchy){
         // For resHierarchy "001", rows starting "$001" keep text from position 5, so "$001002"
         // with newHierarchy "004" becomes "004002".
         return "update HtmlUnitClassDefine_sys set hierarchy=concat('"+ newHierarchy +
             "',substring(hierarchy," + (resHierarchy.length() + 2) + "))" +
             " where left(hierarchy," + (resHierarchy.length() + 1) + ")=" +
             "'" + "$" + resHierarchy + "'";
    }
}
