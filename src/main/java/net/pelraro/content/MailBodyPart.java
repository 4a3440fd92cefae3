/*
 * Holds one node of a parsed mail: a multipart container whose child parts are gathered in a
 * Vector through addPart, a single body kept as raw bytes, or an attachment named by a file path.
 * getContent chooses what to return from the content type and disposition, and getContentByString
 * decodes the raw bytes with the encoding passed to the constructor.
 */
package net.pelraro.content;

import java.io.FileInputStream;
import java.util.Vector;

/**
 * 邮件普通Part或/和多Part
 */
public class MailBodyPart implements MailPart { 
    private String contentType = null; // 当前邮件的格式描述
    private String subject = null; // 当前邮件的主题

    private String dispostion = null; // 当前邮件的描述(是否为附件)
    private String fileName = null; // 邮件如果是附件，则保存有附件的名称

    private Vector contentPart = new Vector(); // 当前邮件的主体部分(如果当前邮件是复合邮件)
    private byte[] content = null; // 当前邮件的主体部分(在当前邮件格式是非复合邮件)
    private String encoding = null; // 当前邮件的编码格式
    private int size = 0; // 当前邮件的大小

    public MailBodyPart() {
    }

    public MailBodyPart(String encoding) {
        this.encoding = encoding;
    }

    public Object getContent() {
        //是复合邮件，则返回的是当前内部信件的信件数组
        if (contentType != null && contentType.regionMatches(true, 0, "MultiPart", 0, 9)) {
            return contentPart;
        } else {
            //信件是附件，则返回附件的文件流
            if (dispostion != null &&
                    fileName != null &&
                    dispostion.equalsIgnoreCase("attachment")) {
                try {
                    // A new stream on the local file named by fileName opens on every call and the
                    // caller must close it; if opening fails, null is returned.
                    return new FileInputStream(fileName);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return null;
                }
            }else{
                //返回的信件二进制数组
                return content;
            }
        }
    }

    public String getContentType() {
        return this.contentType;
    }

    public void addPart(MailPart obj) {
        contentPart.add(obj);
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setDisposition(String dispostion) {
        this.dispostion = dispostion;
    }

    public String getDisposition() {
        return this.dispostion;
    }

    public String getFileName() {
        return this.fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    /**
     * 获取以字符形式表现的邮件主体内容
     * @return String
     */
    public String getContentByString(){
        //已经指定编码格式
        if(encoding != null){
            try {
                // An unknown encoding name or null content ends in the catch and gives null.
                return new String(content,encoding);
            } catch (Exception ex) {
                return null;
            }
        }else{
            //未指定编码
            return new String(content);
        }
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getSize() {
        // Byte length wins over the stored size: with 120 bytes of content and setSize(500) the
        // result is 120, while null content reports the set size, 0 by default.
        return content != null ? content.length : size;
    }
}
