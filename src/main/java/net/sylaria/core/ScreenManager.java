package net.sylaria.core;

import java.io.Serializable;
import java.net.URL;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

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
		screenMap = new HashMap();
		Document doc = null;
		String name = null, page = null;

		try {
			URL url = new URL(location);
			InputSource xmlInp = new InputSource(url.openStream());

			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory
					.newInstance();
			// 不解析外部实体
			docBuilderFactory.setFeature(
					"http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature(
					"http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setFeature(
					"http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			docBuilderFactory.setExpandEntityReferences(false);

			DocumentBuilder parser = docBuilderFactory.newDocumentBuilder();

			doc = parser.parse(xmlInp);

			Element root = doc.getDocumentElement();

			root.normalize();

			NodeList nl = root.getElementsByTagName("screen");

			for (int i = 0; i < nl.getLength(); i++) {
				Node n = nl.item(i);

				if (n.getNodeType() == Node.ELEMENT_NODE) {
					Element el = (Element) n;

					name = el.getAttribute("name").trim().toLowerCase();
					page = el.getAttribute("page").trim();

					if (name.length() > 0 && page.length() > 0 && !screenMap.containsKey(name)) {
						screenMap.put(name, page);
					}
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public String getScreen(String screenName) {
		if (screenName == null || screenMap == null)
			return null;

		return (String) screenMap.get(screenName.toLowerCase());
	}
}
