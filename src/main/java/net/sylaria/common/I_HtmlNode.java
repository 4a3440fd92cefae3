package net.sylaria.common;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 功能：html语言的解析树的节点包装类
 *
 */


public interface I_HtmlNode {

    /**
     * 节点标签名称
     * @return
     */
    public String getTagName();

    /**
     * 根据属性名称得到属性值
     * @param name
     * @return
     */
    public String getAttribute(String name);

    /**
     * 节点的属性名
     * @return
     */
    public Iterator getAttributeNames();

    /**
     * 节点起始位置
     * @return
     */
    public int getStartPos();

    /**
     * 节点结束位置
     * @return
     */
    public int getEndPos();

    /**
     * 节点长度
     * @return
     */
    public int length();
    public String getOuterHTML(int aOffset);

    public String getInnerHTML();
    public ArrayList getChildren();

}
