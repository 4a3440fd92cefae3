package net.pelraro.common;

/**
 * 描述: MIME邮件基本格式抽象接口.<br/>
 * 功能：设置电子邮件格式基本特征<br/>
 */
public interface Message
{
    /**
     * @function 取得邮件MIME邮件头对象
     * @return MessageHead 邮件头
     */
    MessageHead getMessageHead();

    /**
     * @function 取得邮件MIME正文对象
     * @return MessageBody 邮件正文
     */
    MessageBody getMessageBody();

    /**
     * @function: 取得封装普通邮件对象
     * @return NormalMessage 邮件对象
     */
    NormalMessage getNormalMessage();

}
