package net.pelraro.common;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sylaria.common.PageObjectBean;

/**
 * 描述: 用户邮件存储适配器.
 * 功能: 待实现统统查询，删除，保存等操作实现。
 */

public interface I_MailStore
{

    /**
     * @private MAIL_TYPE_NEWMAIL 提取用户未读邮件 MAIL_TYPE_MAIL
     * 提取用户已经读过的邮件,包括关键字查询 MAIL_TYPE_SENT 获取或查询用户发送的邮件
     */
    int MAIL_TYPE_NEWMAIL = 1;
    int MAIL_TYPE_MAIL = 2;
    int MAIL_TYPE_SENT = 2 << 1;
    int MAIL_DELETE_BIT = 2 << 2;
    int MAIL_STORE_DATABASE = 1;
    int MAIL_STORE_FILE = 3;
    String QUERYSTRING_USER_ID = "uid";
    String QUERYSTRING_MESSAGE_ID ="mid";
    String QUERYSTRING_SEQUENCE_ID ="sid";


    /**
     * 设置附件存放路径
     * @param path 附件路径
     */
    void setAttachmentSavePath(String path);

    /**
     * @function: 从http请求中得到实体邮件对象
     * @param request http请求
     * @return NormalMessage 邮件对象
     * @throws Exception
     */
    NormalMessage getMail(HttpServletRequest request) throws Exception;

    /**
     * @function:从邮件存放库取得指定ID的邮件内容实体
     * @param userId 用户ID
     * @param messageId 邮件ID
     * @return NormalMessage 邮件对象
     * @throws Exception
     */
    NormalMessage getMail(String userId, String messageId) throws Exception;

    /**
     * @function: 从邮件存放库中删除指定邮件
     * @param userId 用户ID
     * @param Ids 要删除的ID数组
     * @throws Exception
     */
    void deleteMail(String userId,String[] Ids) throws Exception;

    /**
     * @function: 从邮件从邮件存放库中移动邮件到已经删除文件夹（采用标记）
     * @param userId 用户ID
     * @param mailIds 要移动的邮箱ID数组
     * @throws Exception
     */
    void moveMailToDeleted(String userId,String[] mailIds) throws Exception;

    /**
     * @function: 将已删除文件夹中的邮件移动到收件箱（采用标记）
     * @param userId 用户ID
     * @param Ids 要移动的邮箱ID数组
     * @throws Exception
     */
    void recoverMail(String userId,String[] Ids) throws Exception;

    /**
     * @function: 用户发邮件后写入发件箱
     * @param mail 邮件对象
     * @throws Exception
     */
    void saveMail(Object mail) throws Exception;

    /**
     * @function:用户查询邮件
     * @param userId 用户ID
     * @param currPage 查询页码
     * @param pageSize 每页大小
     * @return PageObjectBean 页面对象
     * @throws Exception
     */
    PageObjectBean searchMail(String userId,int currPage,int pageSize) throws Exception;

    /**
     * @function:按条件搜索邮件
     * @param userId 用户ID
     * @param currPage 查询页码
     * @param pageSize 每页大小
     * @param condition 搜索条件
     * @return PageObjectBean 页面对象
     * @throws Exception
     */
    PageObjectBean searchMail(String userId,int currPage,int pageSize,String condition) throws Exception;

    /**
     * @function: 显示附件信息
     * @param request 页面请求
     * @param response 页面响应
     */
    void showAttachment(HttpServletRequest request,HttpServletResponse response);

    /**
     * @function: 显示附件信息
     * @param response 页面响应
     * @param messageId 邮件ID
     * @param seqId 序列号ID
     */
    public void showAttachment(HttpServletResponse response,String messageId,String seqId);

    /**
     * @function: 进行连接释放
     */
    void close();
}
