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

public class ActionManager implements Serializable {

	private static final long serialVersionUID = 1L;

	volatile HashMap actionMap = null;

	public static final String DEFAULT_LOGIN_PAGE = "Default.view";

	public static final String DEFAULT_RELOGIN_PAGE = "ReLogin.view";

	public ActionManager() {
	}

	public void init(String location) {
		init(location, false);
	}

	/**
	 * 读取映射文件中名为tagName的各元素
	 */
	static NodeList getElements(String location, String tagName) throws Exception {
		Document doc = null;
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

		return root.getElementsByTagName(tagName);
	}

	/**
	 * The new map is built locally and assigned to the volatile field once at the end. Readers see
	 * either the old map or the new one, never one still being filled. If parsing fails partway,
	 * the actions read so far still replace the old map.
	 */
	public void init(String location, boolean reload) {
		HashMap map = new HashMap();
		String name = null, tempStr = null;

		try {
			NodeList nl = getElements(location, "action");

			for (int i = 0; i < nl.getLength(); i++) {
				Node n = nl.item(i);

				if (n.getNodeType() == Node.ELEMENT_NODE) {
					Element el = (Element) n;

					// Names are stored in lower case, and getAction lowercases its argument, so
					// lookups ignore case.
					name = el.getAttribute("name").toLowerCase();

					boolean notLoadOnStart = Boolean.valueOf(
							el.getAttribute("notLoadOnStart")).booleanValue();

					// Entries marked notLoadOnStart are loaded only when reload is true.
					if (!notLoadOnStart || reload) {
						// defaults when attributes are not given

						if (!map.containsKey(name)) {
							Action ac = null;
							boolean requireLogon = false;
							int rightBit = 0;
							String resId = "*";
							boolean transaction = false;

							try {
								ac = (Action) Class.forName(
										el.getAttribute("class")).newInstance();
							} catch (Exception ex) {
								ex.printStackTrace();
								// If the class cannot be loaded or instantiated, that entry is
								// skipped and the rest still load.
								continue;
							}

							try {
								requireLogon = Boolean.valueOf(
										el.getAttribute("requireLogon"))
										.booleanValue();
							} catch (Exception ex) {
								requireLogon = false;
							}

							if ((tempStr = el.getAttribute("resId")) != null
									&& tempStr.length() > 0)
								resId = tempStr;

							try {
								// A missing attribute gives "", which Integer.valueOf rejects, so
								// rightBit falls back to 0 (no restriction).
								rightBit = Integer.valueOf(
										el.getAttribute("rightBit")).intValue();
							} catch (Exception ex) {
								rightBit = 0;
							}

							try {
								transaction = Boolean.valueOf(
										el.getAttribute("transaction"))
										.booleanValue();
							} catch (Exception ex) {
								transaction = false;
							}

							String logonScreen = el.getAttribute("logonScreen");

							if (logonScreen == null
									|| logonScreen.trim().equals("")) {
								logonScreen = ActionManager.DEFAULT_RELOGIN_PAGE;
							}

							ac.setName(name);

							ac.setRequireLogon(requireLogon);

							ac.setResId(resId);

							ac.setRightBit(rightBit);

							ac.setTransaction(transaction);

							ac.setLogonScreen(logonScreen);

							map.put(name, ac);
						}
					}
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		actionMap = map;
	}

	/**
	 * actionMap stays null until init has run.
	 */
	public Action getAction(String actionName) {
		if (actionName != null)
			actionName = actionName.toLowerCase();

		Action ac = (Action) actionMap.get(actionName);

		return ac;
	}

	public static void main(String[] args) {

		ActionManager am = new ActionManager();

		am.init("file:///E:/map160/Project002/web/WEB-INF/actionmap.xml");

		System.out
				.println("listaction=" + am.getAction("logon.action"));
	}

}
