package net.zalrovia.manager.oracle;

/**
 * <p>Title: 权限管理</p>
 * <p>Description: 权限的添加、更新、删除、修改等</p>
 */
public class ResourceManager extends net.zalrovia.manager.ResourceManager{

	/**
	 * 获得指定ID下的资源
	 * @param id int
	 * @return  String 
	 */
	protected String getSearchResourceByIdSql(int id) {
		String sql = new StringBuffer("select a.* from ResourceDefine a,ResourceDefine b where b.Id=")
		.append(id)
		.append(" and substr(a.hierarchy,0,length(b.hierarchy))=b.hierarchy ")
		.append("and length(a.hierarchy) >length(b.hierarchy)").toString();
		return sql;
	}
	
	/**
	 * 获得指定资源ID 下一个层次值
	 * @param  resId int 指定资源ID 
	 * @return String 
	 */
	protected String getChildHierarchySql(int resId){
		String sql = new StringBuffer("select hierarchy,0 from ResourceDefine ")
		.append(" where Id=")
		.append(resId)
		.append(" union ")
		.append("select max(a.hierarchy),0 from ResourceDefine a,ResourceDefine b where ")
		.append("b.Id=").append(resId)
		.append(" and substr(a.hierarchy,0,length(b.hierarchy))=b.hierarchy ")
		.append("and length(a.hierarchy)=length(b.hierarchy) + 3").toString();
		return sql;
	}
	
	/**
	 * 获取指定资源的权限位值
	 * @param  resId int 指定资源ID
	 * @return String[] 
	 */
	protected String[] getRightBitSql(int resId){
		String[] sql = new String[2];
		sql[0] = new StringBuffer("select NVL(max(sequenceId),0)+1,0 as temp from resrighttypedefine ")
		.append(" where resourceId=").append(resId).toString();
		sql[1] = new StringBuffer("select NVL(max(rightBit),4), 0 as temp from resrighttypedefine ")
		.append("where resourceId=").append(resId).toString();
		return sql;
	}
	
	/**
	 * 获得一级节点下的最大层次值
	 * @return String 
	 */
	protected String getChildHierarchySql1(){
		String sql = "select max(hierarchy) from ResourceDefine where length(hierarchy)=3";
		return sql;
	}
	
	/**
	 * 获得Resource 的插入语句
	 * @return String 
	 */
	protected String getAddResourceSql(){
		String sql = null;
		sql ="Insert into ResourceDefine (Id,parentId,name,hierarchy,url,ResourceIcon,AccessMethod,Creator,CreateTime,SystemMark,isApp,description) "
			+"select NVL(max(Id),0)+1,?,?,?,?,?,?,?,?,?,?,? from ResourceDefine";
		return sql;
	}
	
	/**
	 * 获得新ID值（最大ID加一）
	 * @return String 
	 */
	protected String getSqlOfId(){
		return "select NVL(max(Id),0)+1 from ResourceDefine";
	}
	
	/**
	 * 在层次值之前加$ 符号
	 * @param len String
	 * @param oldHierarchy String
	 * @return String 
	 */
	protected String getUpdateResourceSql(String len, String oldHierarchy){
		return new StringBuffer("update ResourceDefine set hierarchy=concat('$',hierarchy) where substr(hierarchy,0,")
		.append(len).append(") in('").append(oldHierarchy).append("')").toString();
	}
	
	/**
	 * 更新资源
	 * @param resHierarchy String 层次值
	 * @param newHierarchy String
	 * @return String
	 */
	protected String getOrderOneResourceSql(String resHierarchy, String newHierarchy){
		return new StringBuffer("update ResourceDefine set hierarchy=concat('").append(newHierarchy)
		.append("',substr(hierarchy,").append(resHierarchy.length()+2).append("))")
		.append(" where substr(hierarchy,0,").append(resHierarchy.length()+1).append(")='")
		.append("$").append(resHierarchy).append("'").toString();
	}
	
	/**
	 * 更新资源
	 * @param len String
	 * @param strHierarchy String 调整顺序后的层次值
	 * @return String 
	 */
	protected String getOrderResourceUpdateSql(String len, String strHierarchy){
		return new StringBuffer("update ResourceDefine  set hierarchy=concat('$',hierarchy) where substr(hierarchy,0,")
		.append(len).append(") in(").append(strHierarchy).append(")").toString();
	}
	
}
