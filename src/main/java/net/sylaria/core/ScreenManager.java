/*
 * Maps screen names to page paths: init reads the screen elements into a map keyed by lowercased
 * name, and getScreen looks names up the same way.
 */
package net.sylaria.core;

import java.io.Serializable;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 画面映射：读取WEB-INF/screenmap.xml，按画面名称(X.view，不区分大小写)给出转向的页面
 * <pre>
 * &lt;screenmap&gt;
 *   &lt;screen name="Message.view" page="/sysadmin/message.jsp"/&gt;
 * &lt;/screenmap&gt;
 * </pre>
 */
public class ScreenManager implements Serializable {

	private static final long serialVersionUID = 1L;

	HashMap screenMap = null;

	public ScreenManager() {
	}

	public void init(String location) {
		// Each call replaces the map, so running init again drops the earlier entries.
		screenMap = new HashMap();
		String name = null, page = null;

		try {
			NodeList nl = ActionManager.getElements(location, "screen");

			for (int i = 0; i < nl.getLength(); i++) {
				Node n = nl.item(i);

				if (n.getNodeType() == Node.ELEMENT_NODE) {
					Element el = (Element) n;

					name = el.getAttribute("name").trim().toLowerCase();
					page = el.getAttribute("page").trim();

					// Entries that lack a name or a page are skipped, and for a repeated name the
					// first entry is kept.
					if (name.length() > 0 && page.length() > 0 && !screenMap.containsKey(name)) {
						screenMap.put(name, page);
					}
				}
			}

		} catch (Exception ex) {
			// On failure, the entries read so far remain in the map.
			ex.printStackTrace();
		}
	}

	public String getScreen(String screenName) {
		// Before init, or for a null name, no page is returned.
		if (screenName == null || screenMap == null)
			return null;

		return (String) screenMap.get(screenName.toLowerCase());
	}
}
