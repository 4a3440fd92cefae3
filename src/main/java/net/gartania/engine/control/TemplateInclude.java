/*
 * Renders a cached display template into a string and splits the output into a top part, a body
 * and a tail. doInitAttribute reads the template id from the tempId attribute. doView looks that
 * template up in ObjectCache, checks it, and runs OutputParser into a StringWriter. It returns the
 * body and stores the top and tail for the getters. doPost does nothing.
 */
package net.gartania.engine.control;

import java.io.StringWriter;
import java.io.Writer;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.gartania.engine.OutputParser;
import net.gartania.engine.Template;
import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.common.BaseComponent;
import net.sylaria.common.I_ValuesObject;
import net.sylaria.common.MapObject;
import net.sylaria.common.RequestObject;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

/**
 * 用于模板的包含
 */
public class TemplateInclude extends BaseComponent {
  /**
   * Stays -1 unless the tempId attribute holds an integer.
   */
  private int temp_Id = -1;
  private String topHtml;
  private String tailHtml;

  protected void doInitAttribute(String attrs) throws Exception {
    String tempId = getAttribute("tempId");

    if(StringTools.isInteger(tempId)){
      temp_Id = Integer.parseInt(tempId);
    }
  }
  /**
   * 生成HTML页
   * @param application ServletContext
   * @param request HttpServletRequest
   * @param response HttpServletResponse
   * @return String
   * @throws Exception
   */
  public String doView(ServletContext application, HttpServletRequest request, HttpServletResponse response) throws Exception {
    Writer writer = new StringWriter();
    String queryString = null;
    OutputParser parser = null;
    I_ValuesObject requestValues = null;

    // Without a request, parameters come from the component's parameterValues map instead.
    if (request == null){
      requestValues = new MapObject(parameterValues);
    } else {
      requestValues = new RequestObject(request);
    }

    queryString = requestValues.getParameter("querystring");
    Template template = ObjectCache.getInstance().getTemplate(new Integer(temp_Id));

    if(template == null){
      throw new Exception("当前模板不存在");
    }

    // Only templates whose access method is 'v' (display) may be included.
    if(template.getAccessMethod() != 'v') {
      throw new Exception("当前模板内容输出只能是显示模板");
    }

    if(template.getVersion() < 3.0){
      throw new Exception("不支持的输出格式，重新编译当前模板");
    }

    parser = new OutputParser(template, 1);

    // A null or blank querystring leaves the parser's query string unset.
    if(queryString != null && !queryString.trim().equals("")){
      parser.setQueryString(queryString);
    }

    try{
      parser.setConnection(conn);
      parser.setParameter(parameterValues);
      parser.init(application, request, response, 0);
      parser.showHTML(writer, Configuration.getInstance().getContentEncoding(), null);
    }catch(Exception ex){
      throw ex;
    }

    // Index 0 is stored as the top, index 1 is returned as the body, and index 2 is stored as the
    // tail.
    String[] content = StringTools.splitHtmlContent(writer.toString());
    topHtml = content[0];
    tailHtml = content[2];

    return content[1];
  }
  /**
   * 处理提交的数据
   * @param application ServletContext
   * @param request HttpServletRequest
   * @param response HttpServletResponse
   * @throws Exception
   */
  public void doPost(ServletContext application, HttpServletRequest request, HttpServletResponse response) throws Exception {
  }

  /**
   * Null until doView has run, and overwritten by each later call.
   */
  public String getTailHtml() {
    return tailHtml;
  }

  public String getTopHtml() {
    return topHtml;
  }
}
