/*
 * Does no work beyond reading the context's tables, whose value is discarded, and always returns
 * 1.
 */
package net.belsanor;

import net.gartania.engine.common.I_TemplateAction;
import net.gartania.engine.common.TemplateContext;

public class TestDeleteAction implements I_TemplateAction {

	public int execute(TemplateContext context) throws Exception {
		context.getTables();
		return 1;
	}

	public String getErrorMessage() {
		return null;
	}
}
