/*
 * Holds one mail message as plain bean state: identifiers, sender, send time, subject, content
 * with its content type, comma-joined recipient and CC lists, and a list of attachments.
 * Recipients and CCs build up over repeated setter calls instead of being replaced, and adding an
 * attachment also raises the attachment flag. The sender, time, subject and content getters pass
 * their field through StringTools.ifNull, while the id and receive-address getters return the raw
 * field. The static getHTMLAddressList turns a comma-joined list into HTML lines with a fixed
 * number of addresses per line.
 */
package net.pelraro.common;

import java.io.Serializable;
import java.util.ArrayList;

import net.sylaria.util.StringTools;

/**
 * 标准邮件格式
 */
public class NormalMessage implements Serializable {
    private static final long serialVersionUID = 1L; //版本号
    //保存邮件编号
    private String guid;
    private String senderId;
    private String messageId; // 邮件的接收编号
    private String senderName; // 发件人
    private String senderAddress; // 发件人地址
    private String sendTime; // 邮件发送时间
    private String subject; // 邮件主题
    private String content; // 邮件内容
    private String recieveAddress = null; // 邮件的接收地址

    /**
     * Starts at 1 and changes only together with the content, through setContent.
     */
    private int contentType = 1; // 邮件的内容类型

    /**
     * Filled by setReciepent with addresses joined by commas and no spaces, and empty until the
     * first call.
     */
    private StringBuffer reciepents = new StringBuffer(); // 邮件的收件人地址
    private StringBuffer ccs = new StringBuffer(); // 邮件的抄送人地址

    /**
     * Only addAttachment adds to this list, so every element is a MailAttachment and the cast in
     * getAttachment holds.
     */
    private ArrayList attachments = new ArrayList(); // 邮件的附件信息

    private int type = 4; // 邮件类型，默认是4

    /**
     * Set to true by addAttachment or by setHaveAttachment(1); nothing in this class sets it back
     * to false.
     */
    private boolean isHaveAttachment = false; // 邮件是否带附件

    public NormalMessage() {}

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getGuid() {
        return this.guid;
    }

    public void setHaveAttachment(int status) {
        // Any status other than 1 leaves the flag as it was, so this method can raise the flag but
        // never clear it.
        if (status == 1) {
            this.isHaveAttachment = true;
        }
    }

    public boolean isHaveAttachment() {
        return this.isHaveAttachment;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getSenderName() {
        return StringTools.ifNull(senderName);
    }

    public boolean isEmptySenderName() {
        // Because each value is trimmed first, a whitespace-only name also counts as empty, and so
        // does the non-breaking-space entity with spaces around it.
        if (senderName == null || senderName.trim().equals("") || senderName.trim().equals("&nbsp;")) {
            return true;
        } else {
            return false;
        }
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public String getSenderAddress() {
        return StringTools.ifNull(senderAddress);
    }

    public void setSenderAddress(String senderAddress) {
        this.senderAddress = senderAddress;
    }

    public String getSendTime() {
        return StringTools.ifNull(sendTime);
    }

    public void setSendTime(String sendTime) {
        this.sendTime = sendTime;
    }

    public String getSubject() {
        return StringTools.ifNull(subject);
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getContent() {
        return StringTools.ifNull(content);
    }

    /**
     * The content and its type are set in one call, so the type always goes with the current text.
     */
    public void setContent(String content, int contentType) {
        this.content = content;
        this.contentType = contentType;
    }

    public int getContentType() {
        return contentType;
    }
    /**
     * 获取邮件的接收人地址
     *
     * @return String
     */
    public String getReciepents() {
        return reciepents.toString();
    }
    /**
     * 设定邮件的接收人地址
     *
     * @param reciepent
     */
    public void setReciepent(String reciepent) {
        // The comma is added only once an entry exists, so calls with "a" and then "b" give "a,b".
        // A null argument is appended as the text null.
        if (reciepents.length() > 0) {
            reciepents.append(",");
        }
        reciepents.append(reciepent);
    }
    /**
     * 获取邮件的抄送人地址
     *
     * @return String
     */
    public String getCcs() {
        return ccs.toString();
    }

    /**
     * Inserts a br tag after every cols-th address. For "a,b,c,d,e" with cols 2 the result is
     * "a,b<br>c,d<br>e". If cols is below 1, x never equals it, so the input comes back unchanged.
     */
    public static String getHTMLAddressList(String _format, int cols) {
        final StringBuffer sb = new StringBuffer();
        int pos0 = 0;
        int pos1 = 0;

        int x = 1;
        // The pre-increment starts each search just past the last comma found, and x counts the
        // addresses on the current line.
        while ((pos1 = _format.indexOf(",", ++pos1)) != -1) {
            if (x == cols) {
                sb.append(_format.substring(pos0, pos1)).append("<br>");
                // The next line starts after the comma, and x is reset to 0 so that the following
                // increment makes it 1.
                pos0 = pos1 + 1;
                x = 0;
            }
            x++;
        }
        // Whatever follows the last break is appended unchanged, which is the whole string when no
        // break was made.
        sb.append(_format.substring(pos0));

        return sb.toString();
    }
    /**
     * 设定邮件的抄送人地址
     *
     * @param cc
     */
    public void setCc(String cc) {
        // Uses the same joining rule as setReciepent, but writes to a separate buffer.
        if (ccs.length() > 0) {
            ccs.append(",");
        }
        ccs.append(cc);
    }

    public void addAttachment(MailAttachment atta) {
        attachments.add(atta);

        if (!isHaveAttachment) {
            isHaveAttachment = true;
        }
    }

    public int getAttachmentCount() {
        return attachments.size();
    }

    /**
     * The index must lie from 0 to getAttachmentCount() minus 1, or the list throws
     * IndexOutOfBoundsException.
     */
    public MailAttachment getAttachment(int index) {
        return (MailAttachment) attachments.get(index);
    }

    public void setRecieveAddress(String recieveAddress) {
        this.recieveAddress = recieveAddress;
    }

    public String getRecieveAddress() {
        return this.recieveAddress;
    }
}
