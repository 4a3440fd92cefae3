/*
 * Turns the edit template parser into a query form. Its button calls the client-side querySubmit
 * script and is disabled while data binding is on. The form posts to the publish list page when
 * any component has id "issue", and to the system query page otherwise, with doQueryAction able to
 * cancel submission. initCompileComponent simply runs the inherited compilation step.
 */
package net.zalrovia.templatedefine.eo;

import java.util.Enumeration;

import net.gartania.engine.ComponentData;

public class QueryTemplateParser extends EditTemplateParser {

	private static final long serialVersionUID = -1L;

	private static final String QUERY_SUBMIT_ACTION = "systemquery.jsp";
    
    private static final String PUBLISH_SUBMIT_ACTION = "publishlist.jsp";

    private static final String SUBMIT_BUTTON_NAME = " 查询 ";

    protected String editType = "1";
    
    /**
     * Builds the same "button_query_" plus template id as getSubmitButtonHtml, so both refer to
     * one button.
     */
    protected String getBtnActionScript() {
        return  new StringBuffer(" id=\"button_query_").append(getTemp_Id())
                .append("\" onclick=\"querySubmit(this);\"")
        .append(isDataBinding?" disabled":"").toString();
    }
    
    /**
     * Any component whose id equals "issue" selects the publish page, so the order of the scan
     * doesn't change the result.
     */
    private String getActionString(){
        Enumeration enums=components.keys();
        String key;
        ComponentData cd;
        while(enums.hasMoreElements()){
            key=(String)enums.nextElement();
            cd=(ComponentData)components.get(key);
            if(cd.getId().equals("issue"))
                return PUBLISH_SUBMIT_ACTION;
        }
        return QUERY_SUBMIT_ACTION;
    }

    protected String getSubmitAction(String contextPath) {
        return new StringBuffer("action=\"").append(getActionString()).append("\" onsubmit=\"return doQueryAction()\"").toString();
    }

    protected String getSubmitButtonHtml() {
        String submit_Button_Html = new StringBuffer(
				"\r\n<div align=\"center\"><input type=\"button\" id=\"button_query_")
				.append(getTemp_Id())
                .append("\" value=\"")
                .append(getSubmitButtonName())
                .append("\" onclick=\"querySubmit(this);\"")
                .append(isDataBinding?" disabled":"").append("></div>").toString();
        return submit_Button_Html;
    }
    
    /**
     * Emits one indented, CRLF-terminated script line passing the template id to enabledButton.
     */
    protected String enabledButton() {
       return  new StringBuffer("    enabledButton(").append(getTemp_Id()).append(");\r\n").toString();
    }

    protected String getSubmitButtonName() {
        return SUBMIT_BUTTON_NAME;
    }

    /**
     * Without data binding the placeholder is a JSP expression. With binding it is a plain marker
     * string.
     */
    protected String getAdditionalReplacement(){
        if(!isDataBinding)
            return "<%=ADDITIONAL_FORM_ELEMENT%>";
        return "----ADDITION_FORM_ELEMENT----";
    }
    
    public void initCompileComponent() throws Exception{
        super.compileComponent();
    }

}
