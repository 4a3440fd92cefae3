/*
 * Parses a raw mail stream into a MailMessage. The constructor cuts the header block, up to the
 * first CRLF CRLF, into its own stream. mailFactory then runs dealWithHeader to fill the headers
 * table and find the boundary, and decodes From, Subject, To and Content-Type. When both a
 * Content-Type and a boundary exist, each part goes through nextTrunk and createMailBodyPart,
 * which recurses for nested multiparts and writes base64 parts that have a disposition to files
 * under the attachment path; otherwise the rest of the stream becomes the message content. The
 * parsing helpers pass results through the shared fields headName, headData and attributeName, so
 * callers read them right after the call that set them.
 */
package net.pelraro.smtp;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import net.pelraro.MailEnvironment;
import net.pelraro.content.MailBodyPart;
import net.pelraro.content.MailMessage;
import net.pelraro.content.MailPart;
import net.pelraro.util.GUID;
import net.pelraro.util.Tools;

public class MailReader{
	private InputStream tempInput = null;
	private BaseIOInput mailInput = null;

	/**
	 * CR LF CR LF, the blank line that ends a header block.
	 */
	private static byte[] END_OF_PARAGRAPH = {0x0D, 0x0A,0x0D, 0x0A};
  private static byte[] END_OF_DELIMITER = {0x2D, 0x2D};
  private static byte[] MAIL_FROM = "From".getBytes();
	private static byte[] RCPT_TO = "To".getBytes();
	private static byte[] MAIL_DATE = "Date".getBytes();
	private static byte[] MAIL_CC = "cc".getBytes();
	private static byte[] MAIL_SUBJECT = "Subject".getBytes();
	private static byte[] CONTENT_TYPE = "Content-Type".getBytes();
	private static byte[] BOUNDARY_MARK = "boundary=".getBytes();
	private static byte[] CHARSET = "charset".getBytes();
	private static byte[] CONTENT_TRANSFER_ENCODING = "Content-Transfer-Encoding".getBytes();
	private static byte[] FILENAME = "filename".getBytes();
	private static byte[] CONTENT_DISPOSITION = "Content-Disposition".getBytes();
	private static String DEFAULT_CONTENT_TYPE = "test/plain";
	/**
	 * Generated GUID used as the delimiter when reading a body that has no boundary, so the
	 * remaining bytes are taken as content.
	 */
	private static byte[] UNIQUE_BOUNDARY = null;
	private static boolean isInit = false;
	/**
	 * Length of "boundary=", matching the nine unrolled comparisons in readBoundary.
	 */
	private static int BOUNDARY_MARK_LEN = 9;
	private MailMessage mail = null;
	/**
	 * Maps header name to raw value bytes; a repeated header name keeps only its last value.
	 */
	private Hashtable headers = null;
  /**
   * Stored with a CR LF "--" prefix by readBoundary; it stays null until dealWithHeader finds a
   * boundary line.
   */
  private byte[] boundary = null;
	private String mailFrom = null;
	private String SenderName = null;
	private String rcpt_to = null;
	private String mailDate = null;
	private String mail_CC = null;
	private String mailSubject = null;
	private String contentType = null;
	private byte[] headData = null;
	private byte[] headName = null;
	private byte[] attributeName = null;
	private static String FILE_STORE_PATH = null;
	static{
		if(!isInit){
			FILE_STORE_PATH = MailEnvironment.USER_ATTACHMENT_PATH;
			UNIQUE_BOUNDARY = GUID.nextGUID();
			isInit = true;
		}
	}

  /**
   * The header block is read here, so the underlying stream is left at the body; mailFactory
   * consumes the rest, so it is meant to be called once per reader.
   */
  public MailReader(InputStream input){
		mailInput = new BaseIOInput(input);
		tempInput = new ByteArrayInputStream(mailInput.readByDelimiter(END_OF_PARAGRAPH));
		headers = new Hashtable();
	}

  /*read mail heads*/
	private void dealWithHeader() throws Exception{
		byte[] readData = null;
		String subject = null;
		String contentType = null;

		BaseIOInput tempMailInput = new BaseIOInput(tempInput);

		while(!tempMailInput.eof()){
			readData = tempMailInput.readLine();

			/*get header attribute*/
			splitHeader(readData,headers);

			if(boundary == null&&compareByte(headName, CONTENT_TYPE)){
				readData = tempMailInput.readLine();
				boundary = readBoundary(readData);
				if(boundary == null){
					splitHeader(readData,headers);
				}
				// The lookahead may have consumed the last line, so the loop stops instead of
				// reading past the end.
				if(tempMailInput.eof()){
					break;
				}
			}

		}
	}

  /*analyze boundary marks*/
	private byte[] readBoundary(byte[] readData){
		int startPos = -1;
		int endPos = -1;
		byte[] tempBoundary = null;

		/*find the first char position of "boundary="*/
		for(int i =0;i<readData.length - BOUNDARY_MARK_LEN;i++){
			if(BOUNDARY_MARK[0] == readData[i] && BOUNDARY_MARK[1] == readData[i+1] && BOUNDARY_MARK[2] == readData[i+2] &&
				 BOUNDARY_MARK[3] == readData[i+3] && BOUNDARY_MARK[4] == readData[i+4] && BOUNDARY_MARK[5] == readData[i+5] &&
				 BOUNDARY_MARK[6] == readData[i+6] && BOUNDARY_MARK[7] == readData[i+7] && BOUNDARY_MARK[8] == readData[i+8]){
				startPos = i+9;
				break;
			}
		}

		if(startPos != -1){
			/*get the end position of boundary mark, the value may be quoted*/
			if(readData[startPos] == 0x22){
				for(int j = startPos+1;j<readData.length;j++){
					if(readData[j] == 0x22){
						endPos = j;
						startPos++;
						break;
					}
				}
			}else{
				endPos = readData.length;
			}
		}

		if(endPos > startPos && endPos != -1 && startPos != -1){
			// The CR LF "--" prefix is the delimiter as it appears in the stream, so content read
			// up to it excludes the line break that ends the part.
			tempBoundary = new byte[endPos - startPos + 4];
			/*copy boundary mark to the buffer*/
			System.arraycopy(readData,startPos,tempBoundary,4,endPos - startPos);
			tempBoundary[0] = 0x0D;
			tempBoundary[1] = 0x0A;
			tempBoundary[2] = 0x2D;
			tempBoundary[3] = 0x2D;
		}
		return tempBoundary;
	}

	/*deal with sub attribute in head*/
	private  void readSubAttribute(byte[] readData,byte[] attr,Hashtable storeTab){
		int startPos = -1;
		int endPos = -1;
		int j = 0;
		byte[] attrValue = null;

		/*no attribute name, nothing to read*/
		if(attr == null){
			return;
		}
		
		/*find the first char position of any other attribute*/
		for(int i =0;i<readData.length - attr.length;i++){
			for(j = 0;j<attr.length;j++){
				if(attr[j] == readData[i+j]){
				}else{
				  break;
				}
			}

			if(j == attr.length){
				startPos = i+attr.length + 1;
				break;
			}
		}

		if(startPos != -1){
			/*get the end position of the attribute, the value may be quoted*/
			if(readData[startPos] == 0x22){
				for(j = startPos+1;j<readData.length;j++){
					if(readData[j] == 0x22){
						endPos = j;
						startPos++;
						break;
					}
				}
			}else{
				endPos = readData.length;
			}
		}
		
		/*store the value if one was found*/
		if(endPos > startPos && endPos != -1 && startPos != -1){
			attrValue = new byte[endPos - startPos];
			
		  /*copy attribute value to the buffer*/
			System.arraycopy(readData,startPos,attrValue,0,endPos - startPos);
			storeTab.put(new String(attr),attrValue);
		}
	}

  /*deal with head*/
	private void splitHeader(byte[] lineData,Hashtable headerPairs){
		int m = 0;
		boolean found = false;
		if(lineData == null){
			return;
		}
		for(m =0;m<lineData.length-1;m++){
			if(lineData[m] == 0x3A && lineData[m+1] == 0x20){
				found = true;
				break;
			}
		}
		if(found){
			headName = new byte[m];
			headData = new byte[lineData.length-m-2];
			System.arraycopy(lineData,0,headName,0,m);
			System.arraycopy(lineData,m+2,headData,0,lineData.length-m-2);
			headerPairs.put(new String(headName),headData);
		}
	}

  /*judge value type: 0 for "name: value", 1 for name="value", -1 for none*/
	private int getValueType(byte[] lineData){
    int m = 0;
		int mark = -1;
		int startPos = -1;//attribute start offset
		if(lineData == null){
			return mark;
		}
		for(m =0;m<lineData.length-1;m++){

			// Java bytes are signed, so this accepts only 0x21 to 0x7F as the start of the name.
			if(startPos == -1&&lineData[m] > 0X20&&lineData[m] < 0XFF){
				startPos = m;
			}
			if(lineData[m] == 0x3A && lineData[m+1] == 0x20){
				mark = 0;
				break;
			}else if(lineData[m] == 0x3D && lineData[m+1] == 0x22){
				mark = 1;
				break;
			}
		}
		if(mark != -1){
			attributeName = new byte[m - startPos];
			System.arraycopy(lineData,startPos,attributeName,0,m - startPos);
		}
		return mark;
	}

  /*compare two byte[]*/
  private boolean compareByte(byte[] desc,byte[] target){
		boolean isMatch = true;

		if(desc == null||target == null||desc.length < target.length){
			return false;
		}

		for(int i =0;i<target.length;i++){
			if(desc[i] != target[i]){
				isMatch = false;
				break;
			}
		}
		return isMatch;
  }

  /**
   * The envelope sender and recipients are used only on the path without a boundary; on the
   * boundary path, the To header supplies the recipient instead.
   */
  public MailMessage mailFactory(String inputMailFrom,String[] inputRcpt_To)throws Exception{
		byte[] tempbytes = null;
		dealWithHeader();
		tempbytes = (byte[])headers.get("From");
		MailPart mp = null;

		if(tempbytes != null){
			// Looks for "?= " (the end of an encoded word followed by a space), so a From value of
			// an encoded name followed by "<a@b>" yields mailFrom "<a@b>".
			for(int m = 0;m<tempbytes.length-2;m++){
				if(tempbytes[m] == 0x3F&&tempbytes[m+1] == 0x3D&&tempbytes[m+2] == 0x20){
					mailFrom = new String(tempbytes,m+3,tempbytes.length-m-3);
					break;
				}
			}
	
			// Decodes the whole From value; for an encoded word, decoding stops at its closing
			// "?=", so the address after it is dropped.
			SenderName = fromByteBoString(tempbytes);
		}

		tempbytes = (byte[])headers.get("Subject");
		mailSubject = fromByteBoString(tempbytes);
    tempbytes = (byte[])headers.get("To");
		rcpt_to = fromByteBoString(tempbytes);
		tempbytes = (byte[])headers.get("Content-Type");
		contentType = fromByteBoString(tempbytes);

    // A trailing ';' is removed, so "multipart/mixed;" becomes "multipart/mixed" before the prefix
    // test.
    if(contentType != null&&contentType.endsWith(";")){
			contentType = contentType.substring(0,contentType.length() - 1);
		}

		if(contentType != null&&boundary != null){
			mail = new MailMessage(contentType,mailSubject);
			if(SenderName != null){
				mail.setSenderName(SenderName);
			}

			if(mailFrom != null){
				mail.setMailFron(mailFrom);
			}
			if(rcpt_to != null){
				mail.addRecipient(rcpt_to);
			}

      /*deal with multipart types*/
		  if(contentType.startsWith("multipart/")) {
				/*skip begin mark*/
				mailInput.discardToDelimiter(boundary,2,boundary.length-2);
				// After each delimiter, nextTrunk decides whether another part follows; any
				// exception from it ends part parsing without failing the message.
				while(!mailInput.eof()){
					try{
						if(nextTrunk()){
						}else{
							break;
						}
					}catch(Exception ex3){
						break;
					}
					mp = createMailBodyPart(boundary);
				  if(mp != null){
						mail.addPart(mp);
					}
				}
			}else{
					/*skip begin mark*/
					mailInput.discardToDelimiter(boundary);
					mp = createMailBodyPart(boundary);
					if(mp != null){
						mail.setContent((byte[])mp.getContent());
					}
			}
		}else{
			mail = new MailMessage(contentType != null ? contentType : DEFAULT_CONTENT_TYPE,mailSubject);
			if(SenderName != null){
				mail.setSenderName(SenderName);
			}
			mail.setMailFron(inputMailFrom);
			if(inputRcpt_To != null){
				for(int x = 0;x<inputRcpt_To.length;x++){
				    mail.addRecipient(inputRcpt_To[x]);
				}
			}

			/*deal with bare mail*/
			mail.setContent(mailInput.readByDelimiter2(UNIQUE_BOUNDARY));
		}
		return mail;
	}

  /*judge if  next unit exists*/
	private boolean nextTrunk() throws Exception{
		byte aByte = -1;
		if((aByte = mailInput.readByte()) == 0x2D){
			if(mailInput.readByte() == 0x2D){
				return false;
			}else{
				throw new Exception("\u6748\u572d\u666b\u7ed7\ufe40\u56ad\u95bf?");
			}
		}
		else if(aByte == 0x0D){
			if((aByte = mailInput.readByte()) == 0x0A){
				return true;
			}
			else{
				return true;
			}
		}
		return true;
	}

  /*create a mailpart*/
	private MailPart createMailBodyPart(byte[] myBoundary){
		InputStream temp_Input = new ByteArrayInputStream(mailInput.readByDelimiter(END_OF_PARAGRAPH));
		byte[] lineData = null;
		byte[] partBoundary = null;
		String pContentType = null;
		Hashtable attrPair = new Hashtable();
		Hashtable subAttrPair = new Hashtable();
		BaseIOInput temp_MailInput = new BaseIOInput(temp_Input);
		MailBodyPart aPart = null;
		int attrValueType = -1;

		/*get all attributes*/
		while(!temp_MailInput.eof()){
			lineData = temp_MailInput.readLine();
			attrValueType = getValueType(lineData);

			if(attrValueType == 0){
			  splitHeader(lineData,attrPair);
			}
			else if(attrValueType == 1){
				/*the boundary maark must be special treat*/
				if(compareByte(BOUNDARY_MARK,attributeName)){
					partBoundary = readBoundary(lineData);
				}else{
				    readSubAttribute(lineData,attributeName,subAttrPair);
				}
			}
		}

		pContentType = fromByteBoString((byte[])attrPair.get("Content-Type"));
		if(pContentType != null&&pContentType.endsWith(";")){
			pContentType = pContentType.substring(0,pContentType.length() - 1);
		}

		/*deal with multipart types*/
		if(pContentType != null&&pContentType.startsWith("multipart/")){
			// This first value is replaced on each pass. aPart is created only when a subpart has
			// been parsed, so a multipart that closes at once returns null.
			MailPart multipart = new MailBodyPart();
			/*skip begin mark*/
			mailInput.discardToDelimiter(partBoundary,2,partBoundary.length-2);
			while(!mailInput.eof()){
				try{
					if(nextTrunk()){
					}else{
						return aPart;
					}
				}catch(Exception ex3){
					return aPart;
				}
				multipart = createMailBodyPart(partBoundary);
				if(aPart == null){
					aPart = new MailBodyPart();
					aPart.setContentType(pContentType);
				}
				aPart.addPart(multipart);
			}
			return aPart;
		}

		else{

			/*attribute indicated by subAttrPair*/
			String charset = null;
			String filename = null;
			String Content_Disposition = null;
			charset = fromByteBoString((byte[])subAttrPair.get("charset"));
			filename = fromByteBoString((byte[])subAttrPair.get("filename"));
			Content_Disposition = fromByteBoString((byte[])attrPair.get("Content-Disposition"));
			String encoding = fromByteBoString((byte[])attrPair.get("Content-Transfer-Encoding"));
			OutputStream file = null;

			if(charset != null){
				aPart = new MailBodyPart(charset);
			}else{
				aPart = new MailBodyPart();
			}

			if(filename != null){
				aPart.setFileName(filename);
			}
			// A part with a Content-Disposition and base64 encoding is decoded straight into a
			// file, and the part keeps only the stored file name.
			if(Content_Disposition != null){
				aPart.setDisposition(Content_Disposition);

        /*write attached file*/
				if(encoding != null&&encoding.equals("base64")){
					try{
						/*path separators are replaced so the file stays in the store path*/
						filename = (filename == null?getFileNamePrefix():(getFileNamePrefix()+filename.replace('/', '_').replace('\\', '_')));
						aPart.setFileName(filename);
            file = new FileOutputStream(FILE_STORE_PATH + filename);
						// If decoding or writing fails, the part is dropped (set to null), and the
						// finally block still closes the file.
						Tools.doDecode(new ByteArrayInputStream(mailInput.readByDelimiter(myBoundary)),file);
						file.close();
					}catch(Exception ex){
						ex.printStackTrace();
						aPart = null;
					}finally{
						try{
							if(file != null){
								file.close();
							}
						}catch(Exception e){
						}
						file = null;
					}
				}
			}else{
			  // A part without a disposition keeps its bytes in memory. For base64, they are
			  // passed through the same Tools.getBytes call that fromByteBoString uses for
			  // B-encoded text.
			  byte[] tempContent = mailInput.readByDelimiter(myBoundary);
			  if(encoding != null&&encoding.equals("base64")){
					try{
						aPart.setContent(Tools.getBytes(new ByteArrayInputStream(tempContent)));
						System.out.println(new String((byte[])aPart.getContent()));
					}catch(Exception ex){
						ex.printStackTrace();
						aPart = null;
					}
				}else{
					aPart.setContent(tempContent);
					System.out.println(new String(tempContent));
				}
			}
		}
		return aPart;
	}

  /**
   * Builds the prefix from the date in yyyy-MM-dd form followed by randNum1, "_", randNum2 and
   * "_". Each number lies in 0 to 9999, since Math.random() is below 1.
   */
  private String getFileNamePrefix(){
		int randNum1 = (int)(Math.random() * 10000);
		int randNum2 = (int)(Math.random() * 10000);
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		Calendar cal = Calendar.getInstance();
	  Date myDate = cal.getTime();
		return df.format(myDate) + randNum1 + "_" + randNum2 + "_";
	}

  /*decode an encoded word of the form =?charset?B?text?= , other values are returned as they are*/
  private String fromByteBoString(byte[] aHead){
    String encoding = null;
		int startPos = -1;
		int endPos = -1;
		int m = 0;
		if(aHead == null){
			return null;
		}
		int aHeadLength = aHead.length;
		if(aHead.length <= 2){
			return new String(aHead);
		}
		if(aHead[0] == 0x3D&&aHead[1] == 0x3F){
			startPos = 2;
			for(m = startPos;m<aHeadLength - 2;m++){
				if(aHead[m] == 0x3F&&aHead[m+1] == 0x42&&aHead[m+2] == 0x3F){
					endPos = m;
					break;
				}
			}
			if(endPos == -1){
				return null;
			}
			encoding = new String(aHead,startPos,endPos - startPos);
      startPos = endPos + 3;
			endPos = -1;
      // The payload ends at the first "?=" after the "?B?" marker.
      for(m = startPos;m<aHeadLength - 1;m++){
				if(aHead[m] == 0x3F&&aHead[m+1] == 0x3D){
					endPos = m;
					break;
				}
			}
			if(endPos == -1){
				return null;
			}
			try{
				aHead = Tools.getBytes(new ByteArrayInputStream(aHead,startPos,endPos - startPos));
				return new String(aHead,encoding);
			}catch(Exception ex){
				ex.printStackTrace();
				return null;
			}
		}
		else{
			return new String(aHead);
		}
	}

  /**
   * Parses a mail from a fixed local file, with an empty envelope sender and one recipient, and
   * prints the parsed subject, recipient, sender name, sender address and content type.
   */
  public static void main(String[] args)throws Exception{
		MailReader mf = new MailReader(new FileInputStream("e:\\\u95ad\ue1bb\u6b22\u93cd\u714e\u7d21\\\u95ad\ue1bb\u6b22\u93cd\u714e\u7d21\u7f02\u682b\u721c1.txt"));
		MailMessage aMail = mf.mailFactory("",new String[]{"myaddress@localhost"});

		System.out.println("\u95ad\ue1bb\u6b22\u6d93\u5a5a\ue57d:"+aMail.getSubject());
		System.out.println("\u93c0\u6735\u6b22\u6d5c?:"+aMail.getRecipients()[0]);
		System.out.println("\u9359\u621c\u6b22\u6d5c?:"+aMail.getSenderName());
		System.out.println("\u9359\u621c\u6b22\u6d5c\u54c4\u6e74\u9367?:"+aMail.getMailFrom());
		System.out.println("\u7f02\u682b\u721c\u93c2\u7470\u7d21:"+aMail.getContentType());
	}
}
