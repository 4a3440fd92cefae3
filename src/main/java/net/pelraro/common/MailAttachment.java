package net.pelraro.common;

import java.io.Serializable;

public class MailAttachment implements Serializable {

    /**
     * 邮件附件对象包含以下属性：
     * private Sting senderId 发送人ID，
     * private String messageId 邮件ID
     * private String fileName 附件文件名
     * private String contentType 邮件附件类型
     * private byte[] content 邮件附件内容,
     * private int fileSize 邮件字节大小
     */
    private static final long serialVersionUID = 1L;

    /**
     * @Attribute: GUID
     */
    private String guid;
    /**
     * @Attribute: 邮件的发件人账号
     */
    private String senderId;

    /**
     * @Attribute: 邮件ID
     */
    private String messageId;

    /**
     * @Attribute: 附件序号
     */
    private int seqId;

    /**
     * @Attribute: 附件文件名
     */
    private String fileName;

    /**
     * @Attribute: 附件类型
     */
    private String contentType;

    /**
     * @Attribute: 附件内容
     */
    private byte[] content;

    /**
     * @Attribute: 附件大小
     */
    private int fileSize;

    /**
     * 0: 存放在数据库中<br/>
     * 1: 存放在文件中<br/>
     */
    private int saveType = 0;


    /**
     * @description: 取得发件人ID
     * @return String 发件人
     */
    public String getSenderId()
    {
        return senderId;
    }

    /**
     * @description: 设置发件人ID
     * @param senderId 发件人ID
     */
    public void setSenderId(String senderId)
    {
        this.senderId = senderId;
    }

    /**
     * @description: 取得邮件Id
     * @return String 邮件ID
     */
    public String getMessageId() {
        return messageId;
    }


    /**
     * @description: 设置邮件Id
     * @param messageId 邮件Id
     */
    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }


    /**
     * @description: 取得附件文件名
     * @return String 附件文件名
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * @description: 设置附件文件名
     * @param fileName 附件文件名
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * @description: 取得附件类型
     * @return String 附件类型
     */
    public String getContentType() {
        return contentType;
    }

    /**
     * @description: 设置附件类型
     * @param contentType 附件类型
     */
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }



    /**
     * @description: 取得附件内容
     * @return byte[] 文件内容流
     */
    public byte[] getContent() {
        return content;
    }

    /**
     * @description: 设置附件内容
     * @param content 文件内容流
     */
    public void setContent(byte[] content) {
        this.content = content;
    }

    /**
     * @description: 设置附件大小，以字节为单位
     * @param fileSize 附件大小
     */
    public void setSize(int fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * @description: 获取大小，以字节为单位
     * @return int 附件大小
     */
    public int getSize(){
        return fileSize;
    }


    /**
     * @description: 获取大小，并且进行字符串格式化输出，输出为Bytes/K/M格式
     * @return String 格式化后字符串
     */
    public String getFormatSize() {
        if (fileSize < 1024) {
            return new StringBuffer().append(formatNumber(fileSize))
                    .append("Bytes").toString();
        }
        if (fileSize < Math.pow(2, 20)) {
            return new StringBuffer().append(formatNumber(fileSize / 1024))
                    .append("K").toString();
        }

        double newSize = fileSize / Math.pow(2, 20);
        if (newSize >= 100) {
            return new StringBuffer().append(formatNumber((long) newSize))
                    .append("M").toString();
        }
        String value = new StringBuffer().append(newSize + 0.005).toString();
        int pos = value.lastIndexOf(".");
        if (pos != -1 && pos + 2 < value.length()) {
            value = value.substring(0, pos + 3);
        }
        return new StringBuffer().append(value).append("M").toString();

    }


    /**
     * 将数字按千位分隔格式化输出<br>
     * 规则是：从低位起每3位插入一个逗号。
     *
     * @param value
     *            待处理的整数
     * @return String 格式化后字符串对象
     */
    private String formatNumber(long value) {
        StringBuffer bufValue = new StringBuffer();
        String strValue = new StringBuffer().append(value).toString();
        int m = strValue.length();
        if (strValue.length() > 3) {
            int i = m;
            int n = 0;
            while (i > 0) {
                if (n > 0 && n % 3 == 0) {
                    bufValue.append(",");
                }
                bufValue.append(strValue.substring(i - 1, i));
                i--;
                n++;
            }
            return bufValue.reverse().toString();
        }
        return strValue;
    }

    /**
     * @function:设置存放附件的方法
     * @description:设置存放附件的方法
     * @param saveType 0：数据库存放<br/> 1:文件存放<br/>
     */
    public void setSaveType(int saveType) {

        this.saveType = saveType;
    }

    /**
     * @function 返回存放附件的方法
     * @description:返回存放附件的方法
     * @return int 存放附件的方法，
     */
    public int getSaveType() {
        return saveType;
    }

    /**
     * @function: 设置全局ID
     * @param guid 全局ID
     */
    public void setGuid(String guid) {
        this.guid = guid;
    }


    /**
     * @function: 获取全局ID
     * @return String 全局ID
     */
    public String getGuid() {
        return guid;
    }
}
