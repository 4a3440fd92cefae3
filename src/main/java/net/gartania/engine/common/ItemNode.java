/*
 * Models one node of a menu tree configuration: a serializable holder of display data (name, URLs,
 * target, icon, level, tag) plus tree links. The tree is built through add, which sets the child's
 * parent and chains consecutive children into a left/right sibling list. Children can then be read
 * by index or walked through neighbour links.
 */
package net.gartania.engine.common;

import java.io.Serializable;
import java.util.Vector;

import net.sylaria.util.StringTools;

/**
 * 菜单树配置节点
 */
public class ItemNode implements Serializable
{
    private static final long serialVersionUID = 1L;
    public static final String SAVE_ITEM_NODE = "save_item_node";//存储菜单树节点的关键字

    private String nodeId;//参数配置的id
    private int id;//id号
    private java.util.Vector children = new Vector();//子元素集合
    private ItemNode parentNode;//父节点,根节点为空
    private ItemNode leftNode;//左边节点
    private ItemNode rightNode;//右边节点
    private String name;//资源名称
    private String url;//资源url
    private String url1;
    private String level;
    /**
     * Last child passed to add; the next child is linked as its right neighbour. Null until the
     * first add.
     */
    private ItemNode previousNode = null;
    private String target;//资源在框架或页面的打开方式
    private Object tag;//附加对象
    /**
     * Type code kept alongside nodeId; it starts at 4 and changes only through setNodeId.
     */
    private int nodeIdDataType = 4;
    private String resourceIcon;

    public ItemNode()
    {
    }

    public void setId(int id)
    {
        this.id = id;
    }
    public int getId()
    {
        return this.id;
    }
    public int length()
    {
        return this.children.size();
    }
    public void add(ItemNode node)
    {
        node.setParentNode(this);
        this.children.add(node);
        // Links the new child after the previously added one: adding A then B gives B.left = A and
        // A.right = B, while the first child keeps a null left node. Adding the same node again
        // appends a second entry to children and relinks it.
        node.leftNode = this.previousNode;
        if(this.previousNode != null)
            this.previousNode.rightNode = node;
        this.previousNode = node;
    }
    public ItemNode get(int index)
    {
        return (ItemNode)this.children.get(index);
    }    
    public int getNodeIdDataType()
    { return this.nodeIdDataType; }
    public ItemNode getParentNode()
    {
        return this.parentNode;
    }
    public void setParentNode(ItemNode parentNode){
        this.parentNode = parentNode;
    }
    public ItemNode getLeftNode()
    {
        return this.leftNode;
    }
    public ItemNode getRightNode()
    {
        return this.rightNode;
    }
    public String getName()
    {
        return this.name;
    }
    public void setName(String name)
    {
        this.name = name;
    }
    public String getUrl()
    {
        return this.url;
    }
    public void setUrl(String url){
        this.url = url;
    }
    public void setUrl1(String url1){
        this.url1 = url1;
    }
    public String getUrl1(){
        return this.url1;
    }
    public String getLevel()
    {
        return this.level;
    }
    public void setLevel(String level){
        this.level = level;
    }
    public String getTarget()
    {
        return this.target;
    }
    /**
     * Returns the caller's target when it is non-empty; otherwise falls back to this node's own
     * target passed through StringTools.ifNull.
     */
    public String getTarget0(String _target){
        if(_target != null && !_target.equals("")) return _target;
        return StringTools.ifNull(this.target);
    }
    /**
     * Builds an HTML attribute from the argument only, e.g. "_blank" gives ' target="_blank"' with
     * a leading space. A null or empty argument yields an empty string, and this node's own target
     * field is not consulted.
     */
    public String getTarget(String _target){
        if(_target != null && !_target.equals(""))
            return new StringBuffer(" target=\"").append(_target).append("\"").toString();
        return "";
    }
    public void setTarget(String target){
        this.target = target;
    }
    public String getNodeId()
    {
        return nodeId;
    }
    public void setNodeId(String nodeId, int type)
    {
        this.nodeId = nodeId;
        this.nodeIdDataType = type;
    }
    public void setTag(Object tag)
    {
        this.tag = tag;
    }
    public Object getTag()
    {
        return this.tag;
    }
    public void setResourceIcon(String resourceIcon)
    {
        this.resourceIcon = resourceIcon;
    }
    public String getResourceIcon()
    {
        return this.resourceIcon;
    }
}
