/*
 * Converts template class records to and from a small XML form for import and export.
 * getExportXmlString loads a record by numeric key through TemplateClassManager and writes Id,
 * ParentId, Name and Hierarchy elements. getObjectFromXmlNode reads those same child elements back
 * into a TemplateClass, which importFromObject then hands to the manager. Each lookup first gives
 * the manager the conn field, so that connection must be ready before either the export or the
 * import call.
 */
package net.zalrovia.impexp;

import net.zalrovia.eo.TemplateClass;
import net.zalrovia.manager.TemplateClassManager;
import net.sylaria.util.StringTools;

public class TemplateClassBean extends A_ImpExpObject
{
	
	public String getExportXmlString(String id)
	{
    	// If parsing the id or the lookup throws, the exception is printed and whatever was
    	// appended so far is returned.
    	StringBuffer xml = new StringBuffer();
    	try
    	{
    		TemplateClassManager tcm = TemplateClassManager.getInstance();
    		tcm.setConnection(conn);
    		TemplateClass tClass = tcm.getTemplateClassByKey(Integer.parseInt(id));
    		// A missing record yields an empty string rather than an empty TClass element.
    		if(tClass==null)
    			return "";
    		xml.append("<TClass>");
    		xml.append("<Id>").append(tClass.getId()).append("</Id>");
    		xml.append("<ParentId>").append(tClass.getParentId()).append("</ParentId>");
    		xml.append("<Name>").append(StringTools.toXmlString(tClass.getName())).append("</Name>");
    		xml.append("<Hierarchy>").append(tClass.getHierarchy()).append("</Hierarchy>");
    		xml.append("</TClass>");
    	}
    	catch (Exception ex)
    	{
    		ex.printStackTrace();
    	}
		
		return xml.toString();
	}
	
    public Object getObjectFromXmlNode(org.w3c.dom.Node nodeElement)
    {
    	TemplateClass tClass = null;
        org.w3c.dom.NodeList nodes = nodeElement.getChildNodes();
        // A node with no children returns null; otherwise child elements are matched by tag name,
        // and unknown tags are ignored.
        if(nodes.getLength()>0)
        	tClass = new TemplateClass();
        for(int y=0; y<nodes.getLength(); y++)
	   	{
	   		org.w3c.dom.Node tempNode = nodes.item(y);
	   		if( tempNode.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE )
	   		{
	   			// Elements with no child nodes are skipped, so item(0) below always exists and the
	   			// field keeps its TemplateClass default.
	   			if(tempNode.getChildNodes().getLength()==0)
	   				continue;
		   		if(tempNode.getNodeName().equals("Id"))
		   			tClass.setId(Integer.parseInt(tempNode.getChildNodes().item(0).getNodeValue(),10));
		   		else if(tempNode.getNodeName().equals("ParentId"))
		   			tClass.setParentId(Integer.parseInt(tempNode.getChildNodes().item(0).getNodeValue()));
		   		else if(tempNode.getNodeName().equals("Name"))
		   			tClass.setName(tempNode.getChildNodes().item(0).getNodeValue());
		   		else if(tempNode.getNodeName().equals("Hierarchy"))
		   			tClass.setHierarchy(tempNode.getChildNodes().item(0).getNodeValue());
	   		}
	   	}
        return tClass;
    }

    public int importFromObject(Object impObject)
    {
    	if(impObject != null && impObject instanceof TemplateClass)
    	{
    		TemplateClass tClass =(TemplateClass)impObject;
    		TemplateClassManager tcm = TemplateClassManager.getInstance();
    		tcm.setConnection(conn);
    		
    		// The mode passed on is 0 when the key is absent and 1 when it exists; for example, an
    		// Id of 5 with no stored record calls importTemplateClass(tClass,0).
    		TemplateClass existClass = tcm.getTemplateClassByKey(tClass.getId() );
    		if(existClass==null)
    			tcm.importTemplateClass(tClass,0);
    		else
    			tcm.importTemplateClass(tClass,1);
    		
    		// Success is reported without checking what importTemplateClass did.
    		return IMPORT_SUCCESS;
    	}
    	else
    	{
    		// Null or wrongly typed input records an alert and reports failure.
    		addAlertMessage("模板分类导入对象为空或类型错误");
    		return IMPORT_FAILURE;
    	}
    }
}
