/*
 * Appends one extra row to the current list result, with every column of the list definition
 * filled with the same fixed text.
 */
package net.belsanor;

import net.gartania.engine.ListFieldBean;
import net.gartania.engine.ListObject;
import net.gartania.engine.ListObjectBean;
import net.gartania.engine.ListObjectPara;
import net.gartania.engine.ListResult;
import net.gartania.engine.common.I_TemplateAction;
import net.gartania.engine.common.TemplateContext;

public class TestAddQueryResult implements I_TemplateAction {
	public int execute(TemplateContext context) throws Exception {
		ListObjectPara para = context.getListObjectPara();
		ListObject list = para.getListObject();
		ListResult result = context.getListResult();
		ListObjectBean data = new ListObjectBean(0);
		ListFieldBean field;
		// Builds one field bean per column, in column order, so the new row lines up with the
		// list's columns.
		for (int i = 0; i < list.length(); i++) {
			field = ListFieldBean.getInstance(list.get(i), para);
			field.setListFieldValue("添加的内容");
			data.add(field);
		}
		result.add(data);
		return 0;
	}
	
	public String getErrorMessage() {
		return null;
	}
}
