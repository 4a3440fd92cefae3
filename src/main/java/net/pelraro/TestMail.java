/*
 * Listens on port 25 and starts one MailSmtpServer thread for each accepted socket.
 */
package net.pelraro;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

import net.pelraro.smtp.MailSmtpServer;

public class TestMail extends Thread{

	private static InputStream in = null;

	
	public static void main(String[] args)
	throws Exception{
		Socket sk = null;
		ServerSocket ssk = null;
		try{
			// If binding the port fails, the program prints the error and exits.
			ssk = new ServerSocket(25);
		}catch(Exception ex){
			ex.printStackTrace();
			return;
		}
		try{
			while(true){
				sk = ssk.accept();
				MailSmtpServer mail = new MailSmtpServer(sk);
				mail.start();
			}
		}catch(Exception ex){
			ex.printStackTrace();
			return;
		}
	}

}
