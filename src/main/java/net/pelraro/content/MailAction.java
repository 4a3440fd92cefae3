/*
 * Handles the servlet requests that read, save and delete mail account settings, each tied to the
 * Operator stored in the session under "user_Info". Each public method checks that operator, reads
 * and converts request parameters, opens a connection from ConnectionManager, hands it to the
 * shared MailStoreDataBase with setConnection, makes one store call and closes the connection in
 * finally. The save and delete methods return 0 on success, -9 when no operator is logged in, -8
 * when a non-super-admin touches global settings, -2 for a missing delete id and -1 when the store
 * work throws. Global settings go through the same store methods under the fixed user id
 * "@global".
 */
package net.pelraro.content;

import java.sql.Connection;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import net.pelraro.content.opt.MailStoreDataBase;
import net.pelraro.smtp.client.SendMailContent;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.util.StringTools;

public class MailAction {
    /**
     * Store object shared by every method of this instance; each method first binds it to its own
     * freshly opened connection.
     */
    MailStoreDataBase msd = null;

    public MailAction() {
        try {
            msd = MailStoreDataBase.getInstance0();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    // 保存用户私有邮件设置
    public int saveMailParametr(HttpServletRequest request) {
        int status = 0;
        // 检查用户是否已经登陆
        Operator op = (Operator) request.getSession().getAttribute("user_Info");
        
        // -9 means no operator is logged in, and nothing is read or written.
        if (op == null) {
            return -9;
        }
        
        Connection conn = null;
        MailParameter para = null;
        try {
            // Parameter decoding switches to GBK only if the request body has not been read yet,
            // and any failure here is ignored.
            request.setCharacterEncoding("GBK");
        } catch (Exception e) {}
        int id = -1;

        String userId, mailAddress, recieveHost, username, password, smtpHost, smtpUsername, smtpPassword, useStatus;
        boolean isNeedAuth, isSaveSentMail, isKeepBackup;

        int limitInt = 0;
        
        userId = op.getUserId();

        mailAddress = request.getParameter("mailAddress");
        recieveHost = request.getParameter("recieveHost");
        username = request.getParameter("username");
        password = request.getParameter("password");
        smtpHost = request.getParameter("smtpHost");
        smtpUsername = request.getParameter("smtpUsername");
        smtpPassword = request.getParameter("smtpPassword");
        // new Boolean yields true only for the text "true" in any letter case, so a missing or
        // other value stores false.
        isNeedAuth = new Boolean(request.getParameter("isNeedAuth")).booleanValue();
        isSaveSentMail = new Boolean(request.getParameter("isSaveSentMail")).booleanValue();
        isKeepBackup = new Boolean(request.getParameter("isKeepBackup")).booleanValue();
        useStatus = request.getParameter("status");

        // id stays -1 unless the parameter passes StringTools.isInteger, and that -1 goes to the
        // store as it is.
        if (StringTools.isInteger(request.getParameter("id"))) {
            id = Integer.parseInt(request.getParameter("id"), 10);
        }

        // limitInt falls back to 0 when it is absent or not an integer.
        if (StringTools.isInteger(request.getParameter("limitInt"))) {
            limitInt = Integer.parseInt(request.getParameter("limitInt"), 10);
        }
        try {
            conn = this.getConnection();

            // The store works on this connection, which the finally block closes after the single
            // save call.
            msd.setConnection(conn);
            para = new MailParameter();
            para.setId(id);
            para.setUserId(userId);
            para.setMailAddress(mailAddress);
            para.setRecieveHost(recieveHost);
            para.setUsername(username);
            para.setPassword(password);
            para.setSmtpHost(smtpHost);
            para.setSmtpUsername(smtpUsername);
            para.setSmtpPassword(smtpPassword);
            para.setNeedAuth(isNeedAuth);
            para.setSaveSentMail(isSaveSentMail);
            para.setKeepBackup(isKeepBackup);
            para.setLimitCount(limitInt);
            // Only the exact text "1" enables the settings; null or any other value stores status
            // 0.
            para.setStatus(((useStatus != null && useStatus.equals("1")) ? 1 : 0));

            msd.saveMailParametr(para);
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any failure, from getting the connection to saving, is printed and reported as -1.
            status = -1;
        } finally {
            this.CloseConnection(conn);
        }
        // The session attribute is removed after every save attempt that passed the login check,
        // whether or not it succeeded.
        request.getSession().removeAttribute("mailParameter");

        return status;
    }
    // 保存系统的全局邮件设置
    public int saveGlobalMailParametr(HttpServletRequest request, ServletContext application) {
        try {
            request.setCharacterEncoding("GBK");
        } catch (Exception e) {}

        int status = 0;
        Connection conn = null;
        MailParameter para = null;
        int id = -1;
        String userId, mailAddress, smtpUserName, smtpPassword, smtpHost;
        boolean isNeedAuth, isSaveSentMail;

        // 检查全局邮件信息的操作用户
        Operator op = (Operator) request.getSession().getAttribute("user_Info");
        if (op == null) {
            return -9;
        }
        
        // Global settings are saved as an ordinary record whose user id is the fixed text
        // "@global", which getGlobalMailParameter later looks up; no receive host or account login
        // is set on it.
        userId = "@global";
        mailAddress = request.getParameter("mailAddress");
        smtpUserName = request.getParameter("smtpUsername");
        smtpPassword = request.getParameter("smtpPassword");
        smtpHost = request.getParameter("smtpHost");
        isNeedAuth = new Boolean(request.getParameter("isNeedAuth")).booleanValue();
        isSaveSentMail = new Boolean(request.getParameter("isSaveSentMail")).booleanValue();

        int limitInt = 0;

        // -8 rejects operators who are not super admins; the check runs after the parameters are
        // read but before any database work.
        if (!op.isSuperAdminUser()) {
            return -8;
        }

        if (StringTools.isInteger(request.getParameter("id"))) {
            id = Integer.parseInt(request.getParameter("id"), 10);
        }

        if (StringTools.isInteger(request.getParameter("limitInt"))) {
            limitInt = Integer.parseInt(request.getParameter("limitInt"), 10);
        }

        try {
            conn = this.getConnection();

            msd.setConnection(conn);
            para = new MailParameter();
            para.setId(id);
            para.setUserId(userId);
            para.setMailAddress(mailAddress);
            para.setSmtpUsername(smtpUserName);
            para.setSmtpPassword(smtpPassword);
            para.setSmtpHost(smtpHost);
            para.setNeedAuth(isNeedAuth);
            para.setSaveSentMail(isSaveSentMail);
            para.setLimitCount(limitInt);
            // Global settings are always saved as enabled.
            para.setStatus(1);

            msd.saveMailParametr(para);
        } catch (Exception ex) {
            ex.printStackTrace();
            status = -1;
        } finally {
            this.CloseConnection(conn);
        }

        // 清除application中缓存的全局邮件配置信息
        SendMailContent.removeConfiguration(application);
        // By this point the application-scope configuration has been cleared, whether the save
        // returned 0 or -1.
        return status;
    }
    // 删除用户私有邮件设置
    public int deleteMailParameter(HttpServletRequest request) {
        int status = 0;
        Connection conn = null;
        int id = -1;
        String userId;
        
        Operator op = (Operator) request.getSession().getAttribute("user_Info");
        
        if (op == null) {
            return -9;
        }
        
        userId = op.getUserId();

        if (StringTools.isInteger(request.getParameter("id"))) {
            id = Integer.parseInt(request.getParameter("id"), 10);
        } else {
            // A missing or non-integer id marks the result -2, yet the delete below still runs
            // with id -1; if it throws, -1 replaces -2.
            status = -2;
        }

        try {
            conn = this.getConnection();

            msd.setConnection(conn);
            // The delete is matched on both the record id and the logged-in user's id.
            msd.deleteMailParameter(id, userId);
        } catch (Exception ex) {
            ex.printStackTrace();
            status = -1;
        } finally {
            this.CloseConnection(conn);
        }
        // As in saveMailParametr, the attribute is removed after every delete attempt.
        request.getSession().removeAttribute("mailParameter");

        return status;
    }
    // 获取用户私有邮件设置信息
    public MailParameter getMailParameter(HttpServletRequest request) {
        MailParameter para = null;

        Operator op = (Operator) request.getSession().getAttribute("user_Info");
        
        if (op == null) {
            return null;
        }
        
        Connection conn = null;
        int id = -1;

        if (StringTools.isInteger(request.getParameter("id"))) {
            id = Integer.parseInt(request.getParameter("id"), 10);
        }

        try {
            conn = this.getConnection();

            msd.setConnection(conn);
            para = msd.getMailParameter(id);
            // A record owned by another user is not returned; the caller gets an empty
            // MailParameter instead, while a record that is not found stays null.
            if (para != null && !op.getUserId().equals(para.getUserId())) {
                para = new MailParameter();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            this.CloseConnection(conn);
        }
        return para;
    }
    // 获取全局的邮件设置
    public MailParameter getGlobalMailParameter(HttpServletRequest request) {
        MailParameter para = null;

        Operator op = (Operator) request.getSession().getAttribute("user_Info");
        
        // Only a logged-in super admin can read global settings; anyone else gets null.
        if (op == null || !op.isSuperAdminUser()) {
            return null;
        }
        
        Connection conn = null;

        try {
            conn = this.getConnection();

            msd.setConnection(conn);
            MailParameter[] paras = msd.getMailParameter("@global");
            if (paras != null) {
                // Only the first record stored under "@global" is used; an empty array makes this
                // index throw, and the catch turns that into a null result.
                para = paras[0];
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            this.CloseConnection(conn);
        }

        return para;
    }
    // 获取一个用户的邮件详细配置
    public MailParameter[] getMailParameters(HttpServletRequest request) {
        MailParameter[] paras = null;

        Operator op = (Operator) request.getSession().getAttribute("user_Info");
        
        if (op == null) {
            return null;
        }
        
        Connection conn = null;

        String userId = op.getUserId();
        try {
            conn = this.getConnection();

            msd.setConnection(conn);
            // Gets every record stored under the logged-in user's id, or null if the store call
            // throws.
            paras = msd.getMailParameter(userId);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            this.CloseConnection(conn);
        }

        return paras;
    }
    // 获取数据库连接
    private Connection getConnection() throws Exception {
        // Each call takes a new connection from the ConnectionManager instance; the caller must
        // release it through CloseConnection.
        ConnectionManager cm = ConnectionManager.getInstance();

        return cm.getConnection();
    }
    // 关闭数据库连接
    private void CloseConnection(Connection conn) {
        ConnectionManager.close(conn);
    }
}
