package net.gartania.engine;

import java.io.Serializable;

import net.gartania.engine.common.I_ListItem;

/**
 * This class is described in detail as follows: and then 列表链接设置参数类
 */
public class ListLinkObject implements I_ListItem, Serializable {
    private static final long serialVersionUID = -1;

    // id 用于数据库操作的唯一ID
    private int list_Id = 0;

    // linkid 用于数据库操作的唯一ID
    private int linkId = 0;

    // listfield_id 用于数据库操作的关联ID
    private int listFieldId = 0;

    // field_id 用于数据库操作的关联ID
    private int field_Id = 0;

    // fieldalias [表别名].[字段对象别名] 字段表达式
    private String fieldAlias = "";

    // linkvalue 链接传递值，可以直接是一个值，也可以是类似"alias.fieldname"的格式
    // 或者是一数据表达式，类似于："{ $CTX.orgInfo.name$}"
    private String linkValue = "";

    // listparamname 传递给下一步列表的参数名称，该参数与分析linkvalue
    // 所得到的内容其实相当于请求参数中的参数名与参数值的对应
    private String listParamName = "";

    // rolelist 角色列表，即对链接的访问权限设置数据
    private String roleId = null;

    private int fieldType = 0;

    private String _fieldType;

    /** 浮点数字是否显示0值 */
    private boolean isShowZeroValue = false;

    /* 运行时参数的类型 */
    private int paraType;

    private String alias;

    private String fieldName;

    /**
     * getField_Id
     * 
     * @return int
     */
    public int getField_Id() {
        return field_Id;
    }

    /**
     * getFieldAlias
     * 
     * @return String
     */
    public String getFieldAlias() {
        return fieldAlias;
    }

    /**
     * getLinkId
     * 
     * @return int
     */
    public int getLinkId() {
        return linkId;
    }

    /**
     * getList_Id
     * 
     * @return int
     */
    public int getList_Id() {
        return list_Id;
    }

    /**
     * getListFieldId
     * 
     * @return int
     */
    public int getListFieldId() {
        return listFieldId;
    }

    /**
     * setField_Id
     * 
     * @param field_Id
     *            字段id
     */
    public void setField_Id(int field_Id) {
        this.field_Id = field_Id;
    }

    /**
     * setFieldAlias
     * 
     * @param fieldAlias
     *            字段别名
     */
    public void setFieldAlias(String fieldAlias) {
        int pos = -1;
        this.fieldAlias = fieldAlias == null ? "" : fieldAlias;
        pos = this.fieldAlias.indexOf(".");
        if (pos != -1) {
            this.alias = this.fieldAlias.substring(0, pos);
            this.fieldName = this.fieldAlias.substring(pos + 1);
        } else {
            this.alias = "";
            this.fieldName = "";
        }
    }

    /**
     * setLinkId
     * 
     * @param linkId
     *            link的id
     */
    public void setLinkId(int linkId) {
        this.linkId = linkId;
    }

    /**
     * setList_Id
     * 
     * @param list_Id
     *            列表id
     */
    public void setList_Id(int list_Id) {
        this.list_Id = list_Id;
    }

    /**
     * setListFieldId
     * 
     * @param listFieldId
     *            列表的字段id
     */
    public void setListFieldId(int listFieldId) {
        this.listFieldId = listFieldId;
    }

    /**
     * setLinkValue
     * 
     * @param linkValue
     *            用于保存链接参数
     */
    public void setLinkValue(String linkValue) {
        if (linkValue == null) {
            this.linkValue = "";
        } else {
            this.linkValue = linkValue;
        }
    }

    /**
     * getlinkValue
     * 
     * @return String
     */
    public String getlinkValue() {
        return linkValue;
    }

    /**
     * getListParamName
     * 
     * @return String
     */
    public String getListParamName() {
        return listParamName;
    }

    /**
     * setListParamName
     * 
     * @param listParamName
     *            传递的列表的参数
     */
    public void setListParamName(String listParamName) {
        if (listParamName == null) {
            this.listParamName = "";
        } else {
            this.listParamName = listParamName;
        }
    }

    /**
     * getFieldType 获取字段的数据类型（以整数的方式表示）
     * 
     * @return int 字段类型
     */
    public int getFieldType() {
        return this.fieldType;
    }

    /**
     * getCharFieldType 获取字段的数据类型（以字符串的方式表示）
     * 
     * @return String 字段类型
     */
    public String getCharFieldType() {
        return this._fieldType;
    }

    /**
     * setFieldType
     * 
     * @param fieldType
     *            建立数据字段的类型
     */
    public void setFieldType(int fieldType) {
        this.fieldType = fieldType;
    }

    /**
     * 判断字段对象是否为代码项
     * 
     * @return boolean 是否为代码项
     */
    public boolean isCodeItem() {
        return false;
    }

    /**
     * 获取代码项相应的动态变量
     * 
     * @return String 动态变量名
     */
    public String getUsingField() {
        return this.fieldAlias != null ? (new StringBuffer(this.fieldAlias
                .replace('.', '_'))).append("_para").toString() : "";
    }

    /**
     * 设置字段浮点数字是否显示0值
     * 
     * @param isShow
     *            是否显示
     */
    public void SetShowZeroValue(int isShow) {
        isShowZeroValue = (isShow == 1);
    }

    /**
     * 字段浮点数字，是否显示0值
     * 
     * @return boolean 是否显示
     */
    public boolean showZeroValue() {
        return this.isShowZeroValue;
    }

    /**
     * 获取角色列表
     * 
     * @return String 角色ID列表
     */
    public String getRoleId() {
        return roleId;
    }

    /**
     * 获取参数的类型
     * 
     * @return the paraType
     */
    public int getParaType() {
        return paraType;
    }

    /**
     * 设置参数的类型
     * 
     * @param paraType
     *            the paraType to set
     */
    public void setParaType(int paraType) {
        this.paraType = paraType;
    }

    /**
     * 获取字段前缀
     * 
     * @return the alias
     */
    public String getAlias() {
        return alias;
    }

    /**
     * 获取字段
     * 
     * @return the fieldName
     */
    public String getFieldName() {
        return fieldName;
    }

}
