/*
 * Builds the table-and-column data for the one-click dynamic modelling page. It reads every table
 * and its columns through the TableManager instance, using the connection given at construction.
 * It returns them as a JavaScript snippet, alongside the raw table map.
 */
package net.zalrovia.manager.business;

import java.io.Serializable;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

import net.zalrovia.manager.TableManager;

/**
 * <p>Title: BusinessManager</p>
 * <p>Description: 一键式动态建模的界面对应的控制类</p>
 *
 */
public class BusinessManagerController implements Serializable {

  /**
   * Transient, so the connection is not serialized with the controller and is null after default
   * deserialization.
   */
  private transient Connection conn=null;

  public BusinessManagerController(Connection conn) {
    this.conn=conn;
  }


  /**
   * 获取表和字段js变量
   * 表和字段的格式如下：
   * tables["Log_sys"] = ["OpName","OpId","Workflow_Id","EntityFieldId","EntityRefField_Id","ParentEntity_Id","ParentEntity2_Id","verifyOwner","actionWorkflowInst_Id","OpType","Description"];
   * tables["Department_sys"] = ["REF_CREATEDEPTID","Description","DeptCode","DeptName","ParentDept_Id","DeptManager"];
   * @return Vector 第一项为js变量字符串，第二项为表的集合
   * @throws Exception
   */
  public Vector getTableFields() throws Exception {
    TreeMap tableMap=null;
    ArrayList fields=null;

    Iterator tableIt=null;
    Iterator tableCnNameIt=null;
    Vector vec=new Vector();
    String tableArray = "";
    String tempTable = "";
    Integer tabId;
    String tableId;
    try {
      TableManager tm = TableManager.getInstance();
      tm.setConnection(conn);
      tableMap = tm.getAllTables();
      tableIt=tableMap.keySet().iterator();
      // The array is sized by table count, but entries are then assigned under table-name string
      // keys.
      tableArray += "\tvar tables = new Array("+tableMap.size()+");\n";
      while(tableIt.hasNext()) {
    	  // TreeMap keys are Integer table ids and are visited in ascending order, so the script
    	  // lists tables sorted by id. Columns are looked up by the id's string form, while the
    	  // map value (the table name) becomes the JavaScript key.
    	  tabId = (Integer)tableIt.next();
    	  tempTable = tabId.toString();
    	  tableId=tempTable;
          fields=tm.getColumns(tempTable);

          tempTable = (String)(tableMap.get(tabId));
          tableArray += "\ttables[\""+tempTable+"\"] = [";
          for (int i = 0; i < fields.size(); i++) {
              // The last column gets no trailing comma. For example, columns A and B give
              // ["A","B"], and a table with no columns gives [].
              if(i+1 == fields.size())
              	tableArray += "\""+(String)fields.get(i)+"\"";
              else
              	tableArray += "\""+(String)fields.get(i)+"\",";
          }
          tableArray += "];\n";
      }
      vec.add(tableArray);
      vec.add(tableMap);
    }catch(Exception ex) {
      // Both items are added only after the loop finishes, so on any failure the exception is
      // printed and an empty Vector is returned.
      ex.printStackTrace();
    }
    return vec;
  }
}
