/*
 * Turns the edited cells of a query list into SQL updates against the tables behind its columns.
 * The constructor reads a spec of "listFieldId,controlName" entries separated by semicolons and
 * pulls each control's submitted values from the request, keyed by the list field's alias. It then
 * builds a TableField per column and groups these under one TableObject per table alias, keeping
 * system fields apart from ordinary ones. doPost then builds one UPDATE per table, setting the
 * ordinary fields and matching on the system fields. It runs that update once per submitted row,
 * dataLines times in all, copying each row's values into the fields before binding.
 */
package net.gartania.engine.control.unit;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.gartania.engine.ListField;
import net.gartania.engine.ListObject;
import net.gartania.engine.TableField;
import net.gartania.engine.TableObject;
import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.common.TemplateContext;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.I_DbConstant;
import net.sylaria.common.I_ValuesObject;
import net.sylaria.common.RequestObject;
import net.sylaria.util.StringTools;

/**
 * 需要进行修改的一个查询列表的字段集合。<br>
 * 查询列表的字段是表的字段的别称，因此需要找到这些表的元信息。
 */
public class QueryDataItemsEdit {
	/**
	 * Filled from the grouping list at the end of the constructor; stays null when no spec entry
	 * resolved to a field with submitted values, and doPost then does nothing.
	 */
	private TableObject[] usingTables = null;
	private ObjectCache cache = ObjectCache.getInstance();
	private ListObject listObject = null;
	/**
	 * Row count, taken from the value array of the first system field met; stays -1 if there is
	 * none, so the row loop in doPost runs zero times.
	 */
	private int dataLines = -1;
	/**
	 * Maps a list field's alias to its array of submitted values, one element per row.
	 */
	private HashMap dataValues = new HashMap();

	/**
	 * 查询列表编辑明细的需要详细信息
	 * @param queryData ListObject
	 * @param queryDataItems String
	 * @param context TemplateContext
	 */
	public QueryDataItemsEdit(ListObject queryData, String queryDataItems,
			TemplateContext context) {
		this.listObject = queryData;
		I_ValuesObject request = null;
		// Multipart submissions expose their parameters through the upload wrapper, so values are
		// read there instead of from the plain servlet request.
		if (context.getFileUpload() != null)
			request = context.getFileUpload().getRequest();
		else
			request = new RequestObject(context.getRequest());
		ListField listField = null;
		String[] parameters = null;
		String[] temp = queryDataItems.split(";");
		for (int i = 0; i < temp.length; i++) {
			// Entries without a comma are skipped; a non-numeric id before the comma makes
			// Integer.parseInt throw NumberFormatException.
			if (temp[i].indexOf(",") == -1)
				continue;
			parameters = temp[i].split(",");
			listField = findListField(Integer.parseInt(parameters[0]));
			if (listField == null)
				continue;
			String[] values = request.getParameterValues(parameters[1].trim());
			// A control with no submitted parameter adds no field at all, so its column is left
			// out of the update.
			if (values == null)
				continue;
			dataValues.put(listField.getFieldAlias(), values);
			if (listField.isSystemField() && this.dataLines == -1) {
				dataLines = values.length;
			}
			TableField field = new TableField();
			field.setCnFieldName(listField.getListItemName());
			field.setFieldType(listField.getFieldType());
			// The alias must contain a dot: the part before the first dot is the table alias and
			// the rest is the column, e.g. "t.name" gives table alias "t" and column "name".
			String fieldAlias = listField.getFieldAlias();
			field.setFieldName(fieldAlias.substring(fieldAlias.indexOf(".") + 1));
			field.setFormCtrlName(parameters[1].trim());
			addFieldToTable(fieldAlias.substring(0, fieldAlias.indexOf(".")),
					field, listField.isSystemField());
		}
		// Hands the grouped tables to usingTables and drops the working list, which
		// addFieldToTable only uses while the constructor runs.
		if (list != null && list.size() > 0) {
			usingTables = new TableObject[list.size()];
			usingTables = (TableObject[]) list.toArray(usingTables);
			list = null;
		}
	}

	/**
	 * Working list of TableObjects, created lazily by addFieldToTable on the first field.
	 */
	private ArrayList list = null;

	private void addFieldToTable(String alias, TableField field,
			boolean isSysField) {
		TableObject table = null;
		// Looks for an existing table with this alias by linear search, so all fields of one alias
		// end up in the same TableObject.
		if (list != null)
			for (int i = 0; i < list.size(); i++) {
				if (((TableObject) list.get(i)).getAlias().equals(alias)) {
					table = (TableObject) list.get(i);
					break;
				}
			}
		else
			list = new ArrayList();
		if (table == null) {
			// A new table is described from the cache: the first name is the physical table name
			// and the second is the business name shown in error messages.
			String[] names = cache.getTableByAlias(alias);
			table = TableObject.getInstance();
			table.setActionType(1);
			table.setTableName(names[0]);
			table.setBusinessName(names[1]);
			table.setAlias(alias);
			list.add(table);
		}
		if (isSysField)
			table.addSysField(field);
		else
			table.add(field);
	}

	public int getDataLines() {
		return dataLines;
	}

	/**
	 * Linear search of the list definition by list field id; returns null when the id is absent,
	 * and the constructor then skips that entry.
	 */
	private ListField findListField(int index) {
		for (int i = 0; i < listObject.length(); i++) {
			if (listObject.get(i).getListFieldId() == index)
				return listObject.get(i);
		}
		return null;
	}

	public void doPost(Connection conn) throws Exception {
		if (usingTables == null)
			return;
		TableObject theTable = null;
		for (int i = 0; i < usingTables.length; i++) {
			theTable = usingTables[i];
			// Every table needs at least one system field, because only those form the WHERE
			// clause; without them getUpdateSql would emit no WHERE at all, so the whole post is
			// stopped here.
			if (theTable.sysLength() == 0)
				throw new Exception(new StringBuffer("查询列表的编辑明细中表[")
						.append(theTable.getBusinessName()).append(",别名")
						.append(theTable.getAlias()).append("]需定义系统字段")
						.toString());
			// A table holding only system fields has nothing to set and is skipped.
			if (theTable.length() == 0)
				continue;
			// Building the SQL also assigns each field's parameter index, which updateUserData
			// relies on when binding, so this must come before the row loop.
			String sql = getUpdateSql(theTable);
			PreparedStatement ps = conn.prepareStatement(sql);
			for (int j = 0; j < dataLines; j++) {
				// Copies row j into the fields of every table, not only the current one, before
				// this table's statement is bound and executed.
				this.setTableValues(1, j);
				updateUserData(ps, theTable);
			}
			ConnectionManager.close(ps);
		}
	}

	private String getUpdateSql(TableObject theTable) throws Exception {
		StringBuffer sb = new StringBuffer("Update ");
		sb.append(theTable.getTableName());
		sb.append(" set ");
		// Parameter indexes run through the SET fields first and continue into the WHERE fields,
		// e.g. fields a and b with system field id give "Update T set a=?,b=? where id=?" with
		// indexes 1, 2 and 3.
		int index = 1;
		for (int i = 0; i < theTable.length(); i++) {
			if (i > 0)
				sb.append(",");
			theTable.get(i).setUsingIndex(index++);
			sb.append(theTable.get(i).getFieldName()).append("=?");
		}
		if (theTable.sysLength() > 0) {
			sb.append(" where ");
			for (int i = 0; i < theTable.sysLength(); i++) {
				if (i > 0)
					sb.append(" and ");
				theTable.getSysField(i).setUsingIndex(index++);
				sb.append(theTable.getSysField(i).getFieldName()).append("=?");
			}
		}
		return sb.toString();
	}

	/**
	 * 用在修改表和新增表中，向数据库更新表的数据。
	 * @param ps PreparedStatement
	 * @param theTable TableObject
	 * @throws Exception
	 */
	protected void updateUserData(PreparedStatement ps, TableObject theTable)
			throws Exception {
		TableField theField = null;
		for (int k = 0; k < theTable.length(); k++) {
			theField = theTable.get(k);
			// Type code 1 is bound as an int and 256 as a double, with empty values bound as SQL
			// NULL; any other type is bound as a timestamp when isDate says so, otherwise as a
			// string.
			switch (theField.getFieldType()) {
			case 1:
				if (theField.isEmptyValue())
					ps.setNull(theField.getUsingIndex(), java.sql.Types.INTEGER);
				else
					ps.setInt(theField.getUsingIndex(), theField.toNumber());
				break;
			case 256:
				if (theField.isEmptyValue())
					ps.setNull(theField.getUsingIndex(), java.sql.Types.FLOAT);
				else
					ps.setDouble(theField.getUsingIndex(), theField.toFloat());
				break;
			default:
				if (theField.isDate()) {
					if (theField.isEmptyValue())
						ps.setNull(theField.getUsingIndex(), java.sql.Types.DATE); // Date;DateTime
					else {
						// The date text is rewritten into yyyy-MM-dd HH:mm:ss form before
						// StringTools turns it into a Timestamp.
						theField.setFieldValue(formatTheDatetoString(theField
								.getFieldValue()));
						ps.setTimestamp(theField.getUsingIndex(), StringTools
								.stringToTimestamp(theField.getFieldValue()));
					}
				} else
					ps.setString(theField.getUsingIndex(), theField
							.getFieldValue());
				break;
			}
		}
		// System fields fill the WHERE parameters and are typed by the I_DbConstant codes; an
		// empty value given as an empty string stops the update with an error naming the table and
		// the field.
		for (int k = 0; k < theTable.sysLength(); k++) {
			theField = theTable.getSysField(k);
			if (!theField.isEmptyValue()) {
				if (theField.getFieldType() != I_DbConstant.TYPE_INT
						&& theField.getFieldType() != I_DbConstant.TYPE_FLOAT)
					ps.setString(theField.getUsingIndex(), theField
							.getFieldValue());
				else if (theField.getFieldType() == I_DbConstant.TYPE_INT)
					ps.setInt(theField.getUsingIndex(), theField.toNumber());
				else if (theField.getFieldType() == I_DbConstant.TYPE_FLOAT)
					ps.setDouble(theField.getUsingIndex(), theField.toNumber());
			} else if (theField.getFieldValue().equals(""))
				throw new Exception(new StringBuffer("表[").append(
						theTable.getBusinessName()).append(
						"]的系统字段[").append(theField.getCnFieldName())
						.append("]未能赋值！").toString());
		}
		// Runs once per call, so doPost issues one statement per row per table.
		ps.execute();
	}

	/**
	 * 当数据库字段为日期类型时，进行格式转换。
	 * @param strDate String
	 * @return String
	 */
	protected String formatTheDatetoString(String strDate) throws Exception {
		// A blank value gives null.
		if (strDate.trim().equals(""))
			return null;
		// A value with no inner space is taken as a bare date and gets midnight appended, and
		// slashes become dashes so both separators parse.
		String strNewDate = new String(strDate.trim().indexOf(" ") > 0 ? strDate
				: strDate + " 00:00:00");
		strNewDate = strNewDate.replaceAll("/", "-");
		try {
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// Parsing and formatting with the same pattern returns the value in canonical form,
			// e.g. single-digit months and days gain a leading zero; text that does not parse
			// raises an exception quoting the original value.
			Date myDate = df.parse(strNewDate);
			return df.format(myDate);
		} catch (ParseException ex) {
			throw new Exception(new StringBuffer("时间格式错误（").append(strDate)
					.append("）！").toString());
		}
	}

	/**
	 * 增加和编辑时，设置实体表的字段值。
	 * @param actionType int
	 * @param index int
	 * @throws Exception
	 */
	private void setTableValues(int actionType, int index) throws Exception {
		String[] arrTempValue = null;
		TableField theField = null;
		for (int i = 0; i < usingTables.length; i++) {
			usingTables[i].setActionType(actionType);
			for (int j = 0; j < usingTables[i].length(); j++) {
				theField = usingTables[i].get(j);
				// Values are fetched by each field's full alias name from the map filled in the
				// constructor, and index selects the row.
				arrTempValue = (String[]) dataValues.get(theField
						.getFullAliasName());
				theField.setFieldValue(arrTempValue[index]);
			}
			for (int j = 0; j < usingTables[i].sysLength(); j++) {
				theField = usingTables[i].getSysField(j);
				arrTempValue = (String[]) dataValues.get(theField
						.getFullAliasName());
				// A system field must have a value in every row, because it identifies the record
				// being updated.
				if (arrTempValue[index] == null || arrTempValue[index].equals("")) {
					throw new Exception(new StringBuffer("查询列表编辑明细的系统字段[")
							.append(theField.getCnFieldName()).append("]必须赋值")
							.toString());
				}
				theField.setFieldValue(arrTempValue[index]);
			}
		}
	}

}
