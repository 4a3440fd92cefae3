/*
 * Builds an ItemNode tree from services returned by access-control classes found through
 * reflection, rather than running SQL itself. getTopNode chooses between a permission-checked
 * lookup and an unchecked one. getTopNodeFromItems then turns the returned services into nodes,
 * linking each to a parent by its Hierarchy code. Nodes are indexed by id and tag for getNodeById
 * and getNodeByTag. getPathNode returns a flat list from a third reflected method.
 */
package net.gartania.engine.external;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import net.gartania.engine.common.I_ItemNodeFactory;
import net.gartania.engine.common.ItemNode;
import net.sylaria.common.I_ValuesObject;
import net.sylaria.common.RequestObject;
import net.sylaria.interfaces.I_Service;

public class ResourceFactory2 implements I_ItemNodeFactory {
    private HashMap idMaps = new HashMap();

    private HashMap tagMaps = new HashMap();
    private HttpServletRequest tRequest = null;
    private Connection conn = null;
    private int rightBit = 0;

    private static Method grantMethod = null;
    private static Method unGrantMethod = null;
    private static Method serviceReader = null;


    // the access-control classes are resolved reflectively at class load
    static
    {
        // The lookups run once when the class loads; if a class or method is not found, the trace
        // is printed and that Method field stays null.
        Class[] paras = new Class[] { Integer.TYPE, Integer.TYPE, Boolean.TYPE, Connection.class };
        Class[] paras0 = new Class[] { HttpServletRequest.class, Integer.TYPE, Integer.TYPE, Integer.TYPE, Connection.class };
        Class[] paras1 = new Class[] { Integer.TYPE, Integer.TYPE, Connection.class };
        try
        {
            unGrantMethod = Class.forName("net.sysplat.access.Authentication").getMethod("getServicesNotByGrantMethod", paras);
            grantMethod = Class.forName("net.sysplat.access.Authentication").getMethod("getServicesByGrantMethod", paras0);
            serviceReader = Class.forName("net.sysplat.access.ResourceReader").getMethod("getServiceById", paras1);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void setAccessRight(int rightBit)
    {
        this.rightBit = rightBit;
    }

    public ItemNode getTopNode(String id, I_ValuesObject request, int method, int maxLevel) throws Exception
    {
        I_Service[] items = null;

        // A values object that is not a request leaves any request from an earlier call in place.
        if (request.getType() == I_ValuesObject.TYPE_REQUEST) {
            this.tRequest = (HttpServletRequest)((RequestObject)request).getValueObject();
        }

        // A maxLevel of -1 is replaced by a depth of 8.
        if (maxLevel == -1) maxLevel = 8;

        // The permission-checked lookup is used only with a servlet request and a positive
        // rightBit from setAccessRight. In both branches the id must parse as an integer, or new
        // Integer throws.
        if ((this.tRequest == null) || (this.rightBit <= 0)) {
            Object[] paras = { new Integer(id), new Integer(maxLevel), new Boolean(true), this.conn };

            items = (I_Service[])unGrantMethod.invoke(null, paras);
        } else {
            Object[] paras = { this.tRequest, new Integer(id), new Integer(maxLevel), new Integer(this.rightBit), this.conn };

            items = (I_Service[])grantMethod.invoke(null, paras);
        }

        if (items != null) return getTopNodeFromItems(items, id);
        ItemNode topNode = new ItemNode();
        topNode.setName("栏目列表");
        return topNode;
    }

    private ItemNode getTopNodeFromItems(I_Service[] items, String topId)
    {
        int i = 0;
        HashMap nodeMap = new HashMap();
        ItemNode topNode = new ItemNode();

        // The first service becomes the root. When its id equals topId it is skipped below;
        // otherwise it is processed again and also added as a child.
        topNode.setNodeId(String.valueOf(items[0].getId()), 4);
        topNode.setName(items[0].getName());
        topNode.setUrl(getUrlByContextPath(items[0].getUrl()));
        topNode.setUrl1(getUrlByContextPath(items[0].getUrl1()));
        topNode.setResourceIcon("");
        topNode.setTag(""+items[0].getId());

        if (Integer.parseInt(topId) == items[0].getId()) ++i;

        while (i < items.length) {
            ItemNode node = new ItemNode();
            // A parent is found only if it appeared earlier in the array, since nodeMap fills as
            // the loop runs; without one the node goes directly under the root.
            String Hierarchy = items[i].getHierarchy();

            node.setNodeId(String.valueOf(items[i].getId()), 4);
            node.setName(items[i].getName());
            node.setUrl(getUrlByContextPath(items[i].getUrl()));
            node.setUrl1(getUrlByContextPath(items[i].getUrl1()));
            node.setResourceIcon("");
            node.setTag(""+items[i].getId());
            nodeMap.put(items[i].getHierarchy(), node);

            if (Hierarchy.length() <= 3)
            {
                topNode.add(node);
            } else {
                // Deeper codes drop their last five characters to find the parent, so "00100002"
                // looks up "001"; codes of three or fewer characters are top level.
                ItemNode pNode = (ItemNode)nodeMap.get(Hierarchy.substring(0, Hierarchy.length() - 5));
                if (pNode == null)
                    topNode.add(node);
                else {
                    pNode.add(node);
                }
            }

            if (node.getNodeId() != null) this.idMaps.put(node.getNodeId(), node);
            if (node.getTag() != null) this.tagMaps.put(node.getTag(), node);
            ++i;
        }

        return topNode;
    }

    private String getUrlByContextPath(String url)
    {
        if ((this.tRequest == null) || (url == null) || (!(url.startsWith("/")))) return url;
        return this.tRequest.getContextPath() + url;
    }

    public ItemNode getPathNode(String id, int method, int maxLevel) throws Exception

    {
        // Each service becomes a direct child with its id, name, raw URL and target, and its URL
        // is not given the context path. The root's node id ends as the last service's id, and a
        // null or empty result returns null.
        Object[] paras = { new Integer(id), new Integer(maxLevel), this.conn };
        I_Service[] svs = (I_Service[])serviceReader.invoke(null, paras);

        if ((svs == null) || (svs.length == 0)) return null;
        ItemNode topNode = new ItemNode();

        for (int i = 0; i < svs.length; ++i) {
            ItemNode node = new ItemNode();
            node.setId(svs[i].getId());

            topNode.setNodeId(String.valueOf(svs[i].getId()), 4);
            node.setName(svs[i].getName());
            node.setUrl(svs[i].getUrl());
            node.setTarget(svs[i].getTarget());
            topNode.add(node);
        }

        return topNode;
    }

    public void setConnection(Connection conn)
    {
        this.conn = conn;
    }

    public ItemNode getNodeById(String id)
    {
        if ((id == null) || (id.equals(""))) return null;
        return ((ItemNode)this.idMaps.get(id));
    }

    public ItemNode getNodeByTag(Object tag)
    {
        if (tag != null) return ((ItemNode)this.tagMaps.get(tag));
        return null;
    }

    public void addFilter(String filter)
    {
    }
}
