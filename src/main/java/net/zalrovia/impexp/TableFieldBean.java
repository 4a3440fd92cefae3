/*
 * Exports every field definition of one table as an <Items> element, and imports such an element
 * back, reconciling it with the fields already stored for that table. getExportXmlString writes
 * one <TableField> per field using single-letter child tags, and getObjectFromXmlNode reads those
 * tags back into a TableFieldOwner. importFromObject splits the incoming fields into updates and
 * additions, and refuses additions whose ids already belong to a table with another name. It then
 * adds the new fields, updates the matched ones, and deletes stored fields that were not in the
 * import. Database access uses the inherited conn, both through TableManager and through direct
 * queries.
 */
package net.zalrovia.impexp;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;

import net.zalrovia.eo.dbtable.FieldDefine;
import net.zalrovia.manager.TableManager;
import net.sylaria.util.StringTools;

public class TableFieldBean extends A_ImpExpObject
{
	/**
	 * Pairs the table id and name from the <Items> attributes with the parsed field array; it is
	 * built by getObjectFromXmlNode and consumed by importFromObject.
	 */
	public class TableFieldOwner
	{
		private int tableId;
		private String tableName;
		private FieldDefine[] fields;
		
		public void setTableId(int tableId)
		{
			this.tableId = tableId;
		}
		
		public int getTableId()
		{
			return tableId;
		}
		
		public void setTableName(String tableName)
		{
			this.tableName = tableName;
		}
		
		public String getTableName()
		{
			return tableName;
		}
		
		public void setFields(FieldDefine[] fields)
		{
			this.fields = fields;
		}
		
		public FieldDefine[] getFields()
		{
			return fields;
		}
	}
	
    /**
     * An empty string results when searchFieldsByTableId returns null or the id is not numeric;
     * other exceptions are printed and the text built so far is returned.
     */
    public String getExportXmlString(String id)
	{
    	StringBuffer xml = new StringBuffer();
    	try
    	{
    		TableManager tm = TableManager.getInstance();
    		tm.setConnection(conn);
    		int tableId = Integer.parseInt(id);
    		FieldDefine[] fields = tm.searchFieldsByTableId(tableId,-1);
    		if(fields!=null)
    		{
    			String sql = new StringBuffer("Select DbTableName from usertabledefine_sys where Id=").append(id).toString(); 
    			String tableName=null;
    			// Only the first matching row supplies the name; with no row the tableName
    			// attribute is left off, as in <Items tableId="12">.
    			ResultSet rs = conn.createStatement().executeQuery(sql);
    			if(rs.next())
    			{
    				tableName = rs.getString("DbTableName");
    			}
    			
    			xml.append("<Items tableId=\"").append(id).append("\"");
    			if(tableName!=null)
    				xml.append(" tableName=").append("\"").append(StringTools.toXmlString(tableName)).append("\"");
    			xml.append(">");
    			
    			for(int i=0;i<fields.length;i++)
    			{
    				xml.append("<TableField>");
    				// Tags map in order: A Id, B EglFieldName, C CnFieldName, D TableId, E
    				// FieldType, F CheckStr, G IsSysField, H AddRule, I FieldLength, J IsMayNull,
    				// K CodeItem, L State, M DisplayOrder; getObjectFromXmlNode reads the same
    				// letters back.
    				xml.append("<A>").append(fields[i].getId()).append("</A>");
    				xml.append("<B>").append(StringTools.toXmlString(String.valueOf(fields[i].getEglFieldName()))).append("</B>");
    				xml.append("<C>").append(StringTools.toXmlString(String.valueOf(fields[i].getCnFieldName()))).append("</C>");
    				xml.append("<D>").append(fields[i].getTableId()).append("</D>");
    				xml.append("<E>").append(fields[i].getFieldType()).append("</E>");
    				if(!StringTools.isBlankStr(fields[i].getCheckStr()))
    					xml.append("<F>").append(StringTools.toXmlString(fields[i].getCheckStr())).append("</F>");
    				xml.append("<G>").append(fields[i].getIsSysField()).append("</G>");
    				if(!StringTools.isBlankStr(fields[i].getAddRule()))
    					xml.append("<H>").append(StringTools.toXmlString(fields[i].getAddRule())).append("</H>");
    				if(fields[i].getFieldLength()>0)
    					xml.append("<I>").append(fields[i].getFieldLength()).append("</I>");
    				xml.append("<J>").append(fields[i].getIsMayNull()).append("</J>");
    				if(!StringTools.isBlankStr(fields[i].getCodeItem()))
    					xml.append("<K>").append(StringTools.toXmlString(fields[i].getCodeItem())).append("</K>");
    				xml.append("<L>").append(fields[i].getState()).append("</L>");
    				xml.append("<M>").append(fields[i].getDisplayOrder()).append("</M>");
    				xml.append("</TableField>");
    			}
    			
    			xml.append("</Items>");
    		}
		}catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		return xml.toString();
    }

    /**
     * Returns null when the node has no children. tableId must parse as an integer, or
     * NumberFormatException reaches the caller; a missing tableName attribute yields the empty
     * string from getAttribute.
     */
    public Object getObjectFromXmlNode(org.w3c.dom.Node nodeElement)
    {
    	TableFieldOwner table =null;
        org.w3c.dom.NodeList nodes = nodeElement.getChildNodes();
        if(nodes.getLength()>0)
        {
        	table = new TableFieldOwner();
        	table.setTableId( Integer.parseInt( ((org.w3c.dom.Element )nodeElement).getAttribute("tableId") ) );
        	table.setTableName(((org.w3c.dom.Element )nodeElement).getAttribute("tableName"));
        	
        	// Sized by all child nodes, including whitespace text, so slots for non-element
        	// children stay null and are dropped below: a newline, one <TableField> and a newline
        	// give 3 slots and 1 field.
        	FieldDefine[] fieldObjs = new FieldDefine[nodes.getLength()];
	        for(int y=0; y<nodes.getLength(); y++)
		   	{
	        	if(nodes.item(y).getNodeType() != org.w3c.dom.Node.ELEMENT_NODE)
	        		continue;
	        	// Any element child counts as a field, whatever its tag name.
	        	fieldObjs[y] = new FieldDefine();
	        	org.w3c.dom.NodeList fieldItems = nodes.item(y).getChildNodes();
	        	for(int z=0;z<fieldItems.getLength();z++)
	        	{
	        		org.w3c.dom.Node tempNode = fieldItems.item(z);
			   		if( tempNode.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE )
			   		{
			   			// Empty tags are skipped, leaving the property at its default; only the
			   			// first child node's value is read.
			   			if(tempNode.getChildNodes().getLength()==0)
			   				continue;
			   			
				   		if(tempNode.getNodeName().equals("A"))
				   			fieldObjs[y].setId(Integer.parseInt(tempNode.getChildNodes().item(0).getNodeValue(),10));
				   		else if(tempNode.getNodeName().equals("B"))
				   			fieldObjs[y].setEglFieldName(tempNode.getChildNodes().item(0).getNodeValue());
				   		else if(tempNode.getNodeName().equals("C"))
				   			fieldObjs[y].setCnFieldName(tempNode.getChildNodes().item(0).getNodeValue());
				   		else if(tempNode.getNodeName().equals("D"))
				   			fieldObjs[y].setTableId(Integer.parseInt(tempNode.getChildNodes().item(0).getNodeValue(),10));
				   		else if(tempNode.getNodeName().equals("E"))
				   			fieldObjs[y].setFieldType(tempNode.getChildNodes().item(0).getNodeValue());
				   		else if(tempNode.getNodeName().equals("F"))
				   			fieldObjs[y].setCheckStr(tempNode.getChildNodes().item(0).getNodeValue());
				   		else if(tempNode.getNodeName().equals("G"))
				   			fieldObjs[y].setIsSysField(tempNode.getChildNodes().item(0).getNodeValue());
				   		else if(tempNode.getNodeName().equals("H"))
				   			fieldObjs[y].setAddRule(	tempNode.getChildNodes().item(0).getNodeValue());
				   		else if(tempNode.getNodeName().equals("I"))
				   			fieldObjs[y].setFieldLength(Integer.parseInt(tempNode.getChildNodes().item(0).getNodeValue(),10));
				   		else if(tempNode.getNodeName().equals("J"))
				   			fieldObjs[y].setIsMayNull(Integer.parseInt(tempNode.getChildNodes().item(0).getNodeValue(),10));
				   		else if(tempNode.getNodeName().equals("K"))
				   			fieldObjs[y].setCodeItem(tempNode.getChildNodes().item(0).getNodeValue());
				   		else if(tempNode.getNodeName().equals("L"))
				   			fieldObjs[y].setState(Integer.parseInt(tempNode.getChildNodes().item(0).getNodeValue(),10));
				   		else if(tempNode.getNodeName().equals("M"))
				   			fieldObjs[y].setDisplayOrder(Integer.parseInt(tempNode.getChildNodes().item(0).getNodeValue(),10));
			   		}
	        	}
		   	}
	        ArrayList fieldList = new ArrayList();
	        for(int y=0; y<fieldObjs.length; y++)
	        	if(fieldObjs[y]!=null)
	        		fieldList.add(fieldObjs[y]);
	        table.setFields((FieldDefine[])fieldList.toArray(new FieldDefine[fieldList.size()]));
        }else
        	return null;
        return table;
    }
    
    /**
     * Lists tables other than tableName that already own any of the comma-separated field ids in
     * fids. Returns null when tableName is null or empty or fids is empty; otherwise it returns
     * one line per such table, or an empty string when there are none. Example: fids "101,102",
     * with 101 on table 3 named ORDERS and 102 on table 9, and tableName orders: the
     * case-insensitive match skips table 3, and only table 9 is listed.
     */
    private String getExistTablesMsg(String fids,String tableName) throws Exception
    {
    	if(tableName==null || "".equals(tableName) || "".equals(fids))
    		return null;
    	
    	String tableIdSql = new StringBuffer("Select distinct(tableId) from usertablefield_sys where Id in (").append(fids).append(")").toString();
		StringBuffer sql = new StringBuffer();
		ResultSet rs = conn.createStatement().executeQuery(tableIdSql);
		while (rs.next())
		{
			if(sql.length()>0)
				sql.append(",");
			sql.append(rs.getInt("tableId"));
		}
		if(sql.length()>0)
		{
			sql.insert(0,"Select a.Id,a.BusinessName,a.DbTableName from usertabledefine_sys a where a.Id in(").append(")");
			
			ResultSet tableRs = conn.createStatement().executeQuery(sql.toString());
			// The buffer is reused: its query text is cleared once the query has run, and it then
			// collects the message.
			sql.delete(0,sql.length());
			while (tableRs.next())
			{
				if(!tableRs.getString("DbTableName").equalsIgnoreCase(tableName))
					sql.append("表[ID:").append(tableRs.getInt("Id")).append(",表名称:").append(tableRs.getString("DbTableName")).append("(").append(tableRs.getString("BusinessName")).append(")]\r\n");
			}
		}
		return sql.toString();
    }

    public int importFromObject(Object impObject)
    {
    	if(impObject != null && impObject instanceof TableFieldOwner)
    	{
    		TableFieldOwner table =(TableFieldOwner)impObject;
    		TableManager tm = TableManager.getInstance();
    		tm.setConnection(conn);
    		
    		try{
    			// tIds is keyed by the decimal text of each field id stored for the table;
    			// matching keys are removed in the loop, so the remaining keys are stored fields
    			// absent from the import. Example: stored 1,2,3 and imported 2,3,4 update 2 and 3,
    			// add 4 and delete 1.
    			HashMap tIds = tm.getExistFieldIdByTable(new int[]{table.getTableId()} );
    			
    			ArrayList addField = new ArrayList();
    			ArrayList modField = new ArrayList();
    			FieldDefine[] fieldObjs = table.getFields();
    			StringBuffer addIdsBuf = new StringBuffer();
    			
    			for(int j=0;j<fieldObjs.length;j++)
    			{
    				if(tIds.containsKey(new StringBuffer(String.valueOf(fieldObjs[j].getId())).toString() ))
    				{
    					modField.add(fieldObjs[j]);
    					tIds.remove(new StringBuffer(String.valueOf(fieldObjs[j].getId())).toString() );
    				}
    				else
    				{
    					if(addIdsBuf.length()>0)
    						addIdsBuf.append(",");
    					addIdsBuf.append(fieldObjs[j].getId());
    					addField.add(fieldObjs[j]);
    				}
    			}
    			
    			if(addField.size()>0)
    			{
    				// The ownership check runs only for additions; a conflict aborts before any
    				// field is written and appends the text straight to alertMessage.
    				String msg = getExistTablesMsg(addIdsBuf.toString(),table.getTableName() );
    				if(msg!=null && !"".equals(msg))
    				{
    					alertMessage.append(msg).append("存在重复ID的字段定义");	
    					return IMPORT_FAILURE;
    				}
    			}
    			
    			// Additions use mode 0 and updates mode 1, as in TableBean; the additions list is
    			// passed even when it is empty.
    			tm.importDefineFeild(addField,0);
    			if(modField.size()>0)
    				tm.importDefineFeild(modField,1);
    			if(tIds.size()>0)
    				tm.deleteDefineFields(tIds);
	    	}catch (Exception ex)
			{
				ex.printStackTrace();
				addAlertMessage("数据库表字段导入失败：" + ex);
				return IMPORT_FAILURE;
			}
    		
    		return IMPORT_SUCCESS;
    	}
    	else
    	{
    		addAlertMessage("数据库表字段导入对象为空或类型错误");
    		return IMPORT_FAILURE;
    	}
    }
}
