/*
 * Builds the top-level header block of a multipart/mixed mail and writes it to a stream as gb2312
 * bytes. Sender, recipients, Cc addresses, subject and extra headers are collected through the
 * setters first. writeMessageHead then calls makeHeaderMessage, which validates the sender and
 * recipient list, formats each header line, and appends the extension headers in insertion order.
 * A random boundary is fixed in the constructor, and getBoundary hands that same string to the
 * body, so its parts are delimited by the value announced in Content-Type. Non-ASCII display names
 * and subjects are sent as base64 encoded-words.
 */
package net.pelraro.common;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * 描述: 邮件头生成
 */
public class MessageHead implements MailConstant
{
	/**邮件头部分共有常量：回车键 换行符号.**/
	final private static String L_CRLF = "\r\n";
	/**包含非ASCII字符的正则式**/
	private static final String REGEXP_UN_ASCII = ".*[^\\x20-\\x7F]+.*";
	/** 二进制转换成16进制字符.*/
	private final static char[] HEX_CHARS = {'0', '1', '2', '3', '4', '5','6', '7', '8', '9', 'A', 'B','C', 'D', 'E', 'F'};
	/**保存扩展头的容器.**/
	private LinkedHashMap headers = new LinkedHashMap();
	/**发送人邮件地址.**/
	private String sender = null;
	/**发送人的名字.**/
	private String senderName = null;
	/**接受人邮件地址.**/
	private ArrayList recipients = new ArrayList();
	/**抄送地址.**/
	private ArrayList ccs = new ArrayList();
	/**邮件主题.**/
	private String subject = null;
	/**BASE64编码器**/
	private Base64.Encoder be = Base64.getEncoder();
	/**BASE64解码器**/
	private Base64.Decoder bd = Base64.getMimeDecoder();
	/**邮件边界符.**/
	private String boundary  = null;
	
	
	/**
	 * @function 构造方法
	 */
	MessageHead(){
		// The boundary is chosen once per instance, so every header this object writes announces
		// the same value the body has to use.
		this.boundary = generateBoundary();
	}
	
	/**
	 * 获取的MIME-Version 版本
	 * @return String
	 **/
	private String getMimeVersion(){
		return "MIME-Version: 1.0";
	}
	
	/**
	 * 生成Boundary边界符,生成规则:<br>
	 * "----=_NextPart_000_" + 4位随机16进制数 + "_" + 8位随机16进制数 + "." + 8位随机16进制数
	 * @return String
	 */
	public static String generateBoundary()
	{
		// Appends 19 fixed characters, then 4, 8 and 8 random hex digits with two separators, 41
		// characters in all, for example ----=_NextPart_000_3F0A_1B2C3D4E.5F607182.
		StringBuffer buf = new StringBuffer();
		buf.append("----=_NextPart_000_").append(randomDigit(4)).append("_").
		append(randomDigit(8)).append(".").append(randomDigit(8));
		return  buf.toString();
	}
	
	
	/**
	 * @function 取得boundary边界
	 * @description 取得boundary边界，正文部分设置需要此边界
	 * @return String boundary边界
	 */
	String getBoundary(){
		return boundary;
	}
	
	/**
	 * <strong>私有方法</strong> 随机生成16进制数值
	 * @param num 随机位数
	 * @return String 生成的16进制随机数
	 */
	private static String randomDigit( int num)
	{
		StringBuffer bufRndChars = new StringBuffer();
		for(int i = 0 ; i < num;i++)
		{
			// Scales the random double to 0..999999 and keeps the remainder modulo 16, giving an
			// index 0 to 15 into HEX_CHARS; for instance 0.00001 gives 10, which picks 'A'.
			int x = (int)(Math.random() * 1000000) % 16;
			bufRndChars.append(HEX_CHARS[x]);
		}
		return bufRndChars.toString();
	}
	
	/**
	 * @function 设置邮件主题信息
	 * @param subject String 邮件标题
	 */
	void setSubject(String subject)
	{
		this.subject = subject;
	}
	
	/**
	 * @function: 获得邮件标题
	 * @description: 获得邮件标题
	 * @return String 邮件标题
	 */
	public String getSubject()
	{
		return this.subject;
	}
	
	
	/**
	 * @function 得到当前的格式化的时间
	 * @return String
	 */
	private String getCurrentDate()
	{
		Calendar cal = Calendar.getInstance();
		StringBuffer bufCal = new StringBuffer();
		// DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 indexes WEEKS from 0; MONTH is
		// already 0-based, with January as 0.
		bufCal.append(WEEKS[cal.get(Calendar.DAY_OF_WEEK)-1]).append(", ");
		bufCal.append(cal.get(Calendar.DAY_OF_MONTH)).append(" ");
		bufCal.append(MONTHS[cal.get(Calendar.MONTH)]).append(" ");
		bufCal.append(cal.get(Calendar.YEAR)).append(" ");
		// Time fields pass through getInteger for zero padding, so 9:05:03 is written as 09:05:03.
		bufCal.append(getInteger(cal.get(Calendar.HOUR_OF_DAY)) ).append(":");
		bufCal.append(getInteger(cal.get(Calendar.MINUTE))).append(":");
		bufCal.append(getInteger(cal.get(Calendar.SECOND))).append(" ");
		// The zone offset is constant text and is not taken from cal.
		bufCal.append("+0800");
		return bufCal.toString();
	}
	
	
	/**
	 * @function 如果该数字不到十，则改成带0字符串 
	 * @param value
	 * @return String
	 */
	private String getInteger(int value)
	{
		String v = null;
		if(value < 10)
		{
			StringBuffer buf = new StringBuffer();
			buf.append("0").append(value);
			v = buf.toString();
		}else{
			v = new StringBuffer().append(value).toString();
		}
		return v;
	}
	
	
	
	/**
	 * @function 得到扩展区某个名字的值
	 * @param name String
	 * @return String
	 */
	public String getHeader(String name){
		return (String)headers.get(name);
	}
	
	/**
	 * @function 根据名字设置值,只保存扩展部分
	 * @param name String
	 * @param value String
	 */
	void setHeader(String name,String value){
		// The check ignores case, so From, TO or cc are all refused because those lines come from
		// the sender and address lists. Other names keep their case as given, and a repeated name
		// replaces the earlier value while keeping its first position.
		String _name = name.toLowerCase();
		if(_name.equals("from") || _name.equals("to") || _name.equals("cc")) return;
		headers.put(name,value);
	}
	
	
	/**
	 * @function 获取发送方的账号邮件地址
	 * @return String 发件人地址
	 */
	public String getSender(){
		return this.sender;
	}
	
	/**
	 * @function 设置发送人的名字和地址.必须的
	 * @param sender String
	 * @param senderName String
	 */
	void setSender(String sender,String senderName){
		// A null argument leaves the earlier value in place; the address is trimmed here but only
		// validated when the header is built.
		if(sender != null)this.sender = sender.trim();
		if(senderName != null )this.senderName = senderName;
	}
	
	/**
	 * @function 添加收件人
	 * @param recipient String 收件人地址
	 */
	void addRecipient(String recipient){
		// Addresses failing the pattern, including null and any form with a display name or angle
		// brackets, are dropped without notice.
		if(!validMailAddress(recipient))return;
		recipients.add(recipient);
	}
	
	
	/**
	 * @function: 添加抄送人
	 * @param cc String 抄送人邮箱地址
	 */
	void addCc(String cc){
		if(!validMailAddress(cc))return;
		ccs.add(cc);
	}
	
	/**
	 * @function 获取收件人列表
	 * @return ArrayList
	 */
	public ArrayList getRecipients(){
		return recipients;
	}
	
	
	/**
	 * @function 获取抄送人列表
	 * @return ArrayList
	 */
	public ArrayList getCcs(){
		return ccs;
	}
	
	/**
	 * @function 生成MIME邮件头内容.
	 * @param singleAddress  收件人地址
	 * @return String
	 */
	private String makeHeaderMessage(String singleAddress) throws Exception{
		StringBuffer contentBuf = new StringBuffer();

        // Sender validity and a non-empty recipient list are checked at build time, so the setters
        // never throw; the recipient check applies even when singleAddress is given.
        if (!validMailAddress(sender))
        {
            throw new Exception("发送人邮件地址格式错误");
        }
		
		if(recipients.size() == 0){
			throw new Exception("未输入正确格式邮件接受人");
		}
		
		//设置发件人
		if(senderName != null)
		{
			// The display name is written as a gb2312 encoded-word followed by the bracketed
			// address; without a name, the encoded address itself serves as the display name.
			contentBuf.append(new StringBuffer().append("From: ").
			append(base64Encode(senderName,"gb2312")).append(" ").
			append(getFormatMailAddress(sender)).append("\r\n").toString());
		}else{
			contentBuf.append(new StringBuffer().append("From: ").
			append(base64Encode(sender,"gb2312")).append(" ").
			append(getFormatMailAddress(sender)).append("\r\n").toString());
		}
			
		//设置收件人
		contentBuf.append("To: ");
		// With no single address, To lists every recipient and a Cc line follows when there are
		// copies; with one, To holds only that address and Cc is omitted.
		if(singleAddress == null)
		{
			for(int i = 0 ;  i < recipients.size();i ++){
				// A comma plus CRLF and a tab folds the header: a line starting with whitespace
				// continues the previous header line.
				if(i > 0)contentBuf.append(",\r\n\t");
				contentBuf.append(getFormatMailAddress((String)recipients.get(i)));
			}
			
			//如果有抄送，则输出
			if(ccs.size() > 0)
			{
				contentBuf.append("\r\n");
				contentBuf.append("Cc: ");
				for(int i = 0 ; i < ccs.size(); i++)
				{
					if(i > 0) contentBuf.append(",\r\n\t");
					contentBuf.append(getFormatMailAddress((String)ccs.get(i)));
				}
				
			}
		}else{
			contentBuf.append(getFormatMailAddress(singleAddress));
		}
		contentBuf.append("\r\n");
		
		//设置邮件主题
		if(isIncUnAscii(subject)){
			contentBuf.append(new StringBuffer("Subject: ").
					append(base64Encode(subject,"gb2312")).append("\r\n").toString());
		}else{
			contentBuf.append(new StringBuffer().
                append("Subject: ").append(subject).append("\r\n").toString());
		}
		
		//设置邮件发送日期
		contentBuf.append(new StringBuffer().
		append ("Date: ").append(getCurrentDate()).append("\r\n").toString());
		
		//MIME版本
		contentBuf.append(new StringBuffer().
		append(getMimeVersion()).append("\r\n").toString());
		// getContentType ends with a semicolon and the next line starts with a tab, so the
		// boundary parameter is a folded continuation of Content-Type.
		contentBuf.append(new StringBuffer().
		append("Content-Type: ").append(getContentType()).append("\r\n").toString());
		contentBuf.append(new StringBuffer().
		append("\tboundary=").append("\"").append(boundary).append("\"").append("\r\n").toString());
		
		//扩展区
		Set sets = headers.keySet();
		Iterator its = sets.iterator();
		while(its.hasNext()){
			String _name = (String)its.next();
			String _value = (String)headers.get(_name);
			contentBuf.append(new StringBuffer().
			append(_name).append(": ").append(_value == null? "":_value).append("\r\n").toString());
		}

		return contentBuf.toString();
	}
	
	/**
	 * @function 将邮件头写到输出流
	 * @param singleAddress 收件人地址
	 */
	public void writeMessageHead(OutputStream stream,String singleAddress) throws Exception{
		// Extension header values are not encoded, so any non-ASCII text in them is sent raw as
		// gb2312 bytes; the two CRLF writes follow the header text's own final line break.
		stream.write(makeHeaderMessage(singleAddress).getBytes("gb2312"));
		stream.write(CRLF);
		stream.write(CRLF);
	}
	
	/**
	 * @function 判断是否包含非ASCII内容
	 * @param value String
	 * @return boolean
	 */
	private boolean isIncUnAscii(String value){
		if(value == null)return false;
		// Pattern.matches needs the whole string to match, so the surrounding .* let one offending
		// character anywhere count; a tab, as in "a\tb", already counts because it lies below
		// 0x20.
		return Pattern.matches(REGEXP_UN_ASCII, value);	
	}
	
	/**
	 * @function 将邮件补充成 &lt;x@x.x.x&gt;
	 * @param address String
	 * @return String
	 */
	private String getFormatMailAddress(String address){
		String _address = address.trim();
        if(_address.startsWith("<") && _address.endsWith(">"))
        {
            return _address;
        }
        return new StringBuffer("<").append(_address).append(">").toString();
	}
	
	/**
	 * @function 解析邮件头信息
	 * @param headContent String
	 */
	public void readHead(String headContent){}
	
	/**
	 * @function 取得content格式类型
	 * @return String
	 */
	private String getContentType(){
		return "multipart/mixed;";
	}
	
	/**
	 * @function 验证邮件地址格式
	 * @param value String
	 * @return boolean
	 */
	private boolean validMailAddress(String value){
		if(value == null)return false;
		String regexp = "[A-Za-z0-9_\\-\\.]+@([A-Za-z0-9_\\-]+\\.){0,5}" +
				"[A-Za-z0-9_\\-]+";
		return Pattern.matches(regexp, value);
	}
	
	
	private String base64Encode(String value,String env) throws Exception{
		// Builds a B encoded-word with the basic encoder, which inserts no line breaks: "ab" in
		// gb2312 gives =?gb2312?B?YWI=?=.
		StringBuffer buf = new StringBuffer();
		buf.append("=?").append(env).append("?B?").
		append(be.encodeToString(value.getBytes(env))).append("?=");
        return buf.toString();
		
	}
	
	private String base64Decode(String value) throws Exception{
		String _value = null;
		// Decodes only when the gb2312 prefix occurs and the value ends with ?=, taking the text
		// between the prefix and the last ?=; other values come back unchanged.
		int pos1 = value.indexOf("=?gb2312?B?");
		int pos2 = value.lastIndexOf("?=");
		if(pos1 != -1 && value.endsWith("?="))
		{
			_value = value.substring(pos1 + "=?gb2312?B?".length(), pos2);
			return new String(bd.decode(_value),"gb2312");
		}else{
			return value;
		}
	}
	

	public static void main(String args[]) throws Exception{
		
		MessageHead h = new MessageHead();	
		System.out.println(h.generateBoundary());
	}
}
