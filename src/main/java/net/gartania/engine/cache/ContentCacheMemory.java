/*
 * Caches content in memory, keyed by request URI plus query string, in one static map that
 * setContent also publishes as a servlet-context attribute under the inherited CACHE_DATA key with
 * the suffix "_2". getContent reads through that attribute and treats entries older than the
 * caller's cacheTime as absent. clearCache drops the attribute and starts a new map.
 */
package net.gartania.engine.cache;

import java.util.HashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

public class ContentCacheMemory extends ContentCache {
    private static HashMap indexes = new HashMap();
    /**
     * 获取缓存内容
     */
    public ContentObject getContent(HttpServletRequest request,ServletContext application,
            long cacheTime){
        // Key example: URI /news/list with query page=2 gives /news/list?page=2; with no query
        // string the key is just /news/list.
        String uri =new StringBuffer(String.valueOf(request.getRequestURI())).append(
                (request.getQueryString()==null? "" :new StringBuffer("?").append(request.
                getQueryString()).toString())).toString();
        ContentObject co=null;
        HashMap _index=null;
        //获取缓存内容
        if(application.getAttribute(CACHE_DATA + "_2")!=null){
            _index=(HashMap)application.getAttribute(CACHE_DATA + "_2");
            synchronized(_index){
                co=(ContentObject)_index.get(uri);
            }
            //判断是否过期
            if(co!=null){
                // Both times are milliseconds. Stored at 1000 with cacheTime 500, a read at 1501
                // returns null while a read at 1500 still returns the entry; the stale entry stays
                // in the map.
                if(co.getCacheTime()+cacheTime<System.currentTimeMillis()){
                     return null;
                }
            }
        }
        return co;
    }
   /**
    * 清除所以缓存包括内存、页面文件等
    */
    protected void clearCache(ServletContext application){
        if(application.getAttribute(CACHE_DATA + "_2")!=null){
            synchronized(application.getAttribute(CACHE_DATA + "_2")){
                application.removeAttribute(CACHE_DATA + "_2");
                indexes=new HashMap();
            }
        }
    }

    /**
     * 缓存内容
     */
    public void setContent(HttpServletRequest request,ServletContext application,
            Object content){
        String uri =new StringBuffer(String.valueOf(request.getRequestURI())).append(
                (request.getQueryString()==null? "" :new StringBuffer("?").append(request.
                getQueryString()).toString())).toString();
        synchronized(indexes){
            ContentObject co=(ContentObject)indexes.get(uri);
            // Publishing the map here lets getContent find it again after clearCache has removed
            // the attribute.
            if(application.getAttribute(CACHE_DATA + "_2")==null){
                application.setAttribute(CACHE_DATA + "_2",indexes);
            }
            // An existing entry for the URI is reused, so only its content and timestamp change.
            if(co==null){
                co=new ContentObject();
                co.setName(uri);
                co.setType(2);
                indexes.put(co.getName(),co);
            }
            co.setContent(content);
            co.setCacheTime(System.currentTimeMillis());
        }
    }

}
