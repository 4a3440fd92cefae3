/*
 * Resolves template variable names against a tree of item nodes through a cursor node that keys
 * both read and move. The "parent:" and "index:" keys shift the cursor, property keys such as "id"
 * or "url" read the node under it, "c_" keys render a component named in the template, and other
 * keys fall back to a local map. Index counters must be put before their "index:" key is read, and
 * setTemplatePara must be called before any "c_" key is resolved.
 */
package net.gartania.engine.node.context;

import java.sql.Connection;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import net.gartania.engine.ComponentData;
import net.gartania.engine.Template;
import net.gartania.engine.common.I_Component;
import net.gartania.engine.common.I_OutputStream;
import net.gartania.engine.common.I_TemplatePara;
import net.gartania.engine.common.ItemNode;
import net.gartania.engine.common.TemplateContext;
import net.sylaria.common.I_ValuesObject;
import net.sylaria.util.Configuration;

/**
 * <p>文件名：ItemContext.java</p>
 * <p>功能说明：目录上下文对象</p>
 */
public class ItemContext implements Context{

	public ItemContext(ItemNode node, I_ValuesObject values) {
		currentNode = node;
		topNode = node;
		this.values = values;
	}

	private ItemNode currentNode = null;

	private I_ValuesObject values = null;

	/**
	 * Remembers the node whose children ran out, so a later "parent:" key can step back onto it
	 * after the cursor became null.
	 */
	private ItemNode lastNode = null;

	private HashMap maps = new HashMap();

	private I_TemplatePara tempPara = null;

	private Connection conn = null;

	private ItemNode topNode = null;

	public void setTemplatePara(I_TemplatePara tempPara) {
		this.tempPara = tempPara;
	}

	public void setConnection(Connection conn) {
		this.conn = conn;
	}

	public Object put(String key, Object value) {
		maps.put(key, value);
		return null;
	}

	/* (non-Javadoc)
	 * @see net.gartania.engine.node.context.Context#get(java.lang.String)
	 */
	public Object get(String key) {
		if (key == null)
			return null;
		// Prefixes are matched on this lowercased copy, while the final map lookup and the "form."
		// parameter name keep the caller's original case, so "form.UserName" reads parameter
		// "UserName".
		String _key = key.toLowerCase();
		// Moves the cursor up one level and returns it, which is null above the root; from a null
		// cursor it restores lastNode instead of climbing.
		if (_key.startsWith("parent:")) {
			if (currentNode != null) {
				currentNode = currentNode.getParentNode();
			} else {
				if (lastNode != null)
					currentNode = lastNode;
			}
			return currentNode;
		}
		if (currentNode == null) {
			// 当前索引节点为空
			return null;
		}
		if (_key.equals("id")) {
			return currentNode.getNodeId();
		}
		if (_key.equals("length")) {
			return new Integer(currentNode.length());
		}
		if (_key.equals("name")) {
			return currentNode.getName();
		}
		if (_key.equals("url")) {
			return currentNode.getUrl();
		}
		if (_key.equals("url1")) {
			return currentNode.getUrl1();
		}
		if (_key.equals("icon")) {
			return currentNode.getResourceIcon();
		}
		if (_key.startsWith("index:")) {
			// 需要的内容是索引
			String indexName = _key.substring(6);
			// The counter name comes from the lowercased key, so counters must be stored under
			// lowercase names; with "i" mapped to 2, "index:i" moves to child 2 when the node has
			// at least three children, otherwise the cursor becomes null and the old node is kept
			// in lastNode.
			Object o = maps.get(indexName);
			if (o == null)
				return null;
			int index = ((Integer) o).intValue();
			if (currentNode.length() > index) {
				currentNode = currentNode.get(index);
			} else {
				lastNode = currentNode;
				currentNode = null;
			}
			return currentNode;
		} else if (_key.equals("target")) {
			return currentNode.getTarget();

		} else if (_key.equals("target1")) {
			return currentNode.getTarget(currentNode.getTarget());
		} else if (_key.startsWith("c_")) {
			return outputComponent(_key.substring(2));
		} else if (_key.equalsIgnoreCase("pid")) {
			if (currentNode.getParentNode() != null)
				return currentNode.getParentNode().getNodeId();
			else
				return null;
		} else if (_key.equalsIgnoreCase("tid")) {
			return topNode.getNodeId();
		} else if (_key.startsWith("form.")) {
			if (values != null)
				return values.getParameter(key.substring(5));
			else
				return null;
		} else if (key.equals("contextPath")) {
			if (values != null)
				return ((HttpServletRequest) values.getValueObject())
						.getContextPath();
		}
		return maps.get(key);
	}

	/* (non-Javadoc)
	 * @see net.gartania.engine.node.context.Context#containsKey(java.lang.Object)
	 */
	public boolean containsKey(Object key) {
		return true;
	}

	/* (non-Javadoc)
	 * @see net.gartania.engine.node.context.Context#getKeys()
	 */
	public Object[] getKeys() {
		return maps.keySet().toArray();
	}

	/* (non-Javadoc)
	 * @see net.gartania.engine.node.context.Context#remove(java.lang.Object)
	 */
	public void remove(Object key) {
		maps.remove(key);
	}
	
	protected String encoding=Configuration.getInstance().getContentEncoding();
	public void setEncoding(String encoding){
		this.encoding=encoding;
	}
	
	public String getEnconding(){
		return encoding;
	}

	/**
	 * Builds the named component by reflection on first use and caches it as a request attribute
	 * under "_$$_" plus the key, so repeated "c_" keys in one request reuse one configured
	 * instance. Any exception is printed and its message returned as the rendered text; an unknown
	 * component or one without a class name renders as an empty string.
	 */
	private Object outputComponent(String key) {
		Template temp = tempPara.getTemplate();
		ComponentData cd = temp.getComponentByCnName(key);
		if (cd == null)
			return "";
		TemplateContext _context = tempPara.getContext();
		I_Component currComponent = null;
		try {
			if (cd.getClassName() != null) {

				if (_context.getRequest().getAttribute(
						"_$$_" + key) == null) {
					currComponent = (I_Component) Class.forName(
							cd.getClassName().trim()).newInstance();
					currComponent.setTemplatePara(tempPara, null);
					currComponent.setName(cd.getHtmlElement());
					currComponent.setCnName(cd.getName());
					currComponent.setConnection(conn);
					if (cd.getAttr() != null)
						currComponent.setAttribute(cd.getAttr(),
								!Configuration.getInstance().isDebug());
					_context.getRequest().setAttribute(
							"_$$_" + key, currComponent);
				} else {
					currComponent = (I_Component) _context.getRequest()
							.getAttribute("_$$_" + key);
				}
				// 输出内容到客户端
				_context.put("nodeid", currentNode.getNodeId());
				// The cursor node's id was just put into the template context as "nodeid", so the
				// component renders for that node; stream-capable components answer through
				// getStream, others through doView.
				if (currComponent instanceof I_OutputStream) {
					return ((I_OutputStream) currComponent).getStream(_context
							.getServletContext(), _context.getRequest(),
							_context.getResponse());
				} else
					return currComponent.doView(_context.getServletContext(),
							_context.getRequest(), _context.getResponse());
			} else {
				return "";
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return ex.getMessage();
		}

	}

}
