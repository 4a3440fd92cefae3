/*
 * Carries the parameters of one template request: edit type, query string and limit condition as
 * get/set pairs, the template and its context, a position, a data retrieval rule, and need-data
 * and post flags.
 */
package net.gartania.engine.common;

import net.gartania.engine.Template;

/**
 * <p>Title: 模版参数</p>
 */

public interface I_TemplatePara {
         public void setEditType(int editType);

         public int getEditType();

         public void setQueryString(String queryString);

         public void setLimitCondition(String limitCondition);

         public String getLimitCondition();

         public String getQueryString();

         public Template getTemplate();

         public TemplateContext getContext();

         public void setTemplateContext(TemplateContext context);

         public boolean isExistTemplate();

         public int getPosition();

         public String getDataRetrRule();

         public boolean isNeedRetrData();

         public boolean isPost();

}
