/*
 * Oracle SQL builders for the template class tree in templateClassDefine_sys, where each level
 * adds three characters to the hierarchy code. The base class executes the statements; the two
 * update builders are used as a pair to move a subtree.
 */
package net.zalrovia.manager.oracle;

import net.zalrovia.manager.SequenceManager;

/**
 * <p>Title: 模板类别管理器Oracle实现类</p>
 */

public class TemplateClassManager extends net.zalrovia.manager.TemplateClassManager {

    /**
     * Returns the parent's own code together with its highest direct child, meaning codes three
     * characters longer that start with the parent's code.
     */
    protected  String  getChildHierarchySql(int id) {
           String sql = new StringBuffer("select hierarchy,0 from templateClassDefine_sys where Id=").append(id).append(" union ").
               append("select max(a.hierarchy),0 from templateClassDefine_sys a,templateClassDefine_sys b where b.id=").append(id).
               append(" and substr(a.hierarchy,0,length(b.hierarchy))=b.hierarchy and length(a.hierarchy)=length(b.hierarchy)+3").toString();
           return sql;
    }

    protected  String getChildHierarchySql1(){
        String sql = "select max(hierarchy) from templateClassDefine_sys where length(hierarchy)=3";
        return sql;
    }

    protected String getAddTemplateClassSql(){
        int seq = (new SequenceManager("tclass", this.conn)).getNextSequence();
        String id=null;
        if(seq>0){
          id="max("+String.valueOf(seq)+")";
        }
        else{
            // Falls back to max(Id)+1 when the sequence gives no positive value; a positive value
            // n is wrapped as max(n).
            id = "NVL(max(Id),0)+1";
        }
        String sql = new StringBuffer(" insert into templateClassDefine_sys(Id ,parentId,name,hierarchy) select ").
            append(id).append(",?,?,? from templateClassDefine_sys").toString();
        return sql;
    }

    protected String getUpdateTemplateClassSql(String len,String oldHierarchy){
        return new  StringBuffer("update templateClassDefine_sys  set hierarchy=concat('$',hierarchy) where substr(hierarchy,0,").append(len).append(") in('").append(oldHierarchy).append("')").toString();
    }

    /**
     * Rewrites prefixes marked with "$": with resHierarchy "001002" and newHierarchy "001005",
     * "$001002003" becomes "001005003".
     */
    protected  String getOrderOneTemplateClass(String resHierarchy,String newHierarchy){
        return new StringBuffer("update templateClassDefine_sys set hierarchy=concat('").append(newHierarchy).append("',substr(hierarchy,").append(resHierarchy.length()+2).append("))").
                append(" where substr(hierarchy,0,").append(resHierarchy.length()+1).append(")='").
                            append("$").append(resHierarchy).append("'").toString();
   }
}
