/*
 * Serializable holder for one user's mail account settings: the receiving host and login, the
 * sending host and login, flags for authentication, keeping sent mail and keeping server copies, a
 * per-send recipient limit and a status. Every accessor stores or returns its field unchanged.
 * Only the three flags have defaults other than the Java zero values.
 */
package net.pelraro.content;

import java.io.Serializable;

/**
 * 用户的邮箱帐号设置(表UserMailParameter_user的一行)：
 * 收信(POP3)服务器、用户名、密码，发信(SMTP)服务器、用户名、密码，
 * 是否需要验证、是否保存已发送邮件、是否在服务器保留备份、每次发送的收件人数量、状态(1为启用)
 */
public class MailParameter implements Serializable {
    /**
     * A fixed version id keeps serialized instances readable as long as the fields change only in
     * compatible ways.
     */
    private static final long serialVersionUID = 1L;

    private int id;
    private String userId;
    private String mailAddress;
    private String recieveHost;
    /**
     * These two fields hold the receiving login and the smtp fields hold the sending login, so
     * changing one pair leaves the other as it was.
     */
    private String username;
    private String password;
    private String smtpHost;
    private String smtpUsername;
    private String smtpPassword;
    /**
     * Off until set, as is saveSentMail.
     */
    private boolean needAuth = false;
    private boolean saveSentMail = false;
    /**
     * On unless explicitly turned off, unlike the other two flags.
     */
    private boolean keepBackup = true;
    /**
     * Starts at 0 and is not range-checked, so zero or negative values pass through as given.
     */
    private int limitCount;
    private int status;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getMailAddress() {
        return mailAddress;
    }

    public void setMailAddress(String mailAddress) {
        this.mailAddress = mailAddress;
    }

    public String getRecieveHost() {
        return recieveHost;
    }

    public void setRecieveHost(String recieveHost) {
        this.recieveHost = recieveHost;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSmtpHost() {
        return smtpHost;
    }

    public void setSmtpHost(String smtpHost) {
        this.smtpHost = smtpHost;
    }

    public String getSmtpUsername() {
        return smtpUsername;
    }

    public void setSmtpUsername(String smtpUsername) {
        this.smtpUsername = smtpUsername;
    }

    public String getSmtpPassword() {
        return smtpPassword;
    }

    public void setSmtpPassword(String smtpPassword) {
        this.smtpPassword = smtpPassword;
    }

    public boolean isNeedAuth() {
        return needAuth;
    }

    public void setNeedAuth(boolean needAuth) {
        this.needAuth = needAuth;
    }

    public boolean isSaveSentMail() {
        return saveSentMail;
    }

    public void setSaveSentMail(boolean saveSentMail) {
        this.saveSentMail = saveSentMail;
    }

    public boolean isKeepBackup() {
        return keepBackup;
    }

    public void setKeepBackup(boolean keepBackup) {
        this.keepBackup = keepBackup;
    }

    public int getLimitCount() {
        return limitCount;
    }

    public void setLimitCount(int limitCount) {
        this.limitCount = limitCount;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
