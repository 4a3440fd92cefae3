package net.zalrovia.eo;

/**
 * 查询列表分类(树节点: id, parentId, name, hierarchy)
 */
public class QueryListClass extends RoleClass {

	public QueryListClass() {
		super();
	}

}
