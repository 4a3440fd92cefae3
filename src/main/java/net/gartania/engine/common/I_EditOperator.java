/*
 * Edit-component contract with an init step over servlet objects and a post-commit hook, plus a
 * path pattern and a default attachment directory.
 */
package net.gartania.engine.common;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>Title: 编辑操作接口 </p>
 * <p>Description: 所有编辑组件实现此接口</p>
 */
public interface I_EditOperator{

     /**
      * As a full match it needs a leading slash and segments starting with a letter or underscore;
      * only the first segment may hold hyphens and one trailing slash is allowed, so
      * "/engine/attachment/" matches and "/a/b-c" does not.
      */
     public final static String VIRTUAL_PATH_Pattern =
	    "\\/[A-Za-z_][A-Za-z_\\-0-9]*(\\/[A-Za-z_][A-Za-z_0-9]*)*(\\/)?";

     public final static String DEFAULT_FILE_SAVE_PATH = "/engine/attachment";

    void init(ServletContext application, HttpServletRequest request,
	      HttpServletResponse response) throws Exception;

    /**
     * 提交完成后，此函数自动被调用
     * 此函数不能随意做时间长操作
     */
    void doAfterCommit();

}
