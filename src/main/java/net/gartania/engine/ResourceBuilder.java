/*
 * Loads template, table, list, HTML-unit and field-check definitions through TemplateManager and
 * assembles them into object graphs. Each method first passes a connection to the manager with
 * setConnection and then calls its make and get methods. Methods that take a Connection leave
 * closing it to the caller, while getNewQueryString, createHtmlUnit and createFieldVerify borrow
 * one from ConnectionManager and close it in finally. Most methods print exceptions and return
 * null or partly built results instead of throwing. createQueryTableByString instead builds tables
 * from a text definition, resolving aliases through ObjectCache.
 */
package net.gartania.engine;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Map;

import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.manager.TemplateManager;
import net.gartania.engine.node.I_HtmlUnit;
import net.gartania.engine.node.ListFieldParser;
import net.gartania.engine.node.el.SimpleNode;
import net.sylaria.common.ConnectionManager;
import net.sylaria.util.StringTools;

public class ResourceBuilder {

	/**
	 * The connection is state held on this manager, which is why every method resets it before
	 * use.
	 */
	TemplateManager tm = null;

	public ResourceBuilder() {
		this.tm = TemplateManager.getInstance();
	}

	/**
	 * Returns "" if getting the connection or building the string fails.
	 */
	public String getNewQueryString(TemplateField field, String queryString)
	{
		Connection conn = null;
		String myQueryString = "";
		try {
			conn = ConnectionManager.getInstance().getConnection();
			this.tm.setConnection(conn);
			myQueryString = tm.getNewQueryString(field, queryString);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(conn);
		}

		return myQueryString;
	}

	/**
	 * The template is null when makeTemplate finds none or when loading its action class, fields
	 * or permissions throws. haveField has no effect here.
	 */
	public Template createTemplate(Connection conn, int temp_Id, boolean haveField) {
		Template template = null;
		TemplateField[] fields = null;
		TemplateManager tm = null;
		tm = TemplateManager.getInstance();
		tm.setConnection(conn);
		template = tm.makeTemplate(temp_Id);
		if (template != null) {
			try {
				template.setActionClass(tm.getTemplateActionClass(template));
				fields = tm.makeTempFields(temp_Id);
				if (fields != null && fields.length > 0) {
					for (int i = 0; i < fields.length; i++) {
						template.add(fields[i]);
					}
				}
				template.setFieldPermission(tm.getTemplateFieldPermission(temp_Id));
			} catch (Exception ex) {
				ex.printStackTrace();
				template = null;
			}

		}
		return template;
	}

	/**
	 * The creator methods below differ only in the type code and haveField flag they pass to
	 * getTableObjet, which forwards the code unchanged to makeTableObject and makeTableField.
	 */
	public TableObject[] createAddTableObject(Connection conn, int temp_Id, boolean haveField) {
		return getTableObjet(conn, temp_Id, haveField, 0);
	}
	
	public TableObject[] createViewTableObject(Connection conn, int temp_Id, boolean haveField) {
		return getTableObjet(conn, temp_Id, haveField, 1);
	}
	
	public TableObject[] createAddTableObject(Connection conn, int temp_Id) {
		return getTableObjet(conn, temp_Id, true, 0);
	}
	public TableObject[] createAddTableObject1(Connection conn, int temp_Id) {
		return getTableObjet(conn, temp_Id, true, 11);
	}
	public TableObject[] createViewTableObject1(Connection conn, int temp_Id) {
		return getTableObjet(conn, temp_Id, true, 10);
	}
	public TableObject[] createViewTableObject(Connection conn, int temp_Id) {
		return getTableObjet(conn, temp_Id, true, 1);
	}

	public TableObject[] createTableObject(Connection conn, int temp_Id, boolean haveField) {
		return getTableObjet(conn, temp_Id, haveField, 2);
	}

	public TableObject[] createQueryTableObject(Connection conn, int temp_Id) {
		return getTableObjet(conn, temp_Id, true, 3);
	}
	
	public TableObject[] createSubmitTableObject(Connection conn, int temp_Id)
	{
	  return getTableObjet(conn, temp_Id, true, 4);
	}
	

	public TableObject[] createQueryTableObject(Connection conn, int temp_Id, boolean haveField) {
		return getTableObjet(conn, temp_Id, haveField, 3);
	}

	/**
	 * Entries are separated by ";" and have the form "label,alias.column,type,operator,default";
	 * the split limit of 5 lets the default contain commas. Example: "Name,u.name,3,=,abc" gives
	 * alias "u", column "name", type 2, operator "=" and default "abc". A non-integer type leaves
	 * the field type unset. The result is null if any alias is unknown. An entry with fewer than
	 * five parts or no "." throws an index exception to the caller.
	 */
	public TableObject[] createQueryTableByString(String define)
	            throws Exception {
		if (define == null || define.trim().equals(""))
		{
			return null;
		}
		
		String[] fieldAttr = null;
		String[] arrTemp = null;
		int typeValue = - 1;
		ArrayList list = new ArrayList();
		TableObject[] tables = null;
        int pos = -1;
		arrTemp = define.split(";");
		TableField[] fields = new TableField[arrTemp.length];
		for (int j = 0; j < arrTemp.length; j++)
		{
			fieldAttr = arrTemp[j].split(",", 5);
			fields[j] = new TableField();
			fields[j].setCnFieldName(fieldAttr[0]);
			pos = fieldAttr[1].indexOf(".");
			TableObject table = getObject(list, fieldAttr[1].substring(0, pos));
			if (table == null)
			{
				return null;
			}
			fields[j].setFieldName(fieldAttr[1].substring(pos + 1));
			if (StringTools.isInteger(fieldAttr[2]))
			{
				typeValue = Integer.parseInt(fieldAttr[2], 10);
				// clear the lowest bit of the field type
				if ((typeValue & 1) == 1)
				{
					typeValue = typeValue - 1;
				}
				fields[j].setFieldType(typeValue);
			}

			fields[j].setOperator(fieldAttr[3]);
			if (!StringTools.isBlankStr(fieldAttr[4]))
			{
				fields[j].setDefaultValue(fieldAttr[4]);
			}
			if (table != null)
			{
				// Each field goes into both collections the table keeps, as in getTableObjet.
				table.add(fields[j]);
				table.add2(fields[j]);
			}
		}
		if (list.size() > 0)
		{
			tables = new TableObject[list.size()];
			tables = (TableObject[]) list.toArray(tables);
		}
		return tables;
	}

	/**
	 * A table already in the list is reused, so every field with the same alias ends up in one
	 * TableObject. Otherwise the alias is looked up in ObjectCache, where element 0 is the table
	 * name and element 1 the business name. The new table is added to the list, and null is
	 * returned if the alias is unknown.
	 */
	private TableObject getObject(ArrayList list, String alias) {
		TableObject table = null;

		String[] temp = null;
		
		for (int i = 0; i < list.size(); i++)
		{
			if (((TableObject) list.get(i)).getAlias().equals(alias))
			{
				return ((TableObject) list.get(i));
			}
		}
		temp = ObjectCache.getInstance().getTableByAlias(alias);
		if (temp != null)
		{
			table = TableObject.getInstance();
			table.setAlias(alias);
			table.setTableName(temp[0]);
			table.setBusinessName(temp[1]);
			list.add(table);
		}
		return table;
	}
	
	
	public TableField getTableFieldByTemplateField(TemplateField field,Connection conn)
	{
	  Connection connAction = conn;
	  try
	  {
		 // A null connection is replaced by a borrowed one, which only that case closes; a
		 // caller's connection stays open.
		 if(conn==null)
		 {
	        connAction = ConnectionManager.getInstance().getConnection();
		 }
	     this.tm.setConnection(connAction);
	     return this.tm.getTableFieldByTemplateField(field);
	  }catch(Exception ex)
	  {
	     ex.printStackTrace();
	     return null;
	  }finally
	  {
	     if(conn==null)
		 {
	         ConnectionManager.close(connAction);
		 }
	  }
	}

	private TableObject[] getTableObjet(Connection conn, int temp_Id, boolean haveField, int type)
	{
		TableObject[] tables = null;
		TableField[] fields = null;
		try
		{
			this.tm.setConnection(conn);

			tables = this.tm.makeTableObject(temp_Id, type);
			if ((tables != null) && (haveField))
			{
				for (int i = 0; i < tables.length; i++)
				{
					fields = this.tm.makeTableField(temp_Id, tables[i], type);
					if ((fields != null) && (fields.length > 0))
					{
						for (int j = 0; j < fields.length; j++)
						{
							// System fields and ordinary fields go into separate lists, but every
							// field also goes through add2.
							if (fields[j].isSystemField())
							{
								tables[i].addSysField(fields[j]);
							}
							else
							{
								tables[i].add(fields[j]);
							}
							tables[i].add2(fields[j]);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// After an exception the tables built so far are still returned, so some may lack
			// their fields.
			e.printStackTrace();
		}
		return tables;
	}

	/**
	 * Same steps as createListObject, but the list is loaded with makeListObject1 by listId.
	 */
	public ListObject createListObject1(Connection conn, int listId, boolean haveField)
	{
		ListObject listObject = null;
		ListField[] listFields = null;
		ListLinkObject[] listLinks = null;
		try
		{
			this.tm.setConnection(conn);
			listObject = this.tm.makeListObject1(listId);
			if ((listObject != null) && (haveField))
			{
				listFields = this.tm.makeListField(listObject.getId());
				if (listFields != null)
				{
					for (int i = 0; i < listFields.length; i++)
					{
						if (listFields[i] != null)
						{
							listLinks = this.tm.makeListLinkObject(listFields[i].getList_Id(), listFields[i].getListFieldId());
							if (listLinks != null)
							{
								for (int j = 0; j < listLinks.length; j++)
								{
									if (listLinks[j] != null)
									{
										// Links are attached before parseUrlOpration runs on the
										// field.
										listFields[i].add(listLinks[j]);
									}
								}
							}
							listFields[i].parseUrlOpration();
							listObject.add(listFields[i]);
						}
					}
				}
				// Expressions are parsed only after every field is added, because the parser
				// receives the whole list object.
				setListFieldExpression(listObject, this.tm);
			}

		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return null;
		}
		return listObject;

	}

	private void setListFieldExpression(ListObject list, TemplateManager tm) throws Exception
	{
		// The map's keys are Integer list-field ids and its values are expression text.
		Map m = tm.getListFieldExpression(list.getId());
		if (m.size() > 0)
		{
			for (int i = 0; i < list.length(); i++)
			{
				String content = (String) m.get(new Integer(list.get(i).getListFieldId()));
				if (content != null)
				{
					ListFieldParser parser = new ListFieldParser();
					SimpleNode node = null;
					try
					{
						node = parser.parse(content, list, new StringBuffer(String.valueOf(list.get(i).getListFieldId())).toString());
						list.get(i).setExpressionNode(node);
					}
					catch (Exception ex)
					{
						// A parse failure is printed and that field keeps no expression node; the
						// loop continues with the other fields.
						ex.printStackTrace();
					}
				}
			}
		}
	}


	public ListObject createListObject(Connection conn, int temp_Id, boolean haveField) {
		ListObject listObject = null;
		ListField[] listFields = null;
		ListLinkObject[] listLinks = null;
		try {
			this.tm.setConnection(conn);
			// Loads the list by template id; a failure anywhere returns null, not a partial list.
			listObject = this.tm.makeListObject(temp_Id);
			if ((listObject != null) && (haveField)) {
				listFields = this.tm.makeListField(listObject.getId());
				if (listFields != null) {
					for (int i = 0; i < listFields.length; i++) {
						if (listFields[i] != null) {
							listLinks = this.tm.makeListLinkObject(listFields[i].getList_Id(), listFields[i].getListFieldId());
							if (listLinks != null) {
								for (int j = 0; j < listLinks.length; j++) {
									if (listLinks[j] != null) {
										listFields[i].add(listLinks[j]);
									}
								}
							}
							listFields[i].parseUrlOpration();
							listObject.add(listFields[i]);
						}
					}
				}
				setListFieldExpression(listObject, this.tm);
			}

		}
		catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
		return listObject;
	}

	/**
	 * Builds a quoted, comma-separated alias list with single quotes doubled and blank entries
	 * skipped. Example: ["a", "", "o'k"] gives "'a' ,'o''k'". An empty array passes "" to the
	 * manager.
	 */
	public TableObject[] createTableObjectByAlias(String[] aliases, Connection conn) {
		String aliasString = "";
		if (aliases == null) {
			return null;
		}
		for (int i = 0; i < aliases.length; i++) {
			if ((aliases[i] == null) || (aliases[i].equals(""))) {
				continue;
			}
			if (!aliasString.equals("")) {
				aliasString = new StringBuffer(String.valueOf(aliasString)).append(" ,").toString();
			}
			aliasString = new StringBuffer(String.valueOf(aliasString)).append("'").append(aliases[i].replaceAll("'", "''")).append("'").toString();
		}

		this.tm.setConnection(conn);
		return this.tm.makeTableObjectbyAlias(aliasString);
	}

	/**
	 * Borrows a connection, always closes it, and returns null if the lookup throws.
	 */
	public I_HtmlUnit createHtmlUnit(int id)
	{
	  Connection conn = null;
	  I_HtmlUnit hu = null;
	  try
	  {
	  	conn = ConnectionManager.getInstance().getConnection();
	  	tm.setConnection(conn);
	  	hu = tm.getHtmlUnit(id);
	  }catch(Exception ex)
	  {
	  	ex.printStackTrace();
	  }finally
	  {
	  	ConnectionManager.close(conn);
	  }
	  
	  return hu;
	}
	
	/**
	 * Returns the manager's field-check definitions, or null after a printed exception; the
	 * borrowed connection is always closed.
	 */
	public ArrayList createFieldVerify()
	{
	    Connection conn = null;
	    try
	    {
	    	conn = ConnectionManager.getInstance().getConnection();
	    	tm.setConnection(conn);
	    	return tm.getFieldVerifyDefine();
	    }catch(Exception ex)
	    {
	    	ex.printStackTrace();
	    }finally
	    {
	    	ConnectionManager.close(conn);
	    }
	    return null;
	}
}
