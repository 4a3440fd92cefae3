/*
 * Type codes returned by a Directive's getType: multi-line block or inline.
 */
package net.gartania.engine.node.directive;

public interface DirectiveConstants {

	/**
	 * 命令类型，跨行
	 */
	int BLOCK = 1;

	/**
	 * 命令类型，行内
	 */
	int LINE = 2;

}
