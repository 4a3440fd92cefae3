/*
 * Serializable value holder for one page component. Name, id, HTML element and attribute text are
 * fixed at construction, while class name, type, element text and cache time are set afterwards
 * through setters.
 */
package net.gartania.engine;

import java.io.Serializable;

public class ComponentData implements Serializable {
    private static final long serialVersionUID = 1L;
    private String name = null;
    private String id = null;
    private String htmlElement = null;
    private String attr = null;
    private String className = null;
    private String type;
    private String tagData = null;

    //缓存页面的时间
    private int cacheTime = 0;

    /**
     * Only these four values are set here; class name, type and tag data stay null and cache time
     * stays 0 until their setters are called.
     */
    public ComponentData(String name, String id, String htmlElement, String attr) {

        this.name = name;
        this.id = id;
        this.htmlElement = htmlElement;
        this.attr = attr;
    }
    public void setCacheTime(int cacheTime) {
        this.cacheTime = cacheTime;
    }
    public int getCacheTime() {
        return this.cacheTime;
    }
    public String getName() {
        return this.name;
    }
    public String getId() {
        return this.id;
    }
    public String getHtmlElement() {
        return this.htmlElement;
    }

    public String getAttr() {
        return this.attr;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
    /**
     * 设定当前元素的文本信息
     */
    public void setTagData(String tagData) {
        // Stored exactly as given, null included, and returned unchanged by getTagData.
        this.tagData = tagData;
    }

    /**
     * 返回当前元素的文本信息
     * @return String
     */
    public String getTagData() {
        return this.tagData;
    }

}
