/*
 * Adapts the edit template parser for statistics: the form posts to the statistics page, and the
 * button shows a statistics label.
 */
package net.zalrovia.templatedefine.eo;

public class StatisTemplateParser extends EditTemplateParser {

 
    private static final String QUERY_SUBMIT_ACTION = "systemstatis.jsp";
	 
    private static final String SUBMIT_BUTTON_NAME = " 统计 ";

    protected String editType = "1";
    
    protected String getSubmitAction(String contextPath) {
        // The context path is joined with no separator, so it needs a trailing slash.
        return new StringBuffer("action=\"").append(contextPath).append(QUERY_SUBMIT_ACTION).append("\"").toString();
    }
    
    protected String getSubmitButtonName() {
        return SUBMIT_BUTTON_NAME;
    }

}
