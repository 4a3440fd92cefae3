/*
 * Runs one SMTP-style conversation over an accepted socket on its own thread. run sends a
 * greeting, collects bytes until CR LF, classifies the line with matchClientCommand and lets
 * doCommand write the reply and move mailStep forward. HELO must come before MAIL FROM, and MAIL
 * FROM before RCPT TO, because those steps check mailStep and mailFrom kept from earlier commands.
 * After an accepted DATA, the next loop pass calls cacheMail, which streams the message body up to
 * CR LF . CR LF into a queue file named by a fresh message id. AUTH reads its user name and
 * password lines straight from the socket through readByteByCrlf before command parsing resumes.
 */
package net.pelraro.smtp;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import net.pelraro.MailEnvironment;
import net.pelraro.StateCode;
import net.pelraro.util.GUID;

public class MailSmtpServer  extends Thread
    implements StateCode,ClientCommand{
    /**
     * When true, MAIL FROM, RCPT TO and DATA are refused through checkLogin until isCheck is set
     * by a successful AUTH.
     */
    private boolean isNeedAuth=false;
    private boolean isCheck=false;
    private Socket reciever=null;
    private OutputStream out=null;
    private InputStream in=null;
    private byte[] mailFrom=null;
    private byte[] rcpt=null;
    /**
     * Conversation progress: -1 before HELO, 0 after HELO, 2 after RCPT TO, 3 after DATA and 101
     * once AUTH has started.
     */
    private int mailStep=-1;
    /**
     * Highest index copied when upper-casing a command, so at most eleven bytes are compared.
     */
    private static int COMMAND_LENGTH=10;
    private static byte[] HOST_NAME=MailEnvironment.SERVER_DOMAIN_NAME.getBytes();;
    private static final byte[] BLANK_AND_CRLF={32,13,10};
    /**
     * Delimiter that ends the message body in cacheMail.
     */
    private static final byte[] END_SEND={'\r','\n','.','\r','\n'};
    private static final byte[] INPUT_ALERT=" Start input mail; end with <CRLF>.<CRLF>".getBytes();
    private static final byte[] COMMAND_NOT_IMPLEMENT
        ="502 Command not implements".getBytes();
    private static final byte[] DELIVERY_MESSAGE=" Message accepted for delivery\r\n".getBytes();
    private static final byte[] NOT_AUTHENTICATION="not authentication\r\n".getBytes();
    private String messageId=null;

    public MailSmtpServer(Socket reciever)
    {
        super();

        this.reciever=reciever;
	}

    public void storeMail()
    {

    }

    /**
     * Affects only later MAIL FROM, RCPT TO and DATA commands, through checkLogin and the DATA
     * check in run.
     */
    public void setNeedAuth(boolean isNeedAuth)
    {
        this.isNeedAuth=isNeedAuth;
    }

    /**
     * Returns the command type that doCommand switches on, or -1 for lines shorter than four bytes
     * or with no known prefix. Example: "helo x" becomes "HELO X", and type 0 results if C_HELO is
     * a prefix of it.
     */
    private int matchClientCommand(byte[] command,int intCommandLen)
    {
        byte[] tempCommand=null;
        int state=-1;

        if(intCommandLen<4)
        {
            return -1;
        }
        // Bytes past index COMMAND_LENGTH stay zero, which is harmless because compareByte only
        // checks a prefix of the target's length.
        tempCommand=new byte[intCommandLen];

        // shift bytes above 'Z' down by 32 so lower-case commands match
        for(int x=0;x<intCommandLen&&x<=COMMAND_LENGTH;x++)
        {
            // Example: 'h' is 104, so it becomes 72, which is 'H'; digits, spaces and upper-case
            // letters are kept as they are.
            if(command[x]>90)
            {
                tempCommand[x]=(byte)(command[x]-32);
            }
            else
            {
                tempCommand[x]=command[x];
            }

        }
        if(compareByte(tempCommand,C_HELO))
        {
            state=0;
        }
        else if(compareByte(tempCommand,C_AUTH))
        {
            state=101;
        }
        else if(compareByte(tempCommand,C_DATA))
        {
            //enter mail state
            state=3;
        }
        else if(compareByte(tempCommand,C_QUIT))
        {
            state=99;
        }
        else if(compareByte(tempCommand,C_HELP))
        {
            state=100;
        }
        else if(compareByte(tempCommand,C_MAIL_FROM))
        {
            state=1;
        }
        else if(compareByte(tempCommand,C_RCPT_TO))
        {
            state=2;
        }
        return state;

    }

    /**
     * Prefix test: true only when target's bytes begin desc, so trailing arguments after a command
     * word are ignored.
     */
    private boolean compareByte(byte[] desc ,byte[] target)
    {
        boolean isMatch=true;

        if(desc==null||target==null||desc.length<target.length)
        {
            return false;
        }
        for(int i=0;i<target.length;i++)
        {
            if(desc[i]!=target[i])
            {
                isMatch=false;
                break;
            }
        }
        return isMatch;
    }
    /**
     * Writes one reply line for the given command type and updates mailStep, mailFrom, rcpt or
     * isCheck. Each branch ends at the shared space and CR LF written after the switch.
     */
    private void doCommand(byte[] bfCommand,int commandLength
        , int commandType )
        throws Exception
    {
        switch (commandType)
        {
            case 0:
                out.write(SEND_OK);
                out.write(32);
                out.write(HOST_NAME);
                mailStep = 0;
                break;
            case 1:
                if ( mailStep == -1)
                {
                    out.write("503 say helo first".getBytes());
                    break;
                }
                else if ( commandLength - C_MAIL_FROM.length <= 0 )
                {
                    out.write("503 need parameters".getBytes());
                    break;
                }
                // checkLogin writes its own failure text, so the break only needs to skip the
                // success reply.
                if (!checkLogin())
                {
                    break;
                }

                out.write(SEND_OK);
                out.write(32);
                if ( commandLength - C_MAIL_FROM.length > 0 )
                {
                    mailFrom = new byte[ commandLength - C_MAIL_FROM.length ];
                    System.arraycopy(bfCommand, C_MAIL_FROM.length, mailFrom, 0,
                        mailFrom.length);
                }
                out.write(mailFrom);
                out.write("....Sender OK".getBytes());
                if ( mailStep == -1 )
                {
                    mailStep = 1;
                }
                break;
            case 2:

                // mailFrom is set only by an accepted MAIL FROM, so this enforces that order.
                if (mailFrom == null)
                {
                     out.write("503 need mail from".getBytes());
                     break;
                }

                 else if ( commandLength - C_RCPT_TO.length <= 0)
                 {
                     out.write("503 need parameters".getBytes());
                     break;
                 }

                out.write(SEND_OK);
                out.write(32);
                if (!checkLogin())
                {
                    break;
                }
                if ( commandLength - C_RCPT_TO.length > 0 )
                {
                    rcpt = new byte[ commandLength - C_RCPT_TO.length ];
                    System.arraycopy(bfCommand, C_RCPT_TO.length, rcpt, 0,
                                     rcpt.length);
                }
                out.write(rcpt);
                // Each RCPT TO replaces rcpt; only the latest recipient is kept.
                mailStep = 2;
                break;
            case 3:
                if (!checkLogin())
                {
                    break;
                }
                out.write(SEND_DATA);
                out.write(INPUT_ALERT);
                // run switches to body mode only when this same authentication condition holds, so
                // a refused DATA stays in command mode.
                mailStep = 3;
                break;
            case 99:
                // run ends the loop after this reply because the type is 99.
                out.write(QUIT);
                out.write(" bye".getBytes());
                break;
            case 101:
                out.write(INPUT_DATA);
                out.write(32);
                out.write("Input UserName\r\n".getBytes());
                mailStep = 101;
                // Blocks for two more lines from the client before returning; those lines never
                // reach command parsing.
                doAuthentication();
                break;

            default:
                out.write(COMMAND_NOT_IMPLEMENT);
                break;
         }
         // Space plus CR LF ends every reply, including the failure text from checkLogin.
         out.write(BLANK_AND_CRLF);
    }

    /**
     * Prompts for and reads the user name, then the password, each as one CR LF line; success sets
     * isCheck for the rest of the connection.
     */
    private void doAuthentication()
        throws Exception
    {
        byte[] userName=null;
        byte[] password=null;
        userName=readByteByCrlf();
        out.write(INPUT_DATA);
        out.write(32);
        out.write("Input Password\r\n".getBytes());
        password=readByteByCrlf();

        if(validLogin(userName,password))
        {
            out.write("235 Go ahead".getBytes());
            isCheck=true;
        }
        else
        {
            out.write("500 authentication fail".getBytes());
        }

    }

    /**
     * Prints the user name to the console and returns true.
     */
    private boolean validLogin(byte[] userName,byte[] password)
    {
        System.out.println(new StringBuffer("UserName:")
            .append(new String(userName))
            .toString());
        return true;
    }

    /**
     * Reads one line from the socket without its CR LF and returns null for an empty line. A lone
     * LF is skipped, and end of stream throws so the caller's session ends.
     */
    private byte[] readByteByCrlf()
        throws Exception
    {
        int readByte=-1;
        int pointer=0;
        // Holds up to 1000 bytes of one line.
        byte[] buf=new byte[1000];
        byte[] target=null;

        while(true)
        {
            readByte=in.read();
            if(readByte==-1)
            {
                // client closed the connection
                throw new Exception("connection closed");
            }
            if(readByte==13||readByte==10)
            {
                // a line ends only on CR followed by LF
                if(readByte==13&&in.read()==10)
                {

                    if(pointer>0)
                    {
                        target=new byte[pointer];
                        System.arraycopy(buf,0,target,0,pointer);
                        return target;
                    }

                    else
                    {
                        return null;
                    }
                }
            }
            else
            {
                buf[pointer++]=(byte)readByte;
            }
        }
    }

    /**
     * Passes when authentication is off or already done; otherwise writes the FAIL reply text and
     * returns false so the caller stops that command.
     */
    private boolean checkLogin() throws Exception
    {
        if(isNeedAuth&&!isCheck)
        {
            out.write(FAIL);
            out.write(32);
            out.write(NOT_AUTHENTICATION);
            return false;
        }
        return true;
    }

    /**
     * Builds the message id as GUID, "@" and the server domain, then writes the body into the
     * queue directory under a name of "bd" plus that id. Afterwards it sends the acceptance reply.
     */
    private void cacheMail() throws Exception
    {
        messageId=new StringBuffer(new GUID().toString())
            .append("@")
            .append(MailEnvironment.SERVER_DOMAIN_NAME).toString();
        FileOutputStream msFile=new FileOutputStream(new StringBuffer
            (MailEnvironment.MIAL_QUEUE)
            .append("bd")
            .append(messageId)
            .toString());
        BaseIOInput bio=new BaseIOInput(in);
        // BaseIOInput reads from the socket stream into the file until END_SEND; its result is
        // tested only for being zero or less.
        int len=bio.outPutByDelimiter(END_SEND,msFile);
        if(len <= 0)
        {
            // Prints a console message when nothing was copied; the empty file is still kept and
            // the mail is still acknowledged.
            System.out.println("\u701b\u6a3a\u504d\u6d93\u8679\u2516!!");
        }

        msFile.close();
        msFile=null;
        bio=null;
        out.write(SEND_OK);
        out.write(DELIVERY_MESSAGE);
    }

    /**
     * Thread entry point: sends the greeting, then loops between command mode (mailState 0) and
     * body mode (mailState 1) until QUIT, end of stream or an exception.
     */
    public void run()
    {
        // Command bytes gathered since the last CR LF; pointer counts them.
        byte[] bfCommand=new byte[200];
        int pointer=0;
        int readByte=-1;
        int mailState=0;
        int commandType=-1;
        try
        {
            out=reciever.getOutputStream();
            in=reciever.getInputStream();
            out.write(CONN_OK);
            out.write(32);
            out.write(HOST_NAME);
            out.write(" SMTP \r\n".getBytes());
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return;
        }

		  try
        {
            while(true)
            {
                if(mailState!=1)
                {
                    readByte = in.read();
                    if(readByte == -1)
                    {
                        // client closed the connection
                        break;
                    }
                    if(readByte == 13 || readByte == 10)
                    {
                       // Only CR followed by LF completes a command; the LF is consumed here.
                       if(readByte == 13 && in.read() == 10)
                       {
                            commandType = matchClientCommand(bfCommand ,pointer);
                            doCommand(bfCommand,pointer,commandType);
                            if(commandType == 99)
                            {
                                break;
                            }
                            if(commandType == 3 && (!isNeedAuth || isCheck))
                            {
                                // the next pass reads the message body
                                mailState=1;
                            }
                            // Reset so the next command overwrites the buffer from index 0.
                            pointer = 0;
                       }

                    }
                    else
                    {
                        bfCommand[pointer++] = (byte)readByte;
                    }
                }
                else if(mailState == 1)
                {
                    // Body mode runs once per DATA, then returns to reading commands.
                    cacheMail();
                    mailState=0;
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            // Closes the streams and socket whichever way the loop ended; close failures are
            // ignored.
            try
            {
                if (out != null)
                {
                    out.close();
                }
                if (in != null)
                {
                    in.close();
                }
                if (reciever != null)
                {
                    reciever.close();
                }
            }
            catch (Exception ignored)
            {
            }
        }

      }
}
