/*
 * Holds one column's name, numeric type code, index and value. The typed getters check the type
 * code before casting the value.
 */
package net.gartania.call.eo;

import java.io.Serializable;
import java.sql.Timestamp;

public class FieldDataObject implements Serializable{

    private static final long serialVersionUID = 1L;

    /**
     * Set by DataLineObject.add, which is why it is protected rather than private.
     */
    protected DataLineObject parent = null;
    
	private String fieldName = null;
	/**
	 * Both the type code and the index stay -1 until their setters are called.
	 */
	private int fieldType = -1;
	private int fieldIndex = -1;
	private Object fieldValue = null;
	
	public void setFieldName(String fieldName){
	    this.fieldName = fieldName;
	}
	
	public String getFieldName(){
	    return this.fieldName;
	}
	
	public void setFieldType(int fieldType){
	    this.fieldType = fieldType;
	}
	
	public int getFieldType(){
	    return this.fieldType;
	}
	
	public void setFieldIndex(int fieldIndex){
	    this.fieldIndex = fieldIndex;
	}
	
	public int getFieldIndex(){
	    return this.fieldIndex;
	}
	
	public void setFieldValue(Object fieldValue){
	    this.fieldValue = fieldValue;
	}
	
	public Object getFieldValue(){
	    return this.fieldValue;
	}
	
	/**
	 * Requires type code 2, otherwise it throws. A null value is returned as null.
	 */
	public String getString() throws Exception{
	    if(fieldType!=2){
	        throw new Exception("非法的字符字段类型调用");
	    }
	    return (String)fieldValue;
	}
	
	/**
	 * Requires type code 1, and a null value reads as 0. A stored value that is not a Long fails
	 * the cast.
	 */
	public long getLong() throws Exception{
	    if(fieldType!=1){
            throw new Exception("非法的整数字段类型调用");
        }
	    return fieldValue==null ? 0 : ((Long)fieldValue).longValue();
	}
	
	/**
	 * Requires type code 256, and a null value reads as 0.0. The stored value must be a Double.
	 */
	public double getDouble() throws Exception{
	    if(fieldType!=256){
	        throw new Exception("非法的浮点字段类型调用");
	    }
	    return fieldValue==null ? 0 : ((Double)fieldValue).doubleValue();
	}
	
	/**
	 * Requires type code 8. Unlike the numeric getters, a null value stays null.
	 */
	public Timestamp getDate() throws Exception{
	    if(fieldType!=8){
	        throw new Exception("非法的时间字段类型调用");
	    }
	    return fieldValue==null ? null : ((Timestamp)fieldValue);
	}
	
	public DataLineObject getParent(){
	    return this.parent;
	}
	
}
