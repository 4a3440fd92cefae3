/*
 * Parse node for a directive in the template: rendering hands control to the attached Directive
 * object, passing this node as the node argument.
 */
package net.gartania.engine.node.el;

import net.gartania.engine.node.Parser;
import net.gartania.engine.node.context.Context;
import net.gartania.engine.node.directive.Directive;

/**
 * The Class ASTDirective.
 */
public class ASTDirective extends SimpleNode {

	/**
	 * The directive.
	 */
	private Directive directive;

	/**
	 * The directive name.
	 */
	private String directiveName = "";

	public ASTDirective(int id) {
		super(id);
	}

	public ASTDirective(Parser p, int id) {
		super(p, id);
	}

	public Object init(Context context, Object data) throws Exception {
		super.init(context, data);
		return data;
	}

	public boolean render(Context context, Object writer, String encoding) throws Exception {
		// The directive's own boolean result is ignored; this node always reports true.
		directive.render(context, writer, this);
		return true;
	}

	public void setDirectiveName(String name) {
		directiveName = name;
	}

	public String getDirectiveName() {
		return directiveName;
	}

}
