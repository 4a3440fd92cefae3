/*
 * Output node that writes either its first child's value or a named context variable, formatting
 * dates via StringTools and passing byte arrays through as bytes.
 */
package net.gartania.engine.node.el;

import java.util.Date;

import net.gartania.engine.node.Parser;
import net.gartania.engine.node.context.Context;
import net.sylaria.util.StringTools;

/**
 * The Class ASTOutPut.
 */
public class ASTOutPut extends SimpleNode {

	String variableName = null;

	public ASTOutPut(int id) {
		super(id);
	}

	public ASTOutPut(Parser p, int id) {
		super(p, id);
	}

	public void setVariableName(String name) {
		variableName = name;
	}

	public boolean render(Context context, Object writer, String encoding) throws Exception {
		Object object = null;
		String value = null;
		if (jjtGetNumChildren() > 0) {
			object = jjtGetChild(0).value(context);
		} else {
			// A leading # reads the variable without printing it: e.g. "#user" looks up user and
			// returns false.
			boolean isNotOutPut = (variableName.startsWith("#")) ? true : false;
			object = context.get((isNotOutPut) ? variableName.substring(1) : variableName);
			if (object == null || isNotOutPut) {
				return false;
			}
		}

		if (object instanceof Date) {
			value = StringTools.dateToString((Date) object);
			if (value != null) {
				write(writer, value, encoding);
			}
		} else if (object instanceof byte[]) {
			write(writer, (byte[]) object, encoding);
		} else {
			// A null child value writes nothing and returns false.
			if (object == null) {
				return false;
			}
			value = String.valueOf(object);
			if (value != null) {
				write(writer, value, encoding);
			}
		}

		return true;
	}

}
