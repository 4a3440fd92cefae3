/*
 * Builds an ItemNode tree of resources from the database, using SQL produced by CommonSqlParser;
 * setConnection must be called first. getTopNode reads an optional root row and then every row
 * under topId. It keys those rows by their Hierarchy code in a sorted map and links each one to
 * the node whose code is one level shorter. Built nodes are also indexed by node id and by tag, in
 * maps that persist across calls and back getNodeById and getNodeByTag.
 */
package net.gartania.engine.external;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import net.gartania.engine.CommonSqlParser;
import net.gartania.engine.common.I_ItemNodeFactory;
import net.gartania.engine.common.ItemNode;
import net.sylaria.common.A_DbManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.I_ValuesObject;
import net.sylaria.common.RequestObject;

public class ResourceFactory implements I_ItemNodeFactory {
    private Connection conn = null;
    private int topId = -999999;
    String dbType = A_DbManager.DEFAULT_DATABASE;
    TreeMap nodeMap = null;
    /**
     * Filled by getTopNode and never cleared, so nodes from earlier trees stay reachable.
     */
    private HashMap idMaps = new HashMap();

    private HashMap tagMaps = new HashMap();
    private int method = 1;
    private HttpServletRequest tRequest = null;

    private String getUrlByContextPath(String url) {
        // Root-relative URLs get the web application's context path: "/img/a.png" under "/app"
        // becomes "/app/img/a.png". Other URLs, and any call made without a stored request, return
        // the URL unchanged.
        if ((this.tRequest == null) || (url == null) || (!(url.startsWith("/")))) return url;
        return this.tRequest.getContextPath() + url;
    }

    public void setAccessRight(int rightBit) {
    }

    public ItemNode getTopNode(String id, I_ValuesObject request, int method, int maxLevel) throws Exception
    {
        ItemNode topNode = new ItemNode();
        Statement smt = null;
        ResultSet rsRoot = null; ResultSet rs = null;
        CommonSqlParser cpSql = CommonSqlParser.getInstance();
        String userId = null;

        // This reads tRequest before the assignment below, so the uid requirement uses the request
        // kept from an earlier call and is skipped on the first call.
        if ((this.tRequest != null) && (
                (userId = this.tRequest.getParameter("uid")) == null)) {
            throw new Exception("指定所属用户栏目,但Url中未能包含uid参数[&uid=XXX]");
        }

        this.nodeMap = new TreeMap();

        this.method = method;
        if (userId != null) cpSql.setUserId(userId);
        if (request.getType() == I_ValuesObject.TYPE_REQUEST) {
            this.tRequest = (HttpServletRequest)((RequestObject)request).getValueObject();
        }
        smt = this.conn.createStatement();
        try {

        // Only an all-digit id selects a root row and replaces topId; otherwise topId keeps its
        // earlier value (initially -999999) and the root gets a fixed default name.
        if ((id != null) && (isInteger(id.trim())))
        {
            rsRoot = smt.executeQuery(cpSql.getTopNodeSql(id, method));
            if (rsRoot.next()) {
                topNode.setName(rsRoot.getString("Name"));
                topNode.setUrl(getUrlByContextPath(rsRoot.getString("Url")));
                topNode.setResourceIcon(getUrlByContextPath(rsRoot.getString("ResourceIcon")));
            } else {
                topNode.setName("栏目列表");
            }
            this.topId = Integer.parseInt(id);
            ConnectionManager.close(rsRoot);
        } else {
            topNode.setName("栏目列表");
        }

        rs = smt.executeQuery(cpSql.getCommonNodeSql(this.topId, method));
        while (rs.next()) {
            ItemNode node = new ItemNode();
            String Hierarchy = rs.getString("Hierarchy");
            // Rows without a Hierarchy code are left out of the tree.
            if (Hierarchy == null) continue;
            node.setNodeId(String.valueOf(rs.getInt("Id")), 4);
            node.setName(rs.getString("Name"));
            node.setUrl(getUrlByContextPath(rs.getString("Url")));
            node.setResourceIcon(getUrlByContextPath(rs.getString("ResourceIcon")));
            // The tag is the row id as text, so getNodeByTag needs a String key such as "42".
            node.setTag(""+rs.getInt("Id"));
            this.nodeMap.put(Hierarchy, node);
        }
        } finally {
            if (rs != null) ConnectionManager.close(rs);
            if (rsRoot != null) ConnectionManager.close(rsRoot);
            if (smt != null) smt.close();
        }

        Set sets = this.nodeMap.keySet();
        Iterator its = sets.iterator();

        // each hierarchy level is three characters; the parent key drops the last level
        while (its.hasNext()) {
            String Hierarchy = (String)its.next();
            ItemNode node = (ItemNode)this.nodeMap.get(Hierarchy);
            // Because the map is sorted by code, children are attached in code order. A node whose
            // parent code has no row, such as "001002" without "001", is attached directly to the
            // root.
            if (Hierarchy.length() <= 3)
            {
                topNode.add(node);
            } else {
                ItemNode pNode = (ItemNode)this.nodeMap.get(Hierarchy.substring(0, Hierarchy.length() - 3));
                if (pNode == null)
                    topNode.add(node);
                else {
                    pNode.add(node);
                }
            }

            if (node.getNodeId() != null) this.idMaps.put(node.getNodeId(), node);
            if (node.getTag() != null) this.tagMaps.put(node.getTag(), node);
        }
        return topNode;
    }

    public ItemNode getPathNode(String id, int method, int maxLevel) throws Exception {
        CommonSqlParser cpSql = CommonSqlParser.getInstance();
        return cpSql.getPathNode(id, method, maxLevel, this.conn);
    }

    private void testTree(ItemNode node, String mark)
    {
        System.out.println(node.getName() + "," + mark);
        for (int i = 0; i < node.length(); ++i)
            testTree(node.get(i), mark + "0");
    }

    public void setConnection(Connection conn)
    {
        this.conn = conn;
    }

    public ItemNode getNodeById(String id)
    {
        // Only nodes built by getTopNode can be found; an empty id gives null.
        if ((id == null) || (id.equals(""))) return null;
        return ((ItemNode)this.idMaps.get(id));
    }

    public ItemNode getNodeByTag(Object tag)
    {
        if (tag != null) return ((ItemNode)this.tagMaps.get(tag));
        return null;
    }

    private boolean isInteger(String strNumber)
    {
        return Pattern.matches("^\\d+$", strNumber);
    }

    public void addFilter(String filter)
    {
    }
}
