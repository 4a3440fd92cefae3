/*
 * Component contract fed servlet objects through setParameter, then offering a view step that
 * returns HTML, a post step and access to its I_Component.
 */
package net.gartania.engine.common;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>Title: 操作接口</p>
 * <p>Description: 所有编辑组件实现此接口，
 * doView为了显示前台HTML，doPost为了执行一些动作，比如增加一个组件等</p>
 */

public interface I_ExecObject {

    /**
     * Request attribute keys that BaseExecObject.setParameter reads for the connection and the
     * parameter string.
     */
    public final static String CONNECTION_ATTI_NAME = "connection_save";
    public final static String PARAMETER_VALUES = "parameter_values";
    public final static String EXEC_COMPONENT = "eec_component";

    void setParameter(ServletContext application,
		      HttpServletRequest request,
		      HttpServletResponse response);

    /**
     * 视图方法，返回操作后的HTML
     * @return String
     * @throws Exception
     */
    String doView() throws Exception;

    void doPost() throws Exception;

    I_Component getComponent();

}
