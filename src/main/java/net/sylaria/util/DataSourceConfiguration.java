/*
 * Reads datasource.xml into a list of DataSource descriptions and a set of system table names. The
 * constructor finds the file in the folder that Configuration.getRootPath returns and passes its
 * stream to readConfiguration. Load uses the same reader for other streams, and both add to the
 * same collections. isSystemTable checks names against the stored set, and getConnection opens a
 * JDBC connection from one DataSource's driver, URL and credentials.
 */
package net.sylaria.util;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.zalrovia.eo.DataSource;
import net.sylaria.common.I_DbConstant;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class DataSourceConfiguration implements I_DbConstant, Cloneable{

  //数据库连接信息集合
  private Vector vec = new Vector();
  //系统表集合
  private HashMap systemTable = new HashMap();

  public DataSourceConfiguration() {

        try{
            String rootClassPath = Configuration.getRootPath(this);
            if( rootClassPath.length()>0 &&  !rootClassPath.endsWith("/"))
            rootClassPath = new StringBuffer(rootClassPath).append("/").toString();
            if(File.separator.equals("\\"))
            {
                rootClassPath = new StringBuffer("file:///").append(rootClassPath).toString();
            }
            else rootClassPath = new StringBuffer("file:").append(rootClassPath).toString();
            // For example, /opt/app/WEB-INF/ becomes file:/opt/app/WEB-INF/datasource.xml.
            rootClassPath = new StringBuffer(rootClassPath).append("datasource.xml").toString();
            URL url = new URL(rootClassPath);
            this.readConfiguration(url.openStream());
        }catch(Exception ex)
        {
         // Reached when the URL cannot be built or opened, leaving both collections empty;
         // readConfiguration catches its own parse errors.
         System.out.println("Error：未能找到配置文件datasource.xml");
          ex.printStackTrace();
        }
  }

  /*
    读取配置文件
   */
  private void readConfiguration(InputStream stream)
  {
      try{

      InputSource xmlInp = new InputSource(stream);
      DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.
          newInstance();
      // 禁止加载外部实体
      docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      DocumentBuilder parser = docBuilderFactory.newDocumentBuilder();
      Document doc = parser.parse(xmlInp);
      Element root = doc.getDocumentElement();
      // normalize text representation
      root.normalize();

      NodeList allNodes = root.getChildNodes();
      int x =0 ;
      int y =0;

      NodeList dbNodes = null;
      Node tempNode = null;

      for (x = 0; x < allNodes.getLength(); x++)
      {
          tempNode = allNodes.item(x);
          if (tempNode.getNodeType() == Node.ELEMENT_NODE)
          {

              if (tempNode.getNodeName().equals("DataSource"))
              {
                  dbNodes = tempNode.getChildNodes();
                  DataSource ds = new DataSource();
                  if (tempNode.getNodeType() == Node.ELEMENT_NODE)
                  {
                      // A DataSource without a non-blank name attribute is skipped entirely and
                      // never added to vec.
                      ds.setDb_name(((Element)tempNode).getAttribute("name"));
                      if(ds.getDb_name()==null || ds.getDb_name().trim().equals("")){
                          // continue moves on to the next root child, skipping the child scan and
                          // vec.add.
                          continue;
                      }
                  }else{
                      continue;
                  }
                  for (y = 0; y < dbNodes.getLength(); y++)
                  {
                      // Whitespace text between children has the node name #text, so it matches no
                      // branch.
                      tempNode = dbNodes.item(y);

                      if (tempNode.getNodeName().equals("DataBase-Driver"))
                      {
                          // Driver and URL read the first child without a null check. An empty
                          // element throws, ending the whole parse at the outer catch before this
                          // DataSource is added.
                          ds.setDb_Driver(tempNode.getChildNodes().item(0).getNodeValue());
                      }
                      else if (tempNode.getNodeName().equals("DataBase-Url"))
                      {
                          ds.setDb_Url(tempNode.getChildNodes().item(0).getNodeValue());
                      }else if (tempNode.getNodeName().equals("RegExp-Filter"))
                      {
                          if (tempNode.getChildNodes().item(0) != null)
                          {
                              ds.setRegExp_Filter(tempNode.getChildNodes().item(0).getNodeValue());
                          }
                      }else if (tempNode.getNodeName().equals("TabType"))
                      {
                          if (tempNode.getChildNodes().item(0) != null)
                          {
                              ds.setTabType(tempNode.getChildNodes().item(0).getNodeValue());
                          }
                      }
                      else if (tempNode.getNodeName().equals("DataBase_Type"))
                      {
                          if (tempNode.getChildNodes().item(0) != null)
                          {
                              ds.setDb_Type(tempNode.getChildNodes().item(0).getNodeValue());
                          }
                      }
                      else if (tempNode.getNodeName().equals("DataBase-User"))
                      {
                          if (tempNode.getChildNodes().item(0) != null)
                          {
                              ds.setDb_User(tempNode.getChildNodes().item(0).getNodeValue());
                          }
                      }
                      else if (tempNode.getNodeName().equals("DataBase-Password"))
                      {
                          if (tempNode.getChildNodes().item(0) != null)
                              ds.setDb_Password(tempNode.getChildNodes().item(0).getNodeValue());
                      }

                  }
                  // Each parse appends, so a name read twice, or a file loaded twice, gives two
                  // entries.
                  vec.add(ds);

              }
              else if (tempNode.getNodeName().equals("SystemTable"))
              {
                  // One name per line; each is trimmed, lower-cased and stored as both key and
                  // value, so a line holding Users with spaces around it is stored as users.
                  String tables = tempNode.getChildNodes().item(0).getNodeValue();
                  String[] arrTable =null;
                  if(tables!=null && !tables.trim().equals("")){
                      arrTable = tables.trim().split("\n");
                      for(int i =0;i<arrTable.length;i++){
                          if(arrTable[i].trim().equals(""))continue;
                          this.systemTable.put(arrTable[i].trim().toLowerCase(),arrTable[i].trim().toLowerCase());
                      }
                  }
              }
          }
      }
      }catch(Exception ex)
      {
          ex.printStackTrace();
      }
  }

  /**
   * 是否是系统表
   * @param tableName String
   * @return boolean
   */
  public boolean isSystemTable(String tableName)
  {
      // A blank name counts as a system table; otherwise the name is trimmed and lower-cased to
      // match how readConfiguration stored it.
      if(StringTools.isBlankStr(tableName))return true;
      if(this.systemTable.get(tableName.toLowerCase().trim())!=null){
          return true;
      }else{
         return false;
      }
  }

  /**
   * getVec
   * @return Vector
   */
  public Vector getVec()
  {
      return vec;
  }

  /**
   * 加载配置信息
   * @param stream InputStream
   */
  public void Load(InputStream stream){
      this.readConfiguration(stream);
  }

  /**
   * getConnection
   * @param ds DataSource
   * @return Connection
   * @throws Exception
   */
  public static Connection getConnection(DataSource ds)
      throws Exception
  {
      // Loading the driver class by name lets a driver that registers itself in its static
      // initializer serve the DriverManager call; the caller must close the returned connection.
      Class.forName(ds.getDb_Driver());
      Connection conn = DriverManager.getConnection(ds.getDb_Url(), ds.getDb_User(),
              ds.getDb_Password());
       return conn;
  }

}
