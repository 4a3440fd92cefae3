/*
 * Renders a form component that lists Office documents grouped under a parent GUID held in a
 * template field, and adds links to create Word or Excel documents or upload a file when the user
 * may edit. doView works out the access right, reads or generates the parent GUID, and publishes
 * the link HTML. When a GUID was already saved, it queries OfficeControl_sys and renders the rows
 * through a cached data list HTML unit; getFormatValue turns the title and operation columns into
 * links. doPost marks the current user's documents with FileStatus '1' while workflow steps
 * remain. The compile hooks check that the linked field exists and emit the script include once
 * per form.
 */
package net.gartania.engine.control;

import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.gartania.call.CommonDataProcess;
import net.gartania.call.eo.DataLineObject;
import net.gartania.call.eo.FieldDataObject;
import net.gartania.engine.FieldDataTypeValue;
import net.gartania.engine.Template;
import net.gartania.engine.TemplateField;
import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.common.BaseComponent;
import net.gartania.engine.common.I_Compile;
import net.gartania.engine.compile.CompileMediator;
import net.gartania.engine.node.DataListHtmlUnit;
import net.gartania.engine.node.NodeUnit;
import net.sylaria.common.Operator;
import net.sylaria.common.PageObjectBean;
import net.sylaria.common.upload.UpRequest;
import net.sylaria.util.GUID;
import net.sylaria.util.StringTools;

public class OfficeControl extends BaseComponent implements I_Compile
{
  //序号 名称 字段名称 类型
  public static final String OFFICE_FIELD[][]={
  	    {"1","文档名称","DocumentTitle","Varchar(255)"},
  	    {"2","文件大小","DocumentFileSize","Varchar(255)"},
  	    {"3","上传人","UserId","Varchar(30)"},
  	    {"4","上传时间","SubmitTime","LongDate"},
  	    {"5","操作","'1'","Varchar(50)"}
  };

  private String mguid = null;
  private int unitId = -1;
  private String method = null;
  /**
   * Set by doView: 1 means display (显示) and 2 means edit (编辑). Anything else, including 0, hides
   * the create and upload links.
   */
  private int accessRight = 0;//控件的使用权限
  private String listView = null;
  private String dateFormat=null;
  /**
   * Number of listView columns, set by getResult. showResultByUnit renders only row values whose
   * index is below it.
   */
  private int fieldCount=0;

  /**
   * method defaults to "0" when blank, and unitId stays -1 unless the attribute is an integer.
   * When an upload is present, upRequest is kept so getRequestValue reads parameters from it.
   */
  protected void doInitAttribute(String attrs) throws Exception
  {
    mguid = getAttribute("mguid");
    method = getAttribute("method");
    listView = getAttribute("listView");
    String _unitId = getAttribute("unitId");
    if (StringTools.isInteger(_unitId))
      unitId = Integer.parseInt(_unitId);

    if (StringTools.isBlankStr(method))
      method = "0";
    if (fileUpload != null)
    	upRequest=fileUpload.getRequest();
  }

  private String operateName = null;
  private String userName = null;

  public String doView(ServletContext application,
          HttpServletRequest request,
          HttpServletResponse response) throws Exception
  {
	String guid=null;
	Operator op=(Operator)request.getSession().getAttribute("user_Info");
	userName=op==null?"":op.getUserName();
    // With no permission set, method "0" gives display and any other method gives edit. Otherwise
    // a non-zero getPermitAccess result is used, and a null request or a zero result gives 0.
    if(permission==null||permission.equals(""))
    	if("0".equals(method))
    		accessRight = 1;
    	else	
    		accessRight = 2;
    else 
    	if(request != null && this.getPermitAccess(request) != 0)
    		accessRight=getPermitAccess(request);
	else
		accessRight = 0;

    if(accessRight==1)//显示
		operateName = "显示";
	else if(accessRight==2)//编辑
		operateName = "编辑";
	
    // The linked field must exist in the template; otherwise the error is logged with the template
    // id and an exception stops rendering.
    TemplateField tField = templatePara.getTemplate().getFieldByName(mguid);
    if (tField == null)
	{
	  System.out.println(new StringBuffer("模板[ID:").append(templatePara.getTemplate().getTemp_Id()).
	  		append("]Office文档部件[").append(cnName).append("]关联的表单元素[").append(mguid).
	  		append("]不存在").toString());
      throw new Exception("系统定义错误,关联的表单元素不存在");
	}

    // The context key "F_" plus mguid holds the field's current value, the parent GUID; a
    // FieldDataTypeValue is unwrapped to its value.
    Object o = templatePara.getContext().get(new StringBuffer("F_").append(mguid).toString());
    if (o != null)
    {
      if (o instanceof FieldDataTypeValue)
        guid = String.valueOf(((FieldDataTypeValue) o).getValue());
      else
        guid = String.valueOf(o);
    }
    
    if( accessRight == 2)
    {
    	String _guid=null;
    	// An existing GUID is reused so new documents join the same group; otherwise a fresh GUID
    	// is generated for the links.
    	if(guid!=null&&!guid.equals(""))
    		_guid=guid;
    	else
    		_guid=new GUID().toString();
    	String tempId=new StringBuffer("&tid=").append(templatePara.getTemplate().getTemp_Id()).toString();
        // Each link runs validInput(1) before opening its page with pguid and the template id as
        // tid.
        addWordStr = new StringBuffer("<a style=\"cursor:pointer;color:#0000F0\" onclick=\"javascript:if(validInput(1))showFileEditPage('office/editoffice.jsp?fileType=word&pguid=").
        	append(_guid).append(tempId).append("',900,900);\">创建新word文档</a>").toString();

        addExcelStr = new StringBuffer("<a style=\"cursor:pointer;color:#0000F0\" onclick=\"javascript:if(validInput(1))showFileEditPage('office/editoffice.jsp?fileType=excel&pguid=").
            append(_guid).append(tempId).append("',900,900);\">创建新excel文档</a>").toString();

        importFile = new StringBuffer("<a style=\"cursor:pointer;color:#0000F0\" onclick=\"javascript:if(validInput(1))"+
       		" window.open('office/showupload.jsp?pguid=").append(_guid).append(tempId).
       		append("','_blank','left='+ window.event.x + ',top='+ window.event.y + ',height=200,width=400');\">上载文件</a>").toString();

 
        this.templatePara.getContext().put("_word_",addWordStr);
        this.templatePara.getContext().put("_excel_",addExcelStr);
        this.templatePara.getContext().put("_file_",importFile);
        // A GUID generated here is not yet in the form, so it is stored as a FieldDataTypeValue of
        // data type 2, letting the form submit it with the field.
        if(guid==null||guid.equals(""))//我们生成的guid
        {
             FieldDataTypeValue dtValue=new FieldDataTypeValue();
          	 dtValue.setDataType(2);
          	 dtValue.setValue(_guid);

             // Access method 'm' or edit type 0 means data comes from the init method.
             // clearInitMethod stops that method from replacing the generated GUID, and the value
             // goes under the add alias. Other cases use the field alias, with dots replaced by
             // underscores in both.
             boolean isDataFromInit = (templatePara.getTemplate().getAccessMethod() == 'm' ||
                          	templatePara.getEditType()==0);

          	if (isDataFromInit)
          	{//如果是从方法入数，则保存第一次生成的随机字符串
					tField.clearInitMethod();
					templatePara.getContext().put(tField.getAddFieldAlias().replace('.', '_'), dtValue);
          	}else
               	templatePara.getContext().put(tField.getFieldAlias().replace('.', '_'), dtValue);
          		
        }
            
    }else
    {
    	// Empty strings make the V_add variables render nothing for display-only users.
    	addWordStr="";
    	addExcelStr="";
    	importFile="";
    }
    
    ArrayList result=null;
    // Only a GUID that existed before this call can have saved documents. A newly generated one
    // returns null without querying.
    if(guid!=null&&!guid.equals(""))//保存过
    {
        result=getResult();
        return showResultByUnit(result).toString();
    }
    
    return null;
  }
	/**
	 * 读取已保存的文档列表
	 * @return
	 */
	private ArrayList getResult() throws Exception
	{
		String guid=null;
		Object o = templatePara.getContext().get(new StringBuffer("F_").append(mguid).toString());
	    if (o != null)
	    {
	      if (o instanceof FieldDataTypeValue)
	        guid = String.valueOf(((FieldDataTypeValue) o).getValue());
	      else
	        guid = String.valueOf(o);
	    }
	    StringBuffer sql=new StringBuffer("select ");
	    String temp[]=listView.split(";");
	    fieldCount=temp.length;
	    int pos=-1;
	    for(int i=0;i<temp.length;i++)
	    {
	    	if(i>0)
	    		sql.append(",");
	    	if(temp[i].startsWith(new StringBuffer(String.valueOf(OFFICE_FIELD[3][0])).append(",").toString()))//时间
	    	{
	    		// The format is the text after the last comma, and the entry is cut at the first
	    		// comma back to its sequence number.
	    		pos=temp[i].lastIndexOf(",");
	    		dateFormat=temp[i].substring(pos+1);
	    		pos=temp[i].indexOf(",");
	    		temp[i]=temp[i].substring(0,pos);
	    	}
	    	int index=findIndex(temp[i]);
	    	sql.append(OFFICE_FIELD[index][2]).append(" as f").append(OFFICE_FIELD[index][0]);
	    }
	    // Five fixed columns always end each row. getFormatValue finds them from the row end:
	    // length-5 is guid, -3 UserId, -2 DocumentType and -1 FileStatus. Quotes in the GUID are
	    // doubled inside the literal.
	    sql.append(",guid as g,pguid as p,UserId as UID,DocumentType as dType,FileStatus as status from OfficeControl_sys where PGuid='").
	    	append(guid == null ? null : guid.replace("'", "''")).append("' order by SubmitTime");
	    PageObjectBean pob =CommonDataProcess.getQueryResultBySql(sql.toString(), -1, 1);
	    return (ArrayList)pob.getListObject();
	}
	
	/**
	 * Linear lookup of a sequence number; an unknown number throws.
	 */
	private int findIndex(String index) throws Exception
	{
		for(int i=0;i<OFFICE_FIELD.length;i++)
		{
			if(OFFICE_FIELD[i][0].equals(index))
				return i;
		}
		throw new Exception("错误的序号");
	}

  /**
   * Output is built from the unit's first tokens, its loop tokens once per data row, any padding
   * for an unfinished alternating group, and its last tokens. A missing or uncompiled unit (state
   * 0) yields a red error message and a console log instead.
   */
  private StringBuffer showResultByUnit(ArrayList listResult) throws Exception
  {
	  ObjectCache cache = ObjectCache.getInstance();
	  DataListHtmlUnit dh = (DataListHtmlUnit) cache.getHtmlUnit(unitId);

	  ArrayList _list = null;
	  StringBuffer content = new StringBuffer();
	  int index = 0;
	  if (dh == null)
	  {
		  content.append("<font color=\"red\">ERROR: 指定的数据列表单元不存在</font>");
		  System.out.println(new StringBuffer("表单运行错误：模板[ID:").append(templatePara.getTemplate().getTemp_Id()).
		  		append("]Office文档部件[").append(cnName).append("]对应的数据列表单元不存在").toString());
	      return content;
	  }

	  if (dh.getState() == 0)
	  {
		  content.append("<font color=\"red\">ERROR: 数据列表单元[<b>").append(dh.getUnitName()).
		    append("</b>]未编译</font>");
		  System.out.println(new StringBuffer("表单运行错误：模板[ID:").append(templatePara.getTemplate().getTemp_Id()).
		  		append("]Office文档部件[").append(cnName).append("]对应的数据列表单元未编译").toString());
	      return content;
	  }

	  if ( dh.getFirstToken() != null)
	  {
	      _list = dh.getFirstToken();
	      for (int x = 0; x < _list.size(); x++)
	      {
	          NodeUnit nu = (NodeUnit) _list.get(x);
	          switch (nu.getType())
	          {
	          case 0://文本数据，直接输出
	              content.append(nu.getValue());
	              break;
	          case 6://变量
	              content.append(getVariableValue(nu.getValue(),listResult,x));
	              break;
	          default:
	              break;
	          }
	      }
	  }

	  // y counts the field nodes rendered for the current row; r tracks the position inside an
	  // alternating group of getNextCount rows.
	  int y=0,r=1;
	  rows:
	  for (int i = 0; listResult!=null&&i < listResult.size() ; i++)
	  {
		  if ( dh.getLoopToken() != null)
		  {
          y=0;
		      DataLineObject lob = (DataLineObject) listResult.get(i);
		      _list = dh.getLoopToken();
		      for (int x = 0; x < _list.size(); x++)
		      {
		          NodeUnit nu = (NodeUnit) _list.get(x);
		          switch (nu.getType())
		          {
		          case 0://文本数据，直接输出
		              content.append(nu.getValue());
		              break;
		          case 4://字段
                // getIndex(y) maps the y-th field node to a row column. An out-of-range index
                // prints a blank without advancing y. Indexes at or beyond fieldCount reach the
                // fixed trailing columns and are also blank.
                index = nu.getIndex(y);
                if(index>=lob.length())//如果越界
                {
                	content.append("&nbsp;");
                	break;
                }
                if ( index < fieldCount)
                  content.append(getFormatValue(lob.get(index)));
                else
                	content.append("&nbsp;");
                y=y+1;
		            break;
		        case 6://变量
		            // v_no prints the 1-based row number.
		            if(nu.getValue().equalsIgnoreCase("v_no"))//系统变量
		               	content.append(i+1);
		            else
		            	content.append(getVariableValue(nu.getValue(),listResult,i));
		        	break;
		        case 99://奇偶和交错行处理
                   // A type 99 node separates row templates of an alternating group. It moves to
                   // the next data row inside the same pass, and r wraps to 1 on reaching
                   // getNextCount. Running out of data leaves the whole loop with r advanced.
                   i++;
                   if (i < listResult.size())
                   {//完全与每行循环一样
                	   y=0;
                     lob = (DataLineObject) listResult.get(i);
                     r++;
                     if(r==dh.getNextCount())
                     	r=1;
                   }
                   else//到达循环数据的尾部
                   {
                     r++;
                     break rows;
                   }
                   break;
		          case 100://返回用户行原始数据
		              content.append(nu.getValue());
		              break;
		          default:
		              break;
		          }
		      }
		  }
      }
	  // Completes a partial group. With getNextCount 2 and three rows, the third row hits the
	  // separator with no data and r becomes 2, so getPureNextUnit(1) is appended once.
	  if(dh.getNextCount()>1&&r>1)
	  {	
	  	while(r<=dh.getNextCount())
	  	{
	  		content.append(dh.getPureNextUnit(r-1));
	  		r++;	
	  	}
	  }
	  if (dh.getLastToken() != null)
	  {
	      _list = dh.getLastToken();
	      for (int x = 0; x < _list.size(); x++)
	      {
	          NodeUnit nu = (NodeUnit) _list.get(x);
	          switch (nu.getType())
	          {
	          case 0://文本数据，直接输出
	              content.append(nu.getValue());
	              break;
	          case 6://变量
	             	// getVariableValue ignores the list and line arguments, so the 1 passed here
	             	// has no effect.
	             	content.append(getVariableValue(nu.getValue(),listResult,1));
	              break;
	          default:
	              break;
	          }
	      }
	  }
	  return content;
  }
  
  /**
   * Timestamps use the dateFormat parsed from listView. f1 becomes a title link, f5 a delete link
   * and f2 a converted size; other values are HTML-escaped.
   */
  private String getFormatValue(FieldDataObject fieldObject) throws Exception
  {
    Object o = fieldObject.getFieldValue();
    String fieldName=fieldObject.getFieldName();
    if (o instanceof Timestamp)
      return StringTools.getDateByFormat( (Timestamp) o, dateFormat);
    else if(fieldName.equals("f1"))
    {//文档名称
    	DataLineObject parent=fieldObject.getParent();
    	String guid=parent.get(parent.length()-5).getString();
    	String dtype=parent.get(parent.length()-2).getString();
    	String title=StringTools.toHtmlString(String.valueOf(o));
	    // Word and Excel documents open in the editor page, except under method 3 or 4, which use
	    // showfile.jsp like every other type.
	    if("Excel.Sheet".equals(dtype)||"Word.Document".equals(dtype))
	    {//直接打开编辑
	    	if(method.equals("4")||method.equals("3"))
	    		return  new StringBuffer("<a target=\"_blank\" href=\"office/showfile.jsp?guid=").
    			append(guid).append("\">").append(title).append("</a>").toString();
	    	else
    			return new StringBuffer("<a href=\"javascript:showFileEditPage('office/editoffice.jsp?guid=").
    			append(guid).append("',900,800);\">").append(title).append("</a>").toString();
	    }else
		   	return new StringBuffer("<a target=\"_blank\" href=\"office/showfile.jsp?guid=").
	   			append(guid).append("\">").append(title).append("</a>").toString();
    }else if(fieldName.equals("f5"))
    {//操作
    	DataLineObject parent=fieldObject.getParent();
    	String guid=parent.get(parent.length()-5).getString();
    	String userId=parent.get(parent.length()-3).getString();
    	String status=parent.get(parent.length()-1).getString();
	    String delStr=null;
	    // && binds tighter than ||. The delete link therefore shows in edit mode when method is
	    // "1", or when method is "2" or "4" and the current userName equals the row's UserId.
	    if(accessRight==2&&
	    	(method.equals("1")||(method.equals("2")||method.equals("4"))&&userName.equals(userId)))
	    	delStr=new StringBuffer("<a href=\"javascript:\" onclick=\"if(confirm('确认删除吗？'))window.open('office/rfile.jsp?guid=").
			append(guid).append("','_blank','left='+ window.event.x + ',top='+ window.event.y + ',width=10px,height=10px')\">删除</a>").toString();
	    if(delStr==null)
	    	delStr="&nbsp;";
	    return delStr;
    }else if(fieldName.equals("f2"))//文件大小
    	return AttachmentComponent.convertSize(fieldObject.getLong());
    return StringTools.toHtmlString(String.valueOf(o));//转换为html数据
  }
  
  private String addWordStr=null;
  private String addExcelStr=null;
  private String importFile=null;
  
	/**
	 * Matches the three link variables case-insensitively; any other name is looked up in the
	 * template context.
	 */
	private Object getVariableValue(String value,ArrayList list,int line)throws Exception
	{
	    if (value.equalsIgnoreCase("V_addword"))
	        return addWordStr;
	    else if (value.equalsIgnoreCase("V_addexcel"))
	       	return addExcelStr;
	    else if (value.equalsIgnoreCase("V_addfile"))
	       	return importFile;
		return getTemplatePara().getContext().get(value);
	}
  private UpRequest upRequest=null;
  public void doPost(ServletContext application,
	                     HttpServletRequest request,
	                     HttpServletResponse response) throws Exception
  {
	  //接收完后，则更新为使用过
	  if(templatePara.getEditType()==2)
	  {
		  templatePara.getTemplate().getFieldByName(mguid);
	  }
	  else
	  {
		  // __ACTION_NAME__ set to anything but "$END" means further steps remain. In that case,
		  // documents under the submitted parent GUID that belong to the current user get
		  // FileStatus '1'.
		  String flagValue=(String)templatePara.getContext().get("__ACTION_NAME__");
		  if(flagValue!=null&&!"$END".equals(flagValue))
		  {//__ACTION_NAME__表示还要执行步骤
			  String guid=getRequestValue(request,mguid);
			  if(StringTools.isBlankStr(guid))
				  ;
			  else
			  {
				  Operator op=(Operator)request.getSession().getAttribute("user_Info");
				  String sql="Update OfficeControl_sys set FileStatus='1' where PGuid=? and UserId=?";
				  // The statement is closed in finally even when execute throws.
				  PreparedStatement ps=conn.prepareStatement(sql);
				  try
				  {
					  ps.setString(1,guid);
					  ps.setString(2,op.getUserId());
					  ps.execute();
				  }
				  finally
				  {
					  ps.close();
				  }
			  }		  			  
		  }
	  }
  }
  
  /**
   * Reads from upRequest when doInitAttribute found an upload; otherwise from the servlet request.
   */
  public String getRequestValue(HttpServletRequest request, String fieldName)
	{
		if (upRequest != null)
			return upRequest.getParameter(fieldName);
		else
			return request.getParameter(fieldName);
	}

  /**
   * 获取其他脚本代码
   * @return String
   */
  public String getOtherScriptCode()
  {
	  // When a task instance id is in the context, the alias is empty; otherwise it is the linked
	  // field's alias. An exception is swallowed and the value reached so far is printed.
	  String ins=null;
	  try
	  {
		  ins=(String)templatePara.getContext().get("_TASK_INSTANCE_ID_");
		  if(ins!=null)
			  ins="";
		  else
			  ins=getMainFieldAlias();
	  }catch(Exception e)
	  {
	  }
	  // Emits two script functions returning the access right from the last doView and the main
	  // alias.
	  return new StringBuffer("function _getOfficePermit(){return ").append(accessRight).
	  			append("}; function _getMainAlias(){return \"").append(ins).append("\"}").toString();
  }
  
  /**
   * Returns null when the linked field is not in the template.
   */
  private String getMainFieldAlias()
  {
  	Template t=templatePara.getTemplate();
  	if(t.getFieldByName(mguid)==null)
  		return null;
		return t.getFieldByName(mguid).getFieldAlias();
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

	public String getCompileTopHtml(HashMap components) throws Exception
	{
		// Checks the linked field at compile time and sets its init value to "form.xxxxxx".
		if(!CompileMediator.isExitTemplateField(mguid,components))
		  throw new Exception(new StringBuffer("Office文档部件[").append(cnName).
		  		append("]关联的表单元素[").append(mguid).append("]不存在").toString());
		CompileMediator.changeTempFieldInitValue(mguid,components,"form.xxxxxx");
		// The office_js key in the shared components map ensures the script include is returned
		// for the first such component only.
		if(!components.containsKey("office_js"))//只有第一次才返回
		{
			components.put("office_js","office_js");
			return "<script language=\"JavaScript\" src=\"sinc/officecontrol.js\"></script>";
		}
		else
			return "";
	}

	public String getCompileTailHtml(HashMap components) throws Exception
	{
		return "";
	}

	public String getFormElements(HashMap components) throws Exception
	{
		return "";
	}



	/**
	 * 返回表单的编码类型
	 * @return int
	 */
	public int getFormEncodingType()
	{
		// 0 means the normal form encoding (普通方式).
		return 0;//普通方式
	}

	public String getCompileAlertMessage()
	{
		return null;
	}
}
