package net.zalrovia.eo.dbtable;

import java.io.Serializable;

/**
 * <p>Description: 表字段参数类</p>
 */
public class FieldDefine implements Serializable{
    private int id;//id号码
    private int tableId = 0;//字段名称属于哪个表
    private String eglFieldName = "";//字段英文名
    private String cnFieldName = "";//字段中文名 
    private String fieldType = "";//字段类型，系统用类型，如:VARCHAR2、INT(从大写)
    private String checkStr = "";//检验字符串
    private String isSysField = "0";//是否是标准字段 0否1是
    private int fieldLength = 0;//字段长度或精度，不足为0
    private int precision = 0;//精度 
    private int isMayNull = 0 ;//是否可以为空 0否 1是 
    private String codeItem = "" ;//代码字段绑定属性:codeClass(代码列绑定代码分类)、codeTable(代码列绑定某个代码表 )
    private String addRule = "" ;//关联外键的添加与删除规则 cascade(级联删除),SET NULL(设置为null),SET DEFAULT(恢复默认值),RESTRICT(受外键约数影响不可删除),NO ACTION(在外键中是NO ACTION的功能,无操作)
    private int displayOrder = 0;
    private int state = -1;
    private boolean isInTable = true;
    /**
     * 
     * @param addRule String
     */
    public void setAddRule(String addRule) {
        this.addRule = addRule;
    }
    /**
     * 
     * @return String
     */
    public String getAddRule() {
        return this.addRule;
    }
    /**
     * 
     * @param codeItem String
     */
    public void setCodeItem(String codeItem) {
        this.codeItem = codeItem;
    }
    /**
     * 
     * @return String
     */
    public String getCodeItem() {
        return this.codeItem;
    }
    /**
     * 
     * @param precision int
     */
    public void setPrecision(int precision) {
        this.precision = precision;
    }
    /**
     * 
     * @return int
     */
    public int getPrecision() {
        return this.precision;
    }
    /**
     * 
     * @param fieldLength int
     */
    public void setFieldLength(int fieldLength) {
        this.fieldLength = fieldLength;
    }
    /**
     * 
     * @return int
     */
    public int getFieldLength() {
        return this.fieldLength;
    }
    /**
     * 
     * @param isMayNull int
     */
    public void setIsMayNull(int isMayNull) {
        this.isMayNull = isMayNull;
    }
    /**
     * 
     * @return int
     */
    public int getIsMayNull() {
        return this.isMayNull;
    }
    /**
     * 
     * @param checkStr String
     */
    public void setCheckStr(String checkStr) {
        this.checkStr = checkStr;
    }
    /**
     * 
     * @return String
     */
    public String getCheckStr() {
        return this.checkStr;
    }
    /**
     * 
     * @param fieldType String
     */
    public void setFieldType(String fieldType) {
        this.fieldType = fieldType == null ? "" :fieldType.toUpperCase();
    }
    /**
     * 系统类型 （VARCHAR2、INT(从大写)） 
     * @return String
     */
    public String getFieldType() {
        return this.fieldType;
    }
    /**
     * 中文类型 （文本、整数、时间、浮点、长时间）
     * @return String
     */
    public String getCnFieldType(){
        if(fieldType.indexOf("VARCHAR2") >= 0){
            return fieldType.replaceFirst("VARCHAR2","文本");
        }
        else if(fieldType.indexOf("VARCHAR") >= 0){
            return fieldType.replaceFirst("VARCHAR","文本");
        }
        else if(fieldType.indexOf("INT") >= 0){
            return fieldType.replaceFirst("INT","整数");
        }
        else if(fieldType.indexOf("FLOAT") >= 0){
            return fieldType.replaceFirst("FLOAT","浮点");
        }
        else if(fieldType.indexOf("LONGDATE") >= 0){
            return fieldType.replaceFirst("LONGDATE","长时间");
        }
        else if(fieldType.indexOf("DATETIME") >= 0){
            return fieldType.replaceFirst("DATETIME","时间");
        }
        else if(fieldType.indexOf("DATE") >= 0){
            return fieldType.replaceFirst("DATE","时间");
        }
        return fieldType;
    }
    /**
     * 
     * @param cnFieldName String
     */
    public void setCnFieldName(String cnFieldName) {
        this.cnFieldName = cnFieldName;
    }
    /**
     * 
     * @return String
     */
    public String getCnFieldName() {
        return this.cnFieldName;
    }
    /**
     * 
     * @param eglFieldName String
     */
    public void setEglFieldName(String eglFieldName) {
        this.eglFieldName = eglFieldName;
    }
    /**
     * 
     * @return String
     */
    public String getEglFieldName() {
        return this.eglFieldName;
    }
    /**
     * 
     * @param isSysField String
     */
    public void setIsSysField(String isSysField) {
        this.isSysField = isSysField;
    }
    /**
     * 
     * @return String
     */
    public String getIsSysField() {
        return this.isSysField;
    }
    /**
     * 
     * @param tableId int
     */
    public void setTableId(int tableId) {
        this.tableId = tableId;
    }
    /**
     * 
     * @return int
     */
    public int getTableId() {
        return this.tableId;
    }
    /**
     * 
     * @param id int
     */
    public void setId(int id) {
        this.id = id;
    }
    /**
     * 
     * @return int
     */
    public int getId() {
        return this.id;
    }
    /**
     * 
     * @return int
     */
    public int getDisplayOrder() {
        return displayOrder;
    }
    /**
     * 
     * @param orderId int
     */
    public void setDisplayOrder(int orderId) {
        this.displayOrder = orderId;
    }
    /**
     * 
     * @param isInTable boolean
     */
    public void setInTable(boolean isInTable) {
        this.isInTable = isInTable;
    }
    /**
     * 
     * @return boolean
     */
    public boolean isInTable() {
        return isInTable;
    }
	/**
	 * 控制字段创建状态 -1未创建 0创建失败 1创建成功
	 * @param state int
	 */
	public void setState(int state) {
		this.state = state;
	}
	/**
	 * 控制字段创建状态 -1未创建 0创建失败 1创建成功
	 * @return int
	 */
	public int getState() {
		return state;
	}
}
