/*
 * Single-method hook that maps a TemplateContext to a base style path string.
 */
package net.sylaria.common;

import net.gartania.engine.node.context.TemplateContext;

public interface I_UrlSelector {
	
    /**
     * 返回基准的样式路径，外部应用可以根据模板的上下文信息来判断样式
     * @param context
     * @return
     */
	public abstract String getUrlSelector(TemplateContext context);
}
