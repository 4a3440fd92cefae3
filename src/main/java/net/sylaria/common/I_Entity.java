package net.sylaria.common;

import java.io.Serializable;

/**
 * 功能：数据对象结构定义接口
 *
 */

public interface I_Entity extends Serializable {
    /**
     * 返回主实体标识属性名称
     * @return
     */
    public String getIdentifier();

    /**
     * 实体类型用于区别各类实体
     * @return
     */
    public int getEntityType();

    /**
     * 属性键值对，用二维数组实现
     * @return
     */
    public String[][] getAttrPairs();
}
