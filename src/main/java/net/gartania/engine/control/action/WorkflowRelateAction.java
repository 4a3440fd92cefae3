/*
 * Checks, when a template is opened for editing, whether the record is already tied to a workflow
 * instance, and then either switches the form to edit that row or rejects the request. execute
 * gets the workflow settings from tags cached on the template, or else by parsing the attributes
 * of the template's "wflow" component. It then reads the instance id from the request, can convert
 * it through a static method found by reflection, and counts rows that already hold it. The field
 * alias it finds is kept in an instance field that valid reads, so valid checks nothing until
 * execute has run on the same object.
 */
package net.gartania.engine.control.action;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.gartania.engine.ComponentData;
import net.gartania.engine.FieldDataTypeValue;
import net.gartania.engine.Template;
import net.gartania.engine.TemplateField;
import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.common.I_TemplateAction;
import net.gartania.engine.common.I_TemplatePara;
import net.gartania.engine.common.TemplateContext;
import net.gartania.engine.control.io.ComponentParser;
import net.gartania.engine.manager.TemplateManager;
import net.sylaria.common.Operator;
import net.sylaria.common.exception.TemplateInitException;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;
import net.sylaria.util.Tools;

/**
 * 模板编辑时判断模板数据是否已经和工作流实例关联
 * 如果存在关联，不允许编辑（valid判断是否允许编辑，execute控制编辑表单）
 * 组件定义的解析结果缓存在模板标记中
 */

public class WorkflowRelateAction implements I_TemplateAction {
	/**
	 * Shared string constant used only as the monitor for the block that writes the cached
	 * workflow tags onto a template.
	 */
	private final static String LOCKED="locked";
	/**
	 * Dotted alias.column name of the form field that holds the instance id, e.g. "t.ins_id"; set
	 * by execute and read by valid.
	 */
	private String fieldAlias=null;
	private String errorMessage=null;

	public int execute(TemplateContext context) throws Exception {
		I_TemplatePara para = context.getTemplatePara();
		Template template = para.getTemplate();
		// Only access methods 'e' and 'm' are handled; any other mode returns 1 without touching
		// the context.
		if(template.getAccessMethod() != 'e' && template.getAccessMethod() != 'm'){
			//模板的编辑状态才需要控制权限
			return 1;
		}
		String wfComponentId=(String)template.getTag("_wfComponentId_");
		String wfInstancePara=(String)template.getTag("_instanceId_");
		String ctlField=(String)template.getTag("_insFieldName_");
		this.fieldAlias=(String)template.getTag("_fieldAlias_");
		String workflowClass=(String)template.getTag("_interfaceClass_");
		Integer fieldType2=(Integer)template.getTag("_fieldType_");
		int _fieldType=0;
		if(fieldType2!=null){
			_fieldType=fieldType2.intValue();
		}
		// A missing instance-parameter tag means nothing is cached yet, so the settings are
		// rebuilt from the first component whose id is "wflow"; with no such component they stay
		// null and the method returns 1 below.
		if(wfInstancePara==null){
			ComponentData cData=null;
			Enumeration enums=template.getComponentIds();
			while(enums.hasMoreElements()){
				String id=(String)enums.nextElement();
				ComponentData cData1=template.getComponent(id);
				if(cData1.getId().equals("wflow")){
					cData=cData1;
					break;
				}
			}
			if(cData!=null){
				ComponentParser cp=new ComponentParser();
				Map attributes=cp.parseAttribute(cData.getAttr());
				wfComponentId=cData.getHtmlElement();
				wfInstancePara=(String)attributes.get("instanceid");
				ctlField=(String)attributes.get("instancefield");
				workflowClass=(String)attributes.get("interfaceclass");		
				TemplateField tField=template.getFieldByName(ctlField);
				if(tField==null){
					throw new TemplateInitException(new StringBuffer("工作流实例关联的表单字段[")
					.append(ctlField).append("]不存在，请检查名称或字段的绑定标记").toString());
				}		
				this.fieldAlias=tField.getFieldAlias();
				TemplateManager tm=TemplateManager.getInstance();
				tm.setConnection(context.getConn());
				_fieldType=Tools.getFieldType(tm.getFieldTypeById(tField.getField_Id()));	
				if(wfInstancePara!=null && this.fieldAlias!=null){
					// Caching is skipped in debug mode, so every request parses the component
					// again; it also needs both the instance parameter and the alias.
					if(!Configuration.getInstance().isDebug()){
						synchronized(LOCKED){
							//模板级别的静态信息摘取，减少重复工作
							template.setTag("_wfComponentId_", wfComponentId);
							template.setTag("_interfaceClass_", workflowClass);
							template.setTag("_instanceId_", wfInstancePara);
							template.setTag("_fieldAlias_", this.fieldAlias);
							template.setTag("_fieldType_", new Integer(_fieldType));
						}
					}	
				}
			}
		}		

		HttpServletRequest request=context.getRequest();
		String insValue=null;
		// On POST the "<element>_Ins_Id" parameter wins, with the plain instance parameter as
		// fallback; when it is present the transition name is passed on as __ACTION_NAME__. A POST
		// with no component element leaves the value null.
		if(request.getMethod().equals("POST")){
			if(wfComponentId!=null){
				insValue=context.getReqParameter(wfComponentId+"_Ins_Id");
				if(insValue==null){
					insValue=context.getReqParameter(wfInstancePara);
				}else{
					//工作流的属性，作为属性，向action传入
					context.put("__ACTION_NAME__", context.getReqParameter(wfComponentId+"_Transition_Name"));
				}
			}
		}else{
			insValue=context.getReqParameter(wfInstancePara);
		}
		if(wfInstancePara==null || this.fieldAlias==null){			
			return 1;
		}
		if(!StringTools.isBlankStr(insValue)){
			//该代码为实现工作流实例id的转换特殊处理
			//转化后的数据存入上下文
			if(workflowClass!=null){
				// The class named by the interfaceclass attribute must declare a static
				// convInstanceId(String, TemplateContext, Connection) returning String; any
				// failure is printed and the unconverted value is used.
				try{
					Class cls=Class.forName(workflowClass);
					Class[] paras={String.class,TemplateContext.class,Connection.class};
					Method method=cls.getMethod("convInstanceId", paras);
					if(method!=null){
						Object[] methodArgs={insValue,context,context.getConn()};
						insValue=(String)method.invoke(null, methodArgs);
						context.put("__convInstanceId__", "1");
						context.put("convInstanceId", insValue);
						// A null or empty converted id ends processing, so no edit mode is forced.
						if(insValue==null || insValue.equals("")){
							return 1;
						}
					}
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}			
			//如果已经关联则不再新建，只允许查询该数据设置
			int count=0;
			// The part before the first dot is the table alias; e.g. "t.ins_id" gives alias "t"
			// and "Select count(*) as num from <table> t where t.ins_id=?".
			String tabAlias=this.fieldAlias.substring(0,fieldAlias.indexOf("."));
			String tableName=ObjectCache.getInstance().getTableNameByAlias(tabAlias);
			String sql=new StringBuffer("Select count(*) as num from ")
			.append(tableName)
			.append(" ")
			.append(tabAlias)
			.append(" where ")			
			.append(this.fieldAlias)
			.append("=?").toString();
			PreparedStatement ps=context.getConn().prepareStatement(sql);
			try{
			// Codes 2 and 16 bind the id as text; 256 and 4 must be numeric and are bound as
			// double, 4 after parsing as an int.
			switch(_fieldType){
			case 2:
			case 16:
				ps.setString(1, insValue);
				break;
			case 256:
				if(!StringTools.isNumeric(insValue)){
					throw new TemplateInitException("工作流实例参数必须为数值");
				}
				ps.setDouble(1, Double.parseDouble(insValue));
				break;
			case 4:
				if(!StringTools.isNumeric(insValue)){
					throw new TemplateInitException("工作流实例参数必须为数值");
				}
				ps.setDouble(1, Integer.parseInt(insValue));
				break;
			}
			ResultSet rs=ps.executeQuery();
			try{
			if(rs.next()){
				count=rs.getInt("num");
			}
			}finally{
				rs.close();
			}
			}finally{
				ps.close();
			}
			// When a row already holds this id, the form switches to edit type 1 filtered on it,
			// and refresh makes the context follow the new query.
			if(count>0){
				//如果满足条件则进行数据的查询编辑
				para.setEditType(1);
				// Text types are quoted with inner single quotes doubled, e.g. O'Neil gives
				// t.ins_id='O''Neil'; numeric values are appended as they are.
				if(_fieldType==2||_fieldType==16){
					para.setQueryString(new StringBuffer(this.fieldAlias).append("='").append(insValue.replace("'", "''")).append("'").toString());
				}else{
					para.setQueryString(new StringBuffer(this.fieldAlias).append("=").append(insValue).toString());
				}				
				context.refresh();
			}		
		}	
		return 1;
	}
	public void valid(TemplateContext context)throws Exception {
		// With no alias from an earlier execute on this object there is nothing to check.
		if(this.fieldAlias==null){
			return;
		}
		//判断当前数据是否已经被关联
		Object o=context.get(this.fieldAlias.replace('.', '_'));
		if(o!=null){
			FieldDataTypeValue v=(FieldDataTypeValue)o;
			if(v.getValue()==null){
				return;
			}
			//获取并解析查询字符串
			HttpServletRequest request=context.getRequest();
			String queryString=request.getQueryString();
			//只有查询字符串带编辑类型时才去判断关联
			if(queryString!=null && queryString.indexOf("edittype")!=-1){
				String operatorMsg=null;
				Operator user=(Operator)context.getRequest().getSession().getAttribute("user_Info");
				if(user!=null){
					operatorMsg=new StringBuffer("，操作人：").append(user.getUserId()).toString();
				}else{
					operatorMsg="";
				}
				System.out.println(new StringBuffer("当前数据已经和工作流实例关联，模板[ID:")
				.append(context.getTemplate().getTemp_Id())
				.append(",querystring:")
				.append(context.getRequest().getQueryString())
				.append("]，流程实例ID：")
				.append(((FieldDataTypeValue)o).getValue())
				.append(operatorMsg)
				.toString());
				throw new TemplateInitException("非法的操作，当前数据已经和工作流实例关联");
			}
		}		
	}
	public String getErrorMessage() {
		return this.errorMessage;
	}

}
