/*
 * Loads mail server settings once, in a static initializer, when the class is first used. Paths
 * are resolved under the working directory: properties come from mail/smartmail.conf and local
 * domains from mail/localdomain.conf. The results are exposed as public static fields.
 */
package net.pelraro;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.util.Properties;
import java.util.Vector;

public class MailEnvironment {

	//配置文件读取成功后为true，否则为false
	public static boolean isInit = false;

	//投递邮件时的缓冲目录
	public static String	 MIAL_QUEUE = null;
	
	//用户的邮件存放目录
	public static String  USER_MAIL_PATH = null;
	
	//用户的附件存放目录
	public static String USER_ATTACHMENT_PATH = null;
	
	//服务器的默认域名
	public static String SERVER_DOMAIN_NAME = null;

	//存放本地域名的Vector对象
	public static Vector LOCAL_DOMAINS = new Vector(); 

	static{
		Properties props = new Properties();
		String appPath = System.getProperty("user.dir");
		String tempString = null;		
		System.out.println(appPath);
		try{
			// Adds a trailing separator so that the file names below can be appended directly.
			if(!appPath.endsWith(File.separator))
				appPath = new StringBuffer(appPath).append(File.separator).toString();
			//读取工作目录下mail目录中的smartmail.conf
			props.load(new FileInputStream(new StringBuffer(appPath).append("mail").append(File.separator).append("smartmail.conf").toString()));
			// A key that is missing from the file leaves its field null.
			SERVER_DOMAIN_NAME = props.getProperty("domainname");
			MIAL_QUEUE = props.getProperty("queue");
			USER_MAIL_PATH = props.getProperty("mailpath");
			USER_ATTACHMENT_PATH = props.getProperty("attachmentpath");
			BufferedReader br = new BufferedReader(new FileReader(new StringBuffer(appPath).append("mail").append(File.separator).append("localdomain.conf").toString()));
			tempString = br.readLine();
			while(tempString != null){
				// Each line becomes one lowercase entry, including empty lines.
				LOCAL_DOMAINS.add(tempString.toLowerCase());
				tempString = br.readLine();
			}
			// Set only after both files are read; any exception leaves it false, possibly with
			// some fields already filled.
			isInit = true;
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			appPath = null;
			tempString = null;
			props = null;
		}
	}
	private MailEnvironment(){
		
	}

	/**
	 * Reading the field triggers the static initializer and prints the configured queue.
	 */
	public static void main(String[] args){
		System.out.print(MailEnvironment.MIAL_QUEUE);
	}
}
