/*
 * Renders a template for output. The constructor resolves the template parameters and decides
 * whether a database connection is needed. init builds a TemplateContext from the servlet request
 * or a parameter map, applies the derived limit condition, runs the enter action, optionally loads
 * record data, and runs the template's type-5 custom-mark components, storing their output and
 * collected HTML and script in the context. showHTML then renders the template's execute node into
 * a stream or writer and runs the after-show action. setConnection, setQueryString and
 * setParameter belong before init, since init copies the connection into the context and uses the
 * query string and parameters when loading data.
 */
package net.gartania.engine;

import java.io.OutputStream;
import java.io.Writer;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import net.gartania.engine.common.I_Component;
import net.gartania.engine.common.I_OutputStream;
import net.gartania.engine.common.I_Parser;
import net.gartania.engine.common.I_TemplateAction;
import net.gartania.engine.common.I_TemplatePara;
import net.gartania.engine.common.TemplateContext;
import net.gartania.engine.common.Tools;
import net.gartania.engine.control.action.WorkflowRelateAction;
import net.gartania.engine.manager.UserDataManager;
import net.gartania.engine.node.el.SimpleNode;
import net.sylaria.common.EngineTools;
import net.sylaria.common.I_ValuesObject;
import net.sylaria.common.LanguageInfo;
import net.sylaria.common.MapObject;
import net.sylaria.common.RequestObject;
import net.sylaria.common.exception.TemplateInitException;
import net.sylaria.common.exception.TemplateMessageException;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

/**
 * Holds per-instance render state: the context, the connection, and buffers that components fill;
 * init does its work only once per instance because of isInit.
 */
public class OutputParser implements I_Parser
{
   private I_TemplatePara tempPara = null;
   private Template originalTemplate = null;
   private TemplateContext context = null;
   /**
    * Null until setConnection is called; init copies whatever value is here into the context, so
    * it must be set first.
    */
   private Connection conn = null;

   private javax.servlet.ServletContext application;
   private javax.servlet.http.HttpServletRequest request;
   private javax.servlet.http.HttpServletResponse response;

   /**********参数变量************/
   private boolean isInit = false;
   /**
    * Validation script collected from components; preDoWithComponent wraps it as the body of a
    * function named other_Valid.
    */
   private StringBuffer  validFunction = new StringBuffer();
   /***********其它功能JavaScript函数*************/
   private StringBuffer  otherFunction = new StringBuffer();

   private StringBuffer  addTopHtml = new StringBuffer();   //为增加在Form标签前的HTML代码
   private StringBuffer  addBottomHtml = new StringBuffer(); //为增加在Form标签后的HTML代码
   /**
    * Filled in getResult; column 0 of each row holds a form control name matched by getFileIndex,
    * and column 1 a state string that doWithFileField reads as a $-prefixed path, an image prefix,
    * or text with a file name after the first CRLF.
    */
   private String[][] fileFieldValues = null;

   private UserDataManager um =null;
   private int fieldCount=0;//保存文件的字段数目
   /**
    * Request values used when init receives no servlet request; also handed to every component,
    * and for String[] values getParaValue reads the first element.
    */
   private HashMap parameter = null;

   /**
    * Template node for the current edit type, set near the end of init; showHTML renders nothing
    * while it is null.
    */
   private SimpleNode executeNode = null;
 //是否需要数据连接
   private boolean isNeedConn =false;
      //是否是weblogic
   private boolean isWeblogic =Configuration.getInstance().getWebServer().equalsIgnoreCase("weblogic");

   /**
    * A data retrieval rule or a before-show action (action class 3) means data will be loaded, so
    * the connection is flagged as needed.
    */
   OutputParser(Template aTemplate)
   {
      originalTemplate = aTemplate;

      tempPara = _getTemplatePara(aTemplate);

      if(!tempPara.getDataRetrRule().equals("") ||aTemplate.getActionClass(3)!=null)
         isNeedConn = true;
   }
   /**
    * Same as the package constructor but sets the edit type first; the file count, form value
    * loading, execute node and custom marks all depend on it.
    */
   public OutputParser(Template aTemplate,int editType)
   {
      originalTemplate = aTemplate;

      tempPara = _getTemplatePara(aTemplate);
      tempPara.setEditType(editType);

      if(!tempPara.getDataRetrRule().equals("") ||aTemplate.getActionClass(3)!=null)
         isNeedConn = true;
   }

   /**
    * 功    能：取出模板参数
    * 返    值：模板参数
    */
   public I_TemplatePara getTemplatePara()
   {
     return this.tempPara;
   }

   /**
    * Used in place of the servlet request when init gets a null request, so it must be set before
    * init for MapObject and the components to see it.
    */
   public void setParameter(HashMap parameter)
   {
     this.parameter = parameter;
   }

   private I_TemplatePara _getTemplatePara(Template aTemplate)
   {
       return Tools.getTemplatePara(aTemplate,false);
   }

  /**
    * 功    能：初始化应用程序环境，请求环境及响应环境
    * 参    数：应用程序环境、http请求及http响应；是否取得模板结果
    */
   public void init(javax.servlet.ServletContext application,
                    javax.servlet.http.HttpServletRequest request,
                    javax.servlet.http.HttpServletResponse response,int method) throws Exception
   {
      // Repeated calls are ignored; isInit is set only on the last line, so an exception part way
      // leaves the instance uninitialised and a later call starts over.
      if(isInit) return;

      String limitCondition = null;
      this.application = application;
      this.request  = request ;
      this.response = response;

      context = new TemplateContext(request,response,application,tempPara);
      context.setTemplate(originalTemplate);

      // The template's own encoding variable wins over the configured content encoding.
      String encoding = originalTemplate.getVariable("encoding");
      if(encoding == null) {
        encoding = Configuration.getInstance().getContentEncoding();
      }
      context.setEncoding(encoding);
      tempPara.setTemplateContext(context);
     try
      {
        I_ValuesObject values = null;
        // Values come from the servlet request when present, otherwise from the parameter map, and
        // the template reads them under the name request.
        if(request!=null)
        {
           values = new RequestObject(request);
           context.put("request",values);
        }
        else
        {
           values = new MapObject(parameter);
           context.put("request",values);
        }

        // Message and init exceptions propagate to the caller; any other failure is printed and
        // ignored, leaving limitCondition null so the parameters keep their earlier limit
        // condition.
        limitCondition = Tools.getLimitCondition(originalTemplate,values,
              false,originalTemplate.getTemp_Id());
     }
     catch(TemplateMessageException ex)
     {
         throw ex;
     }
     catch(TemplateInitException ex)
     {
         throw ex;
     }
     catch(Exception ex)
     {
         ex.printStackTrace(); //如果出错
     }

      if(limitCondition!=null) tempPara.setLimitCondition(limitCondition);

      // Access method q adds hidden inputs carrying the request parameters listed by the template.
      if(originalTemplate.getAccessMethod()=='q')
          context.put("ADDITIONAL_FORM_ELEMENT", getAddFormElement());

      context.setConn(conn);

      I_TemplateAction enterAction = null;
      if(originalTemplate.getEnterAction()!=null)//执行初始化进入动作类
      {
         // The enter action class is loaded by name and needs a public no-argument constructor; a
         // state of -1 aborts init only when the action also gives an error message.
         enterAction = (I_TemplateAction)(Class.forName(originalTemplate.getEnterAction()).newInstance());
         int state = enterAction.execute(context);
         if(state==-1 && enterAction.getErrorMessage()!=null)
            throw new Exception(enterAction.getErrorMessage());
      }

  	// Method 0 loads the record data before the workflow check and the components; method 1 also
  	// makes preDoWithComponent skip the components.
  	if(method==0)
   		getResult();

      // The workflow check runs after any data load, against the same context.
      if(enterAction!=null && enterAction instanceof WorkflowRelateAction)
      {
        ((WorkflowRelateAction)enterAction).valid(context);
      }

     executeNode =originalTemplate.getExecuteNode(tempPara.getEditType());

      preDoWithComponent(originalTemplate,method);

      isInit = true;
   }

   /**
    * 功    能:得到引用表单单据的附加表单项
    */
   private String getAddFormElement()
   {
      String[] arrTemp = null;
      StringBuffer buf = new StringBuffer();
      // Returns an empty string unless the access method is q and the input parameter is not
      // blank. Names come from the row-right request parameter list, one per CRLF-separated line;
      // for example, id CRLF kind gives two hidden inputs named id and kind, and empty lines are
      // skipped.
      if(originalTemplate.getAccessMethod()== 'q'  && !StringTools.isBlankStr(originalTemplate.getInputParameter()))
      {
          arrTemp = originalTemplate.getRowRightReqParas().split("\r\n");
    	  for(int i=0;i<arrTemp.length;i++)
    	  {
    	     // Each value is read from the request or the parameter map and passed through
    	     // escapeHtmlAttr, which also turns null into an empty string.
    	     if(arrTemp[i]!=null && !arrTemp[i].equals(""))
                 buf.append(new StringBuffer("<input type=\"hidden\" name=\"").append(arrTemp[i]).append("\" id=\"").append(arrTemp[i]).append("\" value=\"")
                .append(escapeHtmlAttr(StringTools.ifNull(getParaValue(arrTemp[i])))).append("\">").toString());
    	  }
          return buf.toString();
      }
      else
          return "";
  }

  /**
   * 功    能：从请求或参数表中取参数值
   */
  private String getParaValue(String name)
  {
      // A servlet request always wins, and the map is consulted only without one. For a String[]
      // value the first element is used: {a, b} gives a, and an empty array gives null.
      if(request!=null) return request.getParameter(name);
      if(parameter==null) return null;
      Object v = parameter.get(name);
      if(v instanceof String[]) return ((String[])v).length>0 ? ((String[])v)[0] : null;
      return v==null ? null : v.toString();
  }

  /**
   * 功    能：转义HTML属性值中的特殊字符
   */
  private String escapeHtmlAttr(String value)
  {
      // Replaces the five HTML-significant characters with entities, e.g. a"<b becomes
      // a&quot;&lt;b; null yields an empty string.
      if(value==null) return "";
      StringBuffer out = new StringBuffer(value.length());
      for(int i=0;i<value.length();i++)
      {
          char ch = value.charAt(i);
          switch(ch)
          {
              case '&': out.append("&amp;"); break;
              case '<': out.append("&lt;"); break;
              case '>': out.append("&gt;"); break;
              case '"': out.append("&quot;"); break;
              case '\'': out.append("&#39;"); break;
              default: out.append(ch);
          }
      }
      return out.toString();
  }

  /**
   * 功    能：取出所有数据库字段的值并放到模板上下文中
    */
   private void getResult() throws Exception
    {
       // Starts empty, so without a retrieval rule only form values and the before-show action can
       // fill it.
       HashMap result = new HashMap();
       if(!tempPara.getDataRetrRule().equals(""))
       {
          // The manager is created lazily and bound to the current connection once; later steps
          // reuse it.
          if(um==null)
          {
             um= UserDataManager.getInstance();
             um.setConnection(conn);
          }
            result = um.getResult(tempPara);//执行取数操作
       }

       // Form values from the request, or else from the parameter map, are merged into the result;
       // with neither present nothing is merged.
       if (request != null)
           TemplateEngine.getXmlNotFromField(originalTemplate,new RequestObject(request), result,tempPara.getEditType());
       else if (parameter != null)
           TemplateEngine.getFormValueFromMap(originalTemplate,result, parameter);

      String actionClass = originalTemplate.getActionClass(3);

      // The before-show action (class 3) gets its own context over the result map, with this
      // connection and template; a return of -1 aborts with the action's error message.
      if(actionClass!=null)
      {
         I_TemplateAction beforeShowAction = Tools.getTemplateAction(request, actionClass, 3);
         TemplateContext _context= new TemplateContext(request,response,application,tempPara);
         _context.setConn(conn);
         _context.setTemplate(originalTemplate);
         _context.setContextMap(result);
         if(beforeShowAction.execute(_context)==-1)
             throw new TemplateMessageException(beforeShowAction.getErrorMessage());
      }

      // An empty result leaves the context untouched.
      if (result.size() > 0)
         context.putMap(result);

      // The file-field count is computed here only if setQueryString has not already done it.
      if(!this.isCalFileCount)
          calFileCount();
      //如果queryString为空且有LimitCondition则说明索要的是原始内容
      if(fieldCount==0 && tempPara.getQueryString().equals("") && !tempPara.getLimitCondition().equals(""))
          fieldCount=originalTemplate.fileLength();//因为输出的数据来源于原始数据中所以字段个数为模板中文件类型个数

      if(fieldCount>0)
      {
         if(um==null)
         {
           um= UserDataManager.getInstance();
           um.setConnection(conn);
         }
         fileFieldValues = um.getBinaryContentState(conn,originalTemplate,tempPara);//得到模板文件型字段目前在数据库中的状态
         // Only the first fieldCount file fields get an entry, each stored as data type 2 holding
         // the HTML from doWithFileField. That HTML is null when the field is not a file control
         // found in fileFieldValues.
         for(int i=0; i<fieldCount; i++)
         {
            String fVariable = originalTemplate.getFileField(i).getFormCtrlName();
            String url = doWithFileField(originalTemplate.getFileField(i),tempPara);
            FieldDataTypeValue dtv =new FieldDataTypeValue();
            dtv.setDataType(2);
            dtv.setValue(url);
            context.put(fVariable,dtv);
         }
        }
   }

   public void setConnection(Connection conn)
   {
     this.conn = conn;
   }

   /**
    * True when the template needs a view connection, has retrieval or before-show work, or
    * setQueryString found file fields.
    */
   public boolean isNeedConnection()
   {
     if(originalTemplate.isNeedViewConn() || isNeedConn)
        return true;
     else
        return false;
   }
   /**
    * Recounts file fields for the new query string, and a positive count marks the connection as
    * needed so file state can be read; a blank query string leaves the earlier count in place.
    */
   public void setQueryString(String queryString)
   {
      tempPara.setQueryString(queryString);

      calFileCount();
			  //有文件字段时需要数据库连接
      if(fieldCount>0)
         this.isNeedConn =true;
   }

   /**
    * Always returns an empty string; output goes through showHTML.
    */
   public String generateHTML(String contextPath){return "";}

   /**
    * showHTML(stream,outPutEncoding)
    * 功    能：原模板内容直接输出流
    * 参    数：输出流(OutputStream);内容输出编码；应用上下文路径
    */
	public void showHTML(OutputStream stream,String outPutEncoding,String contextPath) throws Exception
	{
        // Renders with the template's encoding variable, falling back to the configured content
        // encoding.
        String encoding=originalTemplate.getVariable("encoding");
        if(encoding==null)
          encoding=Configuration.getInstance().getContentEncoding();

        if(executeNode!=null)
   	       executeNode.render(context,stream,encoding);//输出脚本

	   // After rendering, the after-show action (class 4) runs on a fresh context over the main
	   // context's map; its return value is ignored.
	   String actionClass = originalTemplate.getActionClass(4);

      if(actionClass!=null)
      {
        I_TemplateAction afterShowAction = Tools.getTemplateAction(request, actionClass, 4);
        TemplateContext _context= new TemplateContext(request,response,application,tempPara);
        _context.setConn(conn);
        _context.setTemplate(originalTemplate);
        _context.setContextMap(context.getContextMap());

        afterShowAction.execute(_context);
      }
  }

  /**
    * showHTML(writer,outPutEncoding,contextPath)
    * 功    能：原模板内容直接输出流
    * 参    数：输出流(Writer);内容输出编码；应用上下文路径
    */
   public void showHTML(Writer writer,String outPutEncoding,String contextPath) throws Exception
   {
      // Same steps as the stream variant, rendering into a character writer.
      String encoding=originalTemplate.getVariable("encoding");
      if(encoding==null)
        encoding=Configuration.getInstance().getContentEncoding();

      if(executeNode!=null)
   	     executeNode.render(context,writer,encoding);//输出脚本

       String actionClass = originalTemplate.getActionClass(4);

       if(actionClass!=null)
       {
          I_TemplateAction afterShowAction = Tools.getTemplateAction(request, actionClass, 4);
          TemplateContext _context= new TemplateContext(request,response,application,tempPara);
          _context.setConn(conn);
          _context.setTemplate(originalTemplate);
          _context.setContextMap(context.getContextMap());

          afterShowAction.execute(_context);
       }
   }

   /**************************内容处理部分***************************/

   /**
    * 功    能：解析自定义标记和部件
    * 参    数：模板
    */

   private void preDoWithComponent(Template aTemplate,int method) throws Exception
   {
      Vector marks=null;
      ComponentData cd = null;
      CustomMark cm = null;
      // With no custom marks for the current edit type, nothing is collected and the ^B, $B and $H
      // context entries are not set.
      if(!aTemplate.isHaveCustomMark(tempPara.getEditType())) return;

      marks= aTemplate.getCustomMark(tempPara.getEditType());

	  // Method 1 skips the components and the HTML and script entries below.
	  if(method==1)  return;

      if(marks!=null)
      {
         int i;
         ArrayList components = new ArrayList();
         I_Component c = null;

         for(i=0;i<marks.size();i++)
         {
            cm = (CustomMark)marks.get(i);

            if(cm==null) continue;

            // Only marks of type 5 are components. A mark with no matching component data, or
            // component data without a class name, is left out.
            switch(cm.getType())
            {
               case 5:

                  cd =aTemplate.getComponent(cm.getName());
                  if(cd==null) {
                      break;
                  }
                  c = initComponent(cd,cm);
                  Object[] coms ={c, cd,cm};
                  if(c!=null) components.add(coms);
                  break;
               default:
                  break;
            }

         }

         // Components run in a second pass. One whose HTML element starts with $ is instantiated
         // but not run, so its mark gets no value; the element must be non-empty because its first
         // character is read.
         for(i=0;i<components.size();i++)  //处理部件
         {
             Object[]  oo = (Object[])components.get(i);

            	 switch( ((ComponentData)oo[1]).getHtmlElement().charAt(0) )
  	           {
  	                case '$':    break;
  	               default:
  	                    doWithComponent((I_Component)oo[0],(ComponentData)oo[1],(CustomMark)oo[2]);
		   }
         }

      	// The collected validation code becomes the body of other_Valid, which ends by returning
      	// true; code X yields function other_Valid() { X, then return true }.
      	if(validFunction.length()>0)
      	{
         	 validFunction.append("\r\n    return true;\r\n").append("}\r\n");
         	 validFunction.insert(0,"function other_Valid()\r\n{\r\n");
      	}

      }

		    // Context key ^B carries HTML placed before the form and $B HTML after it; $H carries
		    // one script block with the validation function followed by the other scripts.
		    if(addTopHtml.length() > 0)
        	 context.put("^B",addTopHtml.toString());

		    if(addBottomHtml.length() > 0)
        	 context.put("$B",addBottomHtml.toString());

        if(validFunction.length()+otherFunction.length() > 0)
      	 context.put("$H",(new StringBuffer("\r\n<script language=\"JavaScript\">\r\n<!--\r\n").append(validFunction.toString())
         .append(otherFunction.toString()).append("\r\n//-->\r\n</script>\r\n").toString()));
    }

   /**
    * Returns null when the component data has no class name; otherwise loads the class by its
    * trimmed name through a public no-argument constructor and configures it.
    */
   private I_Component initComponent(ComponentData cd,CustomMark cm) throws Exception
   {
        I_Component currComponent=null;
        if(cd.getClassName()!=null)
        {
            //初始化部件
            currComponent = (I_Component)(Class.forName(cd.getClassName().trim()).newInstance());
            currComponent.setTemplatePara(tempPara,null);
            currComponent.setName(cm.getName());
            currComponent.setCnName(cd.getName());
            currComponent.setParameterValues(parameter);

            // The connection is passed only when this parser needs one.
            if(this.isNeedConnection())
               currComponent.setConnection(conn);

            // Attributes are applied with a flag that is the inverse of the configured debug mode.
            if(cd.getAttr()!=null) currComponent.setAttribute(cd.getAttr(), !Configuration.getInstance().isDebug());
        }
        return currComponent;

   }


   /**
    * Stores each component's output in the context under the mark's name: bytes for stream
    * components, view text otherwise. HTML and script fragments are appended to the shared
    * buffers, with CRLF separators around validation code once it is non-empty. Any exception
    * replaces the output with a red error message naming the component and skips its fragments, so
    * the remaining components still run.
    */
   private void doWithComponent(I_Component currComponent,ComponentData cd,CustomMark cm) throws Exception
   {
       //调用部件输出内容
       try
       {
         String outContent= null;

         if(currComponent instanceof I_OutputStream) //输出二进制流
         {
           byte[] outContent_binary = ((I_OutputStream)currComponent).getStream(application,request,response);
           context.put(cm.getName(),outContent_binary);
         }
         else
         {
            outContent = currComponent.doView(application,request,response);
            context.put(cm.getName(),outContent);

         }
         this.addTopHtml.append(currComponent.getTopHtml());
         this.addBottomHtml.append(currComponent.getTailHtml());

        if(validFunction.length()>0)  validFunction.append("\r\n");
        validFunction.append(currComponent.getValidScriptCode());
        if(validFunction.length()>0)  validFunction.append("\r\n");
        otherFunction.append(currComponent.getOtherScriptCode());
       }catch(Exception exp)
        {
              int index = LanguageInfo.getIndex();
              String outContent = new StringBuffer("<font color=\"red\">")
                      .append(LanguageInfo.TEMPLATE_ENGINE[index][0]/*部件运行出错！*/)
                      .append("[<b>").append(cd.getName()).append("</b>]").append(exp.getMessage())
                      .append("</font>").toString();

              context.put(cm.getName(),outContent);
              exp.printStackTrace();//如果出错
         }
    }




  //--------------------------
  /**
   * 功能:判断是否是多表联用附件
   *
   */
  private boolean isMultiTablePara(String queryString,String fieldAlias)
  {
      // True only when every @@-separated condition starts with the field's table alias including
      // the dot. For alias t1.photo the prefix is t1., so t1.id=3@@t1.k=2 matches and
      // t1.id=3@@t2.x=1 does not. An alias without a dot gives an empty prefix that every part
      // matches, and a query string that splits to nothing gives false.
      String[] temp = queryString.split("@@");
      String tabAlias = fieldAlias.substring(0,fieldAlias.indexOf(".")+1);
      boolean isAllMatch=false;
        if(temp.length > 0){
          for(int x=0;x<temp.length;x++){
             if(!temp[x].startsWith(tabAlias)){
                isAllMatch = false;
                break;
             }
             isAllMatch = true;
          }
        }
        return isAllMatch;
  }

  /**
  * 功    能：给二进制文件输入字段的值创建便于访问二进制文件的URL
  * 参    数: field 二进制文件字段
  */
  private String doWithFileField(TemplateField field ,I_TemplatePara tempPara)
  {
     int index = -1;
     String showBinaryUrl = null;
     String myQueryString=null;
     // Uses whichever of the query string and the derived limit condition is not blank, or joins
     // both with @@ when both are set.
     if(StringTools.isBlankStr(tempPara.getQueryString()))                            //如果当前查询条件为空则使用派生条件
          myQueryString=tempPara.getLimitCondition();
     else
     {
        if(StringTools.isBlankStr(tempPara.getLimitCondition()))                      //如果派生条件为空
          myQueryString=tempPara.getQueryString();
        else                                                                         //如果两个条件都不为空则将两条条件结合起来
          myQueryString=new StringBuffer(tempPara.getQueryString()).append("@@").append(tempPara.getLimitCondition()).toString();
        }

   	 // Only a file control whose name appears in fileFieldValues produces output; otherwise null
   	 // is returned.
   	 if(field.getFormCtrlType().equals("file") && (index=getFileIndex(field.getFormCtrlName()))!=-1)
     {
         String url = null;

         // A state starting with $ is a path inside the application: the $ is dropped and the
         // context path prefixed, then the result is URL-encoded, keeping the unencoded URL if
         // encoding fails. This branch reads the servlet request, so it needs one.
         if(fileFieldValues[index][1].startsWith("$"))  //处理模板中的图片
         {
             url = new StringBuffer(request.getContextPath()).append(fileFieldValues[index][1].substring(1)).toString();

             try
             {
                 url =new EngineTools().urlEncoding(url) ;
             }catch(Exception e){}
         }
         else
         {
            // Stored content goes through the binary content page; when the conditions do not all
            // belong to the field's table, ResourceBuilder rewrites the query string first.
            if(!this.isMultiTablePara(myQueryString,field.getFieldAlias()))
            {
               ResourceBuilder rb = new ResourceBuilder();

               myQueryString = rb.getNewQueryString(field,myQueryString);
		    }
		    url = new StringBuffer().append(getShowBinaryContent()).append("?fieldalias=").append(field.getFieldAlias())
                                    .append("&querystring=").append(myQueryString).toString();
         }

         // Use method 2 gives a link plus a checkbox named after the control with _status
         // appended.
         if(field.getUseMethod()=='2' )
         {
                 if(field.getUseMethod()=='2')
                 {
                	 showBinaryUrl = new StringBuffer("<a target=\"_blank\" href=\"").append(url).append("\">\u663e\u793a</a>")
                     .append("<input type=\"checkbox\" value=\"1\" name=\"").append(field.getFormCtrlName()).append("_status\">\u5220\u9664").toString();
                 }

         }
         else if(field.getUseMethod()=='1')
         {
             // Use method 1 shows an image when the state starts with image, or is a $ path to an
             // image file; other files become a link.
             if(fileFieldValues[index][1].startsWith("image") || (fileFieldValues[index][1].startsWith("$") && StringTools.isImageFile(fileFieldValues[index][1])))
             {
               showBinaryUrl = new StringBuffer("<img src=\"").append(url).append("\"").append(showOriginalImage(field.getDisplayStyle())).append(">").toString(); 
             }
             else
             {
            	 // The link text is whatever follows the first CRLF, escaped; abc CRLF report.pdf
            	 // gives report.pdf. Without a CRLF after position 0, a fixed label is used.
            	 int pos=fileFieldValues[index][1].indexOf("\r\n");
            	 String fileName=null;
            	 if(pos>0)
            		 fileName=fileFieldValues[index][1].substring(pos+2);
            	 else    
            	     fileName="\u6587\u4ef6\u4e0b\u8f7d";                 
            	 showBinaryUrl =new StringBuffer("<a target=\"_blank\" href=\"").append(url).append("\"").append(field.getDisplayStyle()).append(">").append(escapeHtmlAttr(fileName)).append("</a>").toString();
             }
         }
     }
     return showBinaryUrl;
  }

  /**
  * 功    能：为二进制文件中的图片增加显示原图功能
  * 参    数: style 照片的样式
  */
	private String showOriginalImage(String style)
  {
    // Blank styles add nothing, not even the click handler. Otherwise cursor:pointer is inserted
    // at the start of a style attribute, matched case-insensitively with spaces allowed around =,
    // so STYLE = "width:80px" becomes style="cursor:pointer;width:80px". A title and an onclick
    // that opens the image source in a new window are then appended.
    if(style==null||style.trim().equals("")) return "";
     style = style.replaceAll("(?i)style(\\s)*=(\\s)*\"","style=\"cursor:pointer;");

     return new StringBuffer(style).append(" title=\"\u70b9\u51fb\u663e\u793a\u539f\u56fe\" onclick=\"window.open(this.src,'_blank')\"").toString();
  }

   private String getShowBinaryContent()
   {
       // Chooses the binary content endpoint from the web server named in configuration, which is
       // read once when the instance is created.
       return isWeblogic ? "showbinarycontent.show":"showbinarycontent.jsp";
   }

   /**
    * Set only by a calFileCount run with a non-blank query string; getResult then skips the count.
    */
   private boolean isCalFileCount=false;
   private void calFileCount()
   {
       TemplateField field = null;
       int fieldCount=0;
       // A blank or null query string leaves both fieldCount and the flag unchanged.
       if(tempPara.getQueryString() ==null||tempPara.getQueryString().trim().length()==0)
       {
          return;
       }

       for(int x=0; x <originalTemplate.fileLength();x++)
       {
         field = originalTemplate.getFileField(x);
         // When viewing (edit type 0), fields of use method 2 are not counted; three file fields
         // with one of method 2 give a count of 2.
         if(tempPara.getEditType() == 0 && field.getUseMethod()=='2')   //如果是查看单据,则原始型字段不需要做处理
             ;
         else
             fieldCount++;
       }
       
       this.fieldCount = fieldCount;
       this.isCalFileCount=true;
   }


   /**
   * 功    能：返回二进制文件字段的索引
   * 参    数: name 二进制文件字段名
   */
   public int getFileIndex(String name)
   {
      // Linear search on column 0 that skips blank names; returns the first matching row, or -1
      // when nothing matches or the table is null or empty.
      int index=-1;
      if(fileFieldValues!=null && fileFieldValues.length>0)
      for(int x=0;x<fileFieldValues.length;x++)
      {
         if(fileFieldValues[x][0]==null ||fileFieldValues[x][0].trim().length()==0)
            continue;
         if(fileFieldValues[x][0].equals(name))
         {
            index=x;
            break;
         }
      }

      return index;
   }

   /**
    * Always reports output type 1.
    */
   @Override
   public int getOutputType() {
	   return 1;
   }
}
