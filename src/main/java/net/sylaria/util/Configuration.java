/*
 * Holds the application's settings, parsed from an XML file into instance fields that start from
 * built-in defaults. A single shared instance is created when the class loads. Its constructor
 * calls init, which locates configuration.xml through getConfigurationFile and hands the stream to
 * readConfiguration; refresh re-runs init on that same instance. getConfigFromFile and Load parse
 * other sources with the same reader, and elements absent from a file leave the current values in
 * place. getRootPath and getConfigurationFile derive the application root from the class loader's
 * root resource, falling back to the working directory.
 */
package net.sylaria.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.sylaria.common.I_DbConstant;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The static DEFAULT_JNDI is declared above the static instance conf, so it is already set when
 * that instance's jndi initializer runs; placing it after conf would give the singleton a null
 * jndi. The CONNECTION_TYPE values are single bits, so connection_type can be tested with a mask.
 */
public class Configuration implements I_DbConstant, Cloneable{
    //数据库连接方式
    public static final int CONNECTION_TYPE_DB_POOL=0x1;
    //数据库连接方式
    public static final int CONNECTION_TYPE_COMMON=0x2;
    //外部JNDI引用连接方式
    public static final int CONNECTION_TYPE_EXTERNAL=0x4;
    
    //默认子目录
    public final static String DEFAULT_SUB_DIR = "engine";

   //日期格式
    public final static String DATE_TIME_FORMAT = "yyyy/MM/dd";
    
    //配置文件名称
    private String configName=null;
    //读写扩展
    private String saveExt=null;
    
    

  /* 连接方式 */
  private int connection_type = Configuration.CONNECTION_TYPE_COMMON;

  /* 数据库类型 */
  private String db_Type = "mysql";

  /* 数据库驱动程序 */
  private String db_Driver = "org.gjt.mm.mysql.Driver";

  /* 数据库连接字符串 */
  private String db_Url =
      "jdbc:mysql://localhost:3306/test?useUnicode=true&characterEncoding=GBK";
  
  /* 数据库用户名 */
  private String db_User = "root";

  /* 数据库密码 */
  private String db_Password = "1234";

  /* JNDI名称 */
  private String jndi = Configuration.DEFAULT_JNDI;

  /**
   * Lower-cased when read from a WebServer element; getDataBaseConnType only recognizes tomcat and
   * weblogic.
   */
  private String webServer = "tomcat";


  //States language info
  private String language = "";


  /* 代码生成路径 */
  private String codePath = null;

  /* 调试 */
  private boolean debug = false;

  /**应用程序子目录 */
  private String appUrl = Configuration.DEFAULT_SUB_DIR;
  
  
  /* 日期格式 */
  private String dateFormat = Configuration.DATE_TIME_FORMAT;



  /* 默认连接名称 */
  private static String DEFAULT_JNDI = "jdbc/syadmin";

  /**根组织名称 */
  private String rootOrganizeName="组织列表";

  /**权限类 */
  private String permissionClass=null;
  
  //单位最大长度
  private int contentLength = 0;
  
  //数据库版本
  private float dbVersion = 0f ;
  
 /**
  * 处理容器与本地数据绑定
  */
  private boolean isDataBind = false;    


  /* 唯一实例 */
  private static Configuration conf = new Configuration();

  /**
   * 重读配置文件
   */
  public static void refresh()
  {
      // Locking on the shared instance keeps two refresh calls from parsing into the same fields
      // at once; the getters do not take this lock.
      synchronized(Configuration.conf)
      {
        // init resets contentLength to 0 and reads configuration.xml again; other fields keep
        // their current values unless the file sets them.
        Configuration.conf.init();
      }
  }

  public boolean isDataBind()
{
	return isDataBind;
}

/**
 * Reads from a plain file-system path instead of the class-path root, and init is not called, so
 * values are the field defaults overridden by that file only; a missing file throws
 * FileNotFoundException to the caller.
 */
private Configuration(String fileName) throws Exception
  {
      FileInputStream cFile = null;
      cFile = new FileInputStream(fileName);
      this.readConfiguration(cFile);
  }
  /*
        工厂方式增加一个实例
  */
  private Configuration()
  {
      // Runs after all field initializers, including the encoding fields declared further down, so
      // every default is in place before the file overrides it.
      this.init();
  }

  private void init()
  {
      try
      {
          this.contentLength=0;
          // Only locating or opening the file can land in this catch, because readConfiguration
          // catches its own parse errors.
          readConfiguration(Configuration.getConfigurationFile(this,
                  "configuration.xml"));
      }
      catch (Exception ex)
      {
         System.out.println("Error：未能找到配置文件configuration.xml");
      }

      // Uses the debug flag just read, so the memory line prints only when the file turns Debug
      // on.
      if (isDebug())
          System.out.println("Log: 虚拟机的最大内存为" + Runtime.getRuntime().maxMemory() + "字节");
  }

  /**
   * 从文件中读取配置
   * @param file String
   * @throws Exception
   */
  public static Configuration getConfigFromFile(String file) throws Exception
  {
      // Each call builds a separate instance; the shared instance returned by getInstance is not
      // affected.
      return new Configuration(file);
  }


  /*
    读取配置文件
   */
  private void readConfiguration(InputStream stream)
  {
      // Every exception inside, whether from parsing or from a bad value, is caught at the end, so
      // a failure part way leaves earlier elements applied and later ones unread.
      try{


      InputSource xmlInp = new InputSource(stream);
      DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.
          newInstance();
      // 禁止加载外部实体
      docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      // With external entities and the external DTD off, a DOCTYPE in the file does not make the
      // parser fetch anything beyond the given stream.
      docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      DocumentBuilder parser = docBuilderFactory.newDocumentBuilder();
      Document doc = parser.parse(xmlInp);
      Element root = doc.getDocumentElement();
      // normalize text representation
      root.normalize();

      // Only direct children of the root are scanned; DataBase is the one element whose own
      // children are read.
      NodeList allNodes = root.getChildNodes();
      int x =0 ;
      int y =0;

      NodeList dbNodes = null;
      Node tempNode = null;
      // DOM getAttribute returns an empty string for a missing attribute, so name and saveExt end
      // up empty when absent.
      this.configName = root.getAttribute("name");
      
      //读写父扩展
      this.saveExt = root.getAttribute("saveExt");

      //读写编码
      String _saveEncoding = root.getAttribute("saveEncoding");
      //读取网页编码(#号开头后表示动态编码)
      String _contentEncoding = root.getAttribute("contentEncoding");
      // An empty saveEncoding attribute keeps the current encoding.
      if(_saveEncoding!=null && !"".equals(_saveEncoding)){
    	  saveEncoding =_saveEncoding;
      }
      
      if(_contentEncoding!=null && !"".equals(_contentEncoding)){
    	  // A leading # marks dynamic encoding: #UTF-8 stores UTF-8 as contentEncoding and sets
    	  // dynamicEncoding to true.
    	  if(_contentEncoding.charAt(0)=='#'){
    		  _contentEncoding = _contentEncoding.substring(1);
    		  dynamicEncoding = true;
    	  }
    	  
    	  contentEncoding = _contentEncoding;
      }
      
      if(this.configName == null)this.configName = "";
      if(this.saveExt == null)this.saveExt = "";
      // Text and comment children fail the ELEMENT_NODE test; each recognized element reads only
      // its first child's value, and an element that appears twice keeps the later value.
      for (x = 0; x < allNodes.getLength(); x++)
      {
          tempNode = allNodes.item(x);
          if (tempNode.getNodeType() == Node.ELEMENT_NODE)
          {
              if (tempNode.getNodeName().equals("Debug") && tempNode.getChildNodes().getLength()>0)
              {
                    // Boolean.valueOf yields true only for the text true, ignoring case; anything
                    // else, including text with surrounding whitespace, gives false.
                    debug = Boolean.valueOf(tempNode.getChildNodes().item(0).getNodeValue()).booleanValue();
              }
              else if (tempNode.getNodeName().equals("OrganizeName") && tempNode.getChildNodes().getLength()>0)
              {
                  rootOrganizeName = tempNode.getChildNodes().item(0).getNodeValue();
              }
              else if (tempNode.getNodeName().equals("CodePath") && tempNode.getChildNodes().getLength()>0)
              {
                  codePath = tempNode.getChildNodes().item(0).getNodeValue();
              }
              else if (tempNode.getNodeName().equals("WebServer") && tempNode.getChildNodes().getLength()>0)
              {
                  webServer = tempNode.getChildNodes().item(0).getNodeValue().toLowerCase();
              }
              else if (tempNode.getNodeName().equals("Language") && tempNode.getChildNodes().getLength()>0)
              {
                  language = tempNode.getChildNodes().item(0).getNodeValue();
                  
                  // Only BIG5 or english, in any letter case, survive and gain a leading
                  // underscore, so English becomes _English; any other non-blank value becomes
                  // empty, and a whitespace-only value is left as read.
                  if(language != null && !language.trim().equals("")){
                	  if(language.equalsIgnoreCase("BIG5") || language.equalsIgnoreCase("english")){
                    	  language = "_"+language;
                      }else{
                    	  language = "";
                      }
                  }
              }
              else if (tempNode.getNodeName().equals("ContentLength") && tempNode.getChildNodes().getLength()>0)
              {
                  String ll = tempNode.getChildNodes().item(0).getNodeValue();
                  // A value that StringTools.isInteger rejects leaves contentLength unchanged,
                  // which after init means 0.
                  if(StringTools.isInteger(ll)){
                	  this.contentLength = Integer.parseInt(ll);
                  }
              }
             else  if( tempNode.getNodeName().equals("DateFormat") &&
                      tempNode.getChildNodes().getLength() > 0)
              {
                  String strDateFormat = tempNode.getChildNodes().item(0).
                      getNodeValue();
                  if (! StringTools.isBlankStr(strDateFormat))
                  {
                      // SimpleDateFormat throws for an invalid pattern and the catch prints it, so
                      // dateFormat changes only when the pattern can format the current date.
                      try
                      {
                          //使用标准SimpleDateFormat来判断属性的有效性
                          DateFormat df = new SimpleDateFormat(strDateFormat);
                          Calendar cal = Calendar.getInstance();
                          Date myDate = cal.getTime();
                          df.format(myDate);
                          this.dateFormat = strDateFormat;
                      } catch(Exception ex){
                    	  ex.printStackTrace();
                      }
                      
                  }
              }
              else if (tempNode.getNodeName().equals("RoleClass"))
              {
                  String strRoleClass = null;
                  if (tempNode.getChildNodes().getLength() > 0)
                  {
                      strRoleClass = tempNode.getChildNodes().item(0).
                          getNodeValue();
                  }
                  // An empty RoleClass element or blank text sets permissionClass to an empty
                  // string rather than leaving it null.
                  if (! StringTools.isBlankStr(strRoleClass))
                  {
                      this.permissionClass = strRoleClass;
                  }
                  else
                  {
                      this.permissionClass = "";
                  }
              }
              else if (tempNode.getNodeName().equals("AppSubDir"))
              {
                  if(tempNode.getChildNodes().getLength()>0){
                      /*设置应用子目录 */
                      this.appUrl =
                          tempNode.getChildNodes().item(0).getNodeValue();
                  }else{
                      this.appUrl = null;
                  }
                  if (appUrl != null)
                  {
                     
	                  appUrl=appUrl.trim();
	                  if (appUrl.equals("") || appUrl.equals("/"))
	                  {
	                      appUrl = Configuration.DEFAULT_SUB_DIR;
	                  }
	                  if( appUrl.toLowerCase().startsWith("http://"))
	                  {
	                      appUrl = null;
	                  }
	                  if (appUrl != null)
	                  {
	                      appUrl=appUrl.replaceAll("\\\\", "/");
	                  }
                  }
                  
              }
              else if (tempNode.getNodeName().equals("DataBase"))
              {
                  dbNodes = tempNode.getChildNodes();
                  for (y = 0; y < dbNodes.getLength(); y++)
                  {
                      // tempNode is reused for the inner children; the outer loop reassigns it
                      // from allNodes on its next pass, so the outer scan is not disturbed.
                      tempNode = dbNodes.item(y);

                      if (tempNode.getNodeType() == Node.ELEMENT_NODE)
                      {
                          // Each DataBase child is matched by exact tag name. Connection-Type is
                          // parsed as decimal, so 3 sets both the pool and common bits, while a
                          // non-numeric value throws NumberFormatException and ends the whole
                          // parse at the outer catch.
                          if (tempNode.getNodeName().equals("DataBase-Type") && tempNode.getChildNodes().getLength()>0)
                          {
                              /* 数据库类型 */
                              db_Type = tempNode.getChildNodes().item(0).getNodeValue().toLowerCase();
                              // version is an attribute on DataBase-Type; a value
                              // StringTools.isNumeric rejects leaves dbVersion as it was.
                              String version = ((Element)tempNode).getAttribute("version");
                              if(StringTools.isNumeric(version)){
                            	  dbVersion = Float.parseFloat(version);
                              }
                          }
                          
                          else if (tempNode.getNodeName().equals("Connection-Type") && tempNode.getChildNodes().getLength()>0)
                          {
                              /* 连接方式 */
                              this.connection_type = Integer.parseInt(
                                  tempNode.getChildNodes().item(0).getNodeValue(), 10);
                          }
                          else if (tempNode.getNodeName().equals("DataBase-Driver") && tempNode.getChildNodes().getLength()>0)
                          {
                              /* 数据库驱动程序 */
                              db_Driver = tempNode.getChildNodes().item(0).getNodeValue();
                          }
                          else if (tempNode.getNodeName().equals("DataBase-Url") && tempNode.getChildNodes().getLength()>0)
                          {
                              /* 数据库连接字符 */
                              db_Url = tempNode.getChildNodes().item(0).getNodeValue();
                          }
                          else if (tempNode.getNodeName().equals("Jndi") && tempNode.getChildNodes().getLength()>0)
                          {
                              /* 连接名称 */
                              jndi = tempNode.getChildNodes().item(0).getNodeValue();
                          }
                          else if (tempNode.getNodeName().equals("DataBase-User") && tempNode.getChildNodes().getLength()>0)
                          {
                              /* 数据库用户 */
                              db_User = tempNode.getChildNodes().item(0).getNodeValue();
                          }
                          else if (tempNode.getNodeName().equals("DataBase-Password"))
                          {
                              // An empty DataBase-Password element has no child, so the password
                              // becomes an empty string instead of keeping its previous value.
                              if (tempNode.getChildNodes().item(0) != null)
                              {
                                  /* 数据库密码 */
                                  db_Password = tempNode.getChildNodes().item(0).getNodeValue();
                              }
                              else
                                  db_Password = "";

                          }
                      }
                  }
              }
          }
      }

      }catch(Exception ex)
      {
          // Printed and swallowed, so the constructors and Load never see parse failures.
          ex.printStackTrace();
      }
  }

  /**
   * 获取数据库连接方式
   * @return int
   */
  public int getDataBaseConnType()
  {
      // Tests the pool bit. With it set, tomcat maps to CONNECTION_TYPE_COMMON and weblogic to
      // CONNECTION_TYPE_DB_POOL; any other server, or flags without that bit, give 0. For example,
      // connection_type 3 with tomcat gives 2, and connection_type 2 gives 0.
      if ((this.connection_type & Configuration.CONNECTION_TYPE_DB_POOL) ==
          Configuration.CONNECTION_TYPE_DB_POOL)
      {
          if (this.webServer.equals("tomcat"))
          {
              return Configuration.CONNECTION_TYPE_COMMON;
          }
          else if (webServer.equals("weblogic"))
          {
              return Configuration.CONNECTION_TYPE_DB_POOL;
          }
      }
      return 0;
  }

  /**
   *
   * @return Configuration
   */
  public static Configuration getInstance()
  {
      // Returns the same instance every time; refresh updates it in place, so existing references
      // see reloaded values.
      return Configuration.conf;
  }

  /**
   * 加载配置信息
   * @param stream InputStream
   */
  public void Load(InputStream stream){
      // Parses into this instance without resetting contentLength, so anything the stream omits
      // keeps its earlier value.
      this.readConfiguration(stream);
  }

  /**
   * getJndi
   * @return String
   */
  public String getJndi()
  {
      return jndi;
  }

  /**
   * getConnectionType
   * @return int
   */
  public int getConnectionType()
  {
      // The raw flags as read, unlike getDataBaseConnType, which maps them by server.
      return connection_type;
  }

  /**
   * getDb_Type
   * @return String
   */
  public String getDb_Type()
  {
      return db_Type;
  }

  /**
   * getDb_Driver
   * @return String
   */
  public String getDb_Driver()
  {
      return db_Driver;
  }

  /**
   * getDB_Url
   * @return String
   */
  public String getDB_Url()
  {
      return db_Url;
  }

  /**
   * getDb_User
   * @return String
   */
  public String getDb_User()
  {
      return db_User;
  }

  /**
   * getDb_Password
   * @return String
   */
  public String getDb_Password()
  {
      return db_Password;
  }

  /**
   * getRootOrganizeName
   * @return String
   */
  public String getRootOrganizeName()
  {
      return rootOrganizeName;
  }

  /**
   * getCodePath
   * @return String
   */
  public String getCodePath()
  {
      return codePath;
  }

  /**
   * getWebServer
   * @return String
   */
  public String getWebServer()
  {
      return webServer;
  }

  /**
   * isDebug
   * @return boolean
   */
  public boolean isDebug()
  {
      return this.debug;
  }

  /**
   * getAppUrl
   * @return String
   */
  public String getAppUrl()
  {
      return this.appUrl;
  }

  /**
   * getDateFormat
   * @return String
   */
  public String getDateFormat()
  {
      return dateFormat;
  }

  public String getPermissionClass()
  {
      return this.permissionClass;
  }

    /**
     * getDbVersion
     *
     * @return float
     */
    public float getDbVersion() {
        return dbVersion;
    }

      public Object clone()
    {
        try
        {
            // Object.clone copies the fields shallowly; the class is Cloneable, so Object.clone
            // does not throw here.
            return super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            return null;
        }
    }

    /**
     * 动态获取根路径
     * @param obj Object
     * @return String
     * @throws Exception
     */
    public static String getRootPath(Object obj)
    throws Exception
    {
        String rootClassPath = null;
        try
        {
            // A null root resource throws at toString, is caught below and leaves rootClassPath
            // null, so the working directory is used.
            rootClassPath = obj.getClass().getClassLoader().getResource("/").toString();
            int pos = -1;
            // Keeps everything up to the slash before classes, so file:/opt/app/WEB-INF/classes/
            // becomes file:/opt/app/WEB-INF/. The scheme and its slashes are then removed, giving
            // C:/app/WEB-INF/ for file:/C:/app/WEB-INF/ on Windows and /opt/app/WEB-INF/
            // elsewhere.
            if ((pos = rootClassPath.indexOf("/classes")) != -1)
            {
                //在tomcat下的根更名有可能不一样
                rootClassPath = rootClassPath.substring(0, pos + 1) ;
                if(rootClassPath.startsWith("file:")){
                    if(File.separator.equals("\\")){
                        rootClassPath = rootClassPath.replaceFirst("^file:\\/*","");
                    }else{
                        rootClassPath = rootClassPath.replaceFirst("^file:\\/*","/");
                    }
                }
            }
            else
            {
                rootClassPath = null;
            }
        }
        catch(Exception e)
        {

        }
        if (rootClassPath == null)
        {
            // The working directory's backslashes become slashes, so every result uses /.
            rootClassPath = System.getProperty("user.dir");
            rootClassPath = rootClassPath.replaceAll("\\\\", "/");
        }
        // Only %20 is decoded; other URL escapes stay as they are.
        rootClassPath = rootClassPath.replaceAll("%20", " ");
        return rootClassPath;
    }
    
  /**
   * Builds a URL to fileName in the folder getRootPath finds but keeps the file: scheme, so it can
   * be opened as a stream. A root of file:/opt/app/WEB-INF/classes/ with configuration.xml opens
   * file:/opt/app/WEB-INF/configuration.xml. The caller owns the returned stream.
   */
  public static InputStream getConfigurationFile(Object obj,String fileName)
  throws Exception
  {
      String rootClassPath = null;
      try
      {
          rootClassPath = obj.getClass().getClassLoader().getResource("/").toString();
          int pos = -1;
          if ((pos = rootClassPath.indexOf("/classes")) != -1)
          {
              rootClassPath = rootClassPath.substring(0,pos+1);
          }
          else
          {
              rootClassPath = null;
          }
      }
      catch(Exception e)
      {

      }
      if (rootClassPath == null)
      {
          rootClassPath = System.getProperty("user.dir");
          rootClassPath = rootClassPath.replaceAll("\\\\","/");
          if(File.separator.equals("\\"))
          {
              rootClassPath = new StringBuffer("file:///").append(rootClassPath).toString();
          }
          else rootClassPath = new StringBuffer("file:").append(rootClassPath).toString();
      }
      // Adds a trailing slash when missing so the file name lands inside the folder.
      if( rootClassPath.length()>0 &&  !rootClassPath.endsWith("/"))
      rootClassPath = new StringBuffer(rootClassPath).append("/").toString();
      rootClassPath = new StringBuffer(rootClassPath.replaceAll("%20", " ")).append(fileName).toString();
      URL url = new URL(rootClassPath);
      // Throws when the file cannot be opened; init catches this.
      return url.openStream();
  }


    /**
     * getLanguage
     *
     * @return String
     */
    public String getLanguage() {
        return language;
    }
    
    
    private  String saveEncoding ="GBK";

    public String getSaveEncoding() {
		return saveEncoding;
	}
    
    private String contentEncoding ="GBK";
    
    public String getContentEncoding() {
		// Holds the contentEncoding attribute with any leading # removed.
		return contentEncoding;
	}

	private boolean dynamicEncoding = false;
    
    /**
	 * 是否启动动态编码，
	 * 即：服务器不增加HttpServletResponse.setCharacterEncoding(encoding)声明，浏览器
	 * 通过meta标签自行侦测编
	 * @return
	 */
    public boolean isDynamicEncoding(){
    	return this.dynamicEncoding;
    }
    
    
    public static void main(String[] args){
        // Calling getInstance loads the class, which reads configuration.xml before anything
        // prints.
        System.out.println(Configuration.getInstance().getRootOrganizeName());
        System.out.println(Configuration.getInstance().getDB_Url());
    }

	/**
	 * 取得配置文件名称
	 * @return the configName
	 */
	public String getConfigName() {
		return configName;
	}
	/**
	 * 读写扩展
	 * @return
	 */
	public String getSaveExt() {
		return saveExt;
	}
	
	
	/**
	 * 取得单位最大长度
	 * @return
	 */
	public int getContentLimitLength(){
		// 0 when ContentLength is absent or not an integer.
		return this.contentLength;
	}
	
	
    
}
