/*
 * Builds an Oracle SQL condition fragment for one list field from the request value. It loads the
 * value through initFieldValue and returns null when the value is blank. It rejects "like" on any
 * type but 2 and 16, then formats the value according to fieldType.
 */
package net.gartania.engine.oracle;

import net.sylaria.common.I_ValuesObject;
import net.sylaria.util.StringTools;

/**
 * 简单SQL语句识别类
 */
public class SimpleListField extends net.gartania.engine.SimpleListField{
	
	/**
	 * 获取SQL语句的识别语句
	 * @param request
	 * @return
	 * @throws Exception
	 */
	public String getSqlCondition(I_ValuesObject request) throws Exception{
		// Stays null for a blank value and for any fieldType without a case below, so the caller
		// receives null for both.
		String statement = null;
		
		initFieldValue(request);
		
		if(StringTools.isBlankStr(fieldValue)){
			return statement;
		}
		
		// Checked before the switch, so "like" is rejected for every type, including types the
		// switch does not handle.
		if(operator.equals("like")&&(fieldType!=2&&fieldType!=16)){
			throw new Exception(fieldCnName+"字段不能使用like运算符");
		}

		switch(fieldType){
		case 4:
			if(!StringTools.isNumeric(fieldValue)){
				throw new Exception(fieldCnName+"的数值["+fieldValue+"]必需为数值类型");
			}
			statement = fieldName+operator+fieldValue;
			break;
		case 8:
			if(!StringTools.isDate(fieldValue)){
				throw new Exception(fieldCnName+"的数值["+fieldValue+"]必需为时间类型");
			}
			statement = fieldName+operator+"TO_DATE('"+fieldValue+"','yyyy/mm/dd hh24:mi:ss')";
			break;
		case 2:
		case 16:
			
			if(operator.equals("like")){
				// Single quotes are doubled, e.g. value a'b gives name like '%a''b%'.
				statement = fieldName+" "+operator+" '%"+ fieldValue.replace("'", "''") + "%'";
			}else{
				statement = fieldName+operator+"'"+ fieldValue.replace("'", "''") + "'"; 
			}
			break;
		case 32:
			throw new Exception(fieldCnName+"为LOB类型字段");
		case 64:
			//抛出异常
			throw new Exception(fieldCnName+"为LOB类型字段");
		}
		
		return statement;
	}
}
