/*
 * Converts a query list class record to and from an XML fragment. Export loads the record by id
 * through the shared manager and wraps Id, ParentId, the XML-escaped Name and Hierarchy in an
 * LClass element. Import reads those child elements back into a new object, which importFromObject
 * hands to the manager in a mode chosen by whether the id already exists.
 */
package net.zalrovia.impexp;

import net.zalrovia.eo.QueryListClass;
import net.zalrovia.manager.QueryListManager;
import net.sylaria.util.StringTools;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 查询列表分类Bean
 * 
 */
public class QueryListClassBean extends A_ImpExpObject {

	/**
	 * 获得查询列表分类导出XML字符串
	 */
	public String getExportXmlString(String id) {
		StringBuffer xml = new StringBuffer();
		try {
			QueryListManager tcm = QueryListManager.getInstance();
			tcm.setConnection(conn);
			// A non-numeric id throws here and is caught below.
			QueryListClass qClass = tcm.getQueryListClassByKey(Integer.parseInt(id));
			if(qClass != null) {
				xml.append("<Id>").append(qClass.getId()).append("</Id>");//编号
				xml.append("<ParentId>").append(qClass.getParentId()).append("</ParentId>");//父编号
				xml.append("<Name>").append(StringTools.toXmlString(qClass.getName())).append("</Name>");//名称
				xml.append("<Hierarchy>").append(qClass.getHierarchy()).append("</Hierarchy>");//所在层次
				if(xml.length() > 0) {
					xml.insert(0, "<LClass>").append("</LClass>");
				}
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		// An unknown id or any exception yields an empty string.
		return xml.toString();
	}
	  
     /**
      * 获得查询列表分类XMLNODE 导入对象
      */
     public Object getObjectFromXmlNode(Node nodeElement) {
		 QueryListClass qClass = null;
		 NodeList nodes = nodeElement.getChildNodes();
		 // A node without children yields null.
		 if(nodes.getLength() > 0) {
			 qClass = new QueryListClass();
		 }
		 int y;
		 for(y = 0; y < nodes.getLength(); y++) {
			 Node tempNode = nodes.item(y);
			 // Text and whitespace nodes are skipped, as are empty elements such as <Name/>, which
			 // leave that field unset. Only the first child's text is read, and unknown tag names
			 // are ignored.
			 if(tempNode.getNodeType() == Node.ELEMENT_NODE && tempNode.getChildNodes().getLength() != 0) {
				 if(tempNode.getNodeName().equals("Id")) {//编号
					 qClass.setId(Integer.parseInt(tempNode.getChildNodes().item(0).getNodeValue(), 10));
				 } else if(tempNode.getNodeName().equals("ParentId")) {//父编号
					 qClass.setParentId(Integer.parseInt(tempNode.getChildNodes().item(0).getNodeValue()));
				 } else if(tempNode.getNodeName().equals("Name")) {//名称
					 qClass.setName(tempNode.getChildNodes().item(0).getNodeValue());
				 } else if(tempNode.getNodeName().equals("Hierarchy")) {//所在层次
					 qClass.setHierarchy(tempNode.getChildNodes().item(0).getNodeValue());
				 }
			 }
		 }
		 return qClass;
	 }
	
	/**
	 * 由查询列表分类对象导入查询列表分类
	 */
	public int importFromObject(Object impObject) {
		if(impObject == null || !(impObject instanceof QueryListClass)) {
			addAlertMessage("查询列表分类导入对象为空或类型错误");
			return IMPORT_FAILURE;
		}
		QueryListClass qClass = (QueryListClass)impObject;
		QueryListManager qcm = QueryListManager.getInstance();
		qcm.setConnection(conn);
		// With no stored record for this id the manager gets mode 0, otherwise mode 1.
		QueryListClass _qClass = qcm.getQueryListClassByKey(qClass.getId());
		if(_qClass == null) {
			qcm.importQueryListClass(qClass, 0);
		} else {
			qcm.importQueryListClass(qClass, 1);
		}
		// Success is returned as soon as the manager call returns.
		return IMPORT_SUCCESS;
	}

}
