/*
 * Validates an XML license file, returning null when it is usable and otherwise a localized
 * message taken from LanguageInfo.LICENSE, indexed by the current language and the failure kind (0
 * unreadable, 1 bad signature, 2 expired, 3 wrong host). Each public entry point re-reads the file
 * through readLicense and runs the same chain in order: parse, signature, expiration, IP. Some
 * entry points then check a password or read a field. Nothing is cached or shared between calls,
 * so every call costs a file read and parse.
 */
package net.sylaria.license;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.sylaria.common.LanguageInfo;
import net.sylaria.common.exception.LicenseExcpetion;
import net.sylaria.util.MD5;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public final class CheckLicense implements Serializable {

	 private static final long serialVersionUID = 1L;

/**
	 * 功能说明:授权检查
	 * 入口参数:请求对象，授权文件为/WEB-INF/license.chy
	 * 出口参数:返回提示信息 如果返回信息为NULL 表示可用
	 */
	public static String checkLicense(HttpServletRequest request){

		// The license is expected at /WEB-INF/license.chy, resolved to a filesystem path through
		// the servlet context of the request's session.
		String fileName=request.getSession().getServletContext().getRealPath("/WEB-INF/license.chy");

	    return checkLicense(fileName);
	}



	/**
      * @功能说明检查授权文件
      */
	public static String  checkLicense(String licenseName){
		// A null result covers every read or parse failure, including a missing file.
		License license=readLicense(licenseName);

		 int lgIndex=LanguageInfo.getIndex();

		 if(license==null){
		  return LanguageInfo.LICENSE[lgIndex][0];
		 }

		 // The signature is checked before any other field is trusted, so a hand-edited expiration
		 // or IP is rejected here first.
		 if(!checkSignature(license)){
			 return LanguageInfo.LICENSE[lgIndex][1];
		 }

		 if(!checkExpiration(license)){
		     return LanguageInfo.LICENSE[lgIndex][2];
		 }

		 if(!checkIp(license)){
         	return LanguageInfo.LICENSE[lgIndex][3];
		 }

		 return null;
	}

	/**
     * @功能说明验证特权功能密码
     */
    public static String checkPassword(String licenseFile,String password){
    	 License license=readLicense(licenseFile);

		 int lgIndex=LanguageInfo.getIndex();

		 if(license==null){
		  return LanguageInfo.LICENSE[lgIndex][0];
		 }

		 if(!checkSignature(license)){
			 return LanguageInfo.LICENSE[lgIndex][1];
		 }

		 if(!checkExpiration(license)){
		     return LanguageInfo.LICENSE[lgIndex][2];
		 }

		 if(!checkIp(license)){
         	return LanguageInfo.LICENSE[lgIndex][3];
		 }
		 String _password=null;

		 // The stored password is the MD5 of the plain password, an underscore and the license id.
		 // For example, password "abc" and id "7" hash the string "abc_7". A null password hashes
		 // as the text "null".
		 _password=new MD5().getMD5ofStr(new StringBuffer(String.valueOf(password)).append("_").append(license.getId()).toString());

		 // A mismatch returns the same message index (3) as an IP failure.
		 if(!_password.equals(license.getPassword())){
		  return LanguageInfo.LICENSE[lgIndex][3];
		 }

		 return null;
    }


    /**
     * @功能说明 获取授权文件加密方式
     */
    public static int getEnctype(String licenseFile) throws LicenseExcpetion{

    	 License license=readLicense(licenseFile);

		 int lgIndex=LanguageInfo.getIndex();

		 if(license==null){
		  throw new LicenseExcpetion(LanguageInfo.LICENSE[lgIndex][0]);
		 }

		 if(!checkSignature(license)){
			 throw new LicenseExcpetion(LanguageInfo.LICENSE[lgIndex][1]);
		 }

		 if(!checkExpiration(license)){
		     throw new LicenseExcpetion(LanguageInfo.LICENSE[lgIndex][2]);
		 }

		 if(!checkIp(license)){
        	throw new LicenseExcpetion(LanguageInfo.LICENSE[lgIndex][3]);
		 }

		 // "md5" maps to 1, "mixed" to 2, and anything else, including a missing enctype element,
		 // to 0.
		 if("md5".equals(license.getEnctype())){
			 return 1;
		 }
		 else if("mixed".equals(license.getEnctype())){
			 return 2;
		 }
		 else{
			 return 0;
		 }
    }

    /**
     * @功能说明获取用户限制数量
     */
    public static int getUserLimit(String licenseFile)throws LicenseExcpetion{

    	License license=readLicense(licenseFile);

		 int lgIndex=LanguageInfo.getIndex();

		 if(license==null){
		  throw new LicenseExcpetion(LanguageInfo.LICENSE[lgIndex][0]);
		 }

		 if(!checkSignature(license)){
			 throw new LicenseExcpetion(LanguageInfo.LICENSE[lgIndex][1]);
		 }

		 if(!checkExpiration(license)){
		     throw new LicenseExcpetion(LanguageInfo.LICENSE[lgIndex][2]);
		 }

		 if(!checkIp(license)){
        	throw new LicenseExcpetion(LanguageInfo.LICENSE[lgIndex][3]);
		 }

		 String limits=license.getUserLimit();

		 // A missing userLimit element yields -1. Non-numeric text makes parseInt throw an
		 // unchecked NumberFormatException rather than LicenseExcpetion.
		 return limits==null?-1:Integer.parseInt(limits);
    }


	/**
	 * @功能说明解析授权文件
	 */
	public static License readLicense(String fileName){
		 InputStream in = null;
		 License license=new License();

		 try {

			 in = new FileInputStream(fileName);
			 InputSource xmlInp =  new InputSource(in);
			 DocumentBuilderFactory  docBuilderFactory = DocumentBuilderFactory.newInstance();
			 // 不解析外部实体
			 docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			 docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			 DocumentBuilder parser = docBuilderFactory.newDocumentBuilder();
			 Document doc = parser.parse(xmlInp);
			 Element root = doc.getDocumentElement();
			 // Normalizing merges adjacent text nodes, so the first child of each element below
			 // holds its whole text value.
			 root.normalize();
			 NodeList allNodes = root.getChildNodes();
			 Node tempNode = null;
			 // Only direct element children of the root are read. Unknown elements are ignored,
			 // and a repeated element overwrites the earlier value.
			 for (int x=0;x<allNodes.getLength();x++)
			 {
			    tempNode=allNodes.item(x);
			    if(tempNode.getNodeType()==Node.ELEMENT_NODE){
			     if(tempNode.getNodeName().equals("id") && tempNode.getChildNodes().getLength()>0){
			      license.setId(tempNode.getChildNodes().item(0).getNodeValue());
			     }
			     else if(tempNode.getNodeName().equals("ip") && tempNode.getChildNodes().getLength()>0){
			      license.setIp(tempNode.getChildNodes().item(0).getNodeValue());
			     }
			     else if(tempNode.getNodeName().equals("expiration") && tempNode.getChildNodes().getLength()>0){
			      license.setExpiration(tempNode.getChildNodes().item(0).getNodeValue());
			     }
			     else if(tempNode.getNodeName().equals("auditor") && tempNode.getChildNodes().getLength()>0){
			      license.setAuditor(tempNode.getChildNodes().item(0).getNodeValue());
			     }
			     else if(tempNode.getNodeName().equals("password") && tempNode.getChildNodes().getLength()>0){
			      license.setPassword(tempNode.getChildNodes().item(0).getNodeValue());
			     }
			     else if(tempNode.getNodeName().equals("enctype") && tempNode.getChildNodes().getLength()>0){
			      license.setEnctype(tempNode.getChildNodes().item(0).getNodeValue());
			     }
			     else if(tempNode.getNodeName().equals("userLimit") && tempNode.getChildNodes().getLength()>0){
			      license.setUserLimit(tempNode.getChildNodes().item(0).getNodeValue());
			     }
			     else if(tempNode.getNodeName().equals("certificate") && tempNode.getChildNodes().getLength()>0){
			      // The certificate element is stored as the random number that checkSignature
			      // later parses as an int.
			      license.setRandomNumber(tempNode.getChildNodes().item(0).getNodeValue());
			     }
			     else if(tempNode.getNodeName().equals("signature") && tempNode.getChildNodes().getLength()>0){
			      license.setSignature(tempNode.getChildNodes().item(0).getNodeValue());
			     }
			    }
			 }

			 return license;

		}
		catch (Exception ex) {

		    // Any I/O, parser or configuration exception is collapsed into null, which callers
		    // report as message index 0.
		    return null;
		}
		finally {
			// The stream is closed on every path, and errors while closing are ignored.
			try {
		     if (in != null) {
		    	 in.close();
		     }
		  } catch (Exception ex) {
		  }
		}
	}

	/**
	 * @功能说明:检查签名 确保文件没有被修改过
	 */
	private static boolean checkSignature(License license){

		 String signature=null;
		 try{
			 // Field order here must match the order used when the signature was generated.
			 // Optional fields contribute "" when absent, while a null id, ip or expiration is
			 // appended as "null". A missing or non-numeric certificate makes parseInt throw, and
			 // the check fails.
			 signature=license.getId()+
			 			license.getIp()+
			 			license.getExpiration()+
			 			(license.getAuditor()!=null?license.getAuditor():"")+
			 			(license.getPassword()!=null?license.getPassword():"")+
			 			(license.getEnctype()!=null?license.getEnctype():"")+
			 			(license.getUserLimit()!=null?license.getUserLimit():"")+
			 			GenerateSignature.getCertificate(Integer.parseInt(license.getRandomNumber()));


			 // The digest is Base64-encoded so it can be compared as text with the signature
			 // element.
			 signature=GenerateSignature.generateSignature(signature);

			 signature=Licenses.base64Encoder(signature);

			 return signature.equals(license.getSignature());
		 }catch(Exception ex){
			 return false;
		 }
	}

	/**
	 * @功能说明检查有效期
	 */
	private static boolean checkExpiration(License license){
		try{
			// "unlimit" skips date parsing. A missing expiration throws here and counts as
			// expired.
			if(license.getExpiration().equals("unlimit")){
			   return true;
			}

			DateFormat df=new SimpleDateFormat("yyy-MM-dd hh:mm:ss");
		    // With the default lenient parsing, hour 24 rolls over to midnight of the next day.
		    // "2030-05-01" becomes 2030-05-02 00:00:00, so the license stays valid through the
		    // whole stated day.
		    Date d1= df.parse(new StringBuffer(license.getExpiration()).append(" 24:00:00").toString());
		    Date d2 =new Date();
		    // Valid while the current time is at or before that moment. Unparseable dates fall
		    // into the catch and count as expired.
		    if(d1.equals(d2)||d1.after(d2)){
		        return true;
		    }
		    else{
		        return false;
		    }
		}catch(Exception ex){
			return false;
		}

	}

	/**
	 * @功能说明检测IP地址
	 */
	private static boolean checkIp(License license){
		try{
			if(license.getIp().equals("any")){
			   return true;
		    }

		    // The address compared is this server's own local host address, not the client's, and
		    // it must equal the license ip text exactly. A lookup failure counts as a mismatch.
		    String ip=InetAddress.getLocalHost().getHostAddress();
		    if(ip.equals(license.getIp())){
		       return true;
		    }
		    else{
		        return false;
		    }
		}catch(Exception ex){
			return false;
		}

	}

	public static void main(String args[]) throws Exception{

         // An empty file name cannot be opened, so this prints the unreadable-license message.
         System.out.println(checkLicense(""));

	}
}
