/*
 * Writes the multipart section of a message: a base64 text or HTML part, then one base64 part per
 * attachment, each opened by a --boundary line, with --boundary-- closing the whole. The boundary
 * given to the constructor has to be the one announced in the header's Content-Type, or readers
 * cannot split the parts. Content and attachments are collected with setContent and addAttachment
 * before WriteMessageBody streams them.
 */
package net.pelraro.common;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Base64;

import net.pelraro.util.Tools;

/**
 * 描述: MIME邮件基本格式，邮件正文、附件管理
 * 功能：邮件内容生成，输出到输出流中
 */
public class MimeMessageBody implements MessageBody
{
	/**邮件全局边界符**/
	private String glBoundary = null;
	
	/**邮件正文内容**/
	private String content = null;
	
	/**设置附件**/
	private ArrayList files = null;
	
	/**BASE64编码器**/
	private Base64.Encoder be = Base64.getMimeEncoder();
	
	/**正文类型
	 * 1:PLAIN(默认)
	 * 2:HTML
	 */
	private int c_type = 1;
	
	/**
	 * @function 构造函数，指定基类的参数
	 * @param glBoundary 全局边界符
	 */
	MimeMessageBody(String glBoundary) throws Exception
	{
		if(glBoundary == null && glBoundary.trim().length() < 10)
		throw new Exception("非法的邮件边界符");
		// The boundary is trimmed, so spaces around the argument never reach the delimiter lines.
		this.glBoundary = glBoundary.trim();
	}
	
	
	/**
	 * @function 邮件内容返回, 目前暂不支持
	 * @return String 邮件内容
	 */
	public String getMessage()
	{
		return null;
	}
	
	/**
	 * @function 将邮件正文写入到标准输出流中去
	 * @param stream OutputStream 输出流
	 */
	public void WriteMessageBody(OutputStream stream) throws Exception
	{
		
		//写入边界符
		stream.write(new StringBuffer().append("--").append(glBoundary).
		toString().getBytes("gb2312"));
		stream.write(MailConstant.CRLF);
		
		//生成正文head
		stream.write(getContentHead().getBytes("gb2312"));
		// This CRLF comes after the part header's own line breaks, leaving the empty line that
		// separates part headers from the encoded body.
		stream.write(MailConstant.CRLF);
		
		//写入正文内容
		if(content != null && !content.equals(""))
		{
			// The MIME encoder wraps output at 76 characters with CRLF; empty or null content
			// writes no bytes, but the part and its headers are still emitted.
			stream.write(be.encode(content.getBytes("gb2312")));
		}
		stream.write(MailConstant.CRLF);	
		//如果有附件，写入附件
        if (files != null)
        {
            for (int i = 0; i < files.size(); i++)
            {
                Attachment atta = (Attachment) files.get(i);
                //写入边界符
                stream.write(MailConstant.CRLF);
                stream.write(new StringBuffer().append("--").append(glBoundary).
                toString().getBytes("gb2312"));
                stream.write(MailConstant.CRLF);
                //写入附件head
                stream.write(getFileHead(atta).getBytes("gb2312"));
                // content is set only as a byte[] or an InputStream by the two addAttachment
                // overloads, so the else branch's cast holds.
                Object o = atta.content;
                stream.write(MailConstant.CRLF);
                if (o instanceof InputStream)
                {
                    //写入内容
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // A stream is read fully into memory because the encoder takes a whole array.
                    // It is then closed, so each stream attachment is used up by this call.
                    Tools.copy((InputStream) atta.content, bos);
                    stream.write(be.encode(bos.toByteArray()));
                    ( (InputStream) atta.content).close();
                }
                else
                {
                    //写入内容
                    stream.write(be.encode( (byte[]) atta.content));
                }
                stream.write(MailConstant.CRLF);
            }
        }
		stream.write(MailConstant.CRLF);
		// The closing delimiter adds -- after the boundary to end the multipart body; no CRLF
		// follows it.
		stream.write(new StringBuffer().append("--").append(glBoundary).append("--").
		toString().getBytes("gb2312"));		
	}
	
	/**
	 * @function base64进行编码
	 * @param value String 待编码串
	 * @param env String 字符集
	 * @return String
	 */
	private String base64Encode(String value,String env) throws Exception{
		StringBuffer buf = new StringBuffer();
		buf.append("=?").append(env).append("?B?").
		append(Base64.getEncoder().encodeToString(value.getBytes(env))).append("?=");
        return buf.toString();
	}
	
	/**
	 * @function: 得到附件头
	 * @param atta 附件
	 * @return String 附件头内容
	 */
	private String getFileHead(Attachment atta) throws Exception
	{
		StringBuffer bufHead = new StringBuffer();
		bufHead.append(new StringBuffer().append("Content-Type: ").
		append(atta.contentType).append(";\r\n").toString());
		// The file name is sent as a gb2312 encoded-word in both the name and filename parameters,
		// so a.txt becomes =?gb2312?B?YS50eHQ=?=.
		bufHead.append(new StringBuffer().append("\tname=").
		append("\"").append(base64Encode(atta.fileName,"gb2312")).
		append("\"").append("\r\n").toString());
		bufHead.append("Content-Transfer-Encoding: base64\r\n");
		bufHead.append("Content-Disposition: attachment;\r\n");
		bufHead.append(new StringBuffer().
		append("\tfilename=").append("\"").append(base64Encode(atta.fileName,"gb2312")).
		append("\"").append("\r\n").toString());
		return bufHead.toString();
	}
	
	private String getContentHead()
	{
		StringBuffer bufHead = new StringBuffer();
		// Type 2 selects text/html; any other value, including the default 1, gives text/plain.
		if(c_type == 2)
		{
			bufHead.append("Content-Type: text/html;\r\n");
		}else
		{
			bufHead.append("Content-Type: text/plain;\r\n");
		}
		bufHead.append("\tcharset=\"gb2312\"\r\n");
		bufHead.append("Content-Transfer-Encoding: base64\r\n");
		return bufHead.toString();
	}
	
	
	/**
	 * @function 设置邮件正文
	 * @param content 邮件内容
	 * @param type 邮件类型
	 */
	public void setContent(String content,int type)
	{
		// Null content becomes an empty string and returns before c_type is set, so the current
		// type is kept.
		if(content == null)
		{
			this.content = "";
			return;
		}
		this.content = content;
		this.c_type = type;
	}
	
	
	/**
	 * @function 添加字节附件到正文对象中去
	 * @param attaContent byte[] 
	 * @param fileName String 文件名
	 * @param content_Type String 附件类型
	 */
	public void addAttachment(byte[] attaContent,
	String fileName,String content_Type){
		// A null array is ignored, and a null content type keeps the default
		// application/octet-stream; the list is created on the first add.
		if(attaContent == null)return;
		if(files == null ) files = new ArrayList();
		Attachment atta = new Attachment();
		if(content_Type != null)atta.contentType = content_Type;
		atta.fileName = fileName;
		atta.content = attaContent;
		files.add(atta);	
	}

	/**
	 * @function 添加文件流附件到正文对象中去
	 * @param file Stream 文件
	 * @param fileName String 文件名
	 * @param content_Type String 附件类型
	 */
	public void addAttachment(InputStream file,String fileName,String content_Type) {
		// Same rules as the byte[] overload; the stream is kept open until WriteMessageBody reads
		// it.
		if(file == null)return;
		if(files == null)files = new ArrayList();
		Attachment atta = new Attachment();
		if(content_Type != null)
		atta.contentType = content_Type;
		atta.fileName = fileName;
		atta.content = file;
		files.add(atta);
	}
	
	/**
	 * Holds one attachment's MIME type, name and data, where content is a byte[] or an InputStream
	 * depending on the overload that made it.
	 */
	class Attachment
	{
		private String contentType = "application/octet-stream";
		private String fileName = "";		
		private Object content;
	}
}
