package net.pelraro.common;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * <p>描述: MIME邮件基本格式 邮件正文、附件信息抽象接口 </p>
 * <p>功能：邮件正文设置接口，输出标准输出流</p>
 */
public interface MessageBody {
    /**
     * 内容
     *
     * @return String
     */
    String getMessage();

    /**
     * 写正文内容到输出流
     *
     */
    void WriteMessageBody(OutputStream stream) throws Exception;

    /**
     * 设置邮件正文
     *
     * @param content
     *            String
     * @param type
     *            int
     */
    void setContent(String content, int type);

    /**
     * 以字节数组添加附件
     *
     * @param attaContent
     *            byte[]
     */
    void addAttachment(byte[] attaContent, String fileName, String contentType);

    /**
     * 以输入流添加附件
     *
     * @param file
     *            InputStream
     */
    void addAttachment(InputStream file, String fileName, String contentType);

}
