/*
 * A form component emits hidden inputs for a template form and a tail script that fills one of
 * them from the request. doInitAttribute reads the configured system field and item field ids.
 * getFormElements checks that both ids are set and writes them into hidden inputs, along with an
 * empty toolkit_id input. It uses the shared components map so a template can hold only one such
 * component. doView stores the request that getTailHtml reads later, so doView must run first.
 * Several other hooks return empty strings or do nothing.
 */
package net.gartania.engine.control;

import java.util.HashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.gartania.engine.common.BaseComponent;
import net.gartania.engine.common.I_Compile;
import net.sylaria.common.upload.FileUpLoad;
import net.sylaria.util.StringTools;

public class PublishComponent
    extends BaseComponent implements I_Compile {
  /**
   * -1 means unset, and getFormElements refuses to build the form while either id keeps this
   * value.
   */
  private int sysFieldId = -1;
  private int itemField=-1;

  private HttpServletRequest request=null;

  public PublishComponent() {
  }

  protected void doInitAttribute(String attrs) throws Exception {
    String _sysFieldId = getAttribute("sysFieldId");
    // A missing or non-integer attribute leaves the field at -1 rather than failing here.
    if (StringTools.isInteger(_sysFieldId))
      sysFieldId = Integer.parseInt(_sysFieldId);

    String _itemField = getAttribute("itemField");
    if (StringTools.isInteger(_itemField))
    	itemField = Integer.parseInt(_itemField);

  }

  /**
   * 获取指定的系统字段标识号
   * @return int
   */
  public int getSysFieldId() {
	return sysFieldId;
  }

  /**
   * 返回指定的栏目字段
   * @return int
   */
  public int getItemField() {
	return itemField;
  }

  /**
   * 运行
   * @param application ServletContext
   * @param request HttpServletRequest
   * @param response HttpServletResponse
   * @throws Exception
   * @return String
   */
  public String doView(ServletContext application,
                       HttpServletRequest request,
                       HttpServletResponse response)
      throws Exception {
	// The request is kept only so getTailHtml can read tkId from it.
	this.request=request;
    return "";
  }

  /**
   * 不做处理
   * @param application ServletContext
   * @param request HttpServletRequest
   * @param response HttpServletResponse
   * @throws Exception
   */
  public void doPost(ServletContext application,
                     HttpServletRequest request,
                     HttpServletResponse response) throws Exception {
  }

  /**
   * 获取验证脚本代码
   * @return String
   */
  public String getValidScriptCode() {
    return "";
  }

  /**
   * 获取其他脚本代码
   * @return String
   */
  public String getOtherScriptCode() {
    return "";
  }

  public String getTailHtml()
  {
	  String tkId=request.getParameter("tkId");
	  // Only an integer tkId is written into the script; for example, tkId=42 gives "value = 42",
	  // and anything else, including a missing parameter, writes the JavaScript literal null.
	  return new StringBuffer("<script language=\"JavaScript\">\r\n<!--\r\n  document.all[\"toolkit_id\"].value = ").
		append(StringTools.isInteger(tkId) ? tkId : "null").append("\r\n//-->\r\n</script>").toString();
  }

  /**
   * 获取表单的验证脚本
   * @param components HashMap
   * @throws Exception
   * @return String
   */
  public String getValidJavaScript(HashMap components) throws Exception
  {
      return "";
  }

  private int formEncodingType = 0;

  /**
   * 返回表单的编码类型
   * @return int
   */
  public int getFormEncodingType()
  {
      return formEncodingType;
  }

  public void setFormEncodingType(int formEncodingType)
  {
      this.formEncodingType = formEncodingType;
  }

  public String getCompileTopHtml(HashMap components) throws Exception
  {
  	return "";
  }
  public FileUpLoad getFileUpload()
  {
	return fileUpload;
  }

  public String getFormElements(HashMap components) throws Exception
  {
    // The "issue" key marks that a publish component has already emitted its fields into this
    // template.
    if (!components.containsKey("issue"))
    {
      if (sysFieldId == -1)
        throw new Exception("未定义查询字段对应的系统字段");

      if (itemField == -1)
          throw  new Exception("未定义查询字段对应的栏目字段");

      StringBuffer buf = new StringBuffer();
	  buf.append("<input type=\"hidden\" name=\"").append("system_FieldId").
		  append("\" value=\"").append(sysFieldId).append("\">\r\n");
	  buf.append("<input type=\"hidden\" name=\"").append("item_FieldId").
		  append("\" value=\"").append(itemField).append("\">");
	  // The id attribute lets the tail script's document.all["toolkit_id"] lookup find this input.
	  buf.append("<input type=\"hidden\" name=\"").append("toolkit_id").
		  append("\" id=\"").append("toolkit_id").append("\">");
      components.put("issue", "issue");
      return buf.toString();
    }
    else
      throw new Exception("当前模板最多只能定义一个静态发布部件");
  }

  public String getCompileTailHtml(HashMap components) throws
      Exception {
    return "";
  }

  public String getCompileAlertMessage() {
    return null;
  }

}
