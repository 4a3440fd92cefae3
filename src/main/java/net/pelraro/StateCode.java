package net.pelraro;

public interface StateCode{
	/**
	 * 邮件说明：
	 * CONN_OK - 链接服务器时返回的信息，
	 * 				其内容为“220”
	 * SEND_OK - 在说明用户身份时，如果服务器验证用户身份成功，返回给客户端的信息；
	 * 				在开始说明邮件头和内容的说明时，服务器验证成功后，返回给客户端的信息。
	 *  
	 * SEND_DATA - 在邮件发送客户端发送客户要发送邮件信息成功后，所返回给邮件发送客户端的信息，
	 * 				其内容为“354”
	 * INPUT_DATA - 邮件发送服务端时已经做好接收邮件信息的准备
	 * 
	 * QUIT - 邮件发送服务端接收到邮件的客户端已经退出的信息
	 * 
	 * FAIL - 邮件发送出错时，所返回的信息
	 */
	public static final byte[] CONN_OK = {'2','2','0'};
	
	public static final byte[] SEND_OK = {'2','5','0'};
	
	public static final byte[] SEND_DATA = {'3','5','4'};
	
	public static final byte[] INPUT_DATA = {'3','3','4'};
	
	public static final byte[] QUIT = {'2','2','1'};
	
	public static final byte[] FAIL = {'5','0','0'};
}
