/*
 * Converts one HtmlUnitClass record to and from an XML fragment, and writes imported records back
 * through HtmlUnitClassManager. Export and import both hand the inherited connection to the
 * manager instance before looking the record up by id. getObjectFromXmlNode turns an HClass
 * element's children back into an object that importFromObject can accept.
 */
package net.zalrovia.impexp;

import net.zalrovia.eo.HtmlUnitClass;
import net.zalrovia.manager.HtmlUnitClassManager;
import net.sylaria.util.StringTools;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HtmlUnitClassBean extends A_ImpExpObject
{
    /**
     * Returns an empty string when the id does not parse, when no record matches, or when any step
     * throws, because the exception is only printed.
     */
    public String getExportXmlString(String id)
	{
        StringBuffer xml = new StringBuffer();
        try
        {
            HtmlUnitClassManager hcm = HtmlUnitClassManager.getInstance();
            // The manager is a shared instance, so the connection has to be set before each
            // lookup.
            hcm.setConnection(conn);

            HtmlUnitClass hClass = hcm.getHtmlUnitClassByKey(Integer.parseInt(id));

            if(hClass!=null)
            {
                xml.append("<Id>").append(hClass.getId()).append("</Id>");
                xml.append("<ParentId>").append(hClass.getParentId()).append("</ParentId>");
                xml.append("<Type>").append(hClass.getType()).append("</Type>");
                // Only Name passes through toXmlString; the other values are appended as they are.
                xml.append("<Name>").append(StringTools.toXmlString(hClass.getName())).append("</Name>");
                xml.append("<Hierarchy>").append(hClass.getHierarchy()).append("</Hierarchy>");
                if (xml.length() > 0)
                {
                    xml.insert(0, "<HClass>").append("</HClass>");
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
		return xml.toString();
	}
	
	public Object getObjectFromXmlNode(Node nodeElement)
	{
        // Stays null when the node has no children, so callers can receive null.
        HtmlUnitClass hClass = null;
        NodeList nodes = nodeElement.getChildNodes();
        if(nodes.getLength()>0)
            hClass = new HtmlUnitClass();
         
        for(int i=0;i<nodes.getLength();i++)
        {
            Node tempNode = nodes.item(i);
            // Skips text nodes such as whitespace, and skips empty elements; only each element's
            // first child value is read, and unknown tag names are ignored.
            if(tempNode.getNodeType()!=Node.ELEMENT_NODE || tempNode.getChildNodes().getLength()==0)
                continue;
                                    
            if(tempNode.getNodeName().equals("Id"))
                hClass.setId(Integer.parseInt(tempNode.getChildNodes().item(0).getNodeValue(),10));
            else if(tempNode.getNodeName().equals("ParentId"))
                hClass.setParentId(Integer.parseInt(tempNode.getChildNodes().item(0).getNodeValue()));
            else if(tempNode.getNodeName().equals("Type"))
                hClass.setType((tempNode.getChildNodes().item(0).getNodeValue()));
            else if(tempNode.getNodeName().equals("Name"))
                hClass.setName(tempNode.getChildNodes().item(0).getNodeValue());
            else if(tempNode.getNodeName().equals("Hierarchy"))
                hClass.setHierarchy(tempNode.getChildNodes().item(0).getNodeValue());
		}  
        return hClass;
	}
	
	public int importFromObject(Object impObject)
	{
        if (impObject==null || !(impObject instanceof HtmlUnitClass))
        {
            super.addAlertMessage("模板分类导入对象为空或类型错误");
            return IMPORT_FAILURE;
        }
        HtmlUnitClass hClass = (HtmlUnitClass)impObject;
        HtmlUnitClassManager hcm = HtmlUnitClassManager.getInstance();
        hcm.setConnection(conn);
        // Whether a record with the same id already exists decides between update and insert.
        HtmlUnitClass _hClass = hcm.getHtmlUnitClassByKey(hClass.getId());
        // import mode: 0 inserts a new class, 1 updates an existing one
        if (_hClass == null)
        {
            hcm.importHtmlUnitClass(hClass,0);
        }
        else
        {
            hcm.importHtmlUnitClass(hClass,1);
        }
		return IMPORT_SUCCESS;
	}
}
