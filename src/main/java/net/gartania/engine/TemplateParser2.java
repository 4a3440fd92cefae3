/*
 * Renders a stored template's bytes to an output stream, replacing embedded custom marks with
 * component output, file-field links, replacement strings and collected HTML and script. init
 * stores the servlet objects and runs doWithHtmlContent, which reads a CRLF-delimited header
 * holding the decimal offset of the body and the mark list, parses that list once per template and
 * edit type, then calls doWithCustomForView to execute components and fill cmpResult. showHTML
 * walks the same marks in order, copying the template bytes between them and writing the stored
 * results. getFileCount returns the count that setQueryString computes, so file state is loaded
 * only when setQueryString ran before init or showHTML.
 */
package net.gartania.engine;

import java.io.OutputStream;
import java.sql.Connection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.gartania.engine.common.I_Component;
import net.gartania.engine.common.I_OutputStream;
import net.gartania.engine.common.I_Parser;
import net.gartania.engine.common.I_TemplatePara;
import net.gartania.engine.common.Tools;
import net.gartania.engine.control.WorkFlowComponent;
import net.gartania.engine.manager.UserDataManager;
import net.sylaria.common.I_TemplateConstant;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

/**
 * 功能：html文件解析器(Design关键词自定义标记解析器）。
 */
public class TemplateParser2  implements  I_Parser {
	/** 一般状态 */
	public final static int QUERY_STATE_NORMAL = 0;
	/** 带有隐藏字段的状态  */
	public final static int QUERY_STATE_HIDDEN = 1;
	/**不包含字段的状态*/
	public final static int QUERY_STATE_NOFIELD = 2; 


	/** 回车换行字节数组,CR LF*/
	private static final byte[] CRLF={13,10};

	/**
	 * Absolute index of the first body byte after the header; doWithHtmlContent sets it, and mark
	 * positions are relative to it.
	 */
	private int startOffset=0 ;                         //模板的开始位置
	private byte[] content =null;                       //模板二进制内容
	private I_TemplatePara tempPara = null;             //模板参数
	private Template originalTemplate=null;             //模板信息的快照
	private ServletContext application;
    private HttpServletRequest request;
    private HttpServletResponse response;
	/**
	 * Scan position used by compareByte; doWithHtmlContent moves it across the header.
	 */
	private int pointer=0;                              // 模板二进制内容的当前位置
	/**
	 * Exclusive end of the body; for edit access with edit type 1 it comes from
	 * tempPara.getPosition() instead of the content length.
	 */
	private int tail=0 ;                                // 模板二进制内容的末尾
	private Connection conn = null;
	
    /** 是否已经初始化 */
	private boolean isInit = false;
	/**
	 * Validation and other script code from every executed component accumulates in these buffers,
	 * and top and tail HTML in the two that follow; showHTML writes them at mark types 3, 1 and 2.
	 */
	private StringBuffer validFunction = new StringBuffer();
	private StringBuffer otherFunction = new StringBuffer();
	private StringBuffer addTopHtml = new StringBuffer();
	private StringBuffer addBottomHtml = new StringBuffer();
    /**
     * One row per file field: column 0 is the form control name, column 1 a state string, where a
     * leading "$" marks a direct URL and a leading "image" marks an image.
     */
    private String[][] fileFieldValues=null;     //文件字段名称-文件状态数组
	private UserDataManager um = null;          //用户数据管理器类
	/**
	 * Stays zero until setQueryString runs calFileCount.
	 */
	private int fieldCount=0;                   //文件域的数目
	private boolean isNeedConn = false;         //是否需要数据库连接

    /** 是否是weblogic */
    private boolean isWeblogic = Configuration.getInstance().getWebServer().equalsIgnoreCase("weblogic");

    //部件执行结果数组
     private Object[][] cmpResult=null;
	

     /**
      * Builds the template parameters and stamps them with the given edit type, which selects the
      * mark list and how the body range is computed.
      */
     TemplateParser2(Template aTemplate,int editType)
	{
        originalTemplate =aTemplate;
        tempPara =_getTemplatePara(aTemplate);
        tempPara.setEditType(editType);
	}

	
	TemplateParser2(Template aTemplate)
	{
		originalTemplate =aTemplate;
		tempPara =_getTemplatePara(aTemplate);
		
	}
	
   
    //得到模版参数 
	public I_TemplatePara getTemplatePara() {
		return tempPara;
	}

	/**
	 * The map passed here is ignored.
	 */
	public void setParameter(HashMap parameter)
	{
		
	}
	
	//得到模板参数 
	private I_TemplatePara _getTemplatePara(Template aTemplate) {
		return Tools.getTemplatePara(aTemplate, false);
	}

	/**
	 * 初始化Application、Request、Response
	 * @param application
	 * @param request
	 * @param response
	 * @param method
	 * @throws Exception
	 */
    public void init(ServletContext application, HttpServletRequest request, HttpServletResponse response,int method) throws Exception {
		this.application = application;
		this.request = request;
		this.response = response;
		// showHTML checks only this flag, so it is set before the header is parsed.
		isInit = true;
        // A method value of 1 makes doWithCustomForView skip component execution; 0 also lets
        // components receive the connection.
        doWithHtmlContent(method);  //得到相应的模板信息
	}

	public void setConnection(Connection conn )
	{
		this.conn = conn;
			
	}
	
	public boolean  isNeedConnection()
	{
		// A connection is needed when the template asks for one on view or when setQueryString
		// found file fields.
		if(!(originalTemplate.isNeedViewConn())&&!isNeedConn)
		{
			return false;
		}
		return true;
	}
	
	//设置查询串
	public void  setQueryString(String queryString)
	{
		tempPara.setQueryString(queryString); 
	  	// Counting file fields first decides whether file state must be read from the database
	  	// later.
	  	calFileCount();
		if(getFileCount()>0)
		   isNeedConn = true;
		
	}
	
	/**
	 * Returns an empty string; rendering goes through showHTML.
	 */
	public String generateHTML(String contextPath) 
	{
		return "";                      
	}
	

	/**输出显示内容
	 * @param stream 用来输出的流
	 * @param outPutEncoding 字符集编码
     * @param contextPath  上下文路径
     * @throws Exception
	 */
	public void showHTML(OutputStream stream,String outPutEncoding, String contextPath) throws Exception  
	{
     Vector marks = null ;
	 ComponentData cd = null ;
	 CustomMark cm = null ;
     // startPos and length cover the body from startOffset to tail; the trailing write uses
     // startPos + length, which equals tail.
     int startPos = startOffset ;
     int preStart = this.startOffset ;
     int length = tail - this.startOffset ;
     int start  =0;
     int end = 0 ;
     TemplateField field = null ;
     String fieldValue=null;
     Template aTemplate = originalTemplate ;
     int index = 0;
	   
		// The fixed message is written with println, which needs the stream to be a
		// ServletOutputStream.
		if (!isInit) {
			((ServletOutputStream) stream).println("\u8bf7\u5148\u8fdb\u884c\u521d\u59cb\u5316");
			return;
		}


		// With no marks for this edit type, the body is copied unchanged.
		if(!aTemplate.isHaveCustomMark(tempPara.getEditType())) //没有标记


        {
           
            stream.write(content,startPos,length) ;
            return;
        }
	  
		//如果有用户文件状态数据
		if(getFileCount()>0)
		{
			// Loads file states so that mark type 4 can find each file field's row.
			um = UserDataManager.getInstance();
			um.setConnection(conn);
			fileFieldValues=um.getBinaryContentState(conn,originalTemplate,tempPara);
		}
	  
	  
		marks=aTemplate.getCustomMark(tempPara.getEditType());                      //得到自定标记数组
	  
		if(marks != null)
		{
			for (int i =0;i<marks.size();i++)
			{
				cm =(CustomMark) marks.get(i);                                              //取得自定标记

				if (cm == null) continue ;                                                  //自定标记为空,跳下一个自定标记

				start=cm.getStartPosition();
				end = cm.getEndPosition();

			 // Marks shorter than two bytes are skipped without advancing preStart, so their bytes
			 // are written along with the next gap.
			 if (start>=(end -1)) continue ;                                            //标记长度不足,跳下一个自定标记

			 // Converts to absolute offsets; for example a mark at 10..25 with startPos 120 covers
			 // bytes 130..145.
			 start += startPos ;                                                         //相对位置转化为绝对位置

			 end += startPos ;

			
              // Copies the template bytes between the end of the previous mark and the start of
              // this one.
              stream.write(content,preStart,start-preStart);
             
			 switch(cm.getType())
			   {
				case  1:                                                                 //顶部附加内容

					if ( addTopHtml.length()> 0)
					{

						stream.write(addTopHtml.toString().getBytes(outPutEncoding) );
					}
					
                     // The mark's own bytes are written after the collected top HTML, so that HTML
                     // lands just before the mark text.
                     stream.write(content, cm.getStartPosition() + startPos, cm.getEndPosition() - cm.getStartPosition());
                   
					break ;

				case 2 :                                                                 //底部附加内容


					if (addBottomHtml.length() > 0)
					{
						stream.write(addBottomHtml.toString().getBytes(outPutEncoding) );
					}
					stream.write(content, cm.getStartPosition() + startPos, cm.getEndPosition() - cm.getStartPosition());
                   break ;


				case 3 :                                                                 //脚本附加内容

				  // validFunction was already wrapped into a function by doWithCustomForView, so
				  // this emits one script block with it and the other script code.
				  if ((validFunction.length() + otherFunction.length()) > 0 )
				  {
                    
                     stream.write(new StringBuffer("\r\n<script language=\"JavaScript\">\r\n<!--\r\n")               
							              .append(validFunction.toString()).append(otherFunction.toString()).append("\r\n//-->\r\n</script>\r\n").toString().getBytes( outPutEncoding) );             
				  }
                    stream.write(content, cm.getStartPosition()+startPos, cm.getEndPosition() - cm.getStartPosition());
                    
				  break ;


				case 4 :                                                                 //插入字段

					field=aTemplate.getFieldByName(cm.getName(), true);

					// Skipping with continue leaves preStart unchanged, so the unmatched mark's
					// bytes are written with the next gap.
					if (field == null ) continue ;                     //字段为空,跳下一个自定标记
                                     
                    // Only file fields with a file-state row produce markup; other fields give
                    // null.
                    fieldValue = doWithTemplateField(field,tempPara.getQueryString()) ;

                                      //得到字段值
					if (!StringTools.isBlankStr(fieldValue))
						stream.write(fieldValue.getBytes( outPutEncoding) );
					
				  break ;


				case 5 :                                                                 //插入部件

				cd =aTemplate.getComponent(cm.getName());                  //得到自定标记对应的部件
                                    
                 // As with fields, a missing component leaves the mark's bytes in the output.
                 if (cd ==null) continue ;                                 //部件为空,跳下一个自定标记
                 
                 
				 // index counts type 5 and 7 marks in the order doWithCustomForView stored them,
				 // which makes the direct row lookup hit; otherwise getCmpResult searches by name.
				 Object tempOut = getCmpResult(cm.getName(),index); //获得部件执行结果
                 
				
				 // Strings are encoded with the output charset, byte arrays are written raw, and
				 // any other result type writes nothing.
				 if(tempOut != null)
                     if (tempOut instanceof String)
                        stream.write(((String)tempOut).getBytes(outPutEncoding));    //输出部件结果
                     else if (tempOut instanceof byte[])
                        stream.write((byte[]) tempOut);                              //输出部件结果
                 index ++;

				 break ;
                 
				case 7:                                                                  //替换标记

					// Replacement results are keyed by the mark's start position in decimal, the
					// same key doWithCustomForView stored.
					if(!StringTools.isBlankStr((String)getCmpResult(new StringBuffer().append(cm.getStartPosition()).toString(), index)))
			        {
                        stream.write(((String)getCmpResult(new StringBuffer().append(cm.getStartPosition()).toString(), index)).getBytes(outPutEncoding)); 
                        
			        }
                    index ++;
		            
		           break;

             default:
		  		break;
     		 }

			//跳下一次循环
            preStart=end;
		}
	  }
      // After the loop start holds the last examined mark's absolute start, and a negative value
      // makes this throw an exception with a fixed message.
      if (start < 0 )
        {
         throw new Exception("\u6a21\u677f\u683c\u5f0f\u9519\u8bef\uff0c\u6a21\u677f\u5185\u5bb9\u53ef\u80fd\u88ab\u5f3a\u5236\u4fee\u6539");
        }

     // Writes the remainder of the body, from the end of the last handled mark up to tail.
     if (end>start)
     {

         stream.write ( content , preStart, startPos + length -preStart );
     }
	}


     

     /**
      * 设置查询串参数。（仅对加入工作流部件设置查询串）。
      * @param wf--WorkFlowComponent 工作流部件
      */
     private void setQueryStringIncWorkFlow(WorkFlowComponent wf)
     {

         String wfQueryString = null;
         if (wfQueryString != null && queryStringIndex != -1)
         {
             tempPara.setQueryString(wfQueryString);
             cmpResult[queryStringIndex][1] = new StringBuffer(String.valueOf(wfQueryString)).append(otherQueryString.toString()).toString();
         }
     }

     /**
      * 组合成要替换的新串。
      * @param sb--StringBuffer 拼串器
      * @param strContextPath--String 程序上下文
      * @return String replacement 新串
      */
     private String getReplacement(CustomMark cm,StringBuffer sb, String strContextPath,int index) throws Exception
     {


         // Converts the mark's relative start to an absolute index in content.
         int startPos = cm.getStartPosition() + startOffset;                             //标记起始位置
         int length = cm.getEndPosition() - cm.getStartPosition();         //标记的长度



         // Compares the mark's bytes with three fixed byte patterns; the first match picks the
         // replacement.
         if (compareTwoBytes(content, startPos, length,I_TemplateConstant.BYTES_REPLACE_ITEM_QUERYSTRING))
         {
             // Records which cmpResult row holds the query-string replacement, for
             // setQueryStringIncWorkFlow; the result is the query string followed by the collected
             // other parameters.
             queryStringIndex =index;
             return new StringBuffer(String.valueOf(tempPara.getQueryString())).append(sb.toString()).toString();
         }
         else if (compareTwoBytes(content, startPos, length,I_TemplateConstant.BYTES_ADDITIONAL_FORM_ELEMENT))
         {
             return getAddFormElement();
         }
         else if (compareTwoBytes(content, startPos, length,I_TemplateConstant.BYTES_REPLACE_CONTEXT_PAHT))
         {
             return strContextPath;
         }

         else
         {
             // An unrecognised replacement mark throws, and the exception passes up through
             // doWithCustomForView and init.
             throw new Exception("\u9519\u8bef\u7684\u66ff\u6362\u6807\u8bb0");
         }

     }

  
     /**
      * 比较两个byte[]是否相等。
      * @param desc--byte[] 原byte
      * @param startPos--int 比较起始位置
      * @param length--int   比较的长度
      * @param target--byte[]  目标byte
      * @return boolean  长度相等且值相等为true,其他为false
      */
     private boolean compareTwoBytes(byte[] desc, int startPos, int length, byte[] target)
     {
         boolean isMatch = true;
         // Different lengths never match; equal lengths are compared byte by byte from startPos.
         if (desc == null || target == null || length != target.length)
         {
             return false;
         }
         for (int i = 0; i < length; i++)
         {
             if (desc[startPos + i] != target[i])
             {
                 isMatch = false;
                 break;
             }
         }
         return isMatch;

     }

     /**
      * 添加行权限请求参数的隐藏表单元素
      * @return 隐藏表单元素的html
      */
     private String getAddFormElement()
     {
         String[] arrTemp = null;
         StringBuffer buf = new StringBuffer();

         // Hidden inputs are produced only for access method 'q' with a non-blank row-right
         // parameter list.
         if (originalTemplate.getAccessMethod() != 'q' ||

            StringTools.isBlankStr(originalTemplate.getRowRightReqParas())
            )                                                        //非查询访问方式或没有行权限请求参数

         {
             return "";
         }

         // The list is CRLF-separated; for "a\r\nb" two hidden inputs named and id'd a and b are
         // built, each valued with that request parameter, escaped.
         arrTemp = originalTemplate.getRowRightReqParas().split("\r\n");
         for (int i = 0; i < arrTemp.length; i++)
         {
             buf.append(new StringBuffer("<input type=\"hidden\" name=\"").append(arrTemp[i])
                 .append("\" id=\"").append(arrTemp[i]).append("\" value=\"").append(escapeHtml(StringTools.ifNull(request.getParameter(arrTemp[i])))).append("\">").toString());
         }
         return buf.toString();
     }

     /**
      * 对html属性值进行转义
      * @param value 原始值
      * @return 转义后的值
      */
     private static String escapeHtml(String value)
     {
         // Null passes through unchanged.
         if (value == null)
         {
             return value;
         }
         StringBuffer buf = new StringBuffer();
         for (int i = 0; i < value.length(); i++)
         {
             char c = value.charAt(i);
             // Replaces five characters with entities; for example a"b<c becomes a&quot;b&lt;c.
             switch (c)
             {
                 case '&': buf.append("&amp;"); break;
                 case '<': buf.append("&lt;"); break;
                 case '>': buf.append("&gt;"); break;
                 case '"': buf.append("&quot;"); break;
                 case '\'': buf.append("&#39;"); break;
                 default: buf.append(c);
             }
         }
         return buf.toString();
     }

    /**
     * Request parameters appended as &name=value pairs, filled by doWithCustomForView and appended
     * to the query-string replacement.
     */
    private StringBuffer otherQueryString = new StringBuffer();
    /**
     * Row of cmpResult holding the query-string replacement, or -1 if no such mark was found.
     */
    private int queryStringIndex = -1;

    /**
     * 处理自定标记：执行部件并计算替换标记的内容。
     * @param aTemplate Template
     * @param startPos 模板内容的开始位置
     * @param length 模板内容的长度
     * @param method 部件处理方式
     * @throws Exception 异常
     */
     private void doWithCustomForView(Template aTemplate, int startPos,int length,int method) throws Exception
     {

         Vector marks = null;
         ComponentData cd = null;
         CustomMark cm = null;
         int index = 0; //数组下标

         // Guarantees a trailing slash: "/app" becomes "/app/", while a path already ending in "/"
         // is only trimmed.
         String contextPath = request.getContextPath(); //取得上下文路径 如： /yb
         String strContextPath = contextPath.endsWith("/") ? contextPath.trim() : new StringBuffer(contextPath.trim()).append("/").toString();



         if (!aTemplate.isHaveCustomMark(tempPara.getEditType())) //没有标记
         {
             return;
         }

         //如果有用户文件状态数据
         if (getFileCount() > 0)
         {
             um = UserDataManager.getInstance();
             um.setConnection(conn);
             fileFieldValues = um.getBinaryContentState(conn, originalTemplate, tempPara);
         }

         marks = aTemplate.getCustomMark(tempPara.getEditType()); //得到自定标记数组

         // Every request parameter except temp_Id, querystring and edittype is appended escaped;
         // with a=1 and b=x&y this adds &a=1&b=x&amp;y.
         Enumeration _enum = request.getParameterNames();
         while (_enum.hasMoreElements())
         {
             String pName = (String) _enum.nextElement();
             if(!pName.equals("temp_Id")&&!pName.equals("querystring")&&!pName.equals("edittype"))
             { otherQueryString.append(new StringBuffer("&").append(escapeHtml(pName)).append("=").append(escapeHtml(request.getParameter(pName))));}
         }
        
         if (marks != null)
         {
			 // One row per mark, although only type 5 and 7 marks fill rows; unused rows keep null
			 // keys, which getCmpResult skips.
			 cmpResult = new Object[marks.size()][2];

             for (int i = 0; i < marks.size(); i++)
             {
                 cm = (CustomMark) marks.get(i); //取得自定标记

                 if (cm == null)
                 {
                     continue; //自定标记为空,跳下一个自定标记
                 }

                 switch (cm.getType())
                 {

                     case 5: //插入部件
                         cd = aTemplate.getComponent(cm.getName()); //得到自定标记对应的部件
                         // Method 1 leaves component marks without results, so showHTML writes
                         // nothing for them.
                         if (cd == null || (method == 1))
                         {
                             continue; //部件为空或不执行部件,跳下一个自定标记
                         }
                         doWithComponent(cd, cm, method, index);               //部件标记处理

                         index ++;

                         break;

                     case 7: //替换标记
					        
						    // Keyed by start position because replacement marks are identified by
						    // where they sit, not by a name.
						    cmpResult[index][0] = new StringBuffer().append(cm.getStartPosition()).toString();
 	                     	cmpResult[index][1] = getReplacement(cm,otherQueryString, strContextPath,index);
							index ++;
					      break;
				 default :
						break;
                 }
             }

            // Wraps the validation code once, after every component has added its part, into a
            // function other_Valid that ends by returning true.
            if (validFunction.length()>0)                               //有验证函数
  	          {
                validFunction.append(new StringBuffer("\r\n    return true;\r\n}\r\n")); //添加函数结束标记
                validFunction.insert(0,new StringBuffer("function other_Valid()\r\n{\r\n"));                //添加函数头部标记
	          }
         }
     }
     
    /**添加部件标记处理
     * @param cd  ComponentData
     * @param cm  CustomMark
     * @param method int
     * @param index 部件结果数组下标
     * @throws Exception
     */
    private void doWithComponent(ComponentData cd, CustomMark cm, int method,int index)throws Exception


    {
        I_Component currComponent = null;

        if (cd.getClassName() != null)
        {

            // Instantiates the component by reflection from its trimmed class name; failures here
            // are outside the try below and propagate to the caller.
            currComponent = (I_Component) Class.forName(cd.getClassName().trim()).newInstance();

            currComponent.setTemplatePara(tempPara, null);

            currComponent.setName(cm.getName());
            currComponent.setCnName(cd.getName()); //部件名

            // The connection is passed only when one is needed and the method is 0.
            if (isNeedConnection() && method == 0)   //需要数据库连接
                currComponent.setConnection(conn);

            if (cd.getAttr() != null)
            {
                // The second argument is the inverse of the configured debug flag.
                currComponent.setAttribute(cd.getAttr(), !(Configuration.getInstance().isDebug()));
                //添加跟踪类属性，非调试模式下才记录跟踪相关信息
            }

            try
            {
				// The key is stored before execution, so a failing component still has a row that
				// showHTML finds, carrying the error HTML.
				cmpResult[index][0] = cm.getName();
		    	// Components implementing I_OutputStream supply their result through getStream;
		    	// all others through doView.
		    	if (currComponent instanceof I_OutputStream)
		    	{      
				   cmpResult[index][1]  = ((I_OutputStream) currComponent).getStream(application, request, response); 	  
		    	}
		    	else
		    	{
		    	   cmpResult[index][1]  = currComponent.doView(application, request, response);  
		    	}
				
                addTopHtml.append(currComponent.getTopHtml());


                addBottomHtml.append(currComponent.getTailHtml());
                // A CRLF is appended before and after each component's validation code only when
                // the buffer is already non-empty, keeping the scripts on separate lines.
                if(validFunction.length()>0)                         //有验证函数

			        validFunction.append("\r\n");

				validFunction.append(currComponent.getValidScriptCode());

				if(validFunction.length()>0)                        //有验证函数

					validFunction.append("\r\n");


				//****** 其他脚本 ******
				otherFunction.append(currComponent.getOtherScriptCode());

            } catch (Exception exp)
			{

				// The failure becomes red inline HTML with the component name and exception
				// message, so the page still renders.
				cmpResult[index][1] = new StringBuffer("<font color=\"red\">\u90e8\u4ef6[<b>").append(cd.getName()).append("</b>]\u6267\u884c\u9519\u8bef\uff01\u9519\u8bef\u4fe1\u606f\uff1a").append(exp.getMessage()).append("</font>").toString();
                exp.printStackTrace();

            }
            
            // Workflow components in edit type 1 have the query-string replacement row handed to
            // setQueryStringIncWorkFlow.
            if(currComponent instanceof WorkFlowComponent &&
            		  tempPara.getEditType() == 1)
            	{
            		setQueryStringIncWorkFlow((WorkFlowComponent)currComponent);                        //重新整理查询串
            	}

        }

    }

    /**
     * 判断组合查询参数值是否在同一张表内。
     * @param queryString：查询参数串
     * @param fieldAlias：字段别名
     * @return
     */

    private boolean isMultiTablePara(String queryString,String fieldAlias)
    {
    	// Checks whether every "@@"-separated condition starts with the field's table alias
    	// prefix; for alias t1.name the prefix is "t1.", so "t1.id=3@@t1.k=2" gives true and
    	// "t1.id=3@@t2.k=2" gives false.
    	String[] temp = queryString.split("@@");
    	// Without a dot the prefix is empty, so every condition matches.
    	String tabAlias = fieldAlias.substring(0,fieldAlias.indexOf(".")+1);
    	   	
    	boolean isAllMatch = false;
    	
    	// An empty split result, as for the string "@@", gives false.
    	if(temp.length>0)
    	{
    		
    		for(int x=0;x<temp.length;x++)
    		{
    			if(!temp[x].startsWith(tabAlias))
    			{
    				isAllMatch = false;
    				return isAllMatch;
    				
    			}
    			else
    			{
    				isAllMatch = true;
    			}
    		}
    		return isAllMatch;
    		
    	}
    	else
        	return isAllMatch;
    }

    

/**
 *
 * @param field --TemplateField 字段类
 * @param queryString 查询串
 * @return String --文件字段的显示html
 */
    private String doWithTemplateField(TemplateField field,String queryString) {

        int index = -1;
        String showBinaryUrl = null;  
        String myQueryString = queryString;

        // Only "file" form controls with a file-state row produce markup; every other case returns
        // null.
        if (field.getFormCtrlType().equals("file") &&
            (index = getFileIndex(field.getFormCtrlName())) != -1)
        {

            String url = null;
            // A "$" state holds the URL itself after the dollar sign.
            if (fileFieldValues[index][1].startsWith("$"))
            {
                url = fileFieldValues[index][1].substring(1);
            }
            else
            {
            	// When the conditions span other table aliases, ResourceBuilder builds a query
            	// string for this field's table.
            	if(!isMultiTablePara(queryString,field.getFieldAlias()))
            	{
            		myQueryString = (new ResourceBuilder()).getNewQueryString(field, queryString);
            	}
                // Builds a URL to the binary-content page with the field alias and query string as
                // parameters.
                url = new StringBuffer(getShowBinaryContent()).append("?fieldalias=").append(field.getFieldAlias()).

                    append("&querystring=").append(myQueryString).toString();
            }

            // Use method '2' gives a show link plus a delete checkbox named after the control with
            // a "_status" suffix and value 1; method '1' gives an image or download link; any
            // other method returns null.
            if (field.getUseMethod() == '2')
            {
                showBinaryUrl =
                    new StringBuffer("<a target=\"_blank\" href=\"").append(url).append("\">\u663e\u793a</a>")
                    .append("<input type=\"checkbox\" value=\"1\" name=\"").append(field.getFormCtrlName()).append("_status\">\u5220\u9664").
                    toString();
            }
            else if (field.getUseMethod() == '1')
            {
                // Shown as an image when the state starts with "image" or is a "$" path that
                // StringTools reports as an image file.
                if (fileFieldValues[index][1].startsWith("image") ||
                    (fileFieldValues[index][1].startsWith("$") &&

                     StringTools.isImageFile(fileFieldValues[index][1])))
                {
                    showBinaryUrl = new StringBuffer("<img src=\"").append(url).append("\"").
                        append(field.getDisplayStyle()).append(">").
                        toString();
                } else
                {
                    showBinaryUrl =
                        new StringBuffer("<a target=\"_blank\" href=\"").append(url).append("\"").

                        append(field.getDisplayStyle()).append(">\u6587\u4ef6\u4e0b\u8f7d</a>").toString();
                }
            }
        }

        return showBinaryUrl;
    }

	
	private  String getShowBinaryContent()
	{
		// Picks the page extension from the configured server name.
		if(isWeblogic)
				return "showbinarycontent.show";
		else
				return  "showbinarycontent.jsp";
	}
	


	//对模版的注解内容分析，并存放自定义标记的链表。

    private void doWithHtmlContent(int method) throws Exception {

        int endPos = 0;
        int markStartPos = 0;
        int markEndPos = 0;
        int intOffset = 0;
        String customMark = null;

        content = originalTemplate.getBinaryContent();

        // For edit access, edit type 1 uses the region from 0 to the parameter's position; any
        // other type starts at the template's position and runs to the end of the content.
        if (originalTemplate.getAccessMethod() == 'e') {
            if (tempPara.getEditType() == 1) {
                tail = tempPara.getPosition();
                intOffset = 0;
            } else {
                pointer = originalTemplate.getPosition();
                tail = content.length;
                intOffset = pointer;
            }
        } else {
            pointer = 0;
            tail = content.length;
            intOffset = pointer;

        }


        try {

            // The header is two CRLFs with the decimal body offset between them; a missing CRLF
            // returns at once, skipping doWithCustomForView, so cmpResult stays null and every
            // lookup gives "".
            if (!compareByte(CRLF)) //首回车标记 ,无模板注解
                return;

            // pointer sits on the first CR; incrementing and adding CRLF.length - 1 puts
            // startOffset on the byte after that CRLF, where the digits begin.
            startOffset = ++pointer + CRLF.length - 1;

            if (!compareByte(CRLF)) //尾回车标记,无模板注解
                return;

            endPos = pointer; //尾回车标记的起始,

            if (endPos > startOffset) {
                markStartPos = endPos + CRLF.length; //标注真实位置的开始位


                // The digits between the two CRLFs form the body offset, relative to intOffset;
                // for digits "120" and intOffset 0, the body starts at 120.
                startOffset = getIntegerValue(startOffset, endPos - 1);
                startOffset = intOffset + startOffset;

                // The mark list runs from after the second CRLF to two bytes before the body,
                // excluding the CRLF that precedes it.
                markEndPos = startOffset - 2; //  \r\n前二个字节

                if (!originalTemplate.isHaveCustomMark(tempPara.getEditType())) {
                    if (markEndPos > markStartPos) { //标注长度大于零
                        customMark = new String(content, markStartPos, markEndPos - markStartPos, "GBK");
                    }

                    if (customMark != null && !customMark.trim().equals("")) //非空转换成标注
                    {
                        // Locking the shared template and rechecking inside setCustomMark keeps
                        // concurrent parsers from both installing a mark list.
                        synchronized (originalTemplate) {
                            setCustomMark(customMark, originalTemplate, tempPara.getEditType()); //处理标注

                        }
                    }
                }
            }

        } catch (Exception ex) {
            // Parsing errors are printed and swallowed, and components still run with whatever
            // startOffset was reached.
            ex.printStackTrace();
        }

        doWithCustomForView(originalTemplate, startOffset, tail - startOffset,method);
    }


    /**得到整数值
     * @param startPos 起始位置
     * @param endPos   结束位置
     * @return int 整数值
     */
    private int getIntegerValue(int startPos,int endPos)

    {
    	int value=0;

    	// Reads decimal digits from right to left; bytes '1','2','0' give 0*1 + 2*10 + 1*100 =
    	// 120.
    	for(int i=endPos;i>=startPos;i--)

    		value += (content[i] - '0') * (int)Math.pow(10,endPos-i);

    	return value;

    }

    /**设置自定标记
     * @param customMark 自定标记描述字符串, 如：0106/0183/t：
     * @param _template 模板
     * @param _editType 编辑类型
     */
    private void setCustomMark(String customMark,Template _template, int _editType) {

      if(_template.isHaveCustomMark(_editType))         //如果全局模板中已经存在标记则返回

		  return  ;

      // Each CRLF-separated line reads start/end/xxname; for "0106/0183/05abc" the mark covers
      // 106..183 and is named "abc", and the whole third part goes to setType.
      String[] arrCustomMark=customMark.split("\r\n"); //自定义标记数组

      String[] subValues=null;                //子值数组


      Vector vt=new Vector();

      for(int i=0;i< arrCustomMark.length; i++)

      {

			subValues= arrCustomMark[i].split("/");

			CustomMark cm = new CustomMark();

	        // A line without three slash parts or with non-numeric positions throws, and
	        // doWithHtmlContent prints and ignores the exception.
	        cm.setStartPosition(Integer.parseInt(subValues[0],10));

            cm.setEndPosition(Integer.parseInt(subValues[1],10));

		    cm.setName(subValues[2].substring(2));
		    
		    cm.setType(subValues[2]);
		    
			vt.add(cm);

	  }

	  // The only call passes originalTemplate as _template, so the list is stored on that same
	  // template.
	  if(vt.size()>0)

            originalTemplate.setCustomMark(vt, _editType);         //设置附加标记链表

  }

	/**得到部件输出的文本
     * @param id 自定标记的标志
     * @param index 部件结果数组下标
	 * @return 二进制文件或文本
	 */
 private Object  getCmpResult(String  id,int index )
 {
	 // Tries the row at the expected index first, then searches all rows by key; a missing key or
	 // no results gives "".
	 if(cmpResult != null && index < cmpResult.length)
	 {
	    if(cmpResult[index][0]!=null&&cmpResult[index][0].equals(id))
	    {
		  return cmpResult[index][1];
		
	     }
		
		 else
		 {
		  
		  for(int i=0;i< cmpResult.length; i++)
		  {
			  if(cmpResult[i][0]!=null&&cmpResult[i][0].equals(id))
			  {
				 return cmpResult[i][1] ;
			  }
		  }
			return "";
		 }
	  	  
	 }
	 else
	 {
		 return "";
	 }
  
}

   /**在模板内容中从当前位置查找目标字节数组
     * @param target 目标字节数组
     * @return 是否找到
     */
    private boolean compareByte(byte[] target) {
 
        boolean isMatch = true;

        // Positions from pointer up to tail - target.length - 1 are tried, leaving pointer on the
        // first byte of a match.
        if (content == null || target == null || (tail - pointer) < target.length) {
                      return false;
                    }

                    while (pointer < (tail - target.length)) {
                      if (content[pointer] == target[0]) {
                        isMatch = true;
                        for (int i = 1; i < target.length; i++) {
                          if (content[pointer + i] != target[i]) {
                            isMatch = false;
                            break;
                          }
                        }
                        if (isMatch) {
                          return isMatch;
                        }
                      }
                      pointer++;
                    }
                    return isMatch;

                  }



	/**取得文件域数目
     * @return int
     */
   private  int  getFileCount()
   {
	   
	   return fieldCount;
   }

    //计算文件域数目
   private void calFileCount()
   {
      TemplateField field= null;
	  // The local count shadows the field and is copied to it at the end; a blank query string
	  // returns early and keeps the previous count.
	  int fieldCount=0;
	  
	  if(tempPara.getQueryString()==null||tempPara.getQueryString().trim().length()==0)
	  {
	  	return;

	   }	
	   else
	   {

		   for(int x=0;x< originalTemplate.fileLength();x++)
		   {
			   field=originalTemplate.getFileField(x);
            
               // In edit type 0, fields with use method '2' are not counted.
               if (tempPara.getEditType() == 0 &&	
				 field.getUseMethod()=='2')	
					continue;


			   fieldCount++;
		   }
	   }
	   this.fieldCount=fieldCount;
   }

	//得到文件状态的索引位置
    public int getFileIndex(String name)
    {
		// Returns the first row whose non-blank name equals the given name, or -1 when file state
		// is absent or empty.
		int index=-1;

		if(fileFieldValues!=null&&fileFieldValues.length>0)
		{
		  for(int x=0;x<fileFieldValues.length;x++)
		  {
		  	if(fileFieldValues[x][0]!=null&&
		  		  fileFieldValues[x][0].trim().length()!=0&&
		  		  fileFieldValues[x][0].equals(name))
		  	{
				index=x;
		  		break;
		  	   }
		   }
		}
		return index;
   }



	/**
	 * 得到输出类型
	 * @return int
	 */
	public int getOutputType() {
		// Always reports output type 1.
		return 1;
	}

}
