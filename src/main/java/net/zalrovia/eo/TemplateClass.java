package net.zalrovia.eo;

/**
 * 模板分类(树节点: id, parentId, name, hierarchy)
 */
public class TemplateClass extends RoleClass {

	public TemplateClass() {
		super();
	}

}
