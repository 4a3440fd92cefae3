package net.sylaria.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;

public class TestServlet extends HttpServlet {

	/**
	 * Reads the whole request body, then prints each CRLF-separated line URL-decoded as UTF-8. The
	 * bytes become a String using the platform default charset.
	 */
	public void service( ServletRequest req, ServletResponse res ) throws ServletException, IOException {
		
		InputStream is = req.getInputStream();
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		int len = 0;

		byte[] temp = new byte[200];

		while ( (len = is.read(temp)) != -1 ) {
			out.write(temp, 0, len);
		}
		
		is.close();
		
		
		String[] arr = new String(out.toByteArray()).split("\r\n");
		for ( int i=0; i<arr.length; i++ ) {
			System.out.println(	URLDecoder.decode(	arr[i], "utf-8" ) );
		}
		
	}
	
	public static void main ( String[] args ) throws Exception {
		String url = "http://localhost/sysadmin/CodeManage.pfm";
		client2(url, "JSESSIONID=SESSION_ID_PLACEHOLDER");
	}
	
	public static void server () throws Exception {
		ServerSocket sk = new ServerSocket (80);
		Socket ck = sk.accept();
		InputStream is = ck.getInputStream();
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int len = 0;

		byte[] temp = new byte[200];
		
		len = 0;
		// Reads exactly 200 single bytes. At end of stream, read returns -1, and that value is
		// printed as a char.
		while ( len < 200 ) {
			System.out.print(((char)is.read()));
			len++;
		}

		is.close();
		
	}
	
	public static void server1 () throws Exception {
		ServerSocket sk = new ServerSocket (80);
		while ( true ) {
			try {
				Socket ck = sk.accept( );
				System.out.println ("创建一个信息的连接");
				ck.close ( );
			} catch ( Exception ex ) { ex.printStackTrace( ); }
		}
		
	}
	
	private static void client( ) throws Exception {
		Socket ck = new Socket ("localhost", 80);
		OutputStream is = ck.getOutputStream( );
		is.write("POST /test HTTP/1.1\r\n".getBytes( ));

		is.write(( "accept: www/source, text/html, image/gif, image/jpeg, */*\r\n" +
			"Accept-Language: zh-cn\r\n" +
			"Content-Type: application/x-www-form-urlencoded\r\n" +
			"Accept-Encoding: gzip, deflate\r\n" +
			"User-Agent: Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.0; (R1 1.3))\r\n" +
			"Host: localhost\r\n" +
			"Content-Length: 30\r\n" +
			"Connection: Keep-Alive\r\n" +
			"Cache-Control: no-cache\r\n" ).getBytes ());
		
		// The bare CRLF ends the header block, and everything after it is the body.
		is.write(13);
		is.write(10);
		// The body bytes use the platform default charset, so their count can differ from the
		// fixed Content-Length of 30.
		is.write("name=测试的新型\r\n\r\ndddddddddddd".getBytes());

		is.flush( );
		is.close( );
	}
	
	private static void client2 ( String url, String cookie ) throws Exception {
		Socket ck = new Socket ("localhost", 80);
		OutputStream out = ck.getOutputStream( );
		out.write(( "GET " + url + " HTTP/1.1\r\n" ).getBytes ());
		out.write(( "accept: www/source; text/html; image/gif; image/jpeg; */*\r\n" +
				"User-Agent: Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.0; (R1 1.3))\r\n" +
				"Cookie: " + cookie + "\r\n").getBytes( ));

		out.write(13);
		out.write(10);
		out.flush( );
		
		InputStream in = ck.getInputStream( );
		int len = 0;
		// Prints the response byte by byte until the server closes the connection.
		while ((len = in.read ( )) != -1) {
			System.out.print(((char)len));
		}
		
		in.close ( );
	}
	
	private static String client1 (String cookie0) throws Exception {
		byte[] data = "userid=admin&pwd=PASSWORD_PLACEHOLDER".getBytes( );
		Socket ck = new Socket ("localhost", 80);
		OutputStream out = ck.getOutputStream( );
		String cookie = "";
		
		out.write("POST http://localhost/sysadmin/SystemLogon.pfm HTTP/1.1\r\n".getBytes( ));
		out.write(( "accept: www/source, text/html, image/gif, image/jpeg, */*\r\n" +
				"Accept-Language: zh-cn\r\n" +
				"Content-Type: application/x-www-form-urlencoded\r\n" +
				"Accept-Encoding: gzip, deflate\r\n" +
				"User-Agent: Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.0; (R1 1.3))\r\n" +
				"Host: localhost\r\n" +
				"Content-Length: " + data.length + "\r\n" +
				  (cookie0 != null ? ("Cookie: " + cookie0 + "\r\n" ) : "") +
				"Cache-Control: no-cache\r\n" ).getBytes ());

		out.write(13);
		out.write(10);
		out.write(data);
		out.flush( );
		
		InputStream in = ck.getInputStream( );
		int len = 0;
		
		byte[] temp = new byte[300];
		// Only one read of at most 300 bytes is made, so Set-Cookie must appear within those bytes
		// to be found.
		len = in.read ( temp );
		String _temp = new String (temp);
		// Takes the cookie value up to the first ';'. If there is no Set-Cookie header, "" is
		// returned.
		int pos1 = _temp.indexOf ("Set-Cookie: ");
		if ( pos1 != -1 ) {
			int pos2 = _temp.indexOf (";", pos1);
			cookie = _temp.substring(pos1 + "Set-Cookie: ".length (), pos2);
		}
		
		in.close ( );
		ck.close ( );
		return cookie;
	}
	
	
}
