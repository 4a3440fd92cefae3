/*
 * Oracle variant of the resource manager whose list query returns each ResourceDefine row whose
 * hierarchy starts with the given row's hierarchy.
 */
package net.gartania.call.manager.oracle;

public class ResourceManager extends net.gartania.call.manager.ResourceManager {
    protected String getListResourceSqsl(int id) {
        String sql = new StringBuffer("select a.* from ResourceDefine a,ResourceDefine b where b.Id=").
            append(id).append(
            " and substr(a.hierarchy,0,length(b.hierarchy))=b.hierarchy and length(a.hierarchy) >=length(b.hierarchy)").
            toString();
        return sql;
    }
}
