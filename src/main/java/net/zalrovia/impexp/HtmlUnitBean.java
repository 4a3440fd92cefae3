/*
 * Converts one HTML unit between its stored form and an XML fragment, for export and import.
 * Export loads the unit by numeric id and writes each field as a child element, base64-encoding
 * the content and index area. Parsing reads those child elements back into a new HtmlUnit, and
 * import then inserts or updates that unit depending on whether its id already exists. Each
 * database path points the shared TemplateManager at the inherited conn before querying.
 */
package net.zalrovia.impexp;

import net.zalrovia.manager.TemplateManager;
import net.zalrovia.templatedefine.eo.HtmlUnit;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HtmlUnitBean extends A_ImpExpObject
{

	public String getExportXmlString(String id)
	{
        StringBuffer xml = new StringBuffer();
        
        // A non-numeric id throws NumberFormatException out of this method.
        int hid = Integer.parseInt(id);
        TemplateManager tm = TemplateManager.getInstance();
        // The manager is obtained through getInstance, so the connection is set on it before each
        // query.
        tm.setConnection(conn);
        HtmlUnit unit = tm.getFullHtmlUnit(hid);
        // An unknown id yields an empty string, not an empty HtmlUnit element.
        if (unit != null)
        {
            xml.append("<Id>").append(id).append("</Id>");
            xml.append("<Class_Id>").append(unit.getClassId()).append("</Class_Id>");
            xml.append("<UnitName>").append(StringTools.toXmlString(unit.getUnitName())).append("</UnitName>");
            xml.append("<Type>").append(unit.getType()).append("</Type>");
            xml.append("<Content>").append(StringTools.base64Encoder(unit.getContent())).append("</Content>");
            // Blank index areas and descriptions are left out, so on import those fields keep the
            // HtmlUnit defaults.
            if(!StringTools.isBlankStr(unit.getIndexArea()))
                xml.append("<IndexArea>").append(StringTools.base64Encoder(unit.getIndexArea())).append("</IndexArea>");
            xml.append("<TokenNumber>").append(unit.getTokenNumber()).append("</TokenNumber>");
            if (!StringTools.isBlankStr(unit.getDescription()))
                xml.append("<Description>").append(StringTools.toXmlString(unit.getDescription())).append("</Description>");
            xml.append("<State>").append(unit.getState()).append("</State>");

            if (xml.length() > 0)
            {
                xml.insert(0, "<HtmlUnit>").append("</HtmlUnit>");
            }   
        }
		return xml.toString();
	}
	
	public Object getObjectFromXmlNode(Node nodeElement)
	{
        HtmlUnit unit = null;
        // The configured save encoding turns the base64-decoded bytes back into text for Content
        // and IndexArea.
        String encoding = Configuration.getInstance().getSaveEncoding();
        
        NodeList nodes = nodeElement.getChildNodes();
        // An element with no child nodes at all makes this method return null.
        if(nodes.getLength()>0)
            unit = new HtmlUnit();
        try
        {         
            for(int i=0;i<nodes.getLength();i++)
            {
                Node tempNode = nodes.item(i);
                // Whitespace text nodes and empty elements such as <Description/> are skipped, and
                // item(0) below is the element's first child node.
                if(tempNode.getNodeType()!=Node.ELEMENT_NODE || tempNode.getChildNodes().getLength()==0)
                    continue;
                
                // Unrecognised element names are ignored, and a repeated element overwrites the
                // earlier value.
                if(tempNode.getNodeName().equals("Id"))
                    unit.setId(Integer.parseInt(tempNode.getChildNodes().item(0).getNodeValue(),10));
                else if(tempNode.getNodeName().equals("Class_Id"))
                    unit.setClassId(Integer.parseInt(tempNode.getChildNodes().item(0).getNodeValue()));
                else if(tempNode.getNodeName().equals("UnitName"))
                    unit.setUnitName(tempNode.getChildNodes().item(0).getNodeValue());
                else if(tempNode.getNodeName().equals("Type"))
                    unit.setType(Integer.parseInt(tempNode.getChildNodes().item(0).getNodeValue(),10));
                else if(tempNode.getNodeName().equals("Content"))
                    unit.setContent(StringTools.base64Decoder(tempNode.getChildNodes().item(0).getNodeValue(),encoding));
                else if(tempNode.getNodeName().equals("IndexArea"))
                    unit.setIndexArea(StringTools.base64Decoder(tempNode.getChildNodes().item(0).getNodeValue(),encoding));                    
                else if(tempNode.getNodeName().equals("TokenNumber"))
                    unit.setTokenNumber(Integer.parseInt(tempNode.getChildNodes().item(0).getNodeValue()));
                else if(tempNode.getNodeName().equals("Description"))
                    unit.setDescription(tempNode.getChildNodes().item(0).getNodeValue());
                else if(tempNode.getNodeName().equals("State"))
                    unit.setState(Integer.parseInt(tempNode.getChildNodes().item(0).getNodeValue()));
             }
            return unit;
        }
        catch(Exception ex)
        {
            // If any value fails to parse, the unit is still returned with only the fields read
            // before the failing element.
            ex.printStackTrace();
        }
		return unit;
	}
	
	public int importFromObject(Object impObject)
	{
        // Null or non-HtmlUnit input records an alert and returns IMPORT_FAILURE before any
        // database access.
        if (impObject==null || !(impObject instanceof HtmlUnit))
        {
            super.addAlertMessage("HTML数据列表单元导入对象为空或类型错误");
            return IMPORT_FAILURE;
        }
        HtmlUnit unit = (HtmlUnit)impObject;
        TemplateManager tm = TemplateManager.getInstance();
        tm.setConnection(conn);
        // Looking up the incoming id decides the mode. For example, an exported unit with Id 7 is
        // updated if unit 7 exists and inserted otherwise.
        HtmlUnit _unit = tm.getHtmlUnit(unit.getId());
        // import mode: 0 inserts a new unit, 1 updates an existing one
        if (_unit == null)
        {
            tm.importHtmlUnit(unit,0);
        }
        else
        {
            tm.importHtmlUnit(unit,1);
        }
		// IMPORT_SUCCESS is returned whenever importHtmlUnit returns normally, since its result is
		// not read.
		return IMPORT_SUCCESS;
	}
}
