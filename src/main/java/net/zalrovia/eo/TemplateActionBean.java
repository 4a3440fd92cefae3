/*
 * Serializable bean for one action bound to a template: template id, own id, integer action type
 * and action class name, with a shared static table turning an action type into a readable label.
 */
package net.zalrovia.eo;

import java.io.Serializable;

public class TemplateActionBean implements Serializable{
	private static final long serialVersionUID = 1L;

	private int temp_Id ;		//模板ID
	private int id ;			//模板动作ID
	private int actionType ;	//动作类型(保存, 显示前, 显示后)
	private String actionClass ;//动作类
	public void setTemp_Id(int temp_Id) {
		this.temp_Id = temp_Id;
	}
	public int getTemp_Id() {
		return temp_Id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getId() {
		return id;
	}
	public void setActionType(int actionType) {
		this.actionType = actionType;
	}
	public int getActionType() {
		return actionType;
	}
	public void setActionClass(String actionClass) {
		this.actionClass = actionClass;
	}
	public String getActionClass() {
		return actionClass;
	}
	public String getActionName(){
		// Types 1 to 4 index real labels and type 0 hits the blank first entry; any other value
		// returns an empty string instead of throwing.
		if( this.actionType >= 0 && this.actionType < TEMPLATE_ACTION_NAME.length ){
			return TEMPLATE_ACTION_NAME[this.actionType];
		}else{
			return "";
		}
	}
	
	private final static String[] TEMPLATE_ACTION_NAME = { "" ,"数据提交前","数据提交后" ,"模板显示前","模板显示后"  }; //模板动作名
	public static String getActionName(int type){
		if( type >= 0 && type < TEMPLATE_ACTION_NAME.length ){
			return TEMPLATE_ACTION_NAME[type];
		}else{
			return "";
		}
	}
}
