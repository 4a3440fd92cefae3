/*
 * Lists database constants: the supported database type names, page size limits, bit-flag field
 * type codes, connection kind codes, a MySQL join fragment and join kind codes.
 */
package net.sylaria.common;

/**
 * 功能： 服务系统默认数据类型常量
 *
 */
public interface I_DbConstant {

    //这是一些常用常量的定义

    /**
     * 支持数据库类型：MySQL数据库字符串
     */
    public static final String DB_TYPE_MYSQL = "mysql";

    /**
     * 支持数据库类型：Oracle数据库字符串
     */
    public static final String DB_TYPE_ORACLE = "oracle";

    /**
     * 支持数据库类型：SQL Server数据库字符串
     */
    public static final String DB_TYPE_SQLSERVER = "sqlserver";

    /**
     * 支持数据库类型：Sybase数据库字符串
     */
    public static final String DB_TYPE_SYBASE = "sybase";

    /**
     * 支持数据库类型：Db2数据库字符串
     */
    public static final String DB_TYPE_DB2 = "db2";

    /**
     * smartcms了定义的分页的默认每页行数
     */
    public static final int DEFAULT_PAGE_SIZE = 12;

    /**
     * smartcms了定义的分页的默认最大每页行数
     */
    public static final int MAX_PAGE_SIZE = 5000;

    /**
     * Each field type code is a different single bit from 0x0001 up to 0x0100, so codes can be
     * combined with | and tested with &; for example, TYPE_CHAR | TYPE_CLOB gives 0x0022.
     */
    public static final int TYPE_INT = 0x0001; //此常量不可更改

    public static final int TYPE_CHAR = 0x0002; //此常量不可更改

    public static final int TYPE_NUMERIC = 0x0004; //此常量不可更改

    public static final int TYPE_DATETIME = 0x0008; //此常量不可更改

    public static final int TYPE_LONGCHAR = 0x0010; //此常量不可更改

    public static final int TYPE_CLOB = 0x0020; //此常量不可更改

    public static final int TYPE_BLOB = 0x0040; //此常量不可更改

    public static final int TYPE_LONG_DATETIME = 0x0080; //此常量不可更改

    public static final int TYPE_FLOAT = 0x0100; //此常量不可更改

    /**
     * 数据库中一般没有此类型定义。但用html型定义，如：字段类型为clob、Blob、LongChar的字段在页面上显示为文本编辑框
     */
    public static final int TYPE_HTML = -100; //此常量不可更改

    /**
     * Connection codes 0 to 2 name a plain connection and two kinds of Oracle pool.
     */
    public static final int COMMON_DATABASE_CONNECTION = 0;

    public static final int WEBLOGIC_ORACLE_DATABASE_POOL = 1;

    public static final int TOMCAT_ORACLE_DATABASE_POOL = 2;
    /**
     * Padded with a space on both sides, so it can be placed between two table expressions in a
     * SQL string without adding any further spaces.
     */
    public static final String MYSQL_LEFT_OUTER_JION = " left outer join ";
    public static final int DATABASE_JOIN_INNER=0;
    
    public static final int DATABASE_JOIN_OUTER=1;
}
