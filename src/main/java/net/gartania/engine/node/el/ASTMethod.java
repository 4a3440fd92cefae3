package net.gartania.engine.node.el;

import java.lang.reflect.Method;

import net.gartania.engine.node.Parser;
import net.gartania.engine.node.context.Context;
import net.sylaria.util.Configuration;

/**
 * The Class ASTMethod.
 */
public class ASTMethod extends SimpleNode {

	private String methodName = null;
	private Method method = null;

	public ASTMethod(int id) {
		super(id);
	}

	public ASTMethod(Parser p, int id) {
		super(p, id);
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	private void init(Object target, Object[] params, int paramCount) throws Exception {
		synchronized (this) {
			Class[] classes = (Class[]) null;
			if (paramCount > 0) {
				classes = new Class[paramCount];
				for (int j = 0; j < paramCount; j++) {
					if (params[j] instanceof Byte) {
						classes[j] = byte.class;
					} else if (params[j] instanceof Boolean) {
						classes[j] = boolean.class;
					} else if (params[j] instanceof Short) {
						classes[j] = short.class;
					} else if (params[j] instanceof Character) {
						classes[j] = char.class;
					} else if (params[j] instanceof Integer) {
						classes[j] = int.class;
					} else if (params[j] instanceof Long) {
						classes[j] = long.class;
					} else if (params[j] instanceof Float) {
						classes[j] = float.class;
					} else if (params[j] instanceof Double) {
						classes[j] = double.class;
					} else {
						classes[j] = params[j].getClass();
					}
				}
			}
			method = target.getClass().getMethod(methodName, classes);
		}
	}

	public boolean evaluate(Context context) throws Exception {
		return doMethod(context).equals(Boolean.TRUE);
	}

	public Object value(Context context) throws Exception {
		return doMethod(context);
	}

	public boolean render(Context context, Object writer, String encoding) throws Exception {
		doMethod(context, encoding);
		return true;
	}

	private Object doMethod(Context context) throws Exception {
		return doMethod(context, Configuration.getInstance().getContentEncoding());
	}

	private Object doMethod(Context context, String encoding) throws Exception {
		Object[] params = (Object[]) null;
		int paramCount = jjtGetNumChildren() - 1;
		Object target = jjtGetChild(0).value(context);
		if (paramCount > 0) {
			params = new Object[paramCount];
			for (int j = 1; j < jjtGetNumChildren(); j++) {
				params[j - 1] = jjtGetChild(j).value(context);
			}
		}

		if (method == null) {
			init(target, params, paramCount);
		}
		return method.invoke(target, params);
	}
}
