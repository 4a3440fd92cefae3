/*
 * Oracle table object that builds insert and update statements with ? placeholders into
 * operateSQL. BLOB and CLOB columns get Empty_Blob() or Empty_Clob() instead of a placeholder.
 * initTableSQL picks the builder from actionType: 0 insert, 1 update, 2 the inherited
 * getDelStatement. Each bound field gets its 1-based placeholder position through setUsingIndex,
 * and LOB fields get none. add2 flags the table when a CLOB column is added.
 */
package net.gartania.engine.oracle;

import java.util.Enumeration;
import java.util.Hashtable;

import net.gartania.engine.TableField;
import net.sylaria.util.Configuration;
import net.sylaria.common.I_DbConstant;

public class TableObject extends net.gartania.engine.TableObject implements Cloneable {
	private static final long serialVersionUID = -1L;

	public TableObject(){
		
	}
	
	/**
	 * 添加字段，CLOB字段时标记表含有CLOB字段
	 * @param tableField 表字段
	 */
	public void add2(TableField tableField){
		// The flag is set before delegating, so any CLOB added through this method marks the
		// table.
		if (tableField.getFieldType() == I_DbConstant.TYPE_CLOB) {
			isIncludeCLobField = true;
		}
		
		super.add2(tableField);
	}
	
	protected void getUpdateSQLStatement() throws Exception{
		StringBuffer sqlStr = new StringBuffer("");
		boolean isHaveField = false;
		Enumeration tableEnum = allFields.elements();
		TableField theField = null;
		Hashtable sysFields = new Hashtable();
		
		int index = 0;
		
		// With no system and no ordinary fields, operateSQL is left as it was.
		if(sysLength()==0&&length()==0){
			return;
		}
		
		sqlStr.append(new StringBuffer("update ").append(getTableName()).append(" set ").toString());
		
		//先检查系统列
		for(int i=0;i<sysLength();i++){
			theField = getSysField(i);
			
			// Only system fields with a nonzero status are checked. A repeated name throws. A
			// blank value throws for update or delete; otherwise the action becomes insert (0) and
			// the check stops.
			if( theField.getStatus()!=0){
			
			if(sysFields.containsKey(theField.getFieldName())){
				throw new Exception("系统定义错误，");
			}else{
				sysFields.put(theField.getFieldName(), " ");
				if(getSysField(i).getFieldValue().trim().equals("")){
					if(actionType == 1||actionType == 2){
						throw new Exception("系统错误，修改/删除状态的所有系统字段必须赋值！");
					}else{
						setActionType(0);
						break;
					}
				}

			}
			}

		}
		
		
		// Fields with status 0 and system fields are skipped. Placeholders are numbered in
		// allFields enumeration order.
		while(tableEnum.hasMoreElements()){
			theField = (TableField)tableEnum.nextElement();
			
			if(theField.getStatus()==0){
				continue;
			}		
			
			if(theField.isSystemField()){
				continue;
			}
			
			if(isHaveField){
				sqlStr.append(",");
			}
			
			// LOB columns are reset to an empty locator and take no parameter, so index counts
			// only bindable columns.
			if (theField.getFieldType() == I_DbConstant.TYPE_BLOB) {
				sqlStr.append(new StringBuffer().append(theField.getFieldName()).append("=Empty_Blob()").toString());
			} else if (theField.getFieldType() == I_DbConstant.TYPE_CLOB) {
				sqlStr.append(new StringBuffer().append(theField.getFieldName()).append("=Empty_Clob()").toString());
			} else {
				sqlStr.append(new StringBuffer().append(theField.getFieldName()).append("=?").toString());
				
				index++;
				theField.setUsingIndex(index);
			}

			isHaveField = true;
		}
			

		
		// state is cleared, but the statement text is still assembled and stored below.
		if(index == 0&&!isHaveBlobField()&&!isHaveClobField()){
			if(Configuration.getInstance().isDebug()){
				System.out.println(new StringBuffer("Log: 表[").append(getBusinessName()).append("]没有任何修改字段").toString());
			}
			//操作类型改变为空操作
			state = 0;
		}
		//以非空的系统字段组成where条件
		int x=0;
		// Key placeholders continue the numbering after the set items, e.g. two set columns and
		// one non-empty key field give the key index 3. The first key opens the where clause and
		// later keys are joined with and.
		for(int i=0;i<sysLength();i++){
			if(!getSysField(i).isEmptyValue()){
				if(x==0){
					sqlStr.append(new StringBuffer(" where ").append(getSysField(i).getFieldName()).append("=?").toString());
					getSysField(i).setUsingIndex(++index);
				}else{
					sqlStr.append(new StringBuffer(" and ").append(getSysField(i).getFieldName()).append("=?").toString());
					getSysField(i).setUsingIndex(++index);
				}
				x++;
			}
		}
		operateSQL = sqlStr.toString();
	}
	
	protected void getInsertSQLStatement() throws Exception{
		StringBuffer sqlStr = new StringBuffer("");// 创建
		boolean isHaveField = false;// 是否有字段可用于插入语句
		Enumeration tableEnum = allFields.elements();
		TableField theField = null;
		Hashtable sysFields = new Hashtable();
		int index = 0;
		// 插入语句values部分的参数
		StringBuffer insertParameter = new StringBuffer();

		if (sysLength() == 0 && length() == 0) {
			return;
		}

		sqlStr.append(new StringBuffer("insert into ").append(getTableName()).append(" (").toString());

		// Same system-field check as the update builder, but blankness is tested with
		// isEmptyValue.
		for (int i = 0; i < sysLength(); i++) {
			theField = getSysField(i);

			if (theField.getStatus() != 0) {

				if (sysFields.containsKey(theField.getFieldName())) {
					throw new Exception("系统定义错误，");
				} else {
					sysFields.put(theField.getFieldName(), " ");
					if (getSysField(i).isEmptyValue()) {
						if (actionType == 1 || actionType == 2) {
							throw new Exception("系统错误，修改/删除状态的所有系统字段必须赋值！");
						} else {
							setActionType(0);
							break;
						}
					}

				}
			}

		}

		// Unlike the update builder, system fields are not skipped here, so they appear among the
		// inserted columns. A comma goes before every column and value after the first.
		while (tableEnum.hasMoreElements()) {
			theField = (TableField) tableEnum.nextElement();

			if (theField.getStatus() == 0) {
				continue;
			}
			if (isHaveField) {
				sqlStr.append(",");
			}

			sqlStr.append(theField.getFieldName());

			if (isHaveField) {
				insertParameter.append(",");
			}

			if (theField.getFieldType() == I_DbConstant.TYPE_BLOB) {
				insertParameter.append("Empty_Blob()");
			} else if (theField.getFieldType() == I_DbConstant.TYPE_CLOB) {
				insertParameter.append("Empty_Clob()");
			} else {
				insertParameter.append("?");

				index++;
				theField.setUsingIndex(index);
			}

			isHaveField = true;
		}

		// If no field took a placeholder, operateSQL becomes an empty string, even when LOB
		// columns were listed; a table with only a CLOB column yields "".
		if (index > 0) {
			sqlStr.append(") values(").append(insertParameter);
			sqlStr.append(")");
		} else {
			sqlStr = new StringBuffer();
		}

		operateSQL = sqlStr.toString();
	}	
	
	/**
	 * 字段引用取值
	 * @param aField 表字段
	 */
	private String getValue(TableField aField) throws Exception{
		
		// CHAR values are wrapped in single quotes, INT and FLOAT values are returned as they are,
		// and long character or any other type throws.
		if(aField.isLongChar()){
			throw new Exception(aField.getFieldName()+"的数据类型不能作为主键字段");
		}
		
		if(aField.getFieldType()==I_DbConstant.TYPE_CHAR){
			
			return new StringBuffer("'").append(aField.getFieldValue()).append("'").toString();
		}else if(aField.getFieldType()==I_DbConstant.TYPE_INT||aField.getFieldType()==I_DbConstant.TYPE_FLOAT){
			return aField.getFieldValue();
		}else{
			throw new Exception(aField.getFieldName()+"的数据类型不能作为主键字段");
		}
	}	
	
	public void initTableSQL() throws Exception{
		// Any actionType other than 0, 1 or 2 leaves operateSQL untouched.
		if(actionType == 0){
			getInsertSQLStatement();		//组装insert into tablename() values() sql语句
		}else if(actionType == 1){
			getUpdateSQLStatement();
		}else if(actionType == 2){
			getDelStatement();
		}
	}

}
