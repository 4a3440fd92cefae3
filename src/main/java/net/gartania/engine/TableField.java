/*
 * Holds one column's metadata and its current value for a table-driven form and SQL layer: type
 * code, length, names, operator, default-value rule, and either a string or a byte value.
 * setFieldValue(String) normalizes input by type code, stores it, then checks the must-input rule
 * and the format through valid(), throwing TemplateMessageException with displayName.
 * setOperator("set") drops status to 0, which makes later setFieldValue calls skip both checks, so
 * the operator must be set before the value for that to apply. The alias-based name builders need
 * a table attached through setTableObject first.
 */
package net.gartania.engine;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.gartania.engine.common.I_Field;
import net.sylaria.common.exception.TemplateMessageException;
import net.sylaria.util.StringTools;

public class TableField implements I_Field,Serializable
{
   private static final long serialVersionUID = -1L;
   //显示的字段名
   protected String displayName = "";

   //字段名称
   private String fieldName = "";

   //字段类型
   private int fieldType = -1;

   //字段长度
   private int fieldLength = 0;

   //表单控件名称
   private String formCtrlName = "";

   private String fieldValue = "";
   private byte[] byteValue = null;
   private int maxIdValue = 0; //用于对Id字段的最大值的保存

   private TableField refField = null;
   private TableObject table = null;

   private int id = 0, table_Id = 0;
   private String cnFieldName = "", checkString = "";

   private int isSystemField = 0; //是否为系统字段

   private String addRule = "";

   private boolean isMustInput = false;

   private String error = "";

   private String operator = "";

//若为码表项，存放其码值别名
   private String codeAlias = "";

   private String defaultValue = "";

   private int usingIndex = 0; //用于动态替换此字段在SQL语句中的使用顺序

   /**
    * status 0 makes setFieldValue return before the must-input and format checks.
    */
   private int status = 1; //若为隐含字段，在operator为set时，status置为0

   private int defaultValueType = 0;//1:默认取session值;2:默认取form值;9:keep.;10:直接取其值

  void setTableObject( TableObject table ) {
    this.table = table;
  }

  void setReferField( TableField refField ) {
      this.refField = refField;
  }

  public TableField getReferField() {
      return this.refField;
  }

   public TableObject getTableObject(){
      return table;
   }

  public void setStatus( int status ) {
      this.status = status;
  }

  public int getStatus() {
     return this.status;
  }

   public String getFullAliasName(){
      // Joins the table alias and field name with a dot, e.g. alias "t" and field "name" give
      // "t.name".
      return new StringBuffer(String.valueOf(table.getAlias())).append(".").append(fieldName).toString();
   }

   public String getFullNameBy_(){
      // Same join with an underscore, e.g. "t_name", giving a single identifier instead of a
      // qualified one.
      return new StringBuffer(String.valueOf(table.getAlias())).append("_").append(fieldName).toString();
   }

   public String getFieldName() {
      return fieldName;
   }

   /**
    * 这个属性用在取行时表达式中使用INT型
    * @param index int
    */
   public void setUsingIndex(int index){
      this.usingIndex = index;
   }

   /**
    * 返回索引
    * @return int
    */
   public int getUsingIndex(){
      return this.usingIndex;
   }

   public void setFieldName( String fieldName ) {
      // A null name becomes "" and surrounding whitespace is trimmed, so later comparisons and SQL
      // building never see null.
      this.fieldName = fieldName == null ? "" : fieldName.trim();
   }
  /**
   * 设置表单控件名称
   * @param formCtrlName
   */
   public void setFormCtrlName( String formCtrlName ) {
       this.formCtrlName = formCtrlName;
   }
  /**
   * 取表单控件名称
   * @return 表单控件名称
   */
   public String getFormCtrlName(){
      return formCtrlName;
   }
   public void setFieldValue( String fieldValue ) throws Exception{
      // For type codes 1 and 256, thousands separators are removed before validation, e.g. "1,234"
      // becomes "1234"; the value is trimmed only when a comma is present.
      if(this.fieldType == 1 || this.fieldType == 256) {
          if (fieldValue != null && fieldValue.indexOf(",") != -1) {
            fieldValue = fieldValue.trim().replaceAll(",", "");
          }
      } else if (this.fieldType == 128) {
          // Type 128 values get missing time parts filled in by formatDate before validation.
          fieldValue = this.formatDate(fieldValue);
      }
      // The value is stored before any check, so after an exception the rejected text still stays
      // in the field.
      this.fieldValue = fieldValue;
      if(status == 0) //针对set，为隐含字段，不作操作
         return;
      // Only non-system fields marked must-input reject an empty value.
      if(isMustInput && !this.isSystemField() && this.isEmptyValue())
         throw new TemplateMessageException("[" + this.displayName + "]输入不能为空");
      if(!valid())
         throw new TemplateMessageException("[" + this.displayName
                                            + "]数据类型错误，数据为：" + this.fieldValue);
   }

   /**
    * A null value becomes ""; a value without a space is treated as date-only and left unchanged;
    * with a space, "X 10" becomes "X 10:00:00", "X 10:30" becomes "X 10:30:00", and two colons
    * leave it as is.
    */
   private String formatDate(String value){
     if(value == null)
         return "";
     if(value.indexOf(" ") == -1)
         return value;
     int pos = -1;
     if((pos = value.indexOf(":")) == -1)
         return new StringBuffer(value).append(":00:00").toString();
     if(value.indexOf(":", pos + 1) == -1)
         return new StringBuffer(value).append(":00").toString();
     return value;
   }

   /**
    * Only the byte value changes; no normalization or validation runs and the string value is
    * kept.
    */
   public void setFieldValue(byte[] byteValue){
      this.byteValue = byteValue;
   }

   public boolean isEmptyValue(){
      // Type 64 is judged by the byte value, every other type by the string value.
      if(this.fieldType != 64){
          if(fieldValue == null || fieldValue.equals(""))
             return true;
      }else{
          if(byteValue == null || byteValue.length == 0)
             return true;
      }
      return false;
   }

   public byte[] getByteValue(){
      return this.byteValue;
   }

   public String getFieldValue() {
      return this.fieldValue;
   }

   /**
    * A null or unparsable value yields 0 rather than an exception, so 0 cannot be told apart from
    * bad input.
    */
   public double toFloat() {
     try {
        return Double.parseDouble(fieldValue);
     } catch (Exception ex) {
       return 0;
     }
   }

   /**
    * A null, non-integer or out-of-int-range value yields 0.
    */
   public int toNumber() {
     try {
        return Integer.parseInt(fieldValue);
     } catch (Exception ex) {
       return 0;
     }
   }
   /**
    * 对输入的数据进行检验
    * @return boolean
    */
   public boolean valid() {
        // Type 1 must be an integer, 4 and 256 a decimal, 8 and 128 a date; any other type code
        // passes, and each check accepts an empty value.
        switch(fieldType) {
          case 1:
            return this.isNumberValue();
          case 4:
          case 256:
            return this.isFloatValue();
          case 128:
          case 8:
            return this.isDateValue();
      }
      return true;
  }

  public int getFieldType() {
    return this.fieldType;
  }

  public void setFieldType( int fieldType){
    this.fieldType = fieldType;
  }

  public int getFieldLength() {
      return fieldLength;
  }

  public void setFieldLength( int length) {
      this.fieldLength = length;
  }

   public int getTable_Id(){
      return this.table_Id;
   }

   public void setTable_Id(int table_Id){
      this.table_Id = table_Id;
   }

   public String getAddRule() {
      return this.addRule;
   }
   public String getCheckString() {
      return this.checkString;
   }

   public void setAddRule(String addRule) {
      this.addRule = addRule;
   }

   public void setCheckString(String checkString) {
      this.checkString = checkString == null ? "" : checkString;
   }

   public String getCnFieldName(){
      return this.cnFieldName;
   }

   public void setCnFieldName( String cnFieldName){
      // The same text serves as both the Chinese name and the display name used in error messages.
      this.setCnFieldName(cnFieldName, cnFieldName);
   }

   public void setCnFieldName( String cnFieldName, String displayName){
      this.cnFieldName = cnFieldName;
      this.displayName = displayName;
   }

   public int getId() {
      return this.id;
   }

   public void setId( int id) {
      this.id = id;
   }

  public boolean isSystemField() {
     return this.isSystemField == 1 ? true : false;
  }

  public void setIsSystemField( int isSystemField) {
     this.isSystemField = isSystemField;
  }

  public boolean isIsMustInput() {
    return this.isMustInput;
  }

  public void setIsMustInput( boolean isMustInput ){
    this.isMustInput = isMustInput;
  }

  public String getError() {
    return this.error;
  }

  public void setError( String error ) {
      this.error = error;
  }

  public String getOperator(){
     return this.operator;
  }

  public void setOperator(String operator){
      if(operator == null)
          this.operator = "";
      else{
          // The match ignores case; other operators never restore status to 1, so a field stays
          // hidden once "set" is seen.
          if(operator.equalsIgnoreCase("set"))
              status = 0; //针对set设置status为0
          this.operator = operator;
      }
  }

  public boolean isCodeItem(){
     return !codeAlias.trim().equals("");
  }

  public String getCodeAlias(){
     return this.codeAlias;
  }

  public void setCodeAlias(String codeAlias){
      this.codeAlias  = codeAlias == null ? "" : codeAlias;
  }

  public String getDefaultValue(){
     return this.defaultValue;
  }

  public void setDefaultValue(String defaultValue){
      this.defaultValue = defaultValue == null ? "" : defaultValue;
      // Classified by prefix: "session.x" gives 1, "form.x" gives 2, exactly "keep." gives 9, and
      // anything else, including "", gives 10.
      if(this.defaultValue.startsWith("session."))
            this.defaultValueType = 1;
      else if(this.defaultValue.startsWith("form."))
            this.defaultValueType = 2;
      else if(this.defaultValue.equals("keep."))
          this.defaultValueType = 9;
      else
          this.defaultValueType = 10;
  }

  public int getDefaultValueType(){
     return this.defaultValueType;
  }

  private boolean isNumberValue() {
      if (fieldValue == null || fieldValue.equals(""))
          return true;
      // Accepts leading hyphens followed by digits only; "-12" matches, "1.5" and "+3" do not.
      Pattern p = Pattern.compile("^-*\\d+$");
      Matcher m = p.matcher(fieldValue);
      return m.matches();
  }

  private boolean isFloatValue() {
      if (fieldValue == null || fieldValue.equals(""))
          return true;
      // Digits, then any number of dots, then optional digits: "12.5" and "12." match, ".5" does
      // not.
      Pattern p = Pattern.compile("^-*\\d+\\.*\\d{0,}$");
      Matcher m = p.matcher(fieldValue);
      return m.matches();
  }
  private boolean isDateValue(){
      boolean isDate = true;
      if (fieldValue == null || fieldValue.equals(""))
          return isDate;
      String dateValue = fieldValue;
      // Non-empty values are judged entirely by StringTools.isDate.
      return StringTools.isDate(dateValue);
  }

  public void setMaxIdValue (int maxIdValue){
     this.maxIdValue = maxIdValue;
  }

  public int getMaxIdValue(){
     return this.maxIdValue;
  }

  public boolean isDate() {
      // Type codes 8 and 128 count as dates; only 128 carries a time part.
      if ((this.fieldType == 8) ||
          (this.fieldType == 128)) {
        return true;
      } else {
        return false;
      }
   }

    public boolean isLongDate() {
      if (this.fieldType == 128) {
        return true;
      } else {
        return false;
      }
    }

    public boolean isLongChar() {
        // Type 2 counts as long text only above 255 characters; type 32 always does.
        if((this.fieldType == 2
                && this.fieldLength > 255)
                || this.fieldType == 32){
            return true;
        } else {
            return false;
        }
     }

   public boolean isLobField(){
       // Type 64 is the byte-valued field used by isEmptyValue; type 32 is also a large-object
       // field.
       if(this.fieldType == 64
               || this.fieldType == 32){
           return true;
       } else {
           return false;
       }
   }
}
