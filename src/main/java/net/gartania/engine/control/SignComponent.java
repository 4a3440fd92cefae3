/*
 * Renders workflow approval signatures for a form and writes new ones back to the task instance
 * tables. doInitAttribute parses the component attributes and must run first. doView decides
 * whether the current task may sign, queries existing signatures, and renders them through a
 * cached data list unit, optionally appending a row with a stamp picker. doPost writes the
 * submitted opinion or stamp markup to jbpm_taskinstance_ext. The compile hooks emit validation,
 * stamp and popup scripts, which read the flags that doView stores in the template context, such
 * as name_START, _isSignStamp_ and _isExistStamp_.
 */
package net.gartania.engine.control;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.gartania.call.CommonDataProcess;
import net.gartania.call.eo.DataLineObject;
import net.gartania.call.eo.FieldDataObject;
import net.gartania.db.OfficeManager;
import net.gartania.engine.TableObject;
import net.gartania.engine.Template;
import net.gartania.engine.TemplateField;
import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.common.BaseComponent;
import net.gartania.engine.common.I_Compile;
import net.gartania.engine.compile.CompileMediator;
import net.gartania.engine.manager.UserDataManager;
import net.gartania.engine.node.DataListHtmlUnit;
import net.gartania.engine.node.NodeUnit;
import net.sylaria.common.I_DbConstant;
import net.sylaria.common.I_PermissionAccess;
import net.sylaria.common.Operator;
import net.sylaria.common.PageObjectBean;
import net.sylaria.common.PermissionContext;
import net.sylaria.common.PermissionValid;
import net.sylaria.common.upload.FileUpLoad;
import net.sylaria.common.upload.UpFile;
import net.sylaria.common.upload.UpRequest;
import net.sylaria.util.StringTools;
import net.sylaria.util.Tools;

/**
 * 签名组件
 */
public class SignComponent extends BaseComponent implements I_Compile
{
	/**
	 * Context key where doPost leaves the opinion text when there is no task instance id yet, as
	 * when a process is starting, so later code can read it from the context.
	 */
	public static final String TASK_SIGN_CONTENT = "_TASK_SIGN_CONTENT_";
	/**
	 * Prefix of the div ids that mark stamp positions. getFormatValue treats any value containing
	 * it as stamp markup and returns it unescaped, and doPost escapes typed text that contains it.
	 */
	private static final String SIGN_STAMP_ID = "sign_stamp_id_";

	/**
	 * 流程审批意见显示字段定义
	 */
	public static final String[][] WORKFLOW_SIGN_FIELD = {
		{"1", "任务名称", "a.Name_", "Varchar(50)"},
		{"5", "签名意见", "b.SignContent_", "Varchar(4000)"},
		{"2", "签名人", "b.SignName_", "Varchar(30)"},
		{"4", "签名时间", "b.SignTime_", "LongDate"},
		{"3", "签名图片", "a.ActorId_", "Varchar(50)"}
	};

	/**
	 * getFormatValue appends a row's f3 value (a.ActorId_) to this path to build the signer image
	 * URL.
	 */
	private String signImgUrl = "/engine/showsignimg.jsp?id=";
	/**
	 * Semicolon-separated numbers from column 0 of WORKFLOW_SIGN_FIELD. The entry for "4" may
	 * carry a date format after a comma, as in "1;5;2;4,yyyy-MM-dd".
	 */
	private String listView = null;
	/**
	 * Id of the data list unit in ObjectCache. Unless it is positive, doView neither queries nor
	 * renders any rows.
	 */
	private int unitId = -1;
	/**
	 * Allowed or denied task ids wrapped in commas, such as ",12,15,", so that a lookup of ",id,"
	 * matches whole ids only.
	 */
	private String processNodeTask = null;
	/**
	 * Comma-separated: the id of the opinion input, an optional alert message, and an optional
	 * unit id that is used when signing is not allowed.
	 */
	private String singInput = null;
	private String instanceId = null;
	private String showmenu = null;
	private String copyto = null;
	private String blankfile = null;

	/**
	 * 1 means processNodeTask lists the tasks that may sign, 0 means it lists the tasks that may
	 * not, and -1 means there is no control.
	 */
	private int taskPermitMethod = -1;
	private boolean isCanSign = true;            //是否可以签名，影响列表单元显示
	private boolean isUseWebSign = false;        //是否使用 WEB在线签名
	private boolean isSignStamp = false;         //是否签章
	private boolean isExistStamp = false;        //是否存在印章
	private String signTemplateFields = null;    //允许签章的字段

	protected void doInitAttribute(String attrs) throws Exception
	{
		//创建基本的组件属性
		this.listView = getAttribute("listView");
		String _unitId = getAttribute("unitId");
		// A missing or non-integer value leaves unitId at -1, so nothing is listed.
		if(StringTools.isInteger(_unitId)){this.unitId = Integer.parseInt(_unitId);}
		this.singInput = getAttribute("singInput");
		this.instanceId = getAttribute("instanceId");
		this.showmenu = getAttribute("showmenu");
		this.copyto = getAttribute("copyto");
		this.blankfile = getAttribute("blankfile");

		String _useProcessNode = getAttribute("processNodeTask");
		String useWebSign = getAttribute("useWebSign");
		// "1" switches on web signing inside the list. Any other non-empty value is read as a
		// comma list of form fields that get their own stamps. The two modes exclude each other.
		if("1".equals(useWebSign))
		{
			isUseWebSign = true;
		}
		else if(useWebSign != null && !useWebSign.equals(""))
		{
			signTemplateFields = useWebSign;
		}

		// Expected form is "method|…|ids". temp[1] is ignored and at least three parts are needed.
		// For example, "1|x|12,15" gives method 1 and ",12,15,".
		if(_useProcessNode != null && !"".equals(_useProcessNode))
		{
			//有数据，需要进行控制
			String[] temp = _useProcessNode.split("\\|");
			taskPermitMethod = Integer.parseInt(temp[0]);
			processNodeTask = new StringBuffer(",").append(temp[2]).append(",").toString();
		}
	}

	private StringBuffer otherScriptCode = null;

	public String doView(ServletContext application, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		templatePara.getContext().put("_SignFileUrl", name);
		// Node control is active. Without a current task id the component renders nothing at all.
		if( processNodeTask != null && ! processNodeTask.equals("") )
		{
			//需要进行控制
			String taskId = (String)templatePara.getContext().get("__TASK_ID__");
			if(taskId ==null)
			{
				return null;
			}
			if(taskPermitMethod==1)
			{
				//允许工作流节点
				if(processNodeTask.indexOf(new StringBuffer(",").append(taskId).append(",").toString()) ==-1 )
				{
					isCanSign = false;
				}
			}
			else if(taskPermitMethod==0)
			{
				//禁止工作流节点
				if(processNodeTask.indexOf(new StringBuffer(",").append(taskId).append(",").toString()) !=-1)
				{
					isCanSign = false;
				}
			}
			// When signing is refused, a third singInput part can switch the list to another unit
			// that only shows earlier signatures.
			if(! isCanSign)
			{
				//有可能单独使用，列出以前数据，不可签名
				String[] temp =  singInput != null ? singInput.split(",") : new String[0];
				if ( temp.length > 2 )
				{
					if(StringTools.isInteger(temp[2]))
					{
						unitId = Integer.parseInt( temp[2]);
					}
				}
			}
		}
		ArrayList result = null;
		// getResult also stores name_START as "0" or "1", and the check below reads that flag.
		if(unitId >0){ result = getResult();}
		// In web-sign mode, the blank signing row is appended only when the permission check
		// allows stamping and there are rows to append to.
		if(isUseWebSign)
		{
			//需要进行签章控制
			validSignByWorkflow();
			if(isSignStamp && result != null)
			{
				addSignButton(result);
			}
		}
		else if(signTemplateFields != null && ! "".equals(signTemplateFields))
		{
			validSignByWorkflow();
			if(! isExistStamp)
			{
				Template template = templatePara.getTemplate();
				String guid = null;
				// Only the first system field counts. Its value is read from the context under
				// "F_" plus its control name.
				for(int i =0; i < template.length(); i ++)
				{
					if(template.get(i).isSystemField())
					{
						guid = (String)templatePara.getContext().get(new StringBuffer("F_").append(template.get(i).getFormCtrlName()).toString());
						break;
					}
				}
				String sqlStamp = "Select count(*) from elecstampdata_sys where guid=?";
				PreparedStatement psStamp = conn.prepareStatement(sqlStamp);
				psStamp.setString(1, guid);
				ResultSet rs = psStamp.executeQuery();
				if(rs.next())
				{
					isExistStamp = rs.getInt(1) > 0;
				}
			}
		}
		String content = null;
		if(unitId >0)
		{
			// Blank output is produced when there is no token (START "0", where result is null but
			// the short-circuit avoids result.size) or when there are no rows and no input is
			// configured. A configured blankfile is read from the web application's real path.
			if(templatePara.getContext().get( new StringBuffer(String.valueOf(name)).append("_START").toString() ).equals("0") || ( result.size() == 0 && StringTools.isBlankStr(singInput)))
			{
				if(blankfile != null)
				{
					String filePath = application.getRealPath(blankfile);
					content = Tools.readTextFile(filePath);
				}
				else
				{
					content = "";
				}
			}
			else
			{
				content = showResultByUnit(result).toString();
			}
		}


		//处理回执人员状态值
		if(copyto != null && request.getMethod().equals("GET"))
		{
			String guid = request.getParameter(copyto);
			if(!StringTools.isBlankStr(guid))
			{
				Operator operator = (Operator)request.getSession().getAttribute("user_Info");
				updateCopyToStatus(operator, guid);
			}
		}
		// These context flags are tested by the script generated in getCompileTopHtml and
		// getCompileTailHtml. _submit_javascript_ makes form submission call name_saveToServer and
		// return.
		if(isSignStamp)
		{
			templatePara.getContext().put("_incStampJs_", "1");
			if(isUseWebSign)
			{
				templatePara.getContext().put("_isSignStamp_", "1");
				templatePara.getContext().put("_submit_javascript_",
						new StringBuffer("            ").append(this.name).append("_saveToServer();return;\r\n").toString());
			}
			templatePara.getContext().put("_isFieldSignStamp_", "1");
		}
		if(isExistStamp)
		{
			templatePara.getContext().put("_isExistStamp_", "1");
		}
		return content;
	}

	//显示输出的时候，不添加其他的脚本，在编译后写入
	public String getOtherScriptCode(){
		return otherScriptCode != null ? otherScriptCode.toString() : "";
	}

	private void updateCopyToStatus(Operator operator, String guid) throws Exception
	{
		// The IsRead='N' condition keeps ReadTime at the first read, so later visits change
		// nothing.
		PreparedStatement ps = conn.prepareStatement("Update DataCopyto_user set IsRead='Y',ReadTime=? where Guid=? and Recipient=? and IsRead='N'");
		ps.setTimestamp(1, new Timestamp(Calendar.getInstance().getTimeInMillis()));
		ps.setString(2, guid);
		ps.setString(3, operator.getUserId());
		ps.execute();
	}

	/**
	 * Set by getResult from the "4,format" entry in listView and used for every Timestamp column.
	 */
	private String dateFormat = null;
	/**
	 * Checks run in order: timestamps are formatted, HTML-typed values are returned raw, column f3
	 * becomes an image tag, values holding SIGN_STAMP_ID are returned raw and set isExistStamp,
	 * and anything else is HTML-escaped.
	 */
	private String getFormatValue(FieldDataObject fieldObject) throws Exception
	{
	   Object o = fieldObject.getFieldValue();
	   String fieldName = fieldObject.getFieldName();
	   StringBuffer img = null;
	   if(o instanceof Timestamp)
	   {
	      return StringTools.getDateByFormat( (Timestamp)o, dateFormat);
	   }
	   else if(fieldObject.getFieldType() == I_DbConstant.TYPE_HTML)
	   {
   		 return(String)o;
	   }
	   else if(fieldName.equals("f3"))
	   {
	      //签章显示
	      img = new StringBuffer();
         img.append("<img src=\"").append(templatePara.getContext().getRequest().getContextPath()).append(signImgUrl).append(o).append("\">");
         return img.toString();
	   }
	   String v = (String)o;
	   if( v != null && v.indexOf(SIGN_STAMP_ID) != -1)
	   {
		  if(!this.isExistStamp){this.isExistStamp = true;}
		  return (String)o;
	   }
	   return StringTools.toHtmlString(v);
	}

	private ArrayList getResult() throws Exception
	{
		// The token comes from convInstanceId, or else from the form value "F_" plus instanceId.
		// Without one the list is marked not started.
		String tokenId = (String)templatePara.getContext().get("convInstanceId");
		if(tokenId == null ||tokenId.equals(""))
		{
			Object o = templatePara.getContext().get(new StringBuffer("F_").append(instanceId).toString() );
			if(o!=null){tokenId = String.valueOf(o);}
		}
		if(tokenId == null ||tokenId.equals("") )
		{
			templatePara.getContext().put(new StringBuffer(String.valueOf(name)).append("_START").toString(), "0");
			return null;
		}
		templatePara.getContext().put(new StringBuffer(String.valueOf(name)).append("_START").toString(), "1");

		StringBuffer sql = new StringBuffer("select ");
		String[] temp = this.listView.split(";");
		int pos = -1;
		for(int i = 0 ; i< temp.length; i ++)
		{
			if(i >0){sql.append(",");}
			//如果是审批日期的显示，需要单独区分显示的日期格式
			if(temp[i].startsWith(new StringBuffer(WORKFLOW_SIGN_FIELD[3][0]).append(",").toString()))
			{
				pos = temp[i].lastIndexOf(",");
			    dateFormat = temp[i].substring(pos + 1);
			    pos = temp[i].indexOf(",");
			    temp[i] = temp[i].substring(0, pos);
			}
			int index = this.findIndex(temp[i]);
			// Columns are aliased f plus their number, so listView "1;5" gives "select a.Name_ as
			// f1,b.SignContent_ as f5". getFormatValue relies on the alias f3.
			sql.append(WORKFLOW_SIGN_FIELD[index][2]).append(" as f").append(WORKFLOW_SIGN_FIELD[index][0]);
		}
		//读取的时候，签名人不能为空
		sql.append(" from jbpm_taskinstance a,jbpm_taskinstance_ext b where a.Id_=b.Id_ and a.Token_=").append(tokenId);
		// Rows without a signer are skipped. doStampSign stores a single space rather than NULL,
		// so stamp-only rows still appear.
		sql.append(" and b.SignName_ is not Null");
		PageObjectBean pob = CommonDataProcess.getQueryResultBySql(sql.toString(), -1, 1);
		return (ArrayList)pob.getListObject();
	}

	/**
	 * 判断用户是否有权使用内置的签章，而且WEB签章的控件数据支持按照工作流控制，由于加载数据扔在其他地方，
	 * 这个地方脚本并不会物理，而是进行脚本加载。所以在这里进行影响效率的判断
	 * @throws Exception
	 */
	private void validSignByWorkflow() throws Exception
	{
		// Stamping is only enabled when the task's setting row has IsPermitSign 1. Empty
		// SignObjects grants it to everyone, and otherwise the user must match one of the listed
		// objects. Without a task id or a matching row, isSignStamp keeps its earlier value.
		String taskId = (String)templatePara.getContext().get("__TASK_ID__");
		if(taskId != null)
		{
			String sqlPermission = new StringBuffer("Select IsPermitSign,SignObjects from Jbpm_TaskSetting where TaskId_=").append(taskId).toString();
			ResultSet rs = conn.createStatement().executeQuery(sqlPermission);
			if(rs.next() && rs.getInt(1)==1 )
			{
				String signObjects = rs.getString("SignObjects");
				if(signObjects != null && !"".equals(signObjects))
				{
					String[] arr = signObjects.split(",");
					I_PermissionAccess access = PermissionValid.getPermissionObject();
					PermissionContext context = new PermissionContext();
					context.setServletRequest(templatePara.getContext().getRequest());
					context.setConncetion(conn);
					this.isSignStamp = access.isUserInPermission(arr, context);
				}
				else
				{
					this.isSignStamp = true;
				}
			}
		}
	}

	/**
	 * 查看索引值
	 * @throws Exception
	 */
	private int findIndex(String index) throws Exception
	{
		// Linear search over column 0. An unknown number in listView makes getResult fail with
		// this exception.
		for(int i =0; i < WORKFLOW_SIGN_FIELD.length; i ++)
		{
			if(WORKFLOW_SIGN_FIELD[i][0].equals(index))
			{
				return i;
			}
		}
		throw new Exception("错误的序号");
	}

	/**
	 * 增加可以签名的内容
	 * @param result
	 */
	private void addSignButton( ArrayList result )
	{
		// The new row's index equals result.size() before the add. It is used both as the div
		// suffix and as the _signIndex value, so doPost can rebuild the same div id.
		DataLineObject line = new DataLineObject(result.size());
		String[] temp = this.listView.split(";");
		for(int i = 0; i < temp.length; i ++)
		{
			FieldDataObject field = new FieldDataObject();
			field.setFieldName(temp[i]);
			// Only exact entries match here. Entry "1" shows the current task name, entry "5" gets
			// the stamp area, and every other entry, including "4,format", stays empty.
			if(temp[i].equals(WORKFLOW_SIGN_FIELD[0][0]))
			{
				field.setFieldType(2);
				// A failed read of the task name is ignored and leaves the value unset.
				try{
					field.setFieldValue((String)this.templatePara.getContext().get("__TASK_NAME__"));
				}
				catch(Exception ex)
				{
				}
			}
			else if(temp[i].equals(WORKFLOW_SIGN_FIELD[1][0]))
			{
				HttpSession session = this.templatePara.getContext().getRequest().getSession();
				Operator op = (Operator)session.getAttribute("user_Info");
				field.setFieldType(-100);
				StringBuffer v = new StringBuffer();
				//这个位置绑定需要提交后的签章数据
				v.append("<div id=\"").append(SIGN_STAMP_ID).append(result.size()).append("\" style=\"height:120px;width:165px;\">").append(this.getSignStamps(op))
				.append("&nbsp;<a onclick=\"_addSecSign(this.parentNode.id, '").append(op.getUserName()).append("')\" style=\"cursor:pointer;color:blue\">签 章</a></div>")
				.append("<input type=\"hidden\" name=\"").append(name).append("_signIndex\" value=\"").append(result.size()).append("\">")
				.append("<input type=\"hidden\" name=\"").append(name).append("_IsNew\" id=\"").append(name).append("_IsNew\">");
				field.setFieldValue(v.toString());
			}
			else
			{
				field.setFieldType(2);
				field.setFieldValue("");
			}
			line.add(field);
		}
		result.add(line);
	}

	/**
	 * 获取当前人员的印章数据
	 * 返回的数据格式为数组，每个数组的数据依次为印章GUID,印章备注信息
	 * @param op 操作人员实例
	 */
	private String getSignStamps(Operator op)
	{
		StringBuffer sb = new StringBuffer();
		// Each entry is a String[] of {stamp guid, remark}. The remark is escaped and the guid
		// goes into a file URL.
		ArrayList list = new OfficeManager().getElecStampByOwner(op.getUserId(), templatePara.getContext().getConn());

		// The empty first option lets _addSecSign treat selectedIndex <= 0 as "no stamp chosen".
		// The select id name_SignFileUrl is what that script looks up.
		sb.append("<select id=\"").append(name).append("_SignFileUrl\"><option value=\"\" selected>---请选择---</option>");
		for(int i =0 ; i < list.size(); i ++)
		{
			String[] temp = (String[])list.get(i);
			sb.append("<option value=\"").append(templatePara.getContext().getRequest().getContextPath())
			.append("/innet/admin/ntko/showfile.jsp?guid=").append(temp[0]).append("\">")
			.append( StringTools.toHtmlString(temp[1]))
			.append("</option> ");
		}
		sb.append("</select>");
		return sb.toString();
	}

	/**
	 * Only the context lookup by name matters. The list and line arguments do not affect the
	 * result.
	 */
	private Object getVariableValue(String value, ArrayList listResult,int line) throws Exception {
		return this.getTemplatePara().getContext().get(value);
	}

	/**
	 * Renders the unit's first tokens once, its loop tokens once per record, and its last tokens
	 * once. Token types: 0 text, 4 column slot, 6 context variable, 99 advance to the next record,
	 * 100 raw text.
	 */
	private StringBuffer showResultByUnit(ArrayList listResult) throws Exception
	{

		ObjectCache cache = ObjectCache.getInstance();
		DataListHtmlUnit dh = (DataListHtmlUnit) cache.getHtmlUnit(unitId);
		ArrayList _list = null;
		StringBuffer content = new StringBuffer();
		int index = 0;

		// A missing or uncompiled unit yields a red error message in place of the list.
		if (dh == null)
		{
			content.append("<font color=\"red\">ERROR: 指定的数据列表单元不存在</font>");
			return content;
		}
		if (dh.getState() == 0)
		{
			content.append("<font color=\"red\">ERROR: 数据列表单元[<b>").append(dh.getUnitName()).append("</b>]未编译</font>");
			return content;
		}
		//循环开始处理，解释开始标记
		if(dh.getFirstToken() != null)
		{
			_list = dh.getFirstToken();
			for(int x = 0; x < _list.size(); x ++)
			{
				NodeUnit nu = (NodeUnit) _list.get(x);
				switch (nu.getType())
				{
				//普通文本:
				case 0:
					content.append(nu.getValue());
					break;
				//系统变量:
				case 6:
					content.append(this.getVariableValue(nu.getValue(),listResult, x));
					break;
				default:
					break;
				}
			}
		}
		int y = 0;
		int r = 1;
		rows:
		for (int i = 0; listResult!=null && i < listResult.size(); i++)
		{
			if(dh.getLoopToken() == null) { break; }
			//获取到的一行数据
			y = 0;
			DataLineObject lob = (DataLineObject)listResult.get(i);
			_list = dh.getLoopToken();
			for(int x = 0; x < _list.size(); x ++)
			{
				NodeUnit nu = (NodeUnit) _list.get(x);
				switch (nu.getType())
				{
				//普通文本:
				case 0:
					content.append(nu.getValue());
					break;
				//数据索引点:
				case 4:
					//获取列索引点数据
					index = nu.getIndex(y);
					if(index >= lob.length())
					{
						content.append("&nbsp;");
					}
					else
					{
						content.append(this.getFormatValue( lob.get(index) ));
						y++;
					}
					break;
				//系统变量:
				case 6:
					// v_no prints the 1-based record number, for example 3 for i = 2.
					if(nu.getValue().equalsIgnoreCase("v_no"))
					{
						content.append(i+1);
					}
					else
					{
						content.append(this.getVariableValue(nu.getValue(),listResult, i));
					}
					break;
				// One loop template can show several records. r counts records within a group and
				// resets once it reaches getNextCount. For example, with nextCount 3, four records
				// and two markers per template, the second pass hits a marker with no next record,
				// so r becomes 2 and the loop exits.
				case 99:
					//是否移动到下一条
				    i++;
					if(i>=listResult.size())
					{
						 //已经是最后一条了。同时辅助记录分页剩余记录数
						 r++;
						 break rows;
					}
					y = 0;
					lob = (DataLineObject)listResult.get(i);
					r++;
					if(r == dh.getNextCount())
					{
						//重新的计数
						r = 1;
					}
					break;
				case 100:
					content.append(nu.getValue());
					break;
				default:
					break;
				}

			}
		}

		// Fills the unused slots of a partial group. In the example above, r runs 2..3 and appends
		// getPureNextUnit(1) and getPureNextUnit(2).
		if( dh.getNextCount() > 1 && r > 1 )
		{
			for(;r <= dh.getNextCount(); r ++)
			{
				content.append(  dh.getPureNextUnit(r -1));
			}
		}
		//处理最后的
		if(dh.getLastToken() != null)
		{
			_list = dh.getLastToken();
			for(int x = 0; x < _list.size(); x ++)
			{
				NodeUnit nu = (NodeUnit) _list.get(x);
				switch (nu.getType())
				{
				//普通文本:
				case 0:
					content.append(nu.getValue());
					break;
				//系统变量:
				case 6:
					content.append(this.getVariableValue(nu.getValue(),listResult, 1));
					break;
				default:
					break;
				}
			}
			return content;
		}
		return content;
	}

	/**
	 * 后期处理，用于文件提交识别
	 * @param application
	 * @throws Exception
	 */
	public void doPost(ServletContext application, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String t = (String)templatePara.getContext().get("__ACTION_NAME__");
		// Nothing is saved without an action, or for the "$END" action.
		if(t==null ||t.equals("$END")) {return;}

		String value = null;
		FileUpLoad upload = this.fileUpload;
		// For multipart submissions, parameters must come from the upload request, not the servlet
		// request.
		if(upload!=null){this.upRequest = upload.getRequest();}

		if(singInput != null && !singInput.trim().equals(""))
		{
			//需要处理签名
			String[] temp =  singInput.split(",");
			String elementName = null;

			elementName = temp[0];

			value = this.getRequestValue(request, elementName);
		}
		//这个过程需要入库前处理
		this.saveElecStampData(request);
		boolean isAddStamp = false;
		if(this.upRequest != null)
		{
			// _IsNew is only checked on multipart posts, which the generated save script produces.
			isAddStamp = "1".equals(templatePara.getContext().getReqParameter( new StringBuffer(String.valueOf(name)).append("_IsNew").toString()));
		}
		String _signIndex = templatePara.getContext().getReqParameter( new StringBuffer(String.valueOf(name)).append("_signIndex").toString());
		// With an empty opinion, only a web-sign post that added a stamp writes anything: an empty
		// positioned div with the same index that addSignButton used.
		if(value == null || value.trim().equals("") )
		{
			if(this.isUseWebSign && isAddStamp)
			{
				//如果是WEB在线签名，没有输入内容，但是存在签章信息
				String taskInsStr = (String)this.templatePara.getContext().get("_TASK_INSTANCE_ID_");
				if(taskInsStr == null || taskInsStr.trim().equals("")){ return;}
				String signHTML = new StringBuffer("<div id=\"").append(SIGN_STAMP_ID)
				.append(_signIndex).append("\" style=\"height:120px;width:165px\"></div>").toString();
				//有票章，需要处理
				doStampSign(conn, taskInsStr, signHTML);
			}
			//表单的内容因为没有处理原因，不再写任何信息。
			return;
		}
		String taskInsStr = (String)this.templatePara.getContext().get("_TASK_INSTANCE_ID_");
		// When no task instance exists yet, the opinion is only kept in the context.
		if(taskInsStr == null || taskInsStr.trim().equals(""))
		{
			//启动流程时的签名数据内容，将数据暂时记录到系统的上下文环境中
			this.templatePara.getContext().put(TASK_SIGN_CONTENT, value);
			return;
		}
		long taskInsId = -1L;
		Operator op = (Operator)request.getSession().getAttribute("user_Info");
		taskInsId = Long.parseLong(taskInsStr);

		//此时要判断，是否要在签名信息内增加票章点信息
		if(isAddStamp && isUseWebSign)
		{
			//在签名内容外包裹签章定位层
			value = new StringBuffer("<div id=\"").append(SIGN_STAMP_ID).append(_signIndex)
			.append("\" style=\"height:120px;width:165px;padding-top:60px;\">")
			.append(StringTools.toHtmlString(value)).append("</div>").toString();
		}
		else if(value.indexOf(SIGN_STAMP_ID) != -1)
		{
			value = StringTools.toHtmlString(value);
		}
		doTaskSign(conn, op, taskInsId, value);
	}

	/**
	 * 保存电子印章数据信息，保存成功返回true，否则返回false
	 * @param request 服务请求对象
	 * @throws Exception
	 */
	private boolean saveElecStampData(HttpServletRequest request) throws Exception
	{
		FileUpLoad upload = this.fileUpload;
		// A stamp is saved only when the upload holds a non-empty part named SIGNSFILE, the name
		// the generated save script uses.
		if(upload ==null ) return false;
		if(upload.getFiles().length() == 0){return false;}
		UpFile file = upload.getFiles().getUpFile("SIGNSFILE");
		if(file != null && file.getBytes().length != 0)
		{
			TemplateField filed = templatePara.getTemplate().getFieldByName(this.instanceId);
			if(filed == null)
			{
				return false;
			}
			// The table alias is the text before the first dot of the instance field's alias, as
			// "t1" from "t1.InstId". The guid comes from the first system field of the table with
			// that alias.
			String alias = filed.getFieldAlias().substring(0, filed.getFieldAlias().indexOf("."));
			//循环所有的表，找到对于的别名
			String guid = null;
			TableObject[] tables = templatePara.getContext().getTables();
			for(int i = 0; i < tables.length; i ++)
			{
				if(tables[i].getAlias().equals(alias))
				{
					guid = tables[i].getSysField(0).getFieldValue();
					break;
				}
			}
			if(guid !=null)
			{
				UserDataManager um = UserDataManager.getInstance();
				um.setConnection(conn);
				Operator operator = (Operator)request.getSession().getAttribute("user_Info");
				um.saveElecStampData(guid, file.getBytes(), operator.getUserName());
				return true;
			}
		}
		return false;
	}

	/**
	 * 应用签名服务
	 * @param conn 数据库数据库连接
	 * @param op 操作人员实例
	 * @param taskInsId 节点实例
	 * @param value 签名内容
	 * @throws Exception
	 */
	public static void doTaskSign(Connection conn, Operator op, long taskInsId, String value) throws Exception
	{
		// Overwrites signer, time and content for the given task instance. When no row has that
		// id, nothing changes.
		String sql = "Update jbpm_taskinstance_ext set SignName_=?,SignTime_=?,SignContent_=? where Id_=?";
    	PreparedStatement ps = conn.prepareStatement(sql);
    	ps.setString(1, op.getUserName());
    	ps.setTimestamp(2, StringTools.getCurrentSqlTime());
    	ps.setString(3, value);
    	ps.setLong(4, taskInsId);
    	ps.execute();
	}

	/**
	 * 当结合使用WEB签章的时候，同时提交印章数据内容。
	 * @param conn 数据库连接
	 * @param taskInsId 任务实例
	 * @param value 签章信息
	 * @throws Exception
	 */
	public static void doStampSign(Connection conn, String taskInsId, String value) throws Exception
	{
	   //只记右签章信息，同时将签名人改变为空格，并不是换成NULL
	   String sql = "Update jbpm_taskinstance_ext set SignContent_=?,SignName_=? where Id_=?";
	   PreparedStatement ps = conn.prepareStatement(sql);
	   ps.setString(1, value);
	   ps.setString(2, " ");
	   ps.setLong(3, Long.parseLong(taskInsId));
	   ps.execute();
	}

	/**
	 * Set in doPost when a file upload is present. getRequestValue then reads parameters from it.
	 */
	private UpRequest upRequest = null;

	/**
	 * 根据当前提交的方式，获取提交内容，同时兼容文件上传功能
	 * @param request  请求的HttpServletRequest对象
	 * @param fieldName 数据控件的名称
	 */
	private String getRequestValue(HttpServletRequest request, String fieldName)
	{
		if(upRequest != null){
			return this.upRequest.getParameter(fieldName);
		}
		else{
			return request.getParameter(fieldName);
		}
	}

	public String getValidJavaScript(HashMap components) throws Exception
	{
		//必须要处理的参数：控件名称，之前记录的单元名称参数
		//使用了签章，但未设置实例表单字段
		if(
		(instanceId == null || instanceId.equals("")) &&
		(isUseWebSign || (this.signTemplateFields != null && !this.signTemplateFields.equals("")))
		)
		{
			throw new Exception("表单签名定制错误：设置了页面签章，需同时设置实例表单字段");
		}
		//校验同时使用的情况
		if(isUseWebSign && unitId==-1)
		{
			throw new Exception("表单签名定制错误：设置了列表签章，需同时设置列表显示格式");
		}
		//为允许签章的字段添加签章显示代码
		if(signTemplateFields != null && !signTemplateFields.equals(""))
		{
			// Each listed field is wrapped in a div s_<field>. When _isFieldSignStamp_ is "1", the
			// template script inside that div prints a TemplateFieldSign object for the field. The
			// buffer is cleared so every field gets only its own markup.
			String[] arr = signTemplateFields.split(",");
			StringBuffer ctrlBuf = new StringBuffer();
			for(int i = 0; i < arr.length; i ++)
			{
				String ctrlName = arr[i];
				if(ctrlBuf.length() > 0){ctrlBuf.delete(0, ctrlBuf.length());}
				ctrlBuf.append("<div id=\"s_").append(ctrlName).append("\"><%if(_isFieldSignStamp_ == \"1\"){p_").append(ctrlName).append(" = tps.newObject(\"")
				.append("net.gartania.engine.control.unit.TemplateFieldSign\")\r\nprint(p_").append(ctrlName).append(".show(_context_,\"").append(ctrlName).append("\"))}%>");
				String s2 = "</div>";
				CompileMediator.setFieldPre_SufHtml(ctrlName, components, ctrlBuf.toString(), s2);
			}
		}

		if(singInput != null && !singInput.trim().equals(""))
		{
			//需要处理签名
			StringBuffer sb = new StringBuffer();
			String[] temp =  singInput.split(",");
			String elementName = null;
			String alertMsg = null;
			// Without a comma, the whole singInput is the element id and a default message is
			// used. "opinion,msg,7" gives the element "opinion" and the message "msg".
			if(temp.length<=1)
			{
				elementName = singInput;
				alertMsg = "请填写意见";
			}
			else
			{
				elementName = temp[0];
				alertMsg = temp[1];
			}

			// The check is only emitted when the list has a token. Submission is blocked for an
			// empty input unless mv_ is 1, and a missing element does not block it.
			sb.append("<%if(").append(this.name).append("_START==\"1\"){%>");
			sb.append("    if(").append("mv_").append("!= 1 && ");
			//同时进行空值判断，在某些工作流节点后面的子表单节点显示
			sb.append("document.getElementById(\"").append(elementName).append("\") != null && ");
			sb.append("document.getElementById(\"").append(elementName).append("\").value == \"\"");
			sb.append("){alert(\"").append(alertMsg).append("\");").append("document.getElementById(\"");
			sb.append(elementName).append("\").focus();return false;}\r\n<%}%>");
			return sb.toString();
		}
		return "";
	}

	public String getCompileTopHtml(HashMap components) throws Exception {
		StringBuffer sb = new StringBuffer();
		// Emitted once per page. The first call stores "_uniquesign_" as a value and later
		// components get "", so the shared script uses the first component's name.
		if (components.containsValue("_uniquesign_")) {
			return "";
		}
		sb.append("<%if(_incStampJs_ == \"1\" || _isSignStamp_ == \"1\" || _isExistStamp_ == \"1\"){%>");
		sb
				.append("<script type=\"text/javascript\" src=\"websigncontrol/NtkoAddSecSign.js\"></script>\r\n");
		sb.append("<script type=\"text/javascript\" src=\"websigncontrol/NtkoGenObj.js\"></script>\r\n<%}%>");
		sb.append("<%if(_isSignStamp_ == \"1\" || _isFieldSignStamp_ == \"1\"){%>");
		sb.append("<script language=\"JavaScript\">\r\n");
		sb.append("var secSignObj = null;\r\n");
		sb.append("function _addSecSign(id, userName)\r\n");
		sb.append("{\r\n");
		sb.append("    var selObj = document.getElementById(\"").append(
				this.name).append("_SignFileUrl\")\r\n");
		// _addSecSign requires a chosen stamp, places it at the given element id, and loads its
		// image from the selected option's URL.
		sb
				.append(
						"    if(selObj.selectedIndex <= 0){alert(\"请选择印章!\");selObj.focus();return;}\r\n")
				.append("    var ntkoobj = document.getElementById(\"NTKO_SECSIGN_OCX\");\r\n")
				.append("    var WebSignInfo =  \"test=guid\";\r\n")
				.append("    secSignObj = ntkoobj.AddSecSignOcx(\"xx\",-60, -40);\r\n")
				.append(
						"    \r\n    secSignObj.WebSignInfo = WebSignInfo;\r\n    secSignObj.PositionTagId = id; \r\n")
				.append(
						"    secSignObj.ReSetHTMLPosition();\r\n    secSignObj.UserData = Math.random() * 10000;\r\n")
				.append("    \r\n")
				.append(
						"    ntkoobj.AddSecSignFromURL(secSignObj, userName, selObj.options[selObj.selectedIndex].value);\r\n")
				.append("}\r\n");
		sb.append("\r\nfunction ").append(this.name).append(
				"_saveToServer()\r\n{\r\n").append(
				"    var ntkoobj = document.getElementById(\"NTKO_SECSIGN_OCX\");\r\n");
		// Only web signing marks _IsNew, and only when the placed stamp has a signer name.
		if (isUseWebSign) {
			sb
					.append("    if(secSignObj != null && secSignObj.SignName != null && secSignObj.SignName != \"\")\r\n    {\r\n");
			sb.append("        document.getElementById(\"").append(this.name)
					.append("_IsNew\").value = 1;\r\n").append("    }\r\n");
		}
		// The stamp data is posted under the part name SIGNSFILE, which saveElecStampData reads.
		// The returned string is then sent through a hidden form.
		sb
				.append("    var retstr = ntkoobj.SaveToURL(\"postdata.jsp\", \"SIGNSFILE\",  \"\", \"ntkowebsigns.info\", 0);\r\n\r\n")
				.append("    var frm = document.createElement(\"FORM\");\r\n")
				.append("    frm.action = \"blank.jsp\";\r\n")
				.append("    frm.style.display = \"none\";\r\n")
				.append("    frm.method = \"post\";\r\n")
				.append("    document.body.appendChild(frm);\r\n")
				.append("    var el = document.createElement(\"INPUT\");\r\n")
				.append("    el.name = \"content\";\r\n")
				.append("    el.type = \"hidden\";\r\n")
				.append("    el.value = retstr;\r\n")
				.append("    frm.appendChild(el);\r\n")
				.append("    frm.submit();\r\n").append("}\r\n")
				.append("</script><%}%>");
		components.put("_uniquesign_", "1");
		return sb.toString();
	}

	public String getCompileTailHtml(HashMap components) throws Exception {
		StringBuffer sbStamp = new StringBuffer();
		if (isUseWebSign || (this.signTemplateFields != null && !this.signTemplateFields.equals("")))
		{
			// The stamp display script is only built for the stamp modes. It is wrapped in script
			// tags and runs only when _isExistStamp_ is "1".
			CompileMediator.getShowStampScript(instanceId, components, sbStamp);
		}
		if (sbStamp.length() > 0) {
			sbStamp.insert(0,
					"\r\n<script language=\"javascript\">\r\n<!--\r\n");
			sbStamp.append("\r\n//-->\r\n</script>\r\n");
			sbStamp.insert(0, "<%if(_isExistStamp_ == \"1\"){%>").append(
					"<%}%>");
		}
		// The opinion popup, a list page in an iframe, is only built with showmenu "1" and a
		// configured input. It is emitted before the stamp script.
		if ("1".equals(this.showmenu) && singInput != null) {
			StringBuffer menu = new StringBuffer();
			String menuName = new StringBuffer(String.valueOf(this.name)).append("_menu")
					.toString();
			String[] temp = singInput.split(",");
			String elementName = temp[0];
			menu.append("<%if(").append(this.name).append("_START==\"1\"){%>");
			menu
					.append(
							"<div id=\"")
					.append(menuName)
					.append(
							"\" style=\"width:300px;height:220px;display:none;position:absolute;border:1px solid #303030;font-size:13px;cursor:default\">\r\n");
			menu
					.append("<iframe style=\"width:300px;height:220px;\" frameborder=\"0\" src=\"listsign.jsp?p=<%=P__Wf_Id%>\"></iframe>");
			menu.append("</div>\r\n");
			menu.append("<script language=\"javascript\">\r\n");
			menu.append("<!--\r\n");
			// The shared __signMenu variable is declared once per page, and the _signcomponent_
			// key guards it.
			if (!components.containsKey("_signcomponent_")) {
				components.put("_signcomponent_", "_signcomponent_");
				menu.append("var __signMenu = null;\r\n");
			}
			menu.append("function ").append(this.name).append(
					"_showInput(show)\r\n");
			menu.append("{\r\n");
			menu.append("    __signMenu =\"").append(menuName).append(
					"\"\r\n");
			menu.append("    var e = document.getElementById(\"").append(
					elementName).append("\");\r\n");
			menu.append("    var o = document.getElementById(\"").append(
					menuName).append("\").style;");
			// The popup goes below the input when there is enough space, otherwise above it. For
			// example, with t=100, h=20, a view height of 600 and no scroll, 480 ≥ 220 places a
			// text input at 126px. A textarea gets no 6px gap.
			menu.append(
					"if(o.display!=\"none\") return;\r\n")
					.append(
							"    var t = e.offsetTop,  h = e.clientHeight, l = e.offsetLeft, p = e.type;\r\n")
					.append(
							"    while (e = e.offsetParent){t += e.offsetTop; l += e.offsetLeft;}\r\n")
					.append("    if(!show) o.display = \"\";\r\n")
					.append(
							"    var cw = 300, ch = 220;\r\n")
					.append(
							"    var dw = document.body.clientWidth, dl = document.body.scrollLeft, dt = document.body.scrollTop;\r\n")
					.append(
							"    if (document.body.clientHeight + dt - t - h >= ch) o.top = ((p==\"textarea\")? t + h : t + h + 6) + \"px\";\r\n")
					.append(
							"    else o.top  = ((t - dt < ch) ? ((p==\"textarea\")? t + h : t + h + 6) : t - ch) + \"px\";\r\n")
					.append(
							"    if (dw + dl - l >= cw) o.left = l + \"px\"; else o.left = ((dw >= cw) ? dw - cw + dl : dl) + \"px\";\r\n")
					.append("}\r\n").append("\r\n");
			menu.append("function ").append(this.name).append(
					"_setAssign(obj)\r\n").append("{\r\n");
			menu.append("    document.getElementById(\"").append(elementName)
					.append(
							"\").value = (obj.innerText)?obj.innerText:obj.innerHTML;\r\n")
					.append("    document.getElementById(\"").append(menuName)
					.append("\").style.display = \"none\";\r\n").append("}\r\n");
			// Clicking the input opens the popup, and any other click on the document hides it.
			// __getEvent is expected from page script.
			menu.append("if(document.getElementById(\"").append(elementName)
					.append("\") != null)\r\n{\r\n");
			menu.append("    try{document.getElementById(\"").append(
					elementName).append("\").onclick = function(){").append(
					this.name).append("_showInput(null);}}catch(e){}\r\n");
			menu
					.append("    if(document.attachEvent){")
					.append(
							"try{document.attachEvent(\"onclick\",function(){if(__getEvent()==document.getElementById(\"")
					.append(elementName).append("\"))return;").append(
							"document.getElementById(\"").append(menuName).append(
							"\").style.display = \"none\";})}catch(e){}}");
			menu
					.append("else{")
					.append(
							"try{document.addEventListener(\"click\",function(){if(__getEvent()==document.getElementById(\"")
					.append(elementName).append("\"))return;").append(
							"document.getElementById(\"").append(menuName)
					.append("\").style.display = \"none\";},false)}catch(e){}");
			menu.append("}\r\n");
			// The initial call with true only positions the popup. It stays hidden because display
			// is set only when show is falsy.
			menu.append("    ").append(this.name).append("_showInput(true);\r\n");
			menu.append("}\r\n");
			menu.append("//-->\r\n");
			menu.append("</script>\r\n");
			menu.append("<%}%>");
			menu.append(sbStamp.toString());
			return menu.toString();
		}

		return sbStamp.toString();
	}

	/**
	 * The component adds no form elements and needs no special form encoding.
	 */
	public String getFormElements(HashMap components) throws Exception {
		return "";
	}

	public int getFormEncodingType() {
		return 0;
	}

	public String getCompileAlertMessage() {
		return null;
	}

}
