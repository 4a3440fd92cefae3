/*
 * Backs the code-generation page. It writes a code alias's generated XML to a file under a given
 * directory, then records the XML address back through CodeManager. It also passes through queries
 * for all aliases and for one alias's code definitions. Each call hands this controller's
 * connection to the CodeManager instance before using it.
 */
package net.zalrovia.manager.business;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.sql.Connection;

import net.zalrovia.eo.CodeDefine;
import net.zalrovia.manager.CodeManager;
import net.sylaria.util.Tools;

/**
 * <p>Title:CodeManagerController </p>
 * <p>Description:生成代码界面交互控制类</p>
 *
 */
public class CodeManagerController implements Serializable{

  private transient Connection conn=null;

  public CodeManagerController(Connection conn) {
    this.conn=conn;
  }

  /**
   * 生成xml文件
   * @param alias 别名
   * @param path 生产xml文件的存放路径,最后要判断是否以File.separator结尾，如果不是，加上
   * @throws IOException
   * @throws Exception
   */
  public void makeXmlFile(String alias,String path,String url) throws IOException,Exception
  {
    // Generates for all departments by passing a null department code, and discards the returned
    // message.
    makeXmlFile(alias,path,url,null);
  }
  /**
   * 生成xml文件
   * @param alias 别名
   * @param path 生产xml文件的存放路径,最后要判断是否以File.separator结尾，如果不是，加上
   * @throws IOException
   * @throws Exception
   */
  public String makeXmlFile(String alias,String path,String url,String deptCode) throws Exception
  {
    String strFileName="";
    String strXmlContent="";
    String message="";
    // A missing directory stops here with an error message; nothing is generated or written.
    if(!(new File(path).exists()))
    {
      message ="file path do not exist!";
      return message;
    }
    else
    {
      strFileName=path;
      String fileSeparator=System.getProperty("file.separator");
      // Adds the platform separator only when missing. For example, path "/out" and alias "dept"
      // give "/out/dept.xml".
      if(!path.trim().endsWith(fileSeparator))
      {
        strFileName=path.trim()+fileSeparator;
      }
      strFileName+=alias+".xml";
    }
    CodeManager codeManager=CodeManager.getInstance();
    codeManager.setConnection(conn);
    strXmlContent = codeManager.generateXML(alias,deptCode);
    // Empty generated content returns the same empty string as a successful run, and no file is
    // written.
    if(strXmlContent.trim().equals(""))
    {
      return "";
    }
    //设置文件编码格式
    System.setProperty("file.encoding","GBK");
    //生产xml
    Tools.writerTextFile(strFileName,strXmlContent);
    // The file is already written at this point. A failed URL write-back leaves it in place and
    // returns the failure message instead of "".
    try
    {
      //将xml代码编码地址回写
      codeManager.writeUrlToField(alias,url);
    }
    catch(Exception ex)
    {
      message = "代码生成失败";
      ex.printStackTrace();
    }
    return message;
  }
  /**
   * 获得所有的别名
   * @return  String[]
   */
  public String[] getAllCommonTables()
  {
    // The connection must be set before each query, because the CodeManager comes from getInstance
    // rather than being owned by this controller.
    CodeManager codeManager=CodeManager.getInstance();
    codeManager.setConnection(conn);
    return codeManager.getAllCommonTables();
  }

  /**
   * 根据表名和别名参数，获取此表按照别名进行过滤后的数据，以数组形式返回
   * @param tableName 表名
   * @param alias 别名
   * @return CodeDefine[]
   * @throws Exception
   */
  public CodeDefine[] getAllCommCodeDefine(String tableName,String alias)
      throws Exception
  {
    CodeDefine[] codeDefines = null;
    CodeManager codeManager=CodeManager.getInstance();
    codeManager.setConnection(conn);
    codeDefines = codeManager.getAllCommCodeDefine(tableName,alias,null);
    return codeDefines;
  }
}
