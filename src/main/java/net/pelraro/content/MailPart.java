package net.pelraro.content;

/**
 * 标准邮件实体结点描述
 */
public interface MailPart {

    /**
     * 邮件实体内容
     * @return Object
     */
    public Object getContent();

    /**
     * 邮件实体内容格式
     * @return String
     */
    public String getContentType();

    /**
     * 邮件标记
     * @return String
     */
    public String getDisposition();

    /**
     * 邮件实体的文件名
     * @return String
     */
    public String getFileName();

    /**
     * 以字符串的形式获得邮件实体内容
     * @return String
     */
    public String getContentByString();

    /**
     * 邮件实体内容长度
     * @return int
     */
    public int getSize();


}
