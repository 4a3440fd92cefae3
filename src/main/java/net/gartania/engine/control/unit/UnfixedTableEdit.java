/*
 * Turns one submission of an editable multi-row grid into database writes. The constructor maps
 * each visible column to an UnfixedField holding the form parameter name it reads, and sorts it as
 * a system field, the single sequence (row key) field or an editable field. submitData calls
 * setFieldsValue, which fills per-row values from the multipart upload request when one is
 * configured, or from the plain servlet request otherwise. Along the way it saves attachments to
 * disk and resolves system values from related template tables. Rows are then posted and the
 * _DeleteRow ids deleted, or, when action_Type is 2, every submitted row key is deleted as well.
 */
package net.gartania.engine.control.unit;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import net.gartania.engine.CommonSqlParser;
import net.gartania.engine.ComponentData;
import net.gartania.engine.ListObject;
import net.gartania.engine.TableField;
import net.gartania.engine.TableObject;
import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.control.UnFixedTable;
import net.gartania.engine.manager.UserDataManager;
import net.sylaria.common.upload.FileUpLoad;
import net.sylaria.common.upload.UpFile;
import net.sylaria.common.upload.UpFiles;
import net.sylaria.common.upload.UpRequest;
import net.sylaria.util.StringTools;
import net.sylaria.util.Tools;

public class UnfixedTableEdit{
	private String componentName;
	/**
	 * Row keys to delete, joined by "\r\n", as read from the componentName_DeleteRow parameter and
	 * later extended in submitData.
	 */
	private String deleteIds = null;
	private UnfixedField[] sysfields;
	private UnfixedField sequenceField;
	private UnfixedField[] fields;
	private int action_Type = 0; //动作类型，2 为删除
	/**
	 * Synthetic "_ext" fields created for upload columns of field type 64; setFieldsValue appends
	 * them to fields after the loop so they are posted with the rest.
	 */
	private ArrayList extFields = null;	
	/**
	 * A non-null upload makes setFieldsValue read the multipart UpRequest instead of myRequest.
	 */
	private FileUpLoad upload = null;
	private UpRequest upRequest = null;
	private HttpServletRequest myRequest = null;
	protected int uploadCount = 0;
	
	public UnfixedTableEdit(HttpServletRequest request,ControlStyle[] style,UnFixedTable unfix,Connection conn) throws Exception{
		upload = unfix.getFileUpload();		
		componentName = unfix.getComponentName();
		ListObject listObject = unfix.getListObject();
		myRequest = request;
		int x = 0,y = 0;
		// Must run first: it sizes sysfields and fields and may lower control types to -1 or 0,
		// which the loop below then skips.
		validField(request,listObject,style,conn);
		
		for(int i=0;i<style.length;i++){
			if(style[i].getControlType() > 0){
				UnfixedField field = new UnfixedField();
				field.fieldAlias = listObject.get(i).getFieldAlias();
				field.fieldType = listObject.get(i).getFieldType();				
				// Form names join the component name and the alias with dots turned into
				// underscores, e.g. component "grid" and alias "a.NAME" give "grid_a_NAME".
				if(!style[i].isSequenceField()){
					field.formControlName = new StringBuffer(String.valueOf(componentName))
											.append("_")
											.append(field.fieldAlias.replace('.','_'))
											.toString();
					// Code items shown with control type 3 post their code under an extra "_code"
					// suffix.
					if(listObject.get(i).isCodeItem() && style[i].getControlType() == 3)
						field.formControlName = new StringBuffer(String.valueOf(field.formControlName)).append("_code").toString();
				}
				field.formControlType = style[i].getControlType();
				// The sequence field always reads "<component>_SeqField"; if several columns are
				// marked as sequence, the last one is kept.
				if(style[i].isSequenceField()){
					field.formControlName = new StringBuffer(String.valueOf(componentName)).append("_SeqField").toString();
					sequenceField = field;					
				}
				else if(style[i].isSystemField())
					sysfields[x++] = field;
				else
					fields[y++] = field;	
				field._isCodeItem = style[i].isCodeItem();
			}
		}
	}
	
	public void submitData(UserDataManager udm,UnFixedTable unfix) throws Exception{
		Connection conn = udm.getConnection();			
		setFieldsValue(unfix);
		// Nothing is written unless at least one row key came back or delete ids were sent.
		if(sequenceField.valuesLength() !=0 || (deleteIds!=null && !deleteIds.equals(""))){
			validFieldValues();
			// Autocommit is turned off before any statement, so the posts and deletes that follow
			// share one transaction on this connection; no commit is issued in this method.
			if(conn.getAutoCommit())
				conn.setAutoCommit(false);
			
			// Delete mode: every non-blank row key is merged with the explicit delete ids, e.g.
			// keys ["5","","7"] and deleteIds "9" give "5\r\n7\r\n9".
			if(action_Type == 2){
				StringBuffer tempId = new StringBuffer();
				for(int i=0;i<sequenceField.valuesLength();i++){
					if(!StringTools.isBlankStr(sequenceField.columnValues[i])){
						if (tempId.length() > 0)
							tempId.append("\r\n");
						tempId.append(sequenceField.columnValues[i]);
					}
				}
				if(!StringTools.isBlankStr(deleteIds)){
					if (tempId.length() > 0)
						tempId.append("\r\n");	
					deleteIds = tempId.append(deleteIds).toString();
				}
				else
					deleteIds = tempId.toString();
				if (!deleteIds.trim().equals(""))
					deleteRecords(udm);				
			}			
			else{
				// Save mode posts all rows first, then removes rows the client marked for
				// deletion.
				udm.postUnfixedTableData(sysfields,sequenceField,fields);
		
				if (deleteIds != null && !deleteIds.trim().equals(""))
					deleteRecords(udm);
			}
		}
	}
	/**
	 * A system value of the form "alias.column", e.g. "t.ID", is replaced by the non-empty value
	 * of column ID in the table whose alias is "t"; other values are left as they are.
	 */
	private static void setValueFromTable(UnfixedField[] sysfields,TableObject[] tables){
		int pos = -1;
		for(int i=0;i<sysfields.length;i++){
			String selfField = sysfields[i].getFieldValue();
			TableObject tagetTable = null;
			TableField sourceField = null;
			if(!StringTools.isBlankStr(selfField) && selfField.indexOf(".") != -1){
				pos = selfField.indexOf(".");
				tagetTable = getTableByAlias(tables,selfField.substring(0,pos));
				if(tagetTable != null)
					sourceField = tagetTable.getFieldByName(selfField.substring(pos+1));
				if(sourceField != null && !sourceField.isEmptyValue())
					sysfields[i].columnValues[0] = sourceField.getFieldValue();
			}
		}		
	}
	private static void setValueFromRelation(UnFixedTable unfix,UnfixedField[] sysfields,TableObject[] tables) throws Exception{
		// The component's tag data holds the SQL whose join conditions link system fields to other
		// tables.
		ComponentData cd = unfix.getTemplate().getComponent(unfix.getComponentName());
		int pos = -1;
		String[][] relation = null;
		String sql = null;
		String[] temp;
		if(cd != null)
			sql = cd.getTagData();
		// Without SQL or parsed relations, system fields fall back to condition values and then to
		// the dotted-reference lookup.
		if(StringTools.isBlankStr(sql)){
			for (int i = 0; i < sysfields.length; i++) {
				if(sysfields[i].isEmptyValue(i))
					setValuesFromCondition(unfix,sysfields[i]);
			}	
			setValueFromTable(sysfields,tables);
			return;
		}
		// Alias prefix including its dot, e.g. "a.ORDER_ID" yields "a.", used to tell which side
		// of a relation belongs to this grid.
		String currentAlias = sysfields[0].fieldAlias.substring(0,sysfields[0].fieldAlias.indexOf(".")+1);
		temp = CommonSqlParser.getInstance().splitRelation(sql);	
		if(temp == null){
			for (int i = 0; i < sysfields.length; i++) {
				if(sysfields[i].isEmptyValue(i))
					setValuesFromCondition(unfix,sysfields[i]);
			}	
			setValueFromTable(sysfields,tables);
			return;
		}
		
		relation = new String[temp.length][2];
		
		// Each relation is split at its first "=", e.g. "b.ID=a.ORDER_ID" becomes ["b.ID",
		// "a.ORDER_ID"].
		for(int i=0;i<temp.length;i++){
			pos = temp[i].indexOf("=");
			relation[i][0] = temp[i].substring(0,pos);
			relation[i][1] = temp[i].substring(pos+1);
		}
		if(relation == null)
			return;
		for(int j=0;j<relation.length;j++){			
			String selfField = null;
			String relaField = null;
			TableObject tagetTable = null;
			UnfixedField targetField = null;
			TableField sourceField = null;
			// The side starting with the grid's alias is the target; the other side names the
			// source table and column. Relations touching neither side are skipped.
			if(relation[j][1].startsWith(currentAlias)){
				selfField = relation[j][1];
				relaField = relation[j][0];
			}
			else if(relation[j][0].startsWith(currentAlias)){
				selfField = relation[j][0];
				relaField = relation[j][1];
			}
			if(selfField == null)
				continue;
			pos = selfField.indexOf(".");
			targetField = getFieldByName(selfField,sysfields);
			pos = relaField.indexOf(".");
			tagetTable = getTableByAlias(tables,relaField.substring(0,pos));
			if(tagetTable != null)
				sourceField = tagetTable.getFieldByName(relaField.substring(pos+1));
			if(sourceField != null && targetField != null && !sourceField.isEmptyValue())
				targetField.columnValues[0] = sourceField.getFieldValue();
		}
	}
	/**
	 * Exact match on the full alias, e.g. "a.ORDER_ID".
	 */
	private static UnfixedField getFieldByName(String fieldAlias,UnfixedField[] sysfields){
		for(int i=0;i<sysfields.length;i++){
			if(sysfields[i].fieldAlias.equals(fieldAlias))
				return sysfields[i];
		}
		return null;		
	}
	private static TableObject getTableByAlias(TableObject[] tables,String alias){
		if(tables != null){
			for(int i=0;i<tables.length;i++){
				if (alias.equals(tables[i].getAlias()))
					return tables[i];					
			}
			return null;
		}
		else 
			return null;
	}
	/**
	 * Prints the names of system, sequence and edit fields to standard output.
	 */
	private void test(){
		if(sysfields != null){
			for(int i=0;i<sysfields.length;i++){
				System.out.println(new StringBuffer("********:").append(sysfields[i].getFieldName()).toString());
			}
		}
		System.out.println(new StringBuffer("********:").append(sequenceField.getFieldName()).toString());
		for(int i=0;i<fields.length;i++){			
			System.out.println(new StringBuffer("********:").append(fields[i].getFieldName()).toString());
		}
	}
	private void deleteRecords(UserDataManager udm) throws Exception {
		Connection conn = udm.getConnection();
		ObjectCache cache = ObjectCache.getInstance();
		StringBuffer deleteSql = new StringBuffer("Delete from ");

		// The table alias comes from the sequence field, e.g. "a.ID" gives alias "a"; the same dot
		// position is used to cut column names from the system field aliases.
		int pos = sequenceField.getFieldAlias().indexOf(".");
		String alias = null;
		String tableName = null;
		int sysFieldCount = 0;

		if (pos == -1)
			throw new Exception(new StringBuffer("非法的字段别名[").append(sequenceField.getFieldAlias()).append("]").toString());

		alias = sequenceField.getFieldAlias().substring(0, pos);

		tableName = cache.getTableNameByAlias(alias);

		if (tableName == null)
			throw new Exception(new StringBuffer("未定义表别名[").append(alias).append("]对应的数据库表").toString());

		// Builds e.g. "Delete from T where ORG=? and ID=?" from system field a.ORG and sequence
		// field a.ID.
		deleteSql.append(tableName).append(" where ");
		if(sysfields != null){
			for (int i = 0; i < sysfields.length; i++) {
				if (i > 0)
					deleteSql.append(" and ");

				deleteSql.append(sysfields[i].getFieldAlias().substring(pos + 1)).append("=?");
			}
		}
		if (sysfields != null && sysfields.length > 0)
			deleteSql.append(" and ");

		deleteSql.append(sequenceField.getFieldAlias().substring(pos + 1)).append("=?");

		PreparedStatement ps = conn.prepareStatement(deleteSql.toString());
		if(sysfields != null){
			for (int i = 0; i < sysfields.length; i++) {
				// System fields are bound from their first value: type 2 as a string, type 1 as a
				// base-10 int; any other type aborts before anything is deleted.
				switch (sysfields[i].getFieldType()) {
				case 2:
					ps.setString(i + 1, sysfields[i].getValue(0));
					break;
				case 1:
					ps.setInt(i + 1, Integer.parseInt(sysfields[i].getValue(0), 10));
					break;
				default:
					throw new Exception("系统字段只能是字型或整数类型");
				}
			}
			sysFieldCount = sysfields.length;
		}
		// The prepared statement is reused and run once per id, with only the last parameter
		// rebound each time.
		String[] ids = deleteIds.split("\r\n");
		for (int i = 0; i < ids.length; i++) {
			switch (sequenceField.getFieldType()) {
			case 2:
				ps.setString(sysFieldCount + 1, ids[i]);
				break;
			case 1:
				ps.setInt(sysFieldCount + 1, Integer.parseInt(ids[i], 10));
				break;
			default:
				throw new Exception("系统字段只能是字符型或整数类型");
			}
			ps.execute();
		}
	}
	/**
	 * 提交-验证SysField的值
	 * @throws Exception
	 */
	private void validFieldValues() throws Exception{
		// Every system field must have a non-blank value, since system fields scope each insert
		// and delete.
		if(sysfields != null){
			for (int i = 0; i < sysfields.length; i++) {
				if(StringTools.isBlankStr(sysfields[i].getFieldValue()))
					throw new Exception("系统字段未能获得数据，不能进行数据提交");
			}
		}
		else
			return;
	}
	/**
	 * 计算上传控件字段个数
	 * @param fields
	 * @return
	 */
	private int calculateFileCount(UnfixedField[] fields){
		int count = 0;
		for(int i = 0;i<fields.length;i++){
			// Control type 11 is the file upload control.
			if(fields[i].getFormControlType() == 11) 
				count++;
		}
		return count;
	}
	
	/**
	 * 上传文件保存路径参数合法性检验
	 * @param _fileSavePath
	 * @return
	 */
	private boolean isCustomFilePath(String _fileSavePath){		
		// Accepts paths such as "/upload/docs/": a leading slash, a first segment starting with a
		// letter or underscore that may contain hyphens, and later segments of letters, digits and
		// underscores; "upload" or "/../x" fail.
		if(_fileSavePath == null || _fileSavePath.trim().equals("") || !Pattern.matches("\\/[A-Za-z_][A-Za-z_\\-0-9]*(\\/[A-Za-z_][A-Za-z_0-9]*)*(\\/)?",_fileSavePath))
			return false;
		
		return true;
	}	
	
	//使用附件的绝对路径
	private String filePath = null;
	//使用附件的相对路径
	private String filePath1 = null;
	
	/**
	 * 保存上传文件
	 * @param aFile
	 * @param path
	 * @return
	 * @throws Exception
	 */
	private String saveUniqueFile(UpFile aFile,String path) throws Exception{
		// If the name is taken, the extension is split off at the last dot and "(0)", "(1)" and so
		// on are tried, e.g. "a.txt" becomes "a(0).txt" if "a(0).txt" is free.
		File file = new File(path,aFile.getFileName());
		String fileName = null;
		int pos = -1;
		if(file.exists()){
			if(!StringTools.isBlankStr(aFile.getFileExtName())){
				pos = aFile.getFileName().lastIndexOf(".");
				fileName = aFile.getFileName().substring(0,pos);
			}
			else
				fileName = aFile.getFileName();
			
			for(int i=0;;i++){
				String _fileName = new StringBuffer(String.valueOf(fileName))
										   .append("(")
										   .append(i)
										   .append(")")
										   .append(".")
										   .append(StringTools.ifNull(aFile.getFileExtName()))
										   .toString();
										   
				file = new File(path,_fileName);

				if(!file.exists()){
					fileName = _fileName;
					break;
				}
			}
		}
		else
			fileName = aFile.getFileName();
		
		// path is joined by plain concatenation, so it must already end with a separator, as
		// setFieldsValue ensures; only the chosen file name is returned.
		Tools.writerBinaryFile(new StringBuffer(String.valueOf(path)).append(fileName).toString(),aFile.getBytes());
		return fileName;
	}	
	
	/**
	 * 获取本可编辑表格上传控件上传的附件，
	 * 屏蔽非本可编辑表格上传控件上传的附件。
	 * @param files
	 * @return
	 */
	private UpFiles getUpFilesByPrefix(UpFiles files){
		int len = files.getAllFileIncNull();
		if(len == 0)
			return files;
		// Keeps only files whose form name starts with "<component>_". Non-empty ones go through
		// add, and every kept file, empty or not, through addByNull, which backs index lookups via
		// getUpFileIncNull.
		UpFiles _upFiles = new UpFiles();
		String prefix = new StringBuffer(String.valueOf(componentName)).append("_").toString();
		for(int i=0;i<len;i++){
			UpFile f = files.getUpFileIncNull(i);
			if(f.getName().startsWith(prefix)){
				if(!f.isEmpty())
					_upFiles.add(f);
				_upFiles.addByNull(f);
			}
		}
		return _upFiles;
	}
	
	private void setFieldsValue(UnFixedTable unfix) throws Exception {
		boolean isSetSysFieldValueFormRelation = false;
		if (upload != null) {			
			upRequest = upload.getRequest();

			try {
				// A missing or non-numeric action_Type leaves the previous value, 0 by default, so
				// the request is treated as a save.
				action_Type = Integer.parseInt(upRequest.getParameter("action_Type"), 10);
			} catch (Exception e) {
			}
			
			if (sysfields != null) {
				for (int i = 0; i < sysfields.length; i++) {
					sysfields[i].columnValues = upRequest.getParameterValues(sysfields[i].formControlName);
				}
			}
			
			sequenceField.columnValues = upRequest.getParameterValues(sequenceField.formControlName);

			int fileOffset = 0; //每个上传字段一行只对应一个附件,因此上传字段个数即是每行附件的个数。
			int fileCount = calculateFileCount(fields);
			
			UpFiles files = null;
			
			UnfixedField tempField = null;
			
			// Files are read row by row with one file per upload column, at index fileCount*row +
			// fileOffset; with 2 upload columns and 3 rows, the first reads 0, 2, 4 and the second
			// 1, 3, 5.
			for (int i = 0; i < fields.length; i++) {
				if (fields[i].getFormControlType() == 11) {//上传文件控件
					if (files == null)
						files = getUpFilesByPrefix(upload.getFiles());

					fields[i].files = files;

					if (sequenceField.columnValues != null) {
						fields[i].columnValues = new String[sequenceField.columnValues.length];
						fields[i].fileIndex = new int[sequenceField.columnValues.length];
						tempField = null;
						// Type 64 uploads get a companion "<alias>_ext" string field that stores
						// "contentType\r\nfileName" per row, with both fields linked through
						// relatedField.
						if(fields[i].fieldType == 64 && this.action_Type != 2){
							if(this.extFields == null)
								extFields = new ArrayList();
							tempField = new UnfixedField();
							tempField.columnValues = new String[sequenceField.columnValues.length];
							tempField.fieldType = 2;
							tempField.fieldAlias = new StringBuffer(String.valueOf(fields[i].getFieldAlias())).append("_").append("ext").toString();
							tempField.extendField = true;
							tempField.relatedField = fields[i];
							fields[i].relatedField = tempField;
							this.extFields.add(tempField);
						}
						for (int x = 0; x < fields[i].columnValues.length; x++) {							
							UpFile file = files.getUpFileIncNull(fileCount * x+ fileOffset/* 偏移 */);
							fields[i].fileIndex[x] = fileCount * x + fileOffset;
							// A missing file entry also advances the offset for the rows that
							// follow.
							if (file == null)
								fileOffset++;
							else {
								fields[i].columnValues[x] = file.getFileName();
								// Type 2 uploads are written to disk, and the stored value becomes
								// the relative folder plus the saved name; in delete mode only the
								// original file name is kept.
								if(fields[i].fieldType == 2 && action_Type != 2){ //处理附件
									// The folder is resolved once per request: a valid
									// _fileSavePath, else "/engine/attachment", with a trailing
									// "/" and mapped through the servlet context to an absolute
									// path ending in a separator.
									if(this.filePath == null){
										if(isCustomFilePath(upRequest.getParameter("_fileSavePath"))){
											this.filePath1 = upRequest.getParameter("_fileSavePath");
										}
										else
											this.filePath1 = "/engine/attachment";							
										if(!this.filePath1.endsWith("/"))
											this.filePath1 += "/";								
										this.filePath = myRequest.getSession().getServletContext().getRealPath(this.filePath1);
										if(!this.filePath.endsWith(File.separator))
											this.filePath +=File.separator;										
									}
									// Files flagged as server pages abort the whole submission
									// before they are saved.
									if(file.isServerPage())
										throw new Exception("上载了非法类型的文件");
									if(!file.isEmpty()){
										fields[i].columnValues[x] = new StringBuffer(String.valueOf(this.filePath1)).append(this.saveUniqueFile(file,this.filePath)).toString();
									}			
								}
								if(tempField != null && file.getContentType() != null)
									tempField.columnValues[x] = new StringBuffer(String.valueOf(file.getContentType())).append("\r\n").append(file.getFileName()).toString();							
							}
						}
						fileOffset++;					
					}
				} else {
					// Ordinary columns read their values from the form and are then overwritten by
					// a matching condition value when one exists.
					fields[i].columnValues = upRequest.getParameterValues(fields[i].formControlName);
					if(fields[i].columnValues != null)
						setValuesFromCondition(unfix,fields[i]);
				}
			}
			deleteIds = upRequest.getParameter(new StringBuffer(String.valueOf(componentName)).append("_DeleteRow").toString());
		} else {
			try {
				action_Type = Integer.parseInt(myRequest.getParameter("action_Type"), 10);
			} catch (Exception e) {
			}
			
			if (sysfields != null) {
				for (int i = 0; i < sysfields.length; i++) {
					sysfields[i].columnValues = myRequest.getParameterValues(sysfields[i].formControlName);
				}
			}
			sequenceField.columnValues = myRequest.getParameterValues(sequenceField.formControlName);
			for (int i = 0; i < fields.length; i++) {
				fields[i].columnValues = myRequest.getParameterValues(fields[i].formControlName);
				if(fields[i].columnValues != null)
					setValuesFromCondition(unfix,fields[i]);
			}
			deleteIds = myRequest.getParameter(new StringBuffer(String.valueOf(componentName)).append("_DeleteRow").toString());
		}
		if(sysfields != null){
			for(int i=0;i<sysfields.length;i++){
				// Any blank system value, or one holding a dotted "alias.column" reference,
				// triggers relation lookup for all system fields.
				if((StringTools.isBlankStr(sysfields[i].getFieldValue())) || sysfields[i].getFieldValue().indexOf(".") != -1){
					isSetSysFieldValueFormRelation = true;
					break;
				}
			}
		}
		if(isSetSysFieldValueFormRelation)
			setValueFromRelation(unfix,sysfields,unfix.getTemplateTableObject());
		// The extension fields are appended after every edit field so they are posted in the same
		// call.
		if(this.extFields != null && this.extFields.size() > 0){
			UnfixedField[] _fields = new UnfixedField[fields.length+extFields.size()];
			System.arraycopy(fields, 0, _fields, 0, fields.length);
			for(int x=fields.length,y=0;x<_fields.length;x++)
				_fields[x] = (UnfixedField)this.extFields.get(y++);
			fields = _fields;	
		}
	}		
	/**
	 * 根据编辑表保存定义从表单上获取当前字段的值
	 * @param unfix
	 * @param field
	 */
	private static void setValuesFromCondition(UnFixedTable unfix,UnfixedField field){
		TableObject[] tables = unfix.getTableObject();
		TableField _field = null;
		
		if(tables == null)
			return;
		
		for(int i=0;i<tables.length;i++){
			// The first table whose alias prefixes the field alias and has a field of that name
			// supplies the value.
			if(field.fieldAlias.startsWith(tables[i].getAlias())){
				_field = tables[i].getFieldByName(field.getFieldName());
				if(_field != null)
					break;
			}
		}
		if(_field == null || _field.isEmptyValue())
			return;
		// A non-empty condition value replaces the value of every row.
		for(int i=0;i<field.valuesLength();i++)
			field.columnValues[i] = _field.getFieldValue();
	}
	private void validField(HttpServletRequest request,ListObject listObject,ControlStyle[] style,Connection conn) throws Exception {
		int[] count = new int[3];
		for (int j = 0; j < listObject.length(); j++) {
			// A failed view check hides the column (-1); a failed link check disables it (0);
			// either way the constructor skips it.
			if (listObject.get(j).isViewAccessByRole()) {
				if (!net.gartania.engine.common.Tools.isAccessByExpression(listObject.get(j), request, 1, conn))
					style[j].setControlType(-1);
			}

			if (listObject.get(j).isLinkAccessByRole()) {
				if (!net.gartania.engine.common.Tools.isAccessByExpression(listObject.get(j), request, 2, conn))
					style[j].setControlType(0);
			}

			// System fields are counted whatever their control type; sequence and edit fields only
			// when their control type is positive.
			if (style[j].isSystemField())
				count[0]++;
			else if (style[j].getControlType() > 0) {
				if (style[j].isSequenceField())
					count[1]++;
				else
					count[2]++;
			}
		}		
		if(count[0] > 0)
			sysfields = new UnfixedField[count[0]];
		// A grid needs a sequence field to identify rows and at least one editable field;
		// otherwise construction fails.
		if (count[1] == 0)
			throw new Exception("不能获取定义的顺序字段");
		
		if(count[2] >0)
			fields = new UnfixedField[count[2]];
		else
			throw new Exception("不能获取定义的编辑字段");			
	}
}
