/*
 * Abstract base for sending alerts by SMS, mail or instant prompt, coded by the constants below.
 * Subclasses implement parseRecipients and doSend, and can read the protected sender, content and
 * url fields filled through the setters.
 */
package net.gartania.engine.common;

public abstract class A_MessageProcess {
    //提醒消息方式类别 : 1 短信,2 邮件,3 即时提示
    public final static String ALERT_TYPE_MOBILE = "1";
    public final static String ALERT_TYPE_MAIL = "2";
    public final static String ALERT_TYPE_SHUTMSG = "3";

    protected String content = null;
    protected String senderId = null;
    protected String url = null;
    /**
     * Private, so subclasses reach it only through setViewTarget and getViewTarget.
     */
    private String target = null;

    public A_MessageProcess() {
    }


    public void setMessageContent(String senderId, String content) {
	this.senderId = senderId;
	this.content = content;
    }


    public abstract void parseRecipients(String senderId,String[] Recipients);


    public abstract void doSend();


    /**
     * Non-static inner class, so each Recipient needs an enclosing A_MessageProcess instance to be
     * created.
     */
    public class Recipient {
	//消息类型
	private String msgType = null;
	//RecipientId
	private String recipientId = null;


	public void setMsgType(String msgType) {
	    this.msgType = msgType;
	}


	public String getMsgType() {
	    return msgType;
	}


	public void setRecipientId(String recipientId) {
	    this.recipientId = recipientId;
	}


	public String getRecipientId() {
	    return recipientId;
	}
    }
    public void setUrl(String url) {
	this.url = url;
    }
    public void setViewTarget(String target) {
	this.target = target;
    }

    public String getViewTarget() {
	return this.target;
    }

}
