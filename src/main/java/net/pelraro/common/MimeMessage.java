package net.pelraro.common;

import java.io.InputStream;

/**
 * <p>描述: MIME邮件格式管理</p>
 * <p>功能：MIME邮件管理</p>
 */
public class MimeMessage implements Message, MailConstant
{
	/**邮件头**/
	private MessageHead head = null;
	
	/**邮件正文及附件**/
	private MessageBody body = null;
	
	private NormalMessage nMsg = new NormalMessage();
	
		
	public MimeMessage() throws Exception
	{
		head = new MessageHead();
		body = new MimeMessageBody(head.getBoundary());
	}

	public NormalMessage getNormalMessage() {
		return nMsg;
	}

	/**
	 * 邮件头
	 * @return MessageHead
	 */
	public MessageHead getMessageHead(){
		return head;
	}
	
	/**
	 * 邮件体
	 * @return MessageBody
	 */
	public MessageBody getMessageBody(){
		return body;
	}
	
	/**
	 * @function 添加收件人
	 * @param recipient String 收件人
	 */
	public void addRecipient(String recipient){
		head.addRecipient(recipient);
		nMsg.setReciepent(recipient);
	}
	
	/**
	 * @function 添加抄送人
	 * @param cc String 抄送人
	 */
	public void addCc(String cc){
		head.addCc(cc);
		nMsg.setCc(cc);
	}
	
	/**
	 * @function 设置邮件头部信息
	 * @param name String
	 * @param value String
	 */
	public void setHeader(String name,String value){
		head.setHeader(name,value);
	}
	
	/**
	 * @function 设置邮件标题
	 * @param subject String
	 */
	public void setSubject(String subject)
	{
		head.setSubject(subject);
		nMsg.setSubject(subject);
	}
	
	/**
	 * @function 设置邮件发送人
	 * @param sender String
	 * @param senderName String
	 */
	public void setSender(String sender,String senderName){
		head.setSender(sender,senderName);
		nMsg.setSenderAddress(sender);
		nMsg.setSenderName(senderName);
	}
	
	/**
	 * @function: 设置邮件内容
	 */
	public void setContent(String content,int type)
	{
		body.setContent(content, type);
		nMsg.setContent(content, type);
	}
	
	/**
	 * @function 添加字节附件到正文对象中去
	 * @param attaContent byte[] 
	 * @param fileName String 文件名
	 * @param content_Type String 附件类型
	 */
	public void addAttachment(byte[] attaContent,String fileName,String content_Type){
		body.addAttachment(attaContent,fileName,content_Type);
		MailAttachment ma = new MailAttachment();
		ma.setContent(attaContent);
		ma.setFileName(fileName);
		ma.setContentType(content_Type);
		if(attaContent != null)
		{
			ma.setSize(attaContent.length);
		}
		nMsg.addAttachment(ma);
	}

	/**
	 * @function 添加文件流附件到正文对象中去
	 * @param file Stream 文件
	 * @param fileName String 文件名
	 * @param content_Type String 附件类型
	 */
	public void addAttachment(InputStream file,String fileName,String content_Type){
		body.addAttachment(file,fileName,content_Type);
	}
	

}
