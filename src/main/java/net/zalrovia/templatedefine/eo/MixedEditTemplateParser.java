/*
 * Adapts the edit template parser for mixed editing. The form posts to a fixed relative page.
 * After the parent builds the body, one hidden input for each table-action pair read from the
 * access condition is added just before the closing form tag.
 */
package net.zalrovia.templatedefine.eo;

import net.zalrovia.eo.TemplateField;

public class MixedEditTemplateParser extends EditTemplateParser {
	
	private static final String EDIT_SUBMIT_ACTION = "postdata.jsp";

	protected String getSubmitAction(String contextPath) {
		return "action=\"" + EDIT_SUBMIT_ACTION + "\"";
	}
	
	protected boolean isRetriveElementValue(TemplateField field){
		//只有提取到表或视图中字段的字段才需要收集其值
		if(!field.getAddFieldAlias().trim().equals(""))
	        return true;
		else
			return false;
	}

	/**
	 * Only the first closing form tag is used. If there is none, or the action text is empty, the
	 * parent's body comes back unchanged.
	 */
	public String getHtmlBody(String contextPath) {
		StringBuffer htmlBodyBuf = new StringBuffer(super
				.getHtmlBody(contextPath));
		String strTbActionDefine=getTbActionDfValue();
		int pos=htmlBodyBuf.indexOf("</form>");
		if(!strTbActionDefine.equals("")&&pos!=-1){
			htmlBodyBuf.insert(pos, strTbActionDefine);
		}
		return htmlBodyBuf.toString();
	}
	
	/**
	 * A line such as "orders,2" becomes an input named "action_orders_user" with value "2", and
	 * inputs are joined by CRLF. A line without exactly two comma parts, or with a non-integer
	 * second part, returns a red error message in place of all inputs.
	 */
	private String getTbActionDfValue() {
		String tableActions = getAccessCondition();
		StringBuffer actionSettingBuf=new StringBuffer();
		String [] arrTableActions=null;//参数方式：每行一个"表,操作类型"对
		String [] theValues=null;
		int actionType=0;
		if(tableActions==null||tableActions.trim().equals(""))return "";
		arrTableActions=tableActions.split("\r\n");
		for(int i=0;i<arrTableActions.length;i++){
			theValues=arrTableActions[i].split(",");
			if(theValues.length!=2){
				return "<font style=\"color:#FF0000;font-size:20pt\"><b>系统定义错误！</b></font>";
			}
			try{
				// With radix 10, "02" gives 2, but " 2" with a space fails.
				actionType=Integer.parseInt(theValues[1],10);
			}
			catch(Exception ex){
				return "<font style=\"color:#FF0000;font-size:20pt\"><b>系统定义错误，定义非法的表操作类型！</b></font>";
			}
			if(actionSettingBuf.length()>0)
				actionSettingBuf.append("\r\n");
			actionSettingBuf.append(new StringBuffer(
					"<input type=\"hidden\" name=\"action_").append(theValues[0])
					.append("_user\" value=\"").append(actionType).append(
							"\">").toString());
		}
		return actionSettingBuf.toString();
	}

}
