/*
 * Returns recipient identifiers for a message, resolved from a TemplateContext.
 */
package net.gartania.engine.common;

//消息类型为 1 短信 2 邮件
public interface I_MessageAlert {
    public String[] getMessageRecievers(TemplateContext context)
	throws Exception;
}
