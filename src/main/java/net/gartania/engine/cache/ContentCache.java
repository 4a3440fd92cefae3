/*
 * Abstract base for content caches whose subclasses store, fetch and clear content. getInstance
 * picks the file-backed subclass for type 1 and the memory-backed subclass for any other value,
 * and defaults to type 2. removeCache clears both kinds while holding the class lock. showContent
 * prints the content object's content as text unless its type is 1.
 */
package net.gartania.engine.cache;

import java.io.PrintWriter;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class ContentCache {
    protected static final String CACHE_DATA = "cache_data";
    /**
     * 根据缓存类型获取处理类
     * @param type 缓存类型
     * @return 缓存处理对象
     */
    public static ContentCache getInstance(int type) {
        ContentCache cc=null;
        // Any type other than 1, including 0 or a negative value, gives the memory cache.
        if(type==1){
            cc=new ContentCacheFile();
        }
        else{
           cc=new ContentCacheMemory();
        }
        return cc;
     }
    /**
     * 抽象方法,根据缓存类型执行不同缓存清理规则
     */
    protected  abstract void clearCache(ServletContext application);
    /**
    * 清除所以缓存包括内存、页面文件等
    */
    public static synchronized void removeCache(ServletContext application){
        // New instances are created on every call, and both clearCache calls get the same
        // ServletContext.
        ContentCache cc1 = getInstance(1);
        ContentCache cc2 = getInstance(2);
        cc1.clearCache(application);
        cc2.clearCache(application);
    }
    /**
     * 根据缓存类型进行缓存处理
     */
    public void showContent(HttpServletRequest request,HttpServletResponse response,
            ContentObject ob) throws Exception
    {
        // Content of type 1 is not written here. Other content is cast to String and printed with
        // a trailing line separator, so content that is not a String fails with a
        // ClassCastException.
        if(ob.getType()!=1){
            PrintWriter out =response.getWriter();
            out.println((String)ob.getContent());
        }
    }
    /**
     * 获取默认缓存类型内存缓存
     * @return 缓存处理类
     */
    public static ContentCache getInstance() {
        return  getInstance(2);
    }
  /**
   * 抽象方法
   * @param request HttpServletRequest
   * @param cacheTime 缓存时间
   * @return ContentObject 缓存内容对象
   */
    public abstract ContentObject getContent(HttpServletRequest request,ServletContext application,long cacheTime) ;
    /**
     * 抽象方法
     * @param request HttpServletRequest
     * @param content Object 需要缓存的内容
     */
    public abstract void setContent(HttpServletRequest request,ServletContext application,Object content) ;

}
