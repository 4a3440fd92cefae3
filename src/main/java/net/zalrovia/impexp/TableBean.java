/*
 * Converts one stored table definition to an XML fragment and back, and imports the parsed
 * definition into the database. getExportXmlString loads the definition by numeric id through
 * TableManager and writes a <Table> element. getObjectFromXmlNode turns such an element into a
 * TableDefine and keeps it in impTable. addObjectCache and importFromObject both read impTable, so
 * getObjectFromXmlNode must run first for each table. importFromObject inserts a definition whose
 * id is new, and updates one whose stored alias and name match.
 */
package net.zalrovia.impexp;

import net.zalrovia.eo.dbtable.TableDefine;
import net.zalrovia.manager.TableManager;
import net.sylaria.util.StringTools;

public class TableBean extends A_ImpExpObject
{

/**
 * Returns an empty string when the id has no stored definition, and also when the id is not a
 * number, because the parse throws inside the try before anything is appended.
 */
public String getExportXmlString(String id)
	{
    	StringBuffer xml = new StringBuffer();
    	try
    	{
    		TableManager tm = TableManager.getInstance();
    		// The manager from getInstance is given this object's inherited connection before each
    		// lookup, here and in importFromObject.
    		tm.setConnection(conn);
    		TableDefine table = tm.getTableDefineById(Integer.parseInt(id) );
    		
    		if(table == null)
    			return "";
    		
    		xml.append("<Id>").append(id).append("</Id>");
	    	xml.append("<DbTableName>").append(StringTools.toXmlString(table.getEglName())).append("</DbTableName>");
	    	// OldTableName, SqlStatement and Memo are written only when non-blank, so on import an
	    	// absent element leaves that property at the TableDefine default.
	    	if(!StringTools.isBlankStr(table.getOldTableName()))
	    		xml.append("<OldTableName>").append(StringTools.toXmlString(table.getOldTableName())).append("</OldTableName>");
	    	
	    	xml.append("<BusinessName>").append(StringTools.toXmlString(table.getCnnName())).append("</BusinessName>");
	    	if(!StringTools.isBlankStr(table.getSqlStatement()))
	    		xml.append("<SqlStatement>").append(StringTools.toXmlString(table.getSqlStatement())).append("</SqlStatement>");
	    	if(!StringTools.isBlankStr(table.getDescrible()))
	    		xml.append("<Memo>").append(StringTools.toXmlString(table.getDescrible())).append("</Memo>");
	    	xml.append("<Alias>").append(table.getAlias()).append("</Alias>");
	    	xml.append("<TabType>").append(table.getTabType()).append("</TabType>");
	    	
	    	// The wrapper is added last: insert(0, ...) puts the opening tag in front of the
	    	// finished children, giving for example <Table><Id>5</Id>...</Table>.
	    	if(xml.length()>0)
	    		xml.insert(0,"<Table>").append("</Table>");
	    	
		}catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		return xml.toString();
    }

    /**
     * Definition from the latest getObjectFromXmlNode call; addObjectCache and importFromObject
     * take their data from it.
     */
    private TableDefine impTable = null;

    /**
     * Returns null when the node has no children; otherwise child elements are matched by name and
     * unknown names are ignored. Id and TabType are parsed as base-10 integers, so non-numeric
     * text throws NumberFormatException to the caller.
     */
    public Object getObjectFromXmlNode(org.w3c.dom.Node nodeElement)
    {
        TableDefine table =null;
        org.w3c.dom.NodeList nodes = nodeElement.getChildNodes();
        if(nodes.getLength()>0)
        	table = new TableDefine();
        
        for(int y=0; y<nodes.getLength(); y++)
	   	{
	   		org.w3c.dom.Node tempNode = nodes.item(y);
	   		if( tempNode.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE )
	   		{
	   			if(tempNode.getChildNodes().getLength()==0)
	   				continue;
	   			
	   			if(tempNode.getNodeName().equals("Id"))
	   				table.setId(Integer.parseInt(tempNode.getChildNodes().item(0).getNodeValue(),10));
	   			else if(tempNode.getNodeName().equals("DbTableName"))
	   				table.setEglName(tempNode.getChildNodes().item(0).getNodeValue());
	   			else if(tempNode.getNodeName().equals("OldTableName"))
	   				table.setOldTableName(tempNode.getChildNodes().item(0).getNodeValue());
	   			else if(tempNode.getNodeName().equals("BusinessName"))
	   				table.setCnnName(tempNode.getChildNodes().item(0).getNodeValue());
	   			else if(tempNode.getNodeName().equals("SqlStatement"))
	   				table.setSqlStatement(tempNode.getChildNodes().item(0).getNodeValue());
	   			else if(tempNode.getNodeName().equals("Memo"))
	   				table.setDescrible(tempNode.getChildNodes().item(0).getNodeValue());
	   			else if(tempNode.getNodeName().equals("Alias"))
	   				table.setAlias(tempNode.getChildNodes().item(0).getNodeValue());
	   			else if(tempNode.getNodeName().equals("TabType"))
	   				table.setTabType(Integer.parseInt(tempNode.getChildNodes().item(0).getNodeValue(),10));
	   		}
        }
        // Set even when table is null, so an empty node clears the previous definition and
        // addObjectCache then adds nothing.
        impTable = table;
        return table;
    }
    
    public void addObjectCache(java.util.ArrayList values)
    {
    	//只有普通类型的表才需要导入
    	if(impTable!=null && impTable.getTabType()==0)
    	{
    		values.add(impTable);
    	}
    }

    /**
     * The argument is only type-checked; the id and values written come from impTable.
     */
    public int importFromObject(Object impObject)
    {
    	if(impObject != null && impObject instanceof TableDefine)
    	{
    		try
    		{
	    		TableManager tm = TableManager.getInstance();
	    		tm.setConnection(conn);
	    		
	    		TableDefine existTable = tm.getTableDefineById(impTable.getId());
	    		if(existTable==null)
	    		{
	    			// Mode 0 is passed for an id with no stored row, and 1 for an existing one.
	    			tm.importTable(impTable,0);
	    		}
	    		else
	    		{
	    			// An existing id with a different alias or table name (case-sensitive) is
	    			// rejected with no write: stored id 7 named T1 against imported id 7 named T2
	    			// gives an alert and IMPORT_FAILURE.
	    			if(existTable!=null && (!existTable.getAlias().equals(impTable.getAlias()) || !existTable.getEglName().equals(impTable.getEglName())))
	    			{
	    				addAlertMessage(new StringBuffer("导入数据库表为[ID:").append(impTable.getId()).append(",表名称:").append(impTable.getEglName()).append("(").append(impTable.getCnnName())
	    				.append(")],但当前系统已经存在的表为[ID:").append(existTable.getId()).append(",表名称:").append(existTable.getEglName()).append("(").append(existTable.getCnnName())
	    				.append("]").toString() );
	    				return IMPORT_FAILURE;
	    			}
	    			tm.importTable(impTable,1);
	    		}
    		}
    		catch (Exception ex)
    		{
    			ex.printStackTrace();
    			// Any exception, including one from a null stored alias or name in the comparison
    			// above, becomes an alert carrying the exception text and a failure result.
    			addAlertMessage("数据库表导入失败：" + ex);
    			return IMPORT_FAILURE;
    		}
    		return IMPORT_SUCCESS;
    	}
    	else
    	{
    		addAlertMessage("数据库表导入对象为空或类型错误");
    		return IMPORT_FAILURE;
    	}
    }
}
