/*
 * Holds one form-template field's metadata and turns raw typed values into display or
 * initialization values. Setters decode encoded strings into flags. setDisplayStyle reads "$d…"
 * number options and "#d…" date formats, setExample and setAddFieldAlias classify where a value
 * comes from by its prefix, and setRoleId parses per-role rights. The getFieldValue* methods
 * switch on FieldDataTypeValue.dataType and apply precision, isShowZero, showByThousand,
 * dataFormat and displayStyle. Call setFormCtrlType before setExample and setDisplayStyle before
 * any getFieldValue* method, because those methods call equals on the stored fields.
 */
package net.gartania.engine;

import java.io.Serializable;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.regex.Pattern;

import net.sylaria.util.StringTools;

/**
 * <p>
 * Title: 表单模板字段类
 * </p>
 * <p>
 * Description: 和模板表中的字段相对应
 * </p>
 */
public class TemplateField implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * 添加示例属性，对于hidden字段。若要从session获取值，则el表达式前加session.,若要从form中获取值，则加form.,否则作为constant变量处理
   */
  // 从session获取字段值
  public static final int INIT_TYPE_SESSION = 1;

  // 从form中获取字段值
  public static final int INIT_TYPE_FORM = 2;

  // 将值解释为变量 (以$开头)
  public static final int INIT_TYPE_VARIABLE = 3;

  // 将值解释为java class动态调用 (以#开头)
  public static final int INIT_TYPE_CLASS = 4;

  // 仅仅是一个常量
  public static final int INIT_TYPE_CONSTANT = 10;

  // 退回状态到最初值(重新获取一次值)
  public static final int INIT_TYPE_RESET = 99;

  private int temp_Id; // 模板主表ID

  private String fieldAlias; // 字段别名

  private int field_Id; // 字段ID

  private String disChinaName; // 显示列名称(中文名)

  private String formCtrlType; // 表单字段类型

  private String formCtrlName; // 表单字段名称(控件名称)

  private String displayStyle; // 显示风格

  private String assisAlias; // 辅助说明

  private int isMustInput; // 是否必须输入

  private boolean isSystemField; // 是否系统字段

  /**
   * Rows of [roleId, right] pairs built by setRoleId; null means the field has no role-based
   * access rules.
   */
  private int[][] roleRights; // 角色对该字段的权限

  private String example; // 类型示例

  private String writePermission = null; // 编辑权限

  private boolean isShowZero = false; // 指示值为0时是否显示为0

  private boolean showByThousand = false; // indicate showing by thousand

  /**
   * Set only by setExample, and only for non-blank examples on "hidden" controls: 1 session, 2
   * form, 9 for exactly "keep.", 10 constant; otherwise stays 0.
   */
  private int modifyValueType = 0; // 根据初始化字段值属性，是否动态修改该字段值

  private String addFieldAlias; // 字段名对应别名

  private int addField_Id; // 字段名id

  private boolean isCodeItem; // 是否代码表

  private char userMethod; // 使用方法

  private boolean isNeedValueFromSession = false; // 是否需要从session获取值

  private boolean isNeedValueFromForm = false; // 是否需要从Form获取值

  private Template template; // 对应的模板

  /**
   * Decimal places parsed from a "$d" style, kept in the range 0..10; -1 when the style gives no
   * usable number.
   */
  private int precision = -1; // 对于小数，显示精度。default=-1

  /**
   * Everything after "#d" in the display style, used as the date pattern for Date and Timestamp
   * values.
   */
  private String dataFormat = null; // 对于Date类型的数据显示格式化

  /**
   * -1 means not yet classified; setAddFieldAlias classifies only while it is -1, and
   * clearInitMethod pins it at INIT_TYPE_RESET.
   */
  private int initMethod = -1;

  private String strDisChinaName;

  private String strDisplayStyle;

  public int getInitMethod() {
    return this.initMethod;
  }

  public void clearInitMethod() {
    // Repeated calls do nothing once the field is already in the reset state.
    if (this.initMethod == INIT_TYPE_RESET)
      return;
    // The alias rewrite and the state change happen under the same lock so other threads see them
    // together.
    synchronized (this) {
      // 未设置别名时，按照表单控件名从form再获取一次值
      if (this.addFieldAlias == null || this.addFieldAlias.trim().equals("")) {
        // For example, a control named "amount" with a blank alias gets "form.amount". Because
        // initMethod then becomes 99 rather than -1, later setAddFieldAlias calls store the alias
        // but do not reclassify it.
        this.addFieldAlias = new StringBuffer("form.").append(formCtrlName).toString();
      }
      this.initMethod = INIT_TYPE_RESET;
    }
  }

  public int getTemp_Id() {
    return temp_Id;
  }

  /**
   * get whether to get field value from session
   * 
   * @return boolean
   */
  public boolean isGetValueFromSession() {
    return isNeedValueFromSession;
  }

  void setNeedValueFromSession(boolean need) {
    this.isNeedValueFromSession = need;
  }

  /**
   * get whether to get field value from form
   * 
   * @return boolean
   */
  public boolean isGetValueFromForm() {
    return isNeedValueFromForm;
  }

  void setNeedValueFromForm(boolean need) {
    this.isNeedValueFromForm = need;
  }

  public void setTemp_Id(int temp_Id) {
    this.temp_Id = temp_Id;
  }

  public int getField_Id() {
    return field_Id;
  }

  public void setField_Id(int field_id) {
    this.field_Id = field_id;
  }

  public int getIsMustInput() {
    return isMustInput;
  }

  public void setIsMustInput(int isMustInput) {
    this.isMustInput = isMustInput;
  }

  public String getDisplayStyle() {
    // Returns the stored style wrapped as an HTML attribute fragment, not the raw string.
    return getCommomCssStyle(displayStyle);
  }

  /**
   * get precision of a float number
   * 
   * @return int -1 if not consider
   */
  public int getFloatPrecision() {
    return precision;
  }

  // 对于Date类型，格式化字符串
  public String geDataFormat() {
    return this.dataFormat;
  }

  public void setDisplayStyle(String displayStyle) {
    String temp = null;
    this.displayStyle = displayStyle;
    if (displayStyle != null) {
      // Flags here are only ever set, never cleared, so a second call with a plainer style keeps
      // the flags from the first.
      if (displayStyle.startsWith("$d")) { // 对于数值字段显示精度，例如$d2
        // ＃d则标示SimpleDateFormat格式 例如#d<yyyy-MM-dd>
        // 如果需要显示千位分割符，则格式为$dt<size>例如1,234.45 +y，则表示0时也显示
        if (displayStyle.startsWith("$dyt")) { // show 0
          isShowZero = true;
          showByThousand = true;
          temp = displayStyle.substring(4);
        } else if (displayStyle.startsWith("$dt")) {
          showByThousand = true;
          temp = displayStyle.substring(3);
        } else if (displayStyle.startsWith("$dy")) { // show 0
          isShowZero = true;
          temp = displayStyle.substring(3);
        } else
          temp = displayStyle.substring(2);

        // A remainder that is not an integer leaves precision unchanged. Example: "$dt12" parses
        // to 12, which is over 10, so precision drops back to -1.
        if (StringTools.isInteger(temp)) {
          precision = Integer.parseInt(temp);
          if (precision > 10) {
            precision = -1;
          }
        }
      } else if (displayStyle.startsWith("#d")) { // 对于Date类型字段显示风格
        // The rest of the string is taken as-is. Example: "#dyyyy-MM-dd" gives dataFormat
        // "yyyy-MM-dd".
        temp = displayStyle.substring(2);
        this.dataFormat = temp;
      }
    } else {
      // A null style is stored as "" so the displayStyle.equals checks in the value getters have a
      // non-null string.
      this.displayStyle = "";
    }
  }

  public String getAssisAlias() {
    return assisAlias;
  }

  public void setAssisAlias(String assisAlias) {
    if (assisAlias == null) {
      this.assisAlias = "";
    } else {
      this.assisAlias = assisAlias;
    }
  }

  public String getFormCtrlType() {
    return formCtrlType;
  }

  public void setFormCtrlType(String formCtrlType) {
    if (formCtrlType != null) {
      this.formCtrlType = formCtrlType;
    } else {
      // A null control type becomes "UNKNOWN", which getFieldValue treats like an empty type and
      // passes strings through unescaped.
      this.formCtrlType = "UNKNOWN";
    }
  }

  public String getDisChinaName() {
    return disChinaName;
  }

  public void setDisChinaName(String disChinaName) {
    this.disChinaName = disChinaName;
  }

  public String getDefaultValue() {
    return this.example;
  }

  public void setExample(String example) {
    this.example = example;
    // Reads formCtrlType, so setFormCtrlType must have run first. Only hidden controls get
    // modifyValueType set.
    if (!StringTools.isBlankStr(example) && formCtrlType.equals("hidden")) {
      if (example.startsWith("session.")) {
        this.modifyValueType = INIT_TYPE_SESSION;
      } else if (example.startsWith("form.")) {
        this.modifyValueType = INIT_TYPE_FORM;
      } else if (example.equals("keep.")) {
        this.modifyValueType = 9;
      } else {
        this.modifyValueType = INIT_TYPE_CONSTANT;
      }
    }

    // Null is turned into "" only after classification, so a null example leaves modifyValueType
    // untouched.
    if (this.example == null) {
      this.example = "";
    }
  }

  public int getModifyValueType() {
    return modifyValueType;
  }

  public String getStrDisChinaName() {
    return strDisChinaName;
  }

  public void setStrDisChinaName(String strDisChinaName) {
    this.strDisChinaName = strDisChinaName;
  }

  public String getStrDisplayStyle() {
    return strDisplayStyle;
  }

  public void setStrDisplayStyle(String strDisplayStyle) {
    this.strDisplayStyle = strDisplayStyle;
  }

  public String getFormCtrlName() {
    return formCtrlName;
  }

  public void setFormCtrlName(String formCtrlName) {
    if (formCtrlName == null) {
      this.formCtrlName = "";
    } else {
      this.formCtrlName = formCtrlName;
    }
  }

  public String getFieldAlias() {
    return fieldAlias;
  }

  public void setFieldAlias(String fieldAlias) {
    if (fieldAlias == null) {
      this.fieldAlias = "";
    } else {
      this.fieldAlias = fieldAlias;
    }
  }

  public int getAddField_Id() {
    return addField_Id;
  }

  public void setAddField_Id(int addField_Id) {
    this.addField_Id = addField_Id;
  }

  public String getAddFieldAlias() {
    return addFieldAlias;
  }

  public void setAddFieldAlias(String addFieldAlias) {
    if (addFieldAlias == null) {
      this.addFieldAlias = "";
    } else {
      this.addFieldAlias = addFieldAlias;
    }

    // Only the first call classifies the alias, until clearInitMethod changes the state. The
    // "session" and "form" tests have no dot, so "sessionX" also counts as a session source.
    if (this.initMethod == -1) {
      if (this.addFieldAlias.startsWith("session"))
        this.initMethod = INIT_TYPE_SESSION;
      else if (this.addFieldAlias.startsWith("form"))
        this.initMethod = INIT_TYPE_FORM;
      else if (this.addFieldAlias.startsWith("$")) {
        this.initMethod = INIT_TYPE_VARIABLE;
        // The marker is removed from the stored alias. Example: "$userName" is stored as
        // "userName" with INIT_TYPE_VARIABLE.
        this.addFieldAlias = this.addFieldAlias.substring(1);
      } else if (this.addFieldAlias.startsWith("#")) {
        this.initMethod = INIT_TYPE_CLASS;
        this.addFieldAlias = this.addFieldAlias.substring(1);
      } else {
        // Depends on addField_Id, so setAddField_Id must come first. Zero gives a constant, and
        // any other id gives initMethod 0.
        if (this.addField_Id == 0)
          this.initMethod = INIT_TYPE_CONSTANT;
        else
          this.initMethod = 0;
      }
    }
  }

  public char getUseMethod() {
    return userMethod;
  }

  public void setUseMethod(char userMethod) {
    this.userMethod = userMethod;
  }

  public boolean isCodeItem() {
    return isCodeItem;
  }

  public void setIsCodeItem(int intCodeItem) {
    // Only exactly 1 means true; any other number is false.
    this.isCodeItem = (intCodeItem == 1);
  }

  public boolean isAccessByRole() {
    // True once setRoleId has parsed a non-blank string.
    return (this.roleRights != null);
  }

  public int getRoleIdRight(int roleId) {
    int right = 0;
    // Needs isAccessByRole() to be true, because roleRights is read without a null check. If a
    // role appears twice, the last entry wins. An unknown role gives 0.
    for (int r = 0; r < this.roleRights.length; r++) {
      if (this.roleRights[r][0] == roleId)
        right = roleRights[r][1];
    }
    return right;
  }

  /**
   * 
   * @param rights
   *          各角色权限之间用;隔开 角色ID与权限之间用,隔开
   */
  public void setRoleId(String rights) {
    // Blank or null input leaves any earlier roleRights as they were.
    if (rights != null && !rights.trim().equals("")) {
      String[] tempRights = rights.split(";");
      this.roleRights = new int[tempRights.length][2];
      int pos = -1;
      for (int i = 0; i < tempRights.length; i++) {
        // Example: "3,1;5,2" gives rows {3,1} and {5,2}. An entry without a comma makes
        // substring(0, -1) throw StringIndexOutOfBoundsException, and text that is not numeric
        // throws NumberFormatException.
        pos = tempRights[i].indexOf(",");
        roleRights[i][0] = Integer.parseInt(tempRights[i].substring(0, pos));
        roleRights[i][1] = Integer.parseInt(tempRights[i].substring(pos + 1));
      }
    } else {
      return;
    }
  }

  public Template getTemplate() {
    return template;
  }

  public void setTemplate(Template template) {
    this.template = template;
  }

  private String getCommomCssStyle(String css) {
    if (StringTools.isBlankStr(css)) {
      return "";
    } else {
      // A single token with no "style...=" part becomes a class attribute: "inputText" gives `
      // class="inputText"`. Anything else is put in raw after a space, for example
      // "style=\"width:5px\"".
      if ((css.trim().indexOf(" ") == -1) && !Pattern.matches("^.*style.*=.+$", css.toLowerCase())) {
        return new StringBuffer(" class=\"").append(css).append("\"").toString();
      } else {
        return new StringBuffer(" ").append(css).toString();
      }
    }
  }

  /**
   * get field value for initializing purpose
   * 
   * @param fdt
   * @return Object
   * @throws Exception
   */
  public Object getFieldValue(FieldDataTypeValue fdt) throws Exception {
    Object value = null;

    // A null fdt always gives null. A null value gives null unless isShowZero is set; in that case
    // the null value goes on to the switch.
    if (fdt == null || fdt.value == null) {
      if (!isShowZero || fdt == null) {
        return null;
      }
    }

    switch (fdt.dataType) {
    case 2:
    case 16: // 字符串类型
      // "#gb2312" returns a GBK-encoded byte[], not a String. Empty, UNKNOWN and file controls get
      // the raw string, and every other control gets an HTML element-safe value.
      if (displayStyle.equals("#html"))
        value = StringTools.toHtmlString((String) fdt.value);
      else if (displayStyle.equals("#gb2312"))
        value = ((String) fdt.value).getBytes("GBK");
      else if (getFormCtrlType().equals("") || getFormCtrlType().equals("UNKNOWN") || getFormCtrlType().equals("file"))
        value = (String) fdt.value;
      else
        value = StringTools.toHtmlElementValue((String) fdt.value);
      break;
    case 256: // 小数类型

      // Precision 2 with 1234.5 is formatted to 2 places, with thousand grouping when
      // showByThousand is set. Zero or null gives "" unless isShowZero, and with isShowZero a null
      // is formatted as "0".
      if (precision > 0) { // display float
        if ((fdt.value == null || ((Number) fdt.value).doubleValue() == 0) && !isShowZero)
          value = "";
        else {
          if (fdt.value == null)
            fdt.value = "0";
          value = StringTools.getFormatFloatValue(String.valueOf(fdt.value), precision, this.showByThousand);
        }
      } else { // display integer or null-string
        // Only a non-zero value is returned as it is. Zero or null changes the caller's fdt into a
        // type-2 string holding "0" (isShowZero) or "".
        if ((fdt.value != null && (((Number) fdt.value).doubleValue() > 0 || ((Number) fdt.value).doubleValue() < 0))) {
          value = fdt.value;
        } else {
          // 降级到字符串显示
          fdt.setDataType(2);
          value = isShowZero ? "0" : "";
          fdt.setValue(value);
        }

        if (this.showByThousand) {
          // After the change above, fdt.value may be that "0" or "" string, and it is formatted
          // with the non-positive precision.
          value = StringTools.getFormatFloatValue(String.valueOf(fdt.value), precision, this.showByThousand);
        }
      }
      break;
    case 1: // 整数类型
      if (fdt.value != null && (((Number) fdt.value).longValue() > 0 || ((Number) fdt.value).longValue() < 0)) {
        value = fdt.value;
      } else {
        // isShowZero is false in this branch, so the result is always "" and fdt becomes a string.
        // Hidden controls and fields with isShowZero keep the raw zero or null.
        if (!isShowZero && !getFormCtrlType().equals("hidden")) {
          value = isShowZero ? "0" : "";
          fdt.setDataType(2);
          fdt.setValue(value);
        } else {
          value = fdt.value;
        }
      }
      break;
    case 8: // 日期类型
      if (dataFormat != null)
        value = StringTools.getDateByFormat((Date) fdt.value, dataFormat);
      else
        value = fdt.value;
      break;
    case 128: // 时间戳类型
      if (dataFormat != null)
        value = StringTools.getDateByFormat((Timestamp) fdt.value, dataFormat);
      else
        value = fdt.value;
      break;
    default:
      // Types without a case, such as other codes, are returned unchanged.
      value = fdt.value;
      break;
    }
    return value;
  }

  /**
   * get field value in string type
   * 
   * @param fdt
   * @return Object
   * @throws Exception
   */
  public Object getFieldValueByString0(FieldDataTypeValue fdt) throws Exception {
    Object value = null;

    // Same null rule as getFieldValue, but values other than strings come back as strings and
    // strings are not escaped.
    if (fdt == null || fdt.value == null) {
      if (!isShowZero || fdt == null) {
        return null;
      }
    }

    switch (fdt.dataType) {
    case 2:
    case 16:
      value = fdt.value;
      break;
    case 256:

      if (precision > 0) { // display float
        // With isShowZero and a null decimal, this writes "0" into the caller's fdt before
        // formatting.
        if (fdt.value == null)
          fdt.value = "0";
        value = StringTools.getFormatFloatValue(String.valueOf(fdt.value), precision, showByThousand);
      } else { // display integer or null-string
        value = String.valueOf(fdt.value);
      }

      break;
    case 8:
      if (dataFormat != null)
        value = StringTools.getDateByFormat((Date) fdt.value, dataFormat);
      else
        value = String.valueOf(fdt.value);
      break;
    case 128:
      if (dataFormat != null)
        value = StringTools.getDateByFormat((Timestamp) fdt.value, dataFormat);
      else
        value = String.valueOf(fdt.value);
      break;
    default:
      value = String.valueOf(fdt.value);
      break;
    }
    return value;
  }

  /**
   * get field value in string type for on-line html element
   * 
   * @param fdt
   * @return Object
   * @throws Exception
   */
  public Object getFieldValueByString(FieldDataTypeValue fdt) throws Exception {
    Object value = null;

    // Unlike the other two getters, isShowZero does not matter here: a null value always gives
    // null.
    if (fdt == null || fdt.value == null)
      return null;

    switch (fdt.dataType) {
    case 2:
    case 16:
      // Strings are always escaped here, whatever the control type, because the result goes into
      // an on-line HTML element.
      if (displayStyle.equals("#html"))
        value = StringTools.toHtmlString((String) fdt.value);
      else
        value = StringTools.toHtmlElementValue((String) fdt.value);

      break;
    case 256:

      if (precision > 0) { // display float
        value = StringTools.getFormatFloatValue(String.valueOf(fdt.value), precision, showByThousand);
      } else { // display integer or null-string
        value = String.valueOf(fdt.value);
      }

      break;
    case 8:
      if (dataFormat != null)
        value = StringTools.getDateByFormat((Date) fdt.value, dataFormat);
      else
        value = String.valueOf(fdt.value);
      break;
    case 128:
      if (dataFormat != null)
        value = StringTools.getDateByFormat((Timestamp) fdt.value, dataFormat);
      else
        value = String.valueOf(fdt.value);
      break;
    default:
      value = String.valueOf(fdt.value);
      break;
    }
    return value;
  }

  /**
   * @param oriValue
   *          original variable type is string and possibly is a number
   * @return Object
   * @throws Exception
   */
  public Object getFieldValueByString(String oriValue) throws Exception {
    Object value = null;
    if (oriValue == null) {
      // Null input gives "" rather than null.
      return "";
    } else {
      // Checks run in order: "#html" escaping first, then date formatting of the text parsed as a
      // Timestamp, then decimal formatting. Example: precision 2 turns "3.14159" into a value
      // formatted to 2 places.
      if (displayStyle.equals("#html")) {
        value = StringTools.toHtmlString(oriValue);
      } else if (dataFormat != null) {
        value = StringTools.getDateByFormat(StringTools.stringToTimestamp(oriValue), dataFormat);
      } else {
        if (precision > 0) { // display float
          value = StringTools.getFormatFloatValue(oriValue, precision, showByThousand);
        } else {
          value = oriValue;
        }
      }
    }
    return value;
  }

  /**
   * 当前字段是否系统字段
   */
  public void setSystemField(boolean isSystemField) {
    this.isSystemField = isSystemField;
  }

  /**
   * 当前字段是否系统字段
   */
  public boolean isSystemField() {
    return isSystemField;
  }

  /**
   * @param writePermission
   */
  public void setWritePermission(String writePermission) {
    this.writePermission = writePermission;
  }

  public String getWritePermission() {
    return writePermission;
  }

}
