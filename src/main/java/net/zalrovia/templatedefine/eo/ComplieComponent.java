/*
 * Compiles the components a template actually uses. The constructor first reads a registry of
 * components from syscomponent.xml into a map keyed by id. It then takes each component name whose
 * <%C_name%> placeholder appears in the HTML body, creates the registered class, and appends its
 * validation script, form elements, top HTML and tail HTML to four buffers. All of this happens
 * during construction, so the getters only return what init collected.
 */
package net.zalrovia.templatedefine.eo;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.gartania.engine.ComponentData;
import net.gartania.engine.common.I_Compile;
import net.gartania.engine.common.I_Component;
import net.gartania.engine.control.PublishComponent;
import net.sylaria.util.Configuration;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ComplieComponent {
	private A_TemplateParser parser = null;
	/**
	 * Registry filled by readConfiguration, mapping a component id to a ComponentData that carries
	 * the class name and type.
	 */
	private HashMap components = new HashMap();
	private StringBuffer validScript = new StringBuffer();
	private StringBuffer topHtml = new StringBuffer();
	private StringBuffer formElements = new StringBuffer();
	private StringBuffer tailHtml = new StringBuffer();
	/**
	 * Stays 0 unless some compiled component reports encoding type 1; once set to 1 it is never
	 * reset.
	 */
	private int formEncodingType;

	/**
	 * 
	 * @param parser
	 *            template parser whose components are compiled
	 */
	public ComplieComponent(A_TemplateParser parser) throws Exception {
		this.parser = parser;
		init();
	}

	/**
	 * Stays null unless a publish component is compiled while the parser's access method is 'q'.
	 */
	private String urlParameter = null;

	public String getUrlParameter() {
		return urlParameter;
	}

	/**
	 * 初始化系统，将component的compile方法调用
	 * 
	 */
	private void init() throws Exception {
		Enumeration ids = parser.getComponentNames();
		// This variable map is passed to every component callback, and the parser itself is added
		// to it under the key templateParser.
		HashMap _components = parser.getCompileVaraibales();
		String htmlBody = parser.getHtmlBody();
		_components.put("templateParser", parser);
		try {
			// This must run before the loop, because each component's class name is looked up in
			// the registry it fills.
			this.readConfiguration(Configuration.getConfigurationFile(this, "syscomponent.xml"));
		} catch (Exception ex) {
			System.out.println("Error：未能找到配置文件syscomponent.xml");
			throw ex;
		}

		String name;
		while (ids.hasMoreElements()) {
			name = (String) ids.nextElement();
			// Blank names are skipped, and so are names whose placeholder is absent; for example,
			// a component named list is compiled only if the body contains <%C_list%>.
			if (name == null || name.equals("")
					|| htmlBody.indexOf(new StringBuffer("<%C_").append(name).append("%>").toString()) == -1)
				continue;
			ComponentData cd0 = parser.getComponent(name);
			// The template's entry supplies the display name and attributes, while the registry
			// entry with the same id supplies the class.
			ComponentData cd = (ComponentData) this.components.get(cd0.getId());
			String className = cd.getClassName();
			Object componentClass = null;
			try {
				componentClass = Class.forName(className).newInstance();
			} catch (Exception ex) {
				throw new Exception(new StringBuffer("部件[").append(cd.getName()).append("]对应的类可能不存在").toString());
			}
			if (!(componentClass instanceof I_Component)) {
				throw new Exception(new StringBuffer("部件[").append(cd.getName())
						.append("]对应的类没有实现net.business.engine.common.I_Component接口").toString());
			}
			// A class that implements I_Component but not I_Compile passes the check above but
			// adds nothing to the output.
			if (!(componentClass instanceof I_Compile))
				continue;
			I_Compile component = (I_Compile) componentClass;
			I_Component cmt = (I_Component) componentClass;
			cmt.setCnName(cd0.getName());
			cmt.setName(name);
			cmt.setAttribute(cd0.getAttr(), false);
			validScript.append(component.getValidJavaScript(_components));
			formElements.append(component.getFormElements(_components));
			if (component instanceof PublishComponent) {
				PublishComponent pc = (PublishComponent) component;
				// 在编译公共部件的时候控制检索参数中主表ID值的一致性
				if (parser.getAccessMethod() == 'q') {
					boolean haveQueryField = false;
					boolean isAllHiddenField = true;
					for (int i = 0; i < parser.length(); i++) {
						if (parser.get(i).getUseMethod() == '3') {
							if (!haveQueryField) {
								haveQueryField = true;
							}
							// 检测在模版中指出的检索条件域的表现形式是否都在使用Hidden
							if (!parser.get(i).getFormCtrlType().equals("hidden")) {
								isAllHiddenField = false;
								continue;
							}
						} else {
							continue;
						}
					}
					if (haveQueryField || isAllHiddenField) {
						// Builds a string of the form item_FieldId=<item
						// field>&system_FieldId=<system field id>; a later publish component
						// overwrites the value set by an earlier one.
						urlParameter = new StringBuffer("item_FieldId=").append(pc.getItemField()).append("&").append(
								"system_FieldId").append("=").append(pc.getSysFieldId()).toString();
					}
				}
			}
			topHtml.append(component.getCompileTopHtml(_components));
			tailHtml.append(component.getCompileTailHtml(_components));
			// One upload-capable component is enough to switch the whole form to encoding type 1.
			if (component.getFormEncodingType() == 1 && this.formEncodingType != 1) {
				this.formEncodingType = 1;
			}
			String alertMessage = component.getCompileAlertMessage();
			if (alertMessage != null) {
				// Alert messages accumulate on the parser, each prefixed with a line break and the
				// component's display name.
				parser.alertMessage.append("<br>部件[").append(cd0.getName()).append("]").append(alertMessage);
			}
		}
	}

	/**
	 * if have a component will upload file,
	 * 
	 * @return int, if value equals 1, have some upload file compoent
	 */
	int getFormEncodingType() {
		return this.formEncodingType;
	}

	/**
	 * Load the component configuration file and register every component
	 * that has an id.
	 */
	private void readConfiguration(InputStream configStream) {
		try {
			InputSource xmlInp = new InputSource(configStream);
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			try {
				// External general and parameter entities are turned off where the parser supports
				// these features; if it does not, the exception is ignored and parsing continues.
				docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException ignored) {
				// parser does not support these features
			}
			docBuilderFactory.setExpandEntityReferences(false);
			DocumentBuilder parser = docBuilderFactory.newDocumentBuilder();

			Document doc = parser.parse(xmlInp);

			Element root = doc.getDocumentElement();
			root.normalize();

			NodeList allNodes = root.getChildNodes();
			Node tempNode = null;
			String id = null;
			String name = null;
			String classStr = null;
			String type = null;

			for (int x = 0; x < allNodes.getLength(); x++) {
				tempNode = allNodes.item(x);

				// Only direct Component children of the root element are read.
				if (tempNode.getNodeType() == Node.ELEMENT_NODE && tempNode.getNodeName().equals("Component")) {
					name = ((Element) tempNode).getAttribute("name");
					id = ((Element) tempNode).getAttribute("id");
					classStr = ((Element) tempNode).getAttribute("class");
					type = ((Element) tempNode).getAttribute("type");
					// getAttribute returns an empty string when the attribute is missing, so
					// entries without an id are dropped; a repeated id replaces the earlier entry.
					if (id != null && !id.equals("")) {
						ComponentData cd = new ComponentData(name, id, null, null);
						cd.setClassName(classStr);
						cd.setType(type);
						components.put(id, cd);
					}
				}
			}
		} catch (Exception ex) {
			// Any failure is printed and swallowed, which leaves the registry partly or wholly
			// empty instead of making the constructor fail.
			ex.printStackTrace();
		}
	}

	public String getValidJavaScript() {
		return validScript.toString();
	}

	public String getCompileTopHtml() {
		return topHtml.toString();
	}

	public String getFormElements() {
		return formElements.toString();
	}

	public String getCompileTailHtml() {
		return tailHtml.toString();
	}
}
