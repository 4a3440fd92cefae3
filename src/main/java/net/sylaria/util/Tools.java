/*
 * Static helpers for a servlet application. They turn database column type strings into numeric
 * codes, read and write JDBC large objects, handle files and path strings, and build
 * request-dependent HTML and JavaScript text. Oracle BLOB/CLOB columns are written either directly
 * through oracle.sql streams or by handing off to WLTools or TPTools, chosen by an integer type
 * switch. Settings such as the save encoding, default language and permission class come from the
 * Configuration singleton. Several methods print exceptions and return a fallback value instead of
 * throwing, so callers must check for null, empty or false results.
 */
package net.sylaria.util;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.lang.reflect.Method;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.util.Calendar;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import net.sylaria.common.DefaultPermissionAccess;
import net.sylaria.common.I_PermissionAccess;
import net.sylaria.common.Operator;

import oracle.sql.BLOB;
import oracle.sql.CLOB;

public class Tools {
    /**
     * Read once when the class loads and reused by readFromBlob(Blob) and the two-argument
     * writerTextFile; a later change in Configuration is not seen here.
     */
    private static String saveEncoding = Configuration.getInstance().getSaveEncoding();

    public Tools() {
    }

    /**
     * bit位置，从0开始，依次加2的冥
     */

    public static boolean isHaveRightBit(Operator op, int bit) {
        // All bits set in the mask must be present in the operator's rights. For example, rights 5
        // (binary 101) with bit 4 gives 5&4=4, so true; with bit 2 it gives 0, so false. A mask of
        // 0 always passes.
        if ((op.getAdminRightBit() & bit) == bit) {
            return true;
        } else {
            return false;
        }
    }

    public static String getUserLanguage(Operator operator) {
        // A null operator falls back to the configured default language.
        if (operator == null) {
            return Configuration.getInstance().getLanguage();
        } else {
            return operator.getLanguage();
        }
    }

    public static String getUserLanguage(HttpServletRequest request) {
        // getSession() creates a session if none exists, so a fresh session has no "user_Info" and
        // gets the default language.
        Operator operator = (Operator) request.getSession().getAttribute("user_Info");
        if (operator == null) {
            return Configuration.getInstance().getLanguage();
        } else {
            return operator.getLanguage();
        }
    }

    public static boolean isCharacter(String typeValue) {
        // Matches any type containing "char" in any case, so "varchar", "nchar" and "CHAR" all
        // count.
        if (typeValue.toLowerCase().indexOf("char") != -1) {
            return true;
        }

        return false;
    }

    public static boolean isLongChar(String typeValue) {
        if (typeValue.toLowerCase().indexOf("char") != -1) {
            int pos1 = typeValue.indexOf("(");
            int pos2 = typeValue.indexOf(")");
            int len = 0;
            // A char type with no parenthesised length, or with ")" before "(", is never treated
            // as long.
            if ((pos1 == -1) || (pos2 == -1) || (pos2 <= pos1)) {
                return false;
            }
            try {
                // A length that is not a plain integer, such as "varchar(max)", is treated as 0
                // and so is not long.
                len = Integer.parseInt(typeValue.substring(pos1 + 1, pos2));
            } catch (Exception ex) {
                len = 0;
            }
            // Only lengths above 255 count: "varchar(300)" is long, while "varchar(255)" and
            // "char(20)" are not.
            if (len > 255) {
                return true;
            }
        }

        return false;
    }

    public static boolean isNumeric(String typeValue) {
            // An "int" type with a comma in it, such as "int(10,2)", is rejected, while any type
            // containing "float" passes whether or not it has a comma.
            if ((typeValue.toLowerCase().indexOf("int") != -1 && typeValue.indexOf(",")==-1)
                    || typeValue.toLowerCase().indexOf("float") != -1) {
                return true;
            }
        return false;
    }

    public static boolean isDate(String typeValue) {
        if(typeValue.toLowerCase().indexOf("date") != -1) {
            return true;
        }
        return false;
    }
    
    public static boolean isLongDate(String typeValue) {
        // Any type containing "longdate" also contains "date", so isDate is true for it as well;
        // getFieldType relies on checking this first.
        if(typeValue.toLowerCase().indexOf("longdate")!=-1) {
            return true;
        }
        return false;
    }

    public static boolean isNumber(String typeValue) {
        // Same integer rule as isNumeric but without the float case.
        if(typeValue.toLowerCase().indexOf("int") != -1 && typeValue.indexOf(",")==-1) {
            return true;
        }
        return false;
    }

    public static boolean isFloat(String typeValue) {
        if(typeValue.toLowerCase().indexOf("float") != -1) {
            return true;
        }
        return false;
    }

    public static boolean isBlob(String typeValue) {
        // Only "blob" is matched here; "clob" does not contain it.
        if(typeValue.toLowerCase().indexOf("blob") != -1) {
            return true;
        }
        return false;
    }

    public static boolean isClob(String fieldType)//判断字段是否属于clob类型
    {
        // Unlike the other type checks, this one decides by declared length rather than by type
        // name.
        if(StringTools.isBlankStr(fieldType))
            return false;
        // Takes the text after the first "(" and drops its last character. For example,
        // "varchar(4000)" becomes "4000)" and then "4000", which is at least 4000 and so counts as
        // a clob.
        String type = fieldType.substring(fieldType.indexOf("(")+1);
        type = type.substring(0,type.length()-1);
        if(!StringTools.isInteger(type))
            return false;
        if(Integer.parseInt(type,10)>=4000)
            return true;
        return false;
    }

    public static String readFromClob(Clob clob) {
        // A null clob yields an empty string rather than null.
        StringBuffer result = new StringBuffer("");
        if (clob == null)
            return "";

        try {
            Reader reader = clob.getCharacterStream();
            char[] buffer = new char[200];
            int i;
            // Copies the character stream in 200-char chunks until end of stream.
            while ((i = reader.read(buffer, 0, 200)) != -1) {
                result.append(new String(buffer, 0, i));
            }
        }
        catch (Exception e) {
            // On a read error the stack trace is printed and whatever text was gathered so far is
            // returned.
            e.printStackTrace();
        }
        return result.toString();
    }
    public static String readFromBlob(Blob blob) throws Exception {
        // Decodes with the save encoding cached at class load.
        return readFromBlob(blob,saveEncoding);
     }
    
    public static String readFromBlob(Blob blob, String encoding) throws Exception {
        byte[] temp = new byte[3000];
        int num = -1;
        ByteArrayOutputStream content = null;
        
        // A null blob yields null, unlike readFromClob, which returns an empty string.
        if (blob != null) {
            content = new ByteArrayOutputStream();
            InputStream in = blob.getBinaryStream();
            // The loop ends at end of stream (read returns -1). The whole content is held in
            // memory before being decoded.
            while ((num = in.read(temp)) > 0) {
                content.write(temp, 0, num);
            }
            in.close();
        }

        if (content != null) {
            return content.toString(encoding);  
        } else {
            return null;
        }

    }

    public static byte[] readBytesFromBlob(Blob blob) throws Exception {
        byte[] temp = new byte[3000];
        int num = -1;
        ByteArrayOutputStream content = null;

        if (blob != null) {
            content = new ByteArrayOutputStream();
            InputStream in = blob.getBinaryStream();
            while ((num = in.read(temp)) > 0) {
                content.write(temp, 0, num);
            }
            in.close();
        }

        // A null blob yields null rather than an empty array.
        return content == null ? null : content.toByteArray();
    }

    public static boolean saveBlobToFile(Blob blob, String fileName) throws Exception {
        byte[] temp = new byte[3000];
        int num = -1;

        // Returns false for a null blob or when the target file cannot be opened, and true after a
        // full copy. Read and write errors during the copy are thrown to the caller.
        if (blob != null) {
            FileOutputStream out = null;
            try {
                // An existing file at fileName is overwritten.
                out = new FileOutputStream(fileName);
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
            InputStream in = blob.getBinaryStream();
            while ((num = in.read(temp)) > 0) {
                out.write(temp, 0, num);
            }
            in.close();
            out.close();
            return true;
        }

        return false;
    }

   public static void saveOracleBlob(ResultSet rs, int index,
                                      String content,int type) throws Exception {
        // 定义保存方法(保存到ORACLE的BLOB字段内)
        String encoding =Configuration.getInstance().getSaveEncoding();
        // Null or blank content leaves the column untouched.
        if (StringTools.isBlankStr(content)){
            return;
        }

        // Type 1 and type 2 hand off to WLTools and TPTools. Any other value writes through the
        // Oracle driver, which needs the column to be an oracle.sql.BLOB; otherwise the cast
        // throws ClassCastException.
        if (type == 1) {
            WLTools.saveOracleBlob(rs, index, content);
        } else if (type == 2) {
            TPTools.saveOracleBlob(rs, index, content);
        } else {
          Blob blob = rs.getBlob(index);
          // Encodes with the save encoding read from Configuration at call time.
          byte[] byteContent = content.getBytes(encoding);
          // The buffer is as large as the content, so the bytes reach the LOB stream in one flush.
          OutputStream out = new BufferedOutputStream( ( (BLOB) blob).
                                                       getBinaryOutputStream(0L),
                  byteContent.length);
          out.write(byteContent, 0, byteContent.length);
          out.flush();
          out.close();

        }
    }

    public static void saveOracleClob(ResultSet rs, String fieldName,
                                      String content,int type) throws Exception {
        // Only null is skipped here; an empty string still goes through the write path.
        if(content == null)return;
       int BUFFER_SIZE = 2 * 1024;
       char[] buf = new char[BUFFER_SIZE];
       // Type 1 and type 2 delegate; other values write through the Oracle CLOB stream. The 2 KB
       // buffer above is used only in that last branch.
       if(type==1)
           WLTools.saveOracleClob(rs,fieldName,content);
       else{
           if(type==2)
           TPTools.saveOracleClob(rs,fieldName,content);
           else{
               Clob   clob=rs.getClob(fieldName);
               Writer   w=((CLOB)clob).getCharacterOutputStream();
               BufferedWriter   bw=new BufferedWriter(w);
               // Streams the string into the CLOB in 2048-char chunks through a StringReader.
               BufferedReader   br=new BufferedReader(new StringReader(content));
               int len=-1;
               while((len=br.read(buf))!=-1){
                   bw.write(buf,0,len);
               }
               br.close();
               bw.flush();
               bw.close();
               // Records the written CLOB on the current row. Under JDBC the row must be
               // positioned and updatable, and the change reaches the table only when the row is
               // updated or inserted.
               rs.updateClob(fieldName,clob);
           }
       }
   }
    
    public static void saveOracleClob(ResultSet rs, int index,
                                      String content,int type) throws Exception {
         // Same flow as the column-name overload, but the column is addressed by index.
         if(content == null)return; 
        int BUFFER_SIZE = 2 * 1024;
        char[] buf = new char[BUFFER_SIZE];
        if(type==1)
            WLTools.saveOracleClob(rs,index,content);
        else{
            if(type==2)
            TPTools.saveOracleClob(rs,index,content);
            else{
                Clob   clob=rs.getClob(index);
                Writer   w=((CLOB)clob).getCharacterOutputStream();
                BufferedWriter   bw=new BufferedWriter(w);
                BufferedReader   br=new BufferedReader(new StringReader(content));
                int len=-1;
                while((len=br.read(buf))!=-1){
                    bw.write(buf,0,len);
                }
                br.close();
                bw.flush();
                bw.close();
                rs.updateClob(index,clob);
            }
        }
    }
    
    public static void saveOracleBlob(ResultSet rs, int index, byte[] content,
                                      int type) throws Exception {

        // Null or zero-length arrays are skipped.
        if (content == null || content.length == 0) {
            return;
        }
        if (type == 1) {
            WLTools.saveOracleBlob(rs, index, content);
        } else if (type == 2) {
            TPTools.saveOracleBlob(rs, index, content);
        } else {
            Blob blob = rs.getBlob(index);
            OutputStream out = new BufferedOutputStream( ( (BLOB) blob).
                    getBinaryOutputStream(0L), content.length);
            out.write(content, 0, content.length);
            out.flush();
            out.close();
            // Sets the modified BLOB on the current row so the row update carries it.
            rs.updateBlob(index, blob);
        }

    }

    public static void saveOracleBlob(ResultSet rs, String fieldName,
                                      String content, int type) throws Exception {

        if (StringTools.isBlankStr(content)){
            return;
        }

        if (type == 1) {
            WLTools.saveOracleBlob(rs, fieldName, content);
        } else if (type == 2) {
            TPTools.saveOracleBlob(rs, fieldName, content);
        } else {
          Blob blob = rs.getBlob(fieldName);
          // Unlike the index overload, which uses the configured save encoding, this overload
          // always encodes as GBK.
          byte[] byteContent = content.getBytes("GBK");
          // getBinaryOutputStream() is called without a position here, while the index overloads
          // pass 0L.
          OutputStream out = new BufferedOutputStream( ( (BLOB) blob).
                                                      getBinaryOutputStream(),
                  byteContent.length);
          out.write(byteContent, 0, byteContent.length);
          out.flush();
          out.close();
          rs.updateBlob(fieldName, blob);
      }
    }

    public static void saveOracleBlob(ResultSet rs, String fieldName,
                                      byte[] content, int type) throws Exception {
        if (content == null || content.length == 0) {
            return;
        }
        if (type == 1) {
            WLTools.saveOracleBlob(rs, fieldName, content);
        } else if (type == 2) {
            TPTools.saveOracleBlob(rs, fieldName, content);
        } else {
            Blob blob = rs.getBlob(fieldName);
            OutputStream out = new BufferedOutputStream( ( (BLOB) blob).
                    getBinaryOutputStream(), content.length);
            out.write(content, 0, content.length);
            out.flush();
            out.close();
            rs.updateBlob(fieldName, blob);
        }

    }

    public static void saveOracleBlob(ResultSet rs, String fieldName,
                                      InputStream content, int type) throws Exception {
        int BUFFER_SIZE = 2 * 1024;
        int readLen = -1;
        byte[] bytes = new byte[BUFFER_SIZE];
        // Only a null stream is skipped; an empty stream still opens and closes the LOB output
        // stream.
        if (content == null) {
            return;
        }

        if (type == 1) {
            WLTools.saveOracleBlob(rs, fieldName, content);
        } else if (type == 2) {
            TPTools.saveOracleBlob(rs, fieldName, content);
        } else {
          Blob blob = rs.getBlob(fieldName);
          OutputStream out = ( (BLOB) blob).
                                                      getBinaryOutputStream()
                  ;
          // Copies in 2 KB chunks until end of stream. The caller keeps ownership of content,
          // which is not closed here.
          while ( (readLen = content.read(bytes)) != -1) {
              out.write(bytes, 0, readLen);
          }
          out.flush();
          out.close();
          rs.updateBlob(fieldName, blob);
      }

    }

    public static int getFieldType(String type)
    {
        // Order matters. A char type is classed before anything else, float before numeric
        // (isNumeric also accepts float), and longdate before date (every longdate also matches
        // isDate). For example, "varchar(300)" gives 16, "float" gives 256 rather than 4, and
        // "longdate" gives 128 rather than 8.
        if(isCharacter(type))
            if(isLongChar(type))
                return 16;
            else
                return 2;
        if(isFloat(type))
            return 256;
        if(isNumeric(type))
            return 4;
        if(isLongDate(type))
            return 128;
        if(isDate(type))
            return 8;
        if(isBlob(type))
            return 64;
        // Types that match none of the checks give 0.
        return 0;
    }
    public static void createFolder(String path)
   {
           File dir = new File(path);
           // mkdirs also creates any missing parent folders; its result is ignored.
           if((!dir.exists()) || (!dir.isDirectory()))
               dir.mkdirs();
    }

   /**
    * Each character is added after shifting the running value left by four bits. When h &
    * 0xF0000000 is greater than zero, those high bits are shifted down 24 places and XORed in,
    * then cleared by XOR with g. For example, "ab" gives 97, then (97<<4)+98 = 1650.
    */
   public static int StringHashValue(String value)
   {
	   int h = 0;
	   int g=0;
	   int i=0;
	   while ( i < value.length() )
	   {
            h = (h << 4) + value.charAt(i++);
            if ((g = h & 0xF0000000)>0){
                    h ^= g >> 24;
                    h ^= g;
            }

	   }
	   return h;
   }
   
   public static String correctPathchar(String args) {
        if (args == null) {
            return "";
        }

        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < args.length(); i++) {
            // A backslash is dropped whenever the next character is also a backslash, so a run of
            // any length collapses to one: "a\\b" becomes "a\b". Null gives an empty string.
            if (!(args.charAt(i) == '\\' && i < args.length() - 1 &&
                  args.charAt(i + 1) == '\\')) {
                sb.append(args.charAt(i));
            }
        }

        return sb.toString();
    }

    public static String replacePathchar(String args) {
        if (args == null) {
            return "";
        }

        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < args.length(); i++) {
            // Doubles every backslash, so "a\b" becomes "a\\b"; correctPathchar turns it back.
            if (args.charAt(i) == '\\') {
                sb.append("\\");
            }
            sb.append(args.charAt(i));
        }

        return sb.toString();
    }
   public static String getPermitFunction(HttpServletRequest request)
   {
           // Method 0 asks the permission class for its no-argument JavaScript.
           return getPermitFunction(request,0);
   }
   public static boolean isEnableItemRightBind(){
          // A null or empty setting selects DefaultPermissionAccess. Otherwise the configured
          // class is loaded by reflection, and its isEnableItemRightBind answer is returned.
          String permissionClass = Configuration.getInstance().getPermissionClass();
		  I_PermissionAccess access = null;
          if(permissionClass == null || permissionClass.equals("")){
		          access = DefaultPermissionAccess.getInstance();
		  } else{
                    // For this one class name, a static getInstance() is required; any reflection
                    // failure prints the error and returns false.
                    if(permissionClass.equals("net.sysplat.access.external.PermissionAccess")) {
                        Method method = null;
                        try {
                                // A null parameter-type array means a no-argument method, and
                                // invoking with a null target calls it as a static method.
                                method = Class.forName(permissionClass).getMethod("getInstance",null);
                                access = (I_PermissionAccess)method.invoke(null,null);
                        } catch(Exception ex) {
                            ex.printStackTrace();
                            return false;
                        }
                    } else {
						try{

							Method method = null;
							Class c = Class.forName(permissionClass);
							if((method=c.getMethod("getInstance",null))!=null) {
								access=(I_PermissionAccess)method.invoke(null,null);
							}
							else
								access=(I_PermissionAccess)c.newInstance();
						} catch(NoSuchMethodException noSuchMethodEx) {
							// no getInstance method: fall back to the no-arg constructor
							try {
								// Errors in this fallback are silently ignored, so access stays
								// null and the method returns false.
								access = (I_PermissionAccess)Class.forName(permissionClass).newInstance();
							}catch(Exception ex){
							}
						}catch(Exception ex) {
							ex.printStackTrace();
							return false;
						}
                    }
		  }
          return access!=null?access.isEnableItemRightBind():false;
  }
   public static String getPermitFunction(HttpServletRequest request,int method)
   {
        StringBuffer sb = new StringBuffer();
		String permissionClass = Configuration.getInstance().getPermissionClass();
        Method callMethod = null;
        // Builds the text of a JavaScript function named showPermitWindow. A method value above 1
        // adds a second "type" parameter, so method 2 gives "function
        // showPermitWindow(permitString, type)".
        sb.append("\r\n  function showPermitWindow(permitString")
           .append(method>1?", type":"")
           .append(")\r\n  {\r\n");
        Object[] obj = null;

        if(permissionClass != null && !permissionClass.equals("")) {
            try{
                // Any positive method asks for getPermitJSFunction(int) with that value; 0 or less
                // asks for the no-argument version. If either lookup fails, callMethod is null and
                // the default dialog body is used.
                if(method > 0) {
                    callMethod = Class.forName(permissionClass).getMethod("getPermitJSFunction",new Class[] {int.class});
                    obj = new Object[] {new Integer(method)};
                }
                else
                    callMethod = Class.forName(permissionClass).getMethod("getPermitJSFunction",null);
            } catch (Exception ex) {
                callMethod = null;
            }
        }

        if (callMethod != null){
           try {
              // The method is called as static. A null result adds nothing. An invoke error is
              // printed and leaves the function body empty rather than falling back to the
              // default.
              String js = (String)callMethod.invoke(null,obj);
              if (js != null) {
                sb.append(js);
              }
           } catch (Exception ex) {
              ex.printStackTrace();
           }
        }else{
          // Default body: a modal dialog that opens permitwindow.jsp under the request's context
          // path with a fixed size.
          sb.append("      return window.showModalDialog(\"").append(request.getContextPath())
            .append("/sysadmin/templatedefine/permitwindow.jsp\", permitString")
            .append(", \"dialogWidth:380px;dialogHeight:300px;help: no;scroll:no; status:no\")");
        }

        sb.append("\r\n  }");

        return sb.toString();
   }

public static byte[] getBinaryFile(String filePath)throws Exception{
		File file = new File(filePath);
		// A missing file, or one longer than Integer.MAX_VALUE bytes, yields null rather than an
		// exception.
		if(!file.exists())return null;
		long fileSize =file.length();
		if(fileSize>2147483647){
			System.out.println(filePath+"，文件太大");
			return null;
		}
		FileInputStream input = new FileInputStream(file);
		byte[] buffer = new byte[(int)fileSize];
		int offset = 0;
		int numRead = 0;
		// read may return fewer bytes than asked, so it is called again until the buffer is full
		// or the stream ends.
		while (offset < buffer.length&& (numRead=input.read(buffer, offset, buffer.length-offset)) >= 0) {
			offset += numRead;
		}
		// A file that ends before its reported length raises an exception.
		if (offset != buffer.length) {
			throw new Exception("文件读取错误"+file.getName());
		}

		input.close();
		return buffer;
	}

	public static void writerBinaryFile(String fullFileName,byte[] content)throws Exception
	{
		// Creates the file or overwrites it.
		FileOutputStream fileStream = new FileOutputStream(fullFileName);
		fileStream.write(content);
		fileStream.flush();
		fileStream.close();
	}

	public static String readTextFile(String fullFileName)throws Exception
	{
		StringBuffer sb = new StringBuffer();
		try {
			FileInputStream fileStream = new FileInputStream(fullFileName);
			// Always decodes as GBK. Any error, including a missing file, is printed, and whatever
			// text was read is returned instead of being thrown.
			InputStreamReader reader = new InputStreamReader(fileStream,"GBK");
			int len = 0;
			char[] chars = new char[200];
			while((len=reader.read(chars))!=-1) {
				sb.append(chars,0,len);
			}
			fileStream.close();
		} catch(Exception ex){
			ex.printStackTrace();
		}
		return sb.toString();
	}

	public  static void writerTextFile(String fullFileName,String content)throws Exception
	{
		FileOutputStream fileStream = new FileOutputStream(fullFileName);
		// Uses the save encoding cached at class load; the three-argument overload takes the
		// encoding from the caller.
		OutputStreamWriter writer = new OutputStreamWriter(fileStream, saveEncoding);
	    writer.write(content);
		writer.flush();
		writer.close();
	}

    public static void writerTextFile(String fullFileName, String content,
                                          String encoding) throws Exception {
            FileOutputStream fileStream = new FileOutputStream(fullFileName);
            OutputStreamWriter writer = new OutputStreamWriter(fileStream, encoding);
            writer.write(content);
            writer.flush();
            writer.close();
        }

	public static void deleteFile(String fullFileName)
	{
		File file0 = new File(fullFileName);
		// Missing files are ignored, and the result of delete is not checked.
		if(file0.exists())
			file0.delete();
    }

    public static String copyFile(String sourceFile,String targetFile){
		File in = new File(sourceFile);
		// Returns a message only when the source is missing. Otherwise it returns null, and copy
		// errors are printed rather than reported.
		if(!in.exists())
			return "源文件["+sourceFile+"]不存在";

		FileInputStream fin = null;
		FileOutputStream fout = null;
		try{
			fin =new FileInputStream(in);
		}catch(FileNotFoundException e){
			e.printStackTrace();
		}
		try{
			// An existing target file is overwritten.
			fout=new FileOutputStream(targetFile);
		}catch(FileNotFoundException e){
			e.printStackTrace();
		}
		// Copies in 5 KB chunks.
		byte[] b=new byte[5*1024];
		int c;
		try{
			while((c=fin.read(b))!=-1){
				fout.write(b,0,c);
			}
			fin.close();
			fout.flush();
			fout.close();
		}catch(IOException e){
			e.printStackTrace();
		}
		return null;

    }
    public static String getDateFormater(HttpServletRequest request,
                                         ServletContext application) {
            String filePath = null;
            FileInputStream fis = null;
            InputStreamReader isr = null;
            BufferedReader br = null;
            String temp = null;
            int pos = -1;
            StringBuffer buf = new StringBuffer();

            // The file path is the web application's real root plus WEB-INF/dataformat.txt, read
            // as GBK.
            filePath = application.getRealPath("/");
            if (!filePath.endsWith(File.separator)) {
                filePath += File.separator;
            }
            filePath += "WEB-INF/dataformat.txt";

            try {
                fis = new FileInputStream(filePath);
                isr = new InputStreamReader(fis, "GBK");
                br = new BufferedReader(isr);
                temp = br.readLine();

                while (temp != null) {
                    temp = temp.trim();
                    // Lines starting with "#" are comments and are skipped after trimming.
                    if (!temp.startsWith("#")) {
                        pos = temp.indexOf(" ");
                        // Only lines starting with "0 " or "1 " produce an option. The value is
                        // the leading digit, a comma and the trimmed rest of the line; the label
                        // is that rest alone. For example, "1 yyyy-MM-dd" gives value
                        // "1,yyyy-MM-dd" and label "yyyy-MM-dd".
                        if ( (pos != -1 && temp.startsWith("0 ")) ||
                            temp.startsWith("1 ")) {
                            buf.append("<option value=\"");
                            buf.append(temp.charAt(0)).append(",").append(temp.
                                    substring(pos + 1).trim());
                            buf.append("\">").append(temp.substring(pos + 1).
                                    trim()).append(
                                    "</option>\r\n");
                        }
                    }
                    temp = br.readLine();
                }
                fis.close();
            }
            catch (Exception ex) {
                ex.printStackTrace();
                // On any read error the message is stored on the request for the page to show, and
                // null is returned. An empty file gives an empty string instead.
                request.setAttribute("message",
                                     "读取配置[dataformat.txt]文件时出错");
                return null;
            }

            return buf.toString();

        }
        
        public static String getUniqueNameByTime(){

            // Formats the current local time as year, month, day, hour, minute and second, each
            // after the year padded to two digits, so names sort by time. Two calls within the
            // same second return the same string.
            Calendar calendar = Calendar.getInstance();
            String _year = "";
            String _month = "";
            String _day = "";
            String _hour = "";
            String _min = "";
            String _sec = "";
            
            int year = calendar.get(Calendar.YEAR);
            
            _year = new StringBuffer().append(year).toString();

            
            // Calendar.MONTH counts from 0, hence the +1. Month 3 is then padded to "03".
            int month = calendar.get(Calendar.MONTH)+1;
            if(month<10){
                _month = new StringBuffer("0").append(month).toString();
            }else{
                _month = new StringBuffer().append(month).toString();
            }

            int day = calendar.get(Calendar.DATE);
            if(day<10){
                _day = new StringBuffer("0").append(day).toString();
            }else{
                _day = new StringBuffer().append(day).toString();
            }
            
            
            // HOUR_OF_DAY gives the 24-hour clock, 0 to 23.
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            if(hour<10){
                _hour = new StringBuffer("0").append(hour).toString();
            }else{
                _hour = new StringBuffer().append(hour).toString();
            }

            int min = calendar.get(Calendar.MINUTE);
            if(min<10){
                _min = new StringBuffer("0").append(min).toString();
            }else{
                _min = new StringBuffer().append(min).toString();
            }

            int sec = calendar.get(Calendar.SECOND);
            if(sec<10){
                _sec = new StringBuffer("0").append(sec).toString();
            }else{
                _sec = new StringBuffer().append(sec).toString();
            }

            return new StringBuffer().append(_year).append(_month).append(_day).append(_hour).append(_min).append(_sec).toString();
            
        }
}
