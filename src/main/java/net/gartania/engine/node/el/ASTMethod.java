/*
 * Calls the method named by setMethodName on the value of the first child, passing the values of
 * the remaining children as arguments. The resolved Method is cached together with the target
 * class and argument classes, and it is looked up again under the instance lock whenever those
 * change, while the call itself happens outside the lock. evaluate tests the result against
 * Boolean.TRUE, value returns it, and render only makes the call.
 */
package net.gartania.engine.node.el;

import java.lang.reflect.Method;
import java.util.Arrays;

import net.gartania.engine.node.Parser;
import net.gartania.engine.node.context.Context;
import net.sylaria.util.Configuration;

/**
 * The Class ASTMethod.
 */
public class ASTMethod extends SimpleNode {

	private String methodName = null;
	private Method method = null;
	private Class cachedClass = null;
	private Class[] cachedParamClasses = null;

	public ASTMethod(int id) {
		super(id);
	}

	public ASTMethod(Parser p, int id) {
		super(p, id);
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	/**
	 * Maps each boxed argument to its primitive type before the lookup, so an Integer argument
	 * finds foo(int) but not foo(Integer); other arguments use their runtime class, which
	 * getMethod must match exactly.
	 */
	private void init(Object target, Object[] params, int paramCount) throws Exception {
		synchronized (this) {
			Class[] classes = null;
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

	private static Class[] classesOf(Object[] params) {
		if (params == null) {
			return null;
		}
		Class[] classes = new Class[params.length];
		for (int j = 0; j < params.length; j++) {
			if (params[j] == null) {
				// 空参数可匹配任何已缓存的方法
				return null;
			}
			classes[j] = params[j].getClass();
		}
		return classes;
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
		Object[] params = null;
		int paramCount = jjtGetNumChildren() - 1;
		Object target = jjtGetChild(0).value(context);
		if (paramCount > 0) {
			params = new Object[paramCount];
			for (int j = 1; j < jjtGetNumChildren(); j++) {
				params[j - 1] = jjtGetChild(j).value(context);
			}
		}

		// The cache stores the wrapper classes from classesOf, so a call with Long arguments after
		// one with Integer arguments forces a new lookup.
		Class[] paramClasses = classesOf(params);
		Method m;
		synchronized (this) {
			if (method == null || cachedClass != target.getClass() || (paramClasses != null && !Arrays.equals(cachedParamClasses, paramClasses))) {
				init(target, params, paramCount);
				cachedClass = target.getClass();
				cachedParamClasses = paramClasses;
			}
			// Copying the Method while holding the lock means the invoke below uses one consistent
			// lookup, even if another thread replaces the cached one.
			m = method;
		}
		return m.invoke(target, params);
	}
}
