/*
 * Exports one template, with its fields, actions, field permission and query assistant, as a
 * single XML string, and imports that XML back. getObjectFromXmlNode parses the XML into a
 * TemplateContainer, and importFromObject writes that container to the database through the shared
 * connection conn. Records are written as child elements with single-letter tags, and the readers
 * match on the same letters, so the writer and reader for each record must change together. Long
 * text bodies travel base64-encoded, and short strings go through toXmlString. On import, fields
 * and actions are synced by id: ids already stored are updated, new ones are inserted and stored
 * ones missing from the XML are deleted.
 */
package net.zalrovia.impexp;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;

import net.zalrovia.eo.QueryAssisBean;
import net.zalrovia.eo.Template;
import net.zalrovia.eo.TemplateActionBean;
import net.zalrovia.eo.TemplateField;
import net.zalrovia.manager.AssistantManager;
import net.zalrovia.manager.TemplateManager;
import net.zalrovia.templatedefine.manager.TemplateDefineManager;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Uses conn, addAlertMessage, IMPORT_SUCCESS and IMPORT_FAILURE without declaring them, so they
 * come from A_ImpExpObject.
 */
public class TemplateBean extends A_ImpExpObject{
	
	public TemplateBean(){		
	}
	
	/**
	 * Builds the export XML in this order: template elements, TemplateFields, TemplateAction,
	 * Permission, then QueryAssis. Each manager is bound to conn before it is queried.
	 * getObjectFromXmlNode reads the same layout back.
	 */
	public String getExportXmlString(String id){				
		StringBuffer xml = new StringBuffer();
		// A non-numeric id throws NumberFormatException here, which is not caught.
		int tid = Integer.parseInt(id);
		TemplateManager tm = TemplateManager.getInstance();
		tm.setConnection(conn);
		// Returns an empty string when no template has this id. The field, action, permission and
		// assistant sections are still looked up and appended after it.
		String tempXml = getTemplateContent(tm,tid);
		xml.append(tempXml);		
		TemplateField[] fields = tm.getFullTempFieldsByTempId(tid);
		if (fields != null){
			xml.append("<TemplateFields>");
			for (int i=0; i<fields.length; i++){
				xml.append("<TemplateField>");
				xml.append("<A>").append(fields[i].getTemp_Id()).append("</A>");
				xml.append("<B>").append(fields[i].getId()).append("</B>");
				xml.append("<C>").append(fields[i].getField_Id()).append("</C>");
				xml.append("<D>").append(fields[i].getAddField_Id()).append("</D>");
				xml.append("<E>").append(StringTools.toXmlString(fields[i].getDisChinaName())).append("</E>");
				// Blank optional values get no element at all. On import the missing tag never
				// reaches its branch, so that setter is not called.
				if (!StringTools.isBlankStr(fields[i].getFormCtrlType())){
					xml.append("<F>").append(StringTools.toXmlString(fields[i].getFormCtrlType())).append("</F>");
				}
				xml.append("<G>").append(StringTools.toXmlString(fields[i].getFormCtrlName())).append("</G>");
				xml.append("<H>").append(StringTools.toXmlString(fields[i].getFieldAlias())).append("</H>");
				if (!StringTools.isBlankStr(fields[i].getAddFieldAlias())){
					xml.append("<I>").append(StringTools.toXmlString(fields[i].getAddFieldAlias())).append("</I>");
				}
				xml.append("<J>").append(fields[i].getUseMethod()).append("</J>");
				if (!StringTools.isBlankStr(fields[i].getOperator())){
					xml.append("<K>").append(StringTools.toXmlString(fields[i].getOperator())).append("</K>");
				}					
				xml.append("<L>").append(fields[i].getIsMustInput()).append("</L>");
				xml.append("<M>").append(fields[i].getIsParameter()).append("</M>");
				xml.append("<N>").append(fields[i].getCodeItem()).append("</N>");
				if (!StringTools.isBlankStr(fields[i].getAssisAlias())){
					xml.append("<O>").append(StringTools.toXmlString(fields[i].getAssisAlias())).append("</O>");
				}					
				if (!StringTools.isBlankStr(fields[i].getDisplayStyle())){
					xml.append("<P>").append(StringTools.toXmlString(fields[i].getDisplayStyle())).append("</P>");
				}					
				if (!StringTools.isBlankStr(fields[i].getExample())){
					xml.append("<Q>").append(StringTools.toXmlString(fields[i].getExample())).append("</Q>");
				}					
				if (!StringTools.isBlankStr(fields[i].getRoleId())){
					xml.append("<R>").append(StringTools.toXmlString(fields[i].getRoleId())).append("</R>");
				}					
				if (!StringTools.isBlankStr(fields[i].getPrintCell())){
					xml.append("<S>").append(StringTools.toXmlString(fields[i].getPrintCell())).append("</S>");
				}									
				xml.append("<T>").append(fields[i].getDisplayOrder()).append("</T>");
				xml.append("</TemplateField>");												
			}
			xml.append("</TemplateFields>");
		}
		TemplateActionBean[] actions = tm.getTemplateActionBean(tid,true);
		if (actions != null){
			xml.append("<TemplateAction>");
			for (int i=0; i<actions.length; i++){
				xml.append("<Action>");
				xml.append("<Temp_Id>").append(actions[i].getTemp_Id()).append("</Temp_Id>");
				xml.append("<Id>").append(actions[i].getId()).append("</Id>");
				xml.append("<Action_Type>").append(actions[i].getActionType()).append("</Action_Type>");
				xml.append("<Class>").append(StringTools.toXmlString(actions[i].getActionClass())).append("</Class>");
				xml.append("</Action>");				
			}
			xml.append("</TemplateAction>");
		}
		// A failure while reading the permission is only printed, and the export goes on without a
		// Permission element.
		try{
			TemplateDefineManager	tdm = TemplateDefineManager.getInstance();
			tdm.setConnection(conn);
			String permission = tdm.getTemplateFieldPermission(tid);
			if (permission != null && !permission.equals("")){
				xml.append("<Permission>");
				// The permission text is base64-encoded, so any characters it holds cannot break
				// the surrounding XML.
				xml.append(StringTools.base64Encoder(permission));
				xml.append("</Permission>");
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		AssistantManager asm= AssistantManager.getInstance();
		asm.setConnection(conn);
		QueryAssisBean aBean = asm.getQueryAssistantByTemplate(tid);
		if (aBean != null){
			// id and name are written as plain attribute text, while desc is base64-encoded. The
			// reader decodes desc with the configured save encoding.
			xml.append("<QueryAssis id=\"").append(aBean.getId());
			xml.append("\" name=\"").append(aBean.getAssisName()).append("\"");
			xml.append(" desc=\"").append(StringTools.base64Encoder(aBean.getDescription())).append("\">");
			// Each item string is copied into its own Item element as it stands. importFromObject
			// later parses every item as a comma-separated list of six literal values.
			ArrayList items = asm.getCustomTempQuery1(aBean.getId());
			for(int i=0; i<items.size(); i++){
				xml.append("<Item>");
				xml.append(items.get(i));
				xml.append("</Item>");
			}
			xml.append("</QueryAssis>");
		}
		// Wraps the result in a Template root only when something was appended, so an export that
		// finds nothing returns an empty string.
		if(xml.length()>0){
			xml.insert(0,"<Template>").append("</Template>");
		}
		return xml.toString();
	}
	
	/**
	 * Writes the template's scalar columns as tags A through W with no root element;
	 * getExportXmlString adds the root. Tags E, G and R are always base64-encoded, even when the
	 * value is empty. Tags F, H, I, K, M and P are base64-encoded only when their value is not
	 * blank.
	 */
	private String getTemplateContent(TemplateManager tm,int id){
		StringBuffer xml = new StringBuffer();		
		Template template = tm.getFullTemplateByKey(id);		
		if (template == null) return "";				
		xml.append("<A>").append(template.getTemp_Id()).append("</A>");
		xml.append("<B>").append(template.getClass_Id()).append("</B>");
		xml.append("<C>").append(StringTools.toXmlString(template.getTemplateName())).append("</C>");
		xml.append("<D>").append(template.getAccessMethod()).append("</D>");
		//////////////////////Html///////////////////////
		xml.append("<E>").append(StringTools.base64Encoder(template.getHtmlContent())).append("</E>");
		if (!StringTools.isBlankStr(template.getDataRetrRule())){
			xml.append("<F>").append(StringTools.base64Encoder(template.getDataRetrRule())).append("</F>");			
		}
		xml.append("<G>").append(StringTools.base64Encoder(template.getComponentDefine())).append("</G>");
		if (!StringTools.isBlankStr(template.getVariableDefine())){
			xml.append("<H>").append(StringTools.base64Encoder(template.getVariableDefine())).append("</H>");			
		}
		if (!StringTools.isBlankStr(template.getInputParameter())){
			xml.append("<I>").append(StringTools.base64Encoder(template.getInputParameter())).append("</I>");			
		}		
		xml.append("<J>").append(template.getCacheTime()).append("</J>");
		if (!StringTools.isBlankStr(template.getAccessCondition())){
			xml.append("<K>").append(StringTools.base64Encoder(template.getAccessCondition())).append("</K>");			
		}
		xml.append("<L>").append(template.getStatus()).append("</L>");
		if (!StringTools.isBlankStr(template.getAddDataRetrRule())){
			xml.append("<M>").append(StringTools.base64Encoder(template.getAddDataRetrRule())).append("</M>");			 
		}
		xml.append("<N>").append(template.getIsEntrance()).append("</N>");
		if (!StringTools.isBlankStr(template.getSubmitTarget())){
			xml.append("<O>").append(StringTools.toXmlString((template.getSubmitTarget()))).append("</O>");			
		}
		if (!StringTools.isBlankStr(template.getFormular())){
			xml.append("<P>").append(StringTools.base64Encoder((template.getFormular()))).append("</P>");			
		}
		xml.append("<Q>").append(template.getItemTypePosition()).append("</Q>");
		xml.append("<R>").append(StringTools.base64Encoder((template.getCompileContent()))).append("</R>");
		if (!StringTools.isBlankStr(template.getRoleId())){
			xml.append("<S>").append(StringTools.toXmlString((template.getRoleId()))).append("</S>");			
		}
		if (!StringTools.isBlankStr(template.getRowRight())){
			xml.append("<T>").append(StringTools.toXmlString((template.getRowRight()))).append("</T>");			
		}
		if (!StringTools.isBlankStr(template.getAppName())){
			xml.append("<U>").append(StringTools.toXmlString((template.getAppName()))).append("</U>");			
		}
		xml.append("<V>").append(template.getIsNeedLogin()).append("</V>");
		// The boolean is written as 1 or 0. The reader treats the text "1" as true and any other
		// text as false.
		xml.append("<W>").append((template.isDataBinding())?"1":"0").append("</W>");
		return xml.toString();
	}
										
	/**
	 * Turns one exported Template element into a TemplateContainer. It returns null when the node
	 * has no children, or when any exception occurs while parsing, for example a number tag
	 * holding non-numeric text.
	 */
	public Object getObjectFromXmlNode(org.w3c.dom.Node nodeElement){
		TemplateContainer container = null;
		// Most base64 tags are decoded with this configured save encoding. E and R use the
		// one-argument decoder overload instead.
		String encoding = Configuration.getInstance().getSaveEncoding();		
		NodeList els = nodeElement.getChildNodes();
		if (els.getLength() > 0){						
			container = new TemplateContainer();		
			try{
				Template template = new Template();
				for (int x=0; x<els.getLength(); x++){				
					Node itemNode = els.item(x);
					if (itemNode.getNodeType() == Node.ELEMENT_NODE){
						// Skips elements with no children. An element written empty, such as a
						// blank name in C, leaves that property unset rather than set to an empty
						// string.
						if (itemNode.getChildNodes().getLength() == 0) continue;												
						if (itemNode.getNodeName().equals("A")){
							template.setTemp_Id(Integer.parseInt(itemNode.getChildNodes().item(0).getNodeValue(),10));
						}else if (itemNode.getNodeName().equals("B")){
							template.setClass_Id(Integer.parseInt(itemNode.getChildNodes().item(0).getNodeValue(),10));
						}else if (itemNode.getNodeName().equals("C")){
							template.setTemplateName(itemNode.getChildNodes().item(0).getNodeValue());
						}else if (itemNode.getNodeName().equals("D")){
							template.setAccessMethod(itemNode.getChildNodes().item(0).getNodeValue());
						}else if (itemNode.getNodeName().equals("E")){
							template.setHtmlContent(StringTools.base64Decoder(itemNode.getChildNodes().item(0).getNodeValue()));
						}else if (itemNode.getNodeName().equals("F")){
							template.setDataRetrRule(StringTools.base64Decoder(itemNode.getChildNodes().item(0).getNodeValue(),encoding));							
						}else if (itemNode.getNodeName().equals("G")){								
							template.setComponentDefine(StringTools.base64Decoder(itemNode.getChildNodes().item(0).getNodeValue(),encoding));
						}else if (itemNode.getNodeName().equals("H")){								
							template.setVariableDefine(StringTools.base64Decoder(itemNode.getChildNodes().item(0).getNodeValue(),encoding));							
						}else if (itemNode.getNodeName().equals("I")){
							template.setInputParameter(StringTools.base64Decoder(itemNode.getChildNodes().item(0).getNodeValue(),encoding));
						}else if (itemNode.getNodeName().equals("J")){
							template.setCacheTime(Integer.parseInt(itemNode.getChildNodes().item(0).getNodeValue(),10));
						}else if (itemNode.getNodeName().equals("K")){	
							template.setAccessCondition(StringTools.base64Decoder(itemNode.getChildNodes().item(0).getNodeValue(),encoding));
						}else if (itemNode.getNodeName().equals("L")){
							template.setStatus(Integer.parseInt(itemNode.getChildNodes().item(0).getNodeValue(),10));
						}else if (itemNode.getNodeName().equals("M")){								
							template.setAddDataRetrRule(StringTools.base64Decoder(itemNode.getChildNodes().item(0).getNodeValue(),encoding));							
						}else if (itemNode.getNodeName().equals("N")){
							template.setIsEntrance(Integer.parseInt(itemNode.getChildNodes().item(0).getNodeValue(),10));
						}else if (itemNode.getNodeName().equals("O")){								
							template.setSubmitTarget(itemNode.getChildNodes().item(0).getNodeValue());
						}else if (itemNode.getNodeName().equals("P")){
							template.setFormular(StringTools.base64Decoder(itemNode.getChildNodes().item(0).getNodeValue(),encoding));
						}else if (itemNode.getNodeName().equals("Q")){								
							template.setItemTypePosition(Integer.parseInt(itemNode.getChildNodes().item(0).getNodeValue(),10));
						}else if (itemNode.getNodeName().equals("R")){								
							template.setCompileContent(StringTools.base64Decoder(itemNode.getChildNodes().item(0).getNodeValue()));
						}else if (itemNode.getNodeName().equals("S")){
							template.setRoleId(itemNode.getChildNodes().item(0).getNodeValue());
						}else if (itemNode.getNodeName().equals("T")){
							template.setRowRight(itemNode.getChildNodes().item(0).getNodeValue());
						}else if (itemNode.getNodeName().equals("U")){
							template.setAppName(itemNode.getChildNodes().item(0).getNodeValue());
						}else if (itemNode.getNodeName().equals("V")){	
							template.setIsNeedLogin(Integer.parseInt(itemNode.getChildNodes().item(0).getNodeValue(),10));
						}else if (itemNode.getNodeName().equals("W")){
							// Any text other than "1" sets data binding to false.
							template.setDataBinding(itemNode.getChildNodes().item(0).getNodeValue().equals("1"));
						}else if(itemNode.getNodeName().equals("TemplateFields")){							
							TemplateField[] templateFields = readTemplateFieldFromXmlNode(itemNode);
							// A null result leaves templateFields null, so importFromObject skips
							// the field lists entirely.
							if (templateFields != null) container.templateFields = templateFields;
						}else if (itemNode.getNodeName().equals("TemplateAction")){							
							TemplateActionBean[] templateActions = readTemplateActionBeanFromXmlNode(itemNode);
							if (templateActions != null) container.templateActions = templateActions;
						}else if (itemNode.getNodeName().equals("Permission")){
							String _permission = itemNode.getChildNodes().item(0).getNodeValue();
							// A blank permission leaves container.permission null.
							if (_permission != null && !_permission.trim().equals("")){
								container.permission = StringTools.base64Decoder(_permission,encoding);
							}
						}else if (itemNode.getNodeName().equals("QueryAssis")){
							Element el = (Element)itemNode;
							String id = el.getAttribute("id");
							String name = el.getAttribute("name");
							String desc= el.getAttribute("desc");
							container.queryAssisBean = new QueryAssisBean();
							container.queryAssisBean.setId(Integer.parseInt(id));
							container.queryAssisBean.setAssisName(name);
							// The assistant's template id is copied from whatever A has set so
							// far. The export writes A before QueryAssis, and this order is needed
							// for the id to be filled.
							container.queryAssisBean.setTempId(template.getTemp_Id());
							container.queryAssisBean.setDescription(StringTools.base64Decoder(desc,encoding));
							container.queryAssisItems = readQueryAssisItems(itemNode);
						}
						// Runs after each element child, so container.template is set as soon as
						// any element is seen. The same Template object is reused each time.
						container.template = template;
					}	
				}				
				
			}catch(Exception ex){
				ex.printStackTrace();
				container = null;
			}						
		}
		return container;
	}
	
	/**
	 * Returns null when the node has no children. Otherwise it returns one TemplateField per child
	 * node, each filled from that child's lettered elements.
	 */
	private TemplateField[] readTemplateFieldFromXmlNode(Node nodeElement){					
		NodeList els = nodeElement.getChildNodes();
		if (els.getLength() == 0){
			return null;
		}
		TemplateField[] fields = new TemplateField[els.getLength()];
		for (int i=0; i<els.getLength(); i++){
			NodeList fieldItems = els.item(i).getChildNodes();
			fields[i] = new TemplateField();
			for (int j=0; j<fieldItems.getLength(); j++){				
				Node itemNode = fieldItems.item(j);
				if (itemNode.getNodeType() == Node.ELEMENT_NODE){
					if (itemNode.getChildNodes().getLength() == 0) continue;
					if (itemNode.getNodeName().equals("A")){
						fields[i].setTemp_Id(Integer.parseInt(itemNode.getChildNodes().item(0).getNodeValue(),10));
					}else if (itemNode.getNodeName().equals("B")){
						fields[i].setId(Integer.parseInt(itemNode.getChildNodes().item(0).getNodeValue(),10));
					}else if (itemNode.getNodeName().equals("C")){
						fields[i].setField_Id(Integer.parseInt(itemNode.getChildNodes().item(0).getNodeValue(),10));
					}else if (itemNode.getNodeName().equals("D")){
						fields[i].setAddField_Id(Integer.parseInt(itemNode.getChildNodes().item(0).getNodeValue(),10));
					}else if (itemNode.getNodeName().equals("E")){
						fields[i].setDisChinaName(itemNode.getChildNodes().item(0).getNodeValue());
					}else if (itemNode.getNodeName().equals("F")){
						fields[i].setFormCtrlType(itemNode.getChildNodes().item(0).getNodeValue());
					}else if (itemNode.getNodeName().equals("G")){								
						fields[i].setFormCtrlName(itemNode.getChildNodes().item(0).getNodeValue());							
					}else if (itemNode.getNodeName().equals("H")){								
						fields[i].setFieldAlias(itemNode.getChildNodes().item(0).getNodeValue());
					}else if (itemNode.getNodeName().equals("I")){
						fields[i].setAddFieldAlias(itemNode.getChildNodes().item(0).getNodeValue());
					}else if (itemNode.getNodeName().equals("J")){
						// Only the first character of the text is kept as the use method.
						fields[i].setUseMethod(itemNode.getChildNodes().item(0).getNodeValue().charAt(0));
					}else if (itemNode.getNodeName().equals("K")){	
						fields[i].setOperator(itemNode.getChildNodes().item(0).getNodeValue());
					}else if (itemNode.getNodeName().equals("L")){
						fields[i].setIsMustInput(Integer.parseInt(itemNode.getChildNodes().item(0).getNodeValue(),10));
					}else if (itemNode.getNodeName().equals("M")){								
						fields[i].setIsParameter(Integer.parseInt(itemNode.getChildNodes().item(0).getNodeValue(),10));
					}else if (itemNode.getNodeName().equals("N")){
						// Tag N carries the value written from getCodeItem and is stored through
						// setIsCodeItem.
						fields[i].setIsCodeItem(Integer.parseInt(itemNode.getChildNodes().item(0).getNodeValue(),10));
					}else if (itemNode.getNodeName().equals("O")){								
						fields[i].setAssisAlias(itemNode.getChildNodes().item(0).getNodeValue());
					}else if (itemNode.getNodeName().equals("P")){
						fields[i].setDisplayStyle(itemNode.getChildNodes().item(0).getNodeValue());
					}else if (itemNode.getNodeName().equals("Q")){
						fields[i].setExample(itemNode.getChildNodes().item(0).getNodeValue());							
					}else if (itemNode.getNodeName().equals("R")){							
						fields[i].setRoleId(itemNode.getChildNodes().item(0).getNodeValue());
					}else if (itemNode.getNodeName().equals("S")){								
						fields[i].setPrintCell(itemNode.getChildNodes().item(0).getNodeValue());
					}else if (itemNode.getNodeName().equals("T")){								
						fields[i].setDisplayOrder(Integer.parseInt(itemNode.getChildNodes().item(0).getNodeValue(),10));
					}										
				}
			}
		}
		return fields;					
	}
	
	/**
	 * Collects the text of the first child of every Item element, in document order. Returns null
	 * when the QueryAssis element has no children.
	 */
	private ArrayList readQueryAssisItems(Node nodeElement){					
		ArrayList list = new ArrayList();
		NodeList els = nodeElement.getChildNodes();
		if (els.getLength() == 0){
			return null;
		}		
		for (int i=0; i<els.getLength(); i++){
			NodeList fieldItems = els.item(i).getChildNodes();
			Node itemNode = fieldItems.item(0);										
			list.add(itemNode.getNodeValue());
		}
		return list;					
	}
	
	/**
	 * Same layout as the field reader, but the actions use named tags Temp_Id, Id, Action_Type and
	 * Class instead of letters.
	 */
	private TemplateActionBean[] readTemplateActionBeanFromXmlNode(Node nodeElement){					
		NodeList els = nodeElement.getChildNodes();
		if (els.getLength() == 0){
			return null;
		}
		TemplateActionBean[] actions = new TemplateActionBean[els.getLength()];
		for (int i=0; i<els.getLength(); i++){
			NodeList fieldItems = els.item(i).getChildNodes();
			actions[i] = new TemplateActionBean();
			for (int j=0; j<fieldItems.getLength(); j++){				
				Node itemNode = fieldItems.item(j);
				if (itemNode.getNodeType() == Node.ELEMENT_NODE){
					if (itemNode.getChildNodes().getLength() == 0) continue;
					if (itemNode.getNodeName().equals("Temp_Id")){
						actions[i].setTemp_Id(Integer.parseInt(itemNode.getChildNodes().item(0).getNodeValue(),10));
					}else if (itemNode.getNodeName().equals("Id")){
						actions[i].setId(Integer.parseInt(itemNode.getChildNodes().item(0).getNodeValue(),10));
					}else if (itemNode.getNodeName().equals("Action_Type")){
						actions[i].setActionType(Integer.parseInt(itemNode.getChildNodes().item(0).getNodeValue(),10));
					}else if (itemNode.getNodeName().equals("Class")){
						actions[i].setActionClass(itemNode.getChildNodes().item(0).getNodeValue());													
					}										
				}
			}
		}
		return actions;					
	}

	/**
	 * Writes a parsed container in four stages: template and fields, actions, permission, then
	 * query assistant. Field and action failures only add an alert, and a permission failure is
	 * only printed. Only a failure in the query-assistant stage returns IMPORT_FAILURE.
	 */
	public int importFromObject(Object impObject){
		if (impObject != null && impObject instanceof TemplateContainer){
			TemplateContainer container = (TemplateContainer)impObject;
			TemplateManager tm = TemplateManager.getInstance();
			tm.setConnection(conn);
			tm.importTemplate(container.template);
			TemplateField[] templateFields = container.templateFields;
			// Maps the ids of fields already stored for this template. Keys are the decimal text
			// of each id, so incoming ids are turned into strings before the lookup.
			HashMap eIds = tm.getExistFieldIdByTemplate(container.template.getTemp_Id());
			ArrayList addField = new ArrayList();
			ArrayList modField = new ArrayList();
			if (templateFields != null){				
				for (int j=0; j<templateFields.length; j++){
					// For example, if fields 1, 2 and 3 are stored and the XML holds 2 and 4, then
					// 2 goes to modField, 4 goes to addField, and 1 and 3 stay in eIds for
					// deletion.
					String id = new StringBuffer(String.valueOf(templateFields[j].getId())).toString();
					if (eIds.containsKey(id)){
						modField.add(templateFields[j]);
						// Removing a matched id leaves eIds holding only the stored fields the XML
						// no longer contains.
						eIds.remove(id);
					}else{
						addField.add(templateFields[j]);
					}
				}
			}
			try{
				if (addField.size() > 0){
					// New fields are passed with flag 0 and matched fields with flag 1.
					tm.importTemplateFields(addField,0);
				}
				if (modField.size() > 0){
					tm.importTemplateFields(modField,1);
				}
				// Deletes the stored fields left over after matching, keyed by the same id
				// strings.
				if (eIds.size() > 0){ 
					tm.deleteTemplateFields(container.template.getTemp_Id(),eIds);
				}
			}catch(Exception ex){
				ex.printStackTrace();
				addAlertMessage(ex.getMessage());
			}
			// Actions are synced the same way as fields: matched ids are updated, unmatched ones
			// inserted, and leftovers deleted.
			HashMap aIds = tm.getExistActionIdByTemplate(container.template.getTemp_Id());
			TemplateActionBean[] templateActions = container.templateActions;
			ArrayList addAction = new ArrayList();
			ArrayList modAction = new ArrayList();
			if (templateActions != null){				
				for (int j=0; j<templateActions.length; j++){
					String id = new StringBuffer(String.valueOf(templateActions[j].getId())).toString();
					if (aIds.containsKey(id)){
						modAction.add(templateActions[j]);
						aIds.remove(id);
					}else{
						addAction.add(templateActions[j]);
					}
				}
			}
			try{
				if (addAction.size() > 0){
					tm.importTemplateActions(addAction,0);
				}
				if (modAction.size() > 0){
					tm.importTemplateActions(modAction,1);
				}
				if (aIds.size() > 0){ 
					tm.deleteTemplateActions(container.template.getTemp_Id(),aIds);
				}				
			}catch(Exception ex){
				ex.printStackTrace();
				addAlertMessage(ex.getMessage());
			}
			try{
				TemplateDefineManager	tdm = TemplateDefineManager.getInstance();
				tdm.setConnection(conn);
				// The permission is saved even when the container's permission is null. A failure
				// is only printed.
				tdm.saveFieldPermission(container.template.getTemp_Id(),container.permission);
			}catch(Exception ex){
				ex.printStackTrace();
			}
			try{												
				AssistantManager asm= AssistantManager.getInstance();
				asm.setConnection(conn);
				// Any assistant already stored for the template is deleted first. The second
				// argument is true when the imported XML carries no assistant.
				QueryAssisBean aBean = asm.getQueryAssistantByTemplate(container.template.getTemp_Id());
				if (aBean != null){					
					asm.deleteQueryAssistant(aBean.getId(),(container.queryAssisBean == null));
				}
				if (container.queryAssisBean != null){
					// Chooses between modify and insert based on whether an assistant existed
					// before the delete above.
					if (aBean != null){
						asm.modifyQueryAssistant(container.queryAssisBean);
					}else{
						asm.insertQueryAssistant(container.queryAssisBean);
					}
					if (container.queryAssisItems != null){
						// Every item is bound to this single six-parameter insert and added to one
						// batch.
						PreparedStatement smtx = conn.prepareStatement("Insert into QueryAssisInput_sys(Id,SeqId,Temp_Id,TemplateField_Id,List_Id,ListField_Id) values(?,?,?,?,?,?)");
						for (int i=0; i<container.queryAssisItems.size(); i++){
							String item = String.valueOf(container.queryAssisItems.get(i));
							ArrayList values = parseValueList(item);
							// An item that does not parse to exactly six values aborts the whole
							// batch and fails the import.
							if (values.size() != 6){
								throw new SQLException("Invalid value list: " + item);
							}
							for (int k=0; k<values.size(); k++){
								Object v = values.get(k);
								if (v == null){
									// A literal null in the list is bound as a typed SQL NULL. All
									// other values are bound as a String or a BigDecimal.
									smtx.setNull(k + 1, Types.VARCHAR);
								}else{
									smtx.setObject(k + 1, v);
								}
							}
							smtx.addBatch();							
						}
						// All item rows are sent in one batch after every item has parsed.
						smtx.executeBatch();
					}
				}													
			}catch(Exception ex){
				ex.printStackTrace();
				addAlertMessage(ex.getMessage());
				return IMPORT_FAILURE;
			}
			return IMPORT_SUCCESS;
		}else{
			// Reached when the argument is null or is not a TemplateContainer.
			addAlertMessage("模板导入对象为空或类型错误");
		}
		return IMPORT_FAILURE;
	}
	
	/**
	 * Parses a comma-separated list of SQL-style literals. Quoted strings become String, the bare
	 * word null becomes a null entry, and anything else becomes a BigDecimal. For example, " 7,
	 * 'O''Neil' , NULL,2.5" yields 7, "O'Neil", null and 2.5. Empty input, an empty entry such as
	 * the one after a trailing comma, an unclosed quote or a non-number all throw SQLException.
	 */
	private static ArrayList parseValueList(String values) throws SQLException{
		ArrayList list = new ArrayList();
		int i = 0, n = values.length();
		while (true){
			while (i < n && Character.isWhitespace(values.charAt(i))) i++;
			// A value that starts with a quote is read up to its closing quote, so commas inside
			// it are kept as text.
			if (i < n && values.charAt(i) == '\''){
				StringBuffer sb = new StringBuffer();
				i++;
				while (true){
					if (i >= n) throw new SQLException("Invalid value list: " + values);
					char c = values.charAt(i++);
					if (c == '\''){
						// Two quotes in a row stand for one literal quote, and the string
						// continues. A single quote ends the string.
						if (i < n && values.charAt(i) == '\''){
							sb.append('\'');
							i++;
						}else{
							break;
						}
					}else{
						sb.append(c);
					}
				}
				list.add(sb.toString());
				while (i < n && Character.isWhitespace(values.charAt(i))) i++;
			}else{
				// An unquoted value runs up to the next comma or the end and is then trimmed.
				int start = i;
				while (i < n && values.charAt(i) != ',') i++;
				String token = values.substring(start, i).trim();
				if (token.equalsIgnoreCase("null")){
					list.add(null);
				}else{
					try{
						// BigDecimal keeps the exact digits. An empty token such as "" throws
						// NumberFormatException, which is turned into SQLException.
						list.add(new BigDecimal(token));
					}catch(NumberFormatException ex){
						throw new SQLException("Invalid value list: " + values);
					}
				}
			}
			// Ending right after a value finishes the list. Ending right after a comma does not
			// reach here, because the loop first tries to parse the empty token that follows.
			if (i >= n) break;
			if (values.charAt(i) != ',') throw new SQLException("Invalid value list: " + values);
			i++;
		}
		return list;
	}
	
	/**
	 * Carries the parsed pieces from getObjectFromXmlNode to importFromObject, which reads these
	 * package-private fields directly. Any field left null is skipped or cleared by the import. It
	 * is an inner class, so each instance is created from a TemplateBean.
	 */
	public class TemplateContainer{
		Template template = null;
		TemplateField[] templateFields = null;
		TemplateActionBean[] templateActions = null;
		String permission = null;
		QueryAssisBean queryAssisBean = null;
		ArrayList queryAssisItems = null;
	}
																							
}
