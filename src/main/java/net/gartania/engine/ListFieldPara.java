/*
 * Holds the per-request settings of one list field, kept apart from the field definition it wraps,
 * which this class only reads. A ListObject builds one of these per field when it makes a
 * ListObjectPara, then sets the lob and code-value flags and, for float fields, a precision.
 * setRightBit splits a bit mask into link and view rights. setFieldFormat parses a format string
 * into a Formation and raises the format flag. setPrecision splits a combined code into a
 * precision and a thousands flag.
 */
package net.gartania.engine;

import net.gartania.engine.common.Formation;
import net.sylaria.util.StringTools;
import net.sylaria.common.I_DbConstant;

/**
 * This class is described in detail as follows: and then 存放字段的运行时参数与权限信息
 * 特别说明：由于模版为只读模版，所以运行时的权限控制信息存放于该类中，以达到数据共享的目的
 * 该类是由列表字段类为依照进行安全过滤的，主要内容包括：链查看权限以及查看权限
 */
public class ListFieldPara {
    /**
     * 依赖的字段对象
     */
    private ListField listField = null;

    /**
     * 权限设置
     */
    private int rightBit = 0;

    /**
     * 是否需要格式化
     */
    private boolean format = false;

    /**
     * 格式化信息
     */
    private Formation _formation = null;

    /**
     * 是否拥有链查看权限
     */
    private boolean isLinkRight = false;

    /**
     * 是否拥有查看权限
     */
    private boolean isViewRight = false;

    /**
     * 是否导出代码字段相应的值项内容
     */
    private boolean includeCodeValue = false;

    /**
     * 是否忽略大类字段
     */
    private boolean ignoreLobField = false;

    /**
     * 代码字段的变量（字段别名加"_code"后缀字符串）
     */
    private String codeFieldName = null;

    /**
     * 浮点型字段的精度控制值
     */
    private int precision = -1;

    /**
     * 是否按千式来显示浮点型数值
     */
    private boolean showByThousand = false;

    /**
     * 只接收字段列表对象作为唯一的构造子，因为所有设置方法都是可选的
     * 
     * @param listField
     *            ListField 字段对象
     */
    public ListFieldPara(ListField listField) {
        // The field must not be null, because the next line calls it at once.
        this.listField = listField;
        if (this.listField.isCodeItem()) {
            // For a code item the alias has its dots turned into underscores and "_code" added, so
            // "t.name" gives "t_name_code". For any other field the name stays null.
            codeFieldName = (new StringBuffer(this.listField.getFieldAlias()
                    .replace('.', '_'))).append("_code").toString();
        }
    }

    /**
     * 获取字段相应的代码值变量名
     * 
     * @return String 代码值变量名
     */
    public String getDbFieldCodeName() {
        return codeFieldName;
    }

    /**
     * 获取字段对象
     * 
     * @return ListField 字段对象
     */
    public ListField getListField() {
        return listField;
    }

    /**
     * 字段安全设置
     * 
     * @param rightBit
     *            字段安全参数
     */
    public void setRightBit(int rightBit) {
        this.rightBit = rightBit;
        // Bit value 2 grants link view and bit value 1 grants view, so 3 grants both, 2 grants
        // only link view and 0 grants neither. Other bits are kept in rightBit but do not change
        // these two flags.
        this.isLinkRight = (this.rightBit & 2) == 2;
        this.isViewRight = (this.rightBit & 1) == 1;
    }

    /**
     * 获取列表表单字段的扩展控制参数
     * 
     * @return int 字段扩展控制参数
     */
    public int getRightBit() {
        return this.rightBit;
    }

    /**
     * 该字段是否设置链查看权限
     * 
     * @return boolean
     */
    public boolean isHaveLinkRight() {
        return this.isLinkRight;
    }

    /**
     * 该字段是否设置查看权限
     * 
     * @return boolean 是否具备查看权限
     */
    public boolean isHaveViewRight() {
        return this.isViewRight;
    }

    /**
     * 设置格式化控制描述参数 如果字段对象是金额型或者是数字型，格式格式控制参数形如：4,0/1234 ，意思是 格式化到的小数点的位数，格式转换比例
     * 如果字段对象是日期型或日期时间型，格式格式控制参数形如：1,yyyy年mm月dd日*hh时mi分MM秒 ，意思是
     * 显示星期否，格式化比例
     * 
     * @param fieldFormat
     *            字段格式化控制描述参数
     */
    public void setFieldFormat(String fieldFormat) {
        int pos = -1;
        String part1 = null;

        // The field stays unformatted when the string is null, has no comma, or has a part before
        // the comma that StringTools does not accept as an integer.
        if (fieldFormat != null) {
            pos = fieldFormat.indexOf(",");
            if (pos == -1) {
                return;
            }
            part1 = fieldFormat.substring(0, pos).trim();
            if (!StringTools.isInteger(part1)) {
                return;
            }
        } else {
            return;
        }

        // 仅对数值型与金额型作格式化
        if (listField.getFieldType() == I_DbConstant.TYPE_BLOB
                || listField.getFieldType() == I_DbConstant.TYPE_CLOB
                || listField.getFieldType() == I_DbConstant.TYPE_CHAR) {
            // For BLOB, CLOB and CHAR fields the integer part becomes the limit count and the text
            // after the comma becomes the rate.
            _formation = new Formation();
            _formation.setLimitCount(Integer.parseInt(part1, 10));
            if (fieldFormat.substring(pos + 1).indexOf("/") != -1) {
                // The slash is searched for from the comma onward, so "2,1/100" gives d1 = 1, d2 =
                // 100 and a rate of 0.01. Text that Double cannot parse throws
                // NumberFormatException out of this method.
                int pos0 = fieldFormat.indexOf("/", pos);
                double d1 = Double.valueOf(fieldFormat.substring(pos + 1, pos0)
                        .trim()).doubleValue();
                double d2 = Double.valueOf(fieldFormat.substring(pos0 + 1)
                        .trim()).doubleValue();
                _formation.setRate(d1 / d2);
            } else {
                // Without a slash the whole text after the comma is the rate, so "2,0.5" gives
                // 0.5.
                _formation.setRate(Double.valueOf(
                        fieldFormat.substring(pos + 1).trim()).doubleValue());
            }
            format = true;
        } else if (listField.getFieldType() == I_DbConstant.TYPE_DATETIME
                || listField.getFieldType() == I_DbConstant.TYPE_LONG_DATETIME) {
            // 对日期与时间类型的转换
            int type = Integer.parseInt(part1, 10);
            // For date types the integer part must be 0 or 1; it is only checked, not stored. The
            // trimmed text after the comma is kept as the date pattern.
            if ((type < 0) || (type > 1)) {
                return;
            } else {
                _formation = new Formation();
                _formation.setDateFormat(fieldFormat.substring(pos + 1).trim());
                format = true;
            }
        } else {
            // 对其他类型摒弃
            return;
        }
    }

    /**
     * 浮点型字段精度控制（大于8时按千式显示，精度值减去10）
     * 
     * @param precision
     *            int 精度控制值
     */
    public void setPrecision(int precision) {
        // Values above 8 carry the thousands flag as an added 10. For example, 12 gives precision
        // 2 with grouping, 9 gives -1 with grouping, and 8 stays 8 without grouping. Once set, the
        // flag is not cleared by a later call.
        if (precision > 8) {
            this.showByThousand = true;
            precision -= 10;
        }
        this.precision = precision;
    }

    public boolean isShowByThousand() {
        return showByThousand;
    }

    /**
     * 获取字段的精度控制值
     * 
     * @return int 精度控制值
     */
    public int getPrecision() {
        return precision;
    }

    /**
     * 获取字段的格式化描述信息
     * 
     * @return Formation 格式化描述数据包
     */
    public Formation getFormation() {
        return _formation;
    }

    /**
     * 该字段是否需要格式化
     * 
     * @return boolean 是否需要执行格式化
     */
    public boolean isFormat() {
        return format;
    }

    public boolean isIncludeCodeValue() {
        // True only when the field is a code item and the flag was set, so for other fields the
        // flag has no effect.
        return (listField.isCodeItem() && includeCodeValue);
    }

    public void setIncludeCodeValue(boolean includeCodeValue) {
        this.includeCodeValue = includeCodeValue;
    }

    public boolean isIgnoreLobField() {
        return ignoreLobField;
    }

    public void setIgnoreLobField(boolean ignoreLobField) {
        this.ignoreLobField = ignoreLobField;
    }
}
