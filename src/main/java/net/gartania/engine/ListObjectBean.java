package net.gartania.engine;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * This class is described in detail as follows: and then 列表行的数据Bean对象<br>
 * 该类中存放的均为传递给客户端的行参数．
 */
public class ListObjectBean implements Serializable {
    private static final long serialVersionUID = -1;

    /**
     * listFields 对象集合
     */
    private ArrayList listFields = new ArrayList();

    /**
     * rowIndex 所在行(webpage下使用,必须赋值)
     */
    protected int rowIndex = -1;

    /**
     * showRowIndex 是否显示行号
     */
    private boolean showRowIndex = true;

    /**
     * 是构造方法
     * 
     * @param rowIndex
     *            行号（小于0时不显示行号）
     */
    public ListObjectBean(int rowIndex) {
        this.rowIndex = rowIndex;
        if (rowIndex < 0) {
            this.showRowIndex = false;
        }
    }

    /**
     * 获取行号
     * 
     * @return int 行号
     */
    public int getRowIndex() {
        return rowIndex;
    }

    /**
     * 是否显示行号
     * 
     * @return boolean 是否显示行号
     */
    public boolean isShowRowIndex() {
        return this.showRowIndex;
    }

    /**
     * add 加入一个字段（行参数）
     * 
     * @param theListField
     *            表单字段
     */
    public void add(ListFieldBean theListField) {
        theListField.parent = this;
        listFields.add(theListField);
    }

    /**
     * get 获得指定位置的列表表单字段对象
     * 
     * @param index
     *            列表字段的数组索引位置
     * @return ListFieldBean 列表表单字段
     */
    public ListFieldBean get(int index) {
        return (ListFieldBean) listFields.get(index);
    }

    /**
     * length 获取列表表单字段的个数
     * 
     * @return int 列表表单字段的个数
     */
    public int length() {
        return this.listFields.size();
    }

    /**
     * 拷贝一行出来
     * 
     * @param rowIndex
     *            该行的索引
     * @param isCopyValue
     *            是否拷贝字段值
     * @return ListObjectBean 拷贝出来的数据
     * @throws Exception
     */
    public ListObjectBean copyRow(int rowIndex, boolean isCopyValue)
            throws Exception {
        ListFieldBean f = null;
        ListFieldBean field = null;
        ListObjectBean row = new ListObjectBean(rowIndex);
        for (int i = 0; i < this.listFields.size(); i++) {
            f = (ListFieldBean) listFields.get(i);
            field = ListFieldBean.getInstance(f.listField, f.paraObject);
            if (isCopyValue) {
                field.setOriginalValue(f.getOriginalValue());
                field.setLinkValue(f.linkValue);
            } else {
                field.setListFieldValue("", "");
            }
            row.add(field);
        }
        return row;
    }
}
