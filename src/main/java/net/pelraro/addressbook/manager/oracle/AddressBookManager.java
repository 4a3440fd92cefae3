package net.pelraro.addressbook.manager.oracle;

/**
 * 描述: 通讯录管理
 * 功能: 联系人的相关操作，包括组的相关操作
 */
public class AddressBookManager extends net.pelraro.addressbook.manager.AddressBookManager {

    /**
     * 构造函数，创建AddressBookManager对象实例
     */
    public AddressBookManager()
    {

    }

    /**
     * @function: 查询出该用户的部门和以下人员
     * @param fieldName 字段名
     * @param organizeIds 组织机构ID
     * @return String
     */
    protected String getCompositeSql(String fieldName,String organizeIds)
    {
        return (new StringBuffer("select a.")).append(fieldName)
                .append(" from SystemUser a, organization b,organization c where ")
                .append("b.organizeId in(" + organizeIds + ") and b.hierarchy = substr(c.hierarchy,0,LENGTH(b.hierarchy))")
                .append(" and a.organizeId=c.organizeId").toString();
    }

    /**
     * @function: 根据页面条件拼接sql语句
     * @param sql SQL语句
     * @param currPage 页码
     * @param pageSize 每页记录数
     * @return 带分页的sql语句
     */
    protected String getSearchLinkmanSql(String sql,int currPage, int pageSize)
    {
        int pageFrom = 0;

        // Pages count from 1; lower values start at row 0.
        if (currPage >= 1)
        {
            pageFrom = (currPage - 1) * pageSize;
        }

        // rownum is fixed as row_Num in an inner select because "rownum > n" applied directly
        // matches no rows. Page 3 of size 10 keeps row_Num 21 to 30.
        String sql0 = new StringBuffer("select a.* from (select rownum as row_Num,t.* from (").append(sql).append(") t")
                .append(") a where row_Num>").append(pageFrom).append(" and row_Num<=")
                .append(pageFrom+pageSize).toString();
        return sql0;
    }
}
