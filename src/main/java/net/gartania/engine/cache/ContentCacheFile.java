/*
 * File-backed cache selected by type 1, with every method left empty. getContent always returns
 * null, setContent stores nothing, and clearCache does nothing.
 */
package net.gartania.engine.cache;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

public class ContentCacheFile extends ContentCache {
    /**
     * 获取缓存内容
     */
    public ContentObject getContent(HttpServletRequest request,ServletContext application,
            long cacheTime){
        return null;
    }
    /**
     * 缓存内容
     */
    public void setContent(HttpServletRequest request,ServletContext application,
            Object content){
    }
   /**
    * 清除所以缓存包括内存、页面文件等
    */
    protected void clearCache(ServletContext application){
    }
}
