/*
 * Represents one mail entity. Its top-level content type and subject are fixed when it is
 * constructed. The sender, envelope sender, recipients and header table are filled in afterwards,
 * together with either byte content or a list of MailPart sub-parts. The getters for sender name,
 * mail-from and subject turn null into an empty string.
 */
package net.pelraro.content;

import java.util.Hashtable;
import java.util.Vector;

/**
* 基本的邮件抽象
* 邮件实体的头部信息和邮件实际内容可以通过该对象进行访问
*/
public class MailMessage{
    private String contentType = null; //实体格式描述

    private String subject = null; //实体主题

    /**
     * Filled by addPart for compound entities, and read by getPart using the order in which parts
     * were added.
     */
    private Vector contentPart = new Vector(); //复合实体的下属实体描述

    private Vector recipients = new Vector(); //信件的接收人描述
    /**
     * 非复杂信件实体内容
     */
    private byte[] content = null;
    /**
     * Stays null until setHeaders is called, so calling getHeader before then throws
     * NullPointerException.
     */
    private Hashtable headers = null; //邮件头信息
    /**
     * 信件的发件人名称
     */
    private String sender = null;
    /**
     * 信件的发件人地址
     */
    private String mailFrom = null;
    /**
     * 信件的接收者列表
     */
    private String[] rcpt_to = null;

    public MailMessage(String contentType, String subject) {
        this.contentType = contentType;
        this.subject = subject;
    }
    /**
     * 获取顶层实体格式
     * @return String
     */
    public String getContentType() {
        return this.contentType;
    }

    public String getSenderName() {
        return sender == null ? "" : sender;
    }

    public void setSenderName(String sender) {
        this.sender = sender;
    }

    public String getMailFrom() {
        return (this.mailFrom == null) ? "" : mailFrom;
    }

    public void setMailFron(String mailFrom) {
        this.mailFrom = mailFrom;
    }

    public void addRecipient(String recipient) {
        // Null recipients are skipped, so the array from getRecipients never holds null.
        if (recipient != null) {
            recipients.add(recipient);
        }
    }

    public String[] getRecipients() {
        // An empty list gives null rather than an empty array, so callers must check for null.
        if (recipients.size() == 0) {
            return null;
        } else {
            // Copies the list into a new array, so changing the returned array does not change the
            // stored list.
            String[] temp = new String[recipients.size()];
            recipients.toArray(temp);
            return temp;
        }
    }

    /**
     * 获取顶层的邮件实体主题
     * @return String
     */
    public String getSubject() {
        return subject == null ? "" : subject;
    }

    /**
     * Returns the byte array passed to setContent, or null if none was set.
     */
    public Object getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    public void addPart(MailPart obj) {
        contentPart.add(obj);
    }

    public MailPart getPart(int index) {
        return (MailPart) contentPart.get(index);
    }

    public String getHeader(String key) {
        return (String) headers.get(key);
    }

    public void setHeaders(Hashtable headers) {
        this.headers = headers;
    }

}
