/*
 * Shared constants for an SMTP client: command keywords as byte arrays, integer codes that
 * classify client commands, and numeric server reply codes to compare responses against.
 */
package net.pelraro.smtp;

/**
 * Fields in an interface are implicitly public, static and final, so any implementing class can
 * use these names without qualification.
 */
public interface ClientCommand
{
    //客户端可以使用的命令常数
    public static final byte[] C_HELO = new byte[]{72, 69, 76, 79};
    //MAIL FROM:
    public static final byte[] C_MAIL_FROM = new byte[]{77, 65, 73, 76, 32, 70, 82, 79, 77, 58};
    //RCPT TO:
    public static final byte[] C_RCPT_TO = new byte[]{82, 67, 80, 84, 32, 84, 79, 58};
    // DATA
    public static final byte[] C_DATA = new byte[]{68,65,84,65};
    // HELP
    public static final byte[] C_HELP = new byte[]{72,69,76,80}; // ascii 码
    public static final byte[] C_AUTH = new byte[]{65, 85, 84, 72, 32, 76, 79, 71, 73, 78};
    public final static byte[] C_STARTTLS = new byte[]{83, 84, 65, 82, 84, 84, 76, 83};
    // QUIT命令
    public static final byte[] C_QUIT = new byte[]{81, 85, 73, 84};

    //客户端命令常数
    public static final int N_HELO = 0;
    public static final int N_MAIL_FROM = 1;
    public static final int N_RCPT_TO = 2;
    public static final int N_DATA = 3;
    public static final int N_INPUT = 4;
    /**
     * Codes 0 to 4 are consecutive; quit, help and login sit apart at 99 to 101, and -1 marks an
     * invalid command.
     */
    public static final int N_QUIT = 99;
    public static final int N_HELP = 100;
    public static final int N_INVALID = -1;
    public static final int N_LOGIN = 101;

    // 服务器状态常数
    public static final int SERVER_READY = 220;
    public static final int SERVER_OK = 250;
    public static final int DNS_FAILURE = 472;
    /**
     * In SMTP, 334 asks the client for further input and 354 asks for the message body.
     */
    public static final int SERVER_IN_INPUT = 334;
    public static final int SERVER_IN_DATA = 354;
    public static final int SERVER_AUTH_OK = 235;
    public static final int SERVER_FAIL = 500;
    /**
     * This shares the value 500 with SERVER_FAIL, so the two cannot be told apart or used as
     * separate case labels in one switch.
     */
    public static final int SERVER_TIME_OUT = 500;
    public static final int SERVER_AUTH_SSL = 530;
}
