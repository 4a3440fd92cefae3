/*
 * Saves the submitted form through Tools.saveFormData, sets the request attribute "javascript" for
 * the page, and returns 10.
 */
package net.belsanor;

import net.gartania.engine.common.I_TemplateAction;
import net.gartania.engine.common.TemplateContext;
import net.gartania.engine.common.Tools;

public class TestSubmitForm implements I_TemplateAction {

	/**
	 * 测试提交表单数据
	 */
	public int execute(TemplateContext context) throws Exception {
		submitFormData(context);
		return 10;
	}
	
	/**
	 * Being static and synchronized, it locks on the class, so saves from all instances run one at
	 * a time; the attribute is set again after the save so it holds this text whatever the save
	 * left.
	 */
	private static synchronized void submitFormData(TemplateContext context) throws Exception {
		context.getRequest().setAttribute("javascript", "前端的javascrit代码");
		Tools.saveFormData(context);
		context.getRequest().setAttribute("javascript", "前端的javascrit代码");
	}

	public String getErrorMessage() {
		
		return null;
	}

}
