/*
 * Serializable settings for one column of a list: the field it shows, display options, links, role
 * limits, statistic method and number precision. Several string setters turn null into "". Some
 * flags are derived when their source is set: the code-item flag from the code alias, and the
 * role-access flags from the role ids. Links are kept in insertion order, and the owning
 * ListObject and the column index are set only from package code. The URL operation list is built
 * on demand by ListFieldExpression.
 */
package net.gartania.engine;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Vector;

import net.gartania.engine.common.I_ListItem;
import net.gartania.engine.node.ListFieldExpression;
import net.gartania.engine.node.el.SimpleNode;
import net.sylaria.util.StringTools;

public class ListField implements I_ListItem,Serializable{
  private static final long serialVersionUID = 1L;

    /**
     * Values for statMethod; the default 0 means no statistic and is kept whenever setStatMethod
     * rejects a value.
     */
    public static final int STATISTIC_METHOD_COUNT = 1; //计数
    public static final int STATISTIC_METHOD_SUM = 2; //求和

    private int list_Id = 0;
    private int listFieldId = 0;

    private String listItemName = "";
    private String columnWidth;

    private int field_Id = 0;
    private String fieldAlias = "";
    private String linkTarget = "";
    private String url = "";
    private String value;

    /**
     * Holds ListLinkObject entries in insertion order, reached through add, get and length.
     */
    private Vector listLinks = new Vector();

    private int fieldType = 0;

    //字段代码
    private String codeAlias;
    /**
     * Never set directly; recomputed each time setCodeAlias runs.
     */
    private boolean _isCodeItem = false;

    private int formControl;

    private String roleId;
    private String linkRoleId;
    private int noWrap;

    private int usingIndex;

    private boolean isShowZeroValue = false;

    /**
     * Both flags become true once a non-blank role id is set, and no setter turns them back to
     * false.
     */
    private boolean viewAccessByRole = false;
    private boolean linkAccessByRole = false;

    private int statMethod = 0;//统计计算方式
    /**
     * Stays -1 until package code calls setIndex.
     */
    private int index = -1;
    private ListObject listObject = null;
    private int precision = 0;
    private ArrayList urlOperation = null;
    private boolean systemField;
    private SimpleNode expressionNode = null;
    public ListField() {
    }

    public void add(ListLinkObject listLink) {
        this.listLinks.add(listLink);
    }

    void setListObject(ListObject listObject) {
        this.listObject = listObject;
    }

    public ListObject getListObject() {
        return this.listObject;
    }

    public ListLinkObject get(int index) {
        // Vector.get throws ArrayIndexOutOfBoundsException for an index outside 0 to length()-1.
        return (ListLinkObject) this.listLinks.get(index);
    }

    public int length() {
        return this.listLinks.size();
    }

    public String getListItemName() {
        return listItemName;
    }

    public String getUrl() {
        return url;
    }

    public void setField_Id(int field_Id) {
        this.field_Id = field_Id;
    }

    public void setLinkTarget(String linkTarget) {
        this.linkTarget = linkTarget;
    }

    public void setList_Id(int list_Id) {
        this.list_Id = list_Id;
    }

    public void setListFieldId(int listFieldId) {
        this.listFieldId = listFieldId;
    }

    public void setListItemName(String listItemName) {
        this.listItemName = listItemName == null ? "" : listItemName;
    }

    public void setUrl(String url) {
        this.url = url == null ? "" : url;
    }

    public int getField_Id() {
        return this.field_Id;
    }

    public String getLinkTarget() {
        return this.linkTarget;
    }

    public int getList_Id() {
        return this.list_Id;
    }

    public int getListFieldId() {
        return listFieldId;
    }

    public String getFieldAlias() {
        return fieldAlias;
    }

    public void setFieldAlias(String fieldAlias) {
        // Null becomes "", and other values are trimmed, so getUsingField never sees surrounding
        // spaces.
        this.fieldAlias = fieldAlias == null ? "" : fieldAlias.trim();
    }

    public String getValue() {
        return this.value;
    }

    /**
     * getValue returns null until this runs, because the field starts without a value.
     */
    public void setValue(String value) {
        if (value == null) {
            this.value = "";
        } else {
            this.value = value;
        }
    }

    public int getFieldType() {
        return fieldType;
    }

    public void setFieldType(int fieldType) {
        this.fieldType = fieldType;
    }
    /**
     * Reads the precision of a number field from its type string
     *
     * @param fieldType String (N(18,2))
     */
    public void setFieldType(String fieldType) {
        // For "N(18,2)" the comma is at 4, so pos1 is 5; the last ")" is at 6, and "2" gives
        // precision 2. Without a comma pos1 is 0 and precision keeps its value. This overload
        // never changes the int fieldType.
        int pos1 = fieldType.indexOf(",") + 1;
        int pos2 = fieldType.lastIndexOf(")");
        if (pos1 > 1 && pos2 > pos1) {
            this.precision = Integer.parseInt(fieldType.substring(pos1, pos2));
        }
    }

    public String getCodeAlias() {
        return codeAlias;
    }

    public void setCodeAlias(String codeAlias) {
        this.codeAlias = codeAlias == null ? "" : codeAlias;
        // Example: "t.code" is a code item, but "code" and ".code" are not, because the dot must
        // follow at least one character.
        this._isCodeItem = !this.codeAlias.equals("") &&
                           this.codeAlias.indexOf(".") > 0;
    }

    public boolean isCodeItem() {
        return this._isCodeItem;
    }

    public int getFormControl() {
        return formControl;
    }

    public void setFormControl(int formControl) {
        this.formControl = formControl;
    }



    public int getNoWrap() {
        return noWrap;
    }

    public void setNoWrap(int noWrap) {
        this.noWrap = noWrap;
    }

    public String getUsingField() {
        // Example: alias "t.name" gives "t_name".
        return this.fieldAlias != null ? this.fieldAlias.replace('.', '_') : "";
    }

    public int getUsingIndex() {
        return this.usingIndex;
    }

    public void setUsingIndex(int usingIndex) {
        this.usingIndex = usingIndex;
    }

    public void SetShowZeroValue(int isShow) {
        // Only 1 turns zero display on; any other value turns it off.
        this.isShowZeroValue = isShow == 1;
    }

    public boolean showZeroValue() {
        return this.isShowZeroValue;
    }

    public String getRoleId() {
        return roleId;
    }

    public String getLinkRoleId() {
        return linkRoleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
        if(this.roleId != null && !this.roleId.trim().equals("")) {
            this.viewAccessByRole = true;
        }
    }

    public void setLinkRoleId(String roleId) {
        this.linkRoleId = roleId;
        if(this.linkRoleId != null && !this.linkRoleId.trim().equals("")) {
            this.linkAccessByRole = true;
        }
    }

    public int getIndex() {
        return this.index;
    }

    void setIndex(int index) {
        this.index = index;
    }

    public boolean isViewAccessByRole() {
        return viewAccessByRole;
    }

    public boolean isLinkAccessByRole() {
        return linkAccessByRole;
    }

    public void setStatMethod(int statMethod) {
        // Ignored while field_Id is still 0, so setField_Id must be called first.
        if (field_Id == 0) {
            return;
        }
        // A sum is accepted only when fieldType is 1 or 256, so setFieldType(int) must come before
        // this call; count has no such check.
        if (statMethod == ListField.STATISTIC_METHOD_SUM &&
            (fieldType != 1 &&
             fieldType != 256)
            ) {
            return;

        }
        this.statMethod = statMethod;
    }

    public int getStatMethod() {
        return statMethod;
    }

    public void setColumnWidth(String columnWidth) {
        this.columnWidth = columnWidth;
    }

    public String getWidthAttribute() {
        if (StringTools.isBlankStr(this.columnWidth))
            return "";
        // Example: width "80" gives the attribute text ` width="80"` with a leading space; a blank
        // width gives "".
        return (new StringBuffer(" width=\"").append(this.columnWidth).append("\"")).
                toString();
    }

    public String getColumnWidth() {
        return this.columnWidth;
    }

    public void parseUrlOpration() {
        try {
            // On failure the stack trace is printed and urlOperation keeps its previous value,
            // which is null if this never succeeded.
            this.urlOperation = ListFieldExpression.getFieldExpression(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public ArrayList getUrlOpration() {
        return this.urlOperation;
    }

    /**
     * 0 unless setFieldType(String) found a precision after the comma.
     */
    public int getPrecision() {
        return precision;
    }

    public boolean isSystemField() {
        return systemField;
    }

    public void setSystemField(boolean systemField) {
        this.systemField = systemField;
    }

    public void setExpressionNode(SimpleNode expressionNode) {
        this.expressionNode = expressionNode;
    }

    public SimpleNode getExpressionNode() {
        return this.expressionNode;
    }
}
