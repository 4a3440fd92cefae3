/*
 * Holds the settings for one use of a Template (edit mode, query string, limit condition, context
 * and a post flag) and picks which data-retrieval rule applies. The rule is worked out on first
 * request from the template's access method and the edit type, then cached in dataRule.
 * setEditType clears that cache when the mode changes. Use the public constructor, since several
 * methods read the template without a null check.
 */
package net.gartania.engine;

import net.gartania.engine.common.I_TemplatePara;
import net.gartania.engine.common.TemplateContext;

public class CommonTemplatePara implements I_TemplatePara {
    private int editType = 0;
    private String queryString;
    private String condition;
    private String dataRule = null;

    private TemplateContext context = null;
    private Template oriTemplate;
    private CommonTemplatePara() {
        super();
    }

    public CommonTemplatePara(Template template) {
        super();
        this.oriTemplate = template;
    }

    public Template getTemplate() {
        return oriTemplate;
    }

    public TemplateContext getContext(){
        return context;
    }
    public void setTemplateContext(TemplateContext context){
        this.context = context;
    }
    public boolean isExistTemplate() {
        if(oriTemplate!=null)
            return true;
        else
            return false;
    }

    public void setEditType(int editType) {
        // With access method 'v' the edit type becomes 1 whatever is passed, and the cached rule
        // is kept.
        if (oriTemplate.getAccessMethod() == 'v') {
            this.editType = 1;
            return;
        }
        // The cached rule must be cleared here because, for 'e' and 'q', it depends on whether
        // editType is 0.
        if (this.editType != editType)
            dataRule = null;

        this.editType = editType;
    }

    public int getEditType() {
        return editType;

    }

    public void setQueryString(String queryString) {
        this.queryString = queryString;
    }

    public void setLimitCondition(String condition) {
        this.condition = condition;
    }

    public String getLimitCondition() {
        return (condition == null ? "" : condition);
    }

    public String getQueryString() {
        return (queryString == null) ? "" : queryString;
    }

    public int getPosition() {
        // Only edit type 1 reports the template's position; any other type gives 0.
        return (editType == 1) ?
                oriTemplate.getPosition() : 0;
    }

    public String getDataRetrRule() {

        if(dataRule!=null) return dataRule;

        // For example, 'e' with editType 0 takes the add rule, but with editType 1 it falls
        // through to getDataRetrRule1.
        if (oriTemplate.getAccessMethod() == 'e' || oriTemplate.getAccessMethod() == 'q') {
            if( editType == 0)
                dataRule = oriTemplate.getAddDataRetrRule();
        }
        else if(oriTemplate.getAccessMethod() == 'm') {
            dataRule = oriTemplate.getAddDataRetrRule();
        }
        // Also reached when the add rule is null; a null result stays uncached and is worked out
        // again next call.
        if (dataRule == null)
            dataRule = oriTemplate.getDataRetrRule1();

        return dataRule;
    }
    public boolean isNeedRetrData() {
        // A rule that is blank or only whitespace means no data needs loading.
        if( getDataRetrRule() == null || getDataRetrRule().trim().equals(""))
           return false;

        return true;
    }

    private boolean post=false;
    public void setPost(boolean post){
        this.post=post;
    }
    public boolean isPost(){
        return post;
    }


}
