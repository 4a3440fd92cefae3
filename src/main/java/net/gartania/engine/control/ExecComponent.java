/*
 * Inserts a plug-in class named by the className attribute into a template, giving access to it
 * only when getPermitAccess is nonzero. doInitAttribute reads the attributes and, for a
 * '#'-prefixed class on a POST, runs the plug-in's doPost at once. init instantiates the class and
 * passes it data through request attributes before calling setParameter. doView returns the
 * plug-in's output as this component's content, and getValidJavaScript forwards compilation to the
 * plug-in when it implements I_Compile.
 */
package net.gartania.engine.control;

import java.util.HashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.gartania.engine.TableObject;
import net.gartania.engine.common.BaseComponent;
import net.gartania.engine.common.I_Compile;
import net.gartania.engine.common.I_ExecObject;
import net.gartania.engine.common.TemplateContext;
import net.sylaria.common.upload.FileUpLoad;
import net.sylaria.util.StringTools;

/**
 * <P>通过该类可以把任何实现net.business.engine.common.I_ExecObject接口的类插入到
 * 对应的模板中，然后插件类的doView返回值会替换该部件。只有验证通过了之后才能
 * 执行该部件
 * <p>Configuration节点属性
 * className，操作类名称
 * paraValue，参数
 * needConn，为0时传递数据库连接
 */
public class ExecComponent
    extends BaseComponent
    implements I_Compile {
  /**
   * 保存要执行class的名称
   */
  private String className = null;
  /**
   * 传递到组件class的参数值
   */
  private Object paraValue = null;
  /**
   * 是否需要打开数据库连接
   */
  private boolean isNeedConn = false;
  /**
   * True only when className starts with '#' and the template request is a POST; the plug-in's
   * doPost then runs during attribute initialisation, and the later doPost call returns early so
   * it does not run a second time.
   */
  private boolean isBeforeSubmit = false ;

  public String getName() {
	return this.name;
  }

/**
   * 初始化组件属性对象
   *
   * @param attrs String
   * @throws Exception
   */
  protected void doInitAttribute(String attrs) throws Exception {
    String needConn = null;

    className = this.getAttribute("className");
    paraValue = this.getAttribute("paraValue");
    needConn = this.getAttribute("needConn");
    // Only the exact value "0" turns on connection passing; a blank or any other value leaves
    // isNeedConn false.
    if (!StringTools.isBlankStr(needConn)) {
      if (needConn.equals("0")) {
        isNeedConn = true;
      }
    }
    
    //判断子页面是否在该页面提交前执行
    if(className != null && className.charAt(0) == '#'){
    	//判断该请求是post或是get，仅在post中执行
    	if ( templatePara != null && templatePara.isPost() ){
    		isBeforeSubmit = true ;
    	}
    	// The '#' is stripped whether or not the request is a POST, so Class.forName always gets
    	// the plain name, e.g. "#a.B" becomes "a.B".
    	className = className.substring(1);
    }

    if (isBeforeSubmit){
		I_ExecObject exec = null;
	    TemplateContext context = templatePara.getContext();

		// 权限验证，0表示无访问权限
		int right = this.getPermitAccess(context.getRequest());
		if (right == 0) {
			return;
		}
    	// No ServletContext is available at this point, so the plug-in receives null for
    	// application here.
    	exec = init(null, context.getRequest(), context.getResponse());
    	exec.doPost() ;
    }
  }

  /**
   * 执行Post请求
   *
   * @throws Exception 当初始化异常时候抛出
   */
  public void doPost(ServletContext application, HttpServletRequest request,
                     HttpServletResponse response) throws Exception {
    // The plug-in already posted in doInitAttribute.
    if (isBeforeSubmit){
    	return ;
    }
    	  
	I_ExecObject exec = null;

	// 权限验证
	int right = this.getPermitAccess(request);
	if (right == 0) {
		return;
	}  
	  
    exec = this.init(application, request, response);
    exec.doPost();
  }

  public String doView(ServletContext application, HttpServletRequest request,
                       HttpServletResponse response) throws Exception {
    I_ExecObject exec = null;
    String content = null;

	// 权限验证
	int right = this.getPermitAccess(request);
	if (right == 0) {
		// A denied view yields a non-breaking space rather than an empty string, so the template
		// slot still renders something.
		return "&nbsp;";
	}  
	  
    exec = init(application, request, response);
    content = exec.doView();
    return content == null ? "" : content;
  }

  /**
   * 类实例化方法
   */
  private I_ExecObject init(ServletContext application,
                            HttpServletRequest request,
                            HttpServletResponse response) throws Exception {
    I_ExecObject exec = null;

    // 父类实例化
    try {
      // Needs an accessible no-argument constructor; a class not implementing I_ExecObject fails
      // the cast and is reported as such below.
      exec = (I_ExecObject) Class.forName(className).newInstance();
    }
    catch (ClassCastException ex1) {
      throw new Exception("类" + className + "必需实现[net.gartania.engine.common." +
                          "I_ExecObject]接口");
    }
    catch (ClassNotFoundException ex2) {
      throw new Exception("不能找到类[" + className + "]");
    }

    if (exec != null) {
      // 加入参数列表
      if (isNeedConn) {
        // These attributes are set before setParameter so the plug-in can read them while
        // initialising; "eec_component" lets it call back into addScriptCode, getTableObject and
        // getFileUpload.
        request.setAttribute("connection_save",
                             conn);
      }
      request.setAttribute("parameter_values", paraValue);
      request.setAttribute("eec_component", this);

      // 初始化，构造执行类
      exec.setParameter(application, request, response);
    }
    else {
      throw new Exception("实例化类[" + className + "]发生错误");
    }

    return exec;
  }

  /**
   * Created on the first addScriptCode call; until then getOtherScriptCode returns "".
   */
  private StringBuffer bufScript = null;

  /**
   * 增加脚本操作
   * @param script
   */
  public void addScriptCode(String script) {
    if (bufScript == null) {
      bufScript = new StringBuffer();
    }
    bufScript.append(script);
  }

  /**
   * 获取其他JAVASCRIPT代码
   * @return String
   */
  public String getOtherScriptCode() {
    if (bufScript != null) {
      return bufScript.toString();
    }
    return "";
  }

  /**
   * 获取表对象数组
   * @return TableObject[]
   */
  public TableObject[] getTableObject() {
    return this.templateTables;
  }

  /**
   * 获取文件上传对象
   * @return FileUpLoad
   */
  public FileUpLoad getFileUpload() {
    return this.fileUpload;
  }

  /**
   * 实现编译接口
   * @param components HashMap
   */
  public String getValidJavaScript(HashMap components) throws Exception {
    I_ExecObject exec = null;
    // 父类实例化
    try {
      // Unlike init, ClassNotFoundException is not caught here and propagates unchanged to the
      // caller.
      exec = (I_ExecObject) Class.forName(className).newInstance();
    }
    catch (ClassCastException ex1) {
      throw new Exception("类" + className + "必需实现[net.gartania.engine.common." +
                          "I_ExecObject]接口");
    }

    if (exec instanceof I_Compile) {
      // This component is put in the shared map under "_ExecComponent_" before delegating, so the
      // plug-in's compile code can look it up.
      components.put("_ExecComponent_", this);
      return ( (I_Compile) exec).getValidJavaScript(components);
    }
    else {
      return "";
    }
  }

  /**
   * The remaining compile hooks add no HTML, no form elements, no alert and encoding type 0.
   */
  public String getCompileTopHtml(HashMap components) throws Exception {
    return "";
  }

  public String getCompileTailHtml(HashMap components) throws Exception {
    return "";
  }

  public String getCompileAlertMessage() {
    return null;
  }

  public String getFormElements(HashMap components) throws Exception {
    return "";
  }

  public int getFormEncodingType() {
    return 0;
  }
}
