package net.gartania.db;

import java.util.ArrayList;

/**
 * 数据复制对象：DataCopyFactory生成的、复制一条记录时要执行的SQL语句列表
 */
public class DataCopyObject {
    /**
     * 需要执行的SQL语句
     */
    public ArrayList executeSql;
}
