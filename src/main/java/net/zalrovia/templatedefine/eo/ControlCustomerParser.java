/*
 * Reads the component configuration XML for one template type, once, at construction. Each visible
 * component becomes four pieces of browser-side text: a selectable HTML list row, a hidden
 * attribute pane, a JavaScript array of its attribute names, and a JavaScript validation function.
 * readConfiguration walks the Component elements in document order and appends to all four shared
 * buffers as it goes. It delegates field markup to getInputControl, getListBox, getSelInterface
 * and getComment, and per-field checks to the inner Attrs class. The getters only read these
 * buffers, and getComponentInitScript works separately, turning a saved text definition of placed
 * components into JavaScript that rebuilds them.
 */
package net.zalrovia.templatedefine.eo;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ControlCustomerParser {
	
	/**
	 * Name of a child element that becomes a centered divider row in the attribute pane instead of
	 * an attribute; such elements add nothing to the attribute array or the validation script.
	 */
	private static String COMPONENT_COMMENT = "comment";
    /**
     * Values of an attribute's url setting, compared case-insensitively in getSelInterface, that
     * make its label open a stylesheet or colour picker instead of a generic launchUrl call.
     */
    private static String SHOW_CSS = "showcss";
    private static String SHOW_COLOR = "showcolor";
	/**
	 * Marker that getComponentInitScript replaces inside tagData with the JavaScript escape for CR
	 * LF, so a single-line saved value can still carry line breaks.
	 */
	private static final String crlfMark = "--n--e--w--l--i--n--e--";
	private static final String quoteMark = "--q--u--o--t--e--";
	
	/**
	 * HTML rows, one per accepted component, that call setControl with the component id and name
	 * when clicked.
	 */
	private StringBuffer controlInterface = new
	            StringBuffer();
	/**
	 * One hidden div per component, with id attr_pane_ plus the component id. It holds the type,
	 * the name input, the optional permission row and the attribute rows.
	 */
	private StringBuffer controlAttrInterface = new
	            StringBuffer();
	/**
	 * Starts with the array declaration. Each component then adds a line such as
	 * controlsAttr["c_box"] = ["permission","width"]; listing its non-comment attribute names in
	 * document order.
	 */
	private StringBuffer controlAttrScript = new
	            StringBuffer("  var controlsAttr = new Array();");
	/**
	 * Holds one JavaScript function valid_Com_<id> per component; each returns false at the first
	 * failed check and true otherwise.
	 */
	private StringBuffer validScript = new StringBuffer();

	/**
	 * Number of components whose markup was generated; rejected, hidden or filtered components are
	 * not counted.
	 */
	private int count = 0;
	/**
	 * Template type letter that components are filtered by; the constructor always overwrites this
	 * default.
	 */
	char templateType = (char)0xFF;
	
	
	/**
	 * 构造方法，参数templateType是去读哪个模板的组件配置表
	 * @param templateType
	 */
	public ControlCustomerParser(char templateType)
	{
		// Must be set before init runs, because readConfiguration filters components against it.
		this.templateType = templateType;
		init();
	}

	public int getComponentCount(){
		return count;
	}

	public String getControlInterface(){
		return controlInterface.toString();
	}
	public String getControlAttrInterface() {
	    return controlAttrInterface.toString();
	}

	public String getValidScript(){
		return validScript.toString();
	}

	public String getControlAttrScript(){
	    return controlAttrScript.toString();
	}

	/**
	 * 初始化
	 */
	private void init()
	{
	    try
	    {
	    	// The configuration is read only here, once per instance. If the file cannot be
	    	// obtained, every buffer keeps its initial value and count stays zero.
	    	readConfiguration(Configuration.getConfigurationFile(this, 
	    			                                               "syscomponent.xml"));
	    }
	    catch (Exception ex)
	    {
	        System.out.println("Error：未能找到配置文件syscomponent.xml");
	    	ex.printStackTrace();
	    }
	}


	/**
	 * 采用W3C组织的DOM API读取部件配置文件
	 * @param inputStream InputStream
	 */
	private void readConfiguration(InputStream inputStream) {
		try
		{
			InputSource xmlInp = new InputSource(inputStream);

			DocumentBuilderFactory docBuilderFactory =
					DocumentBuilderFactory.newInstance();
			// 不解析外部实体
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder parser = docBuilderFactory.newDocumentBuilder();

			// 创建一个DOM对象
			Document doc = parser.parse(xmlInp);
			// 取得根节点
			Element root = doc.getDocumentElement();
			root.normalize(); //合并相邻文本节点

			// Only direct children of the root are examined, so a Component must sit right under
			// the root element.
			NodeList allNodes = root.getChildNodes(); //所有的部件
			NodeList dbNodes = null;
			Node tempNode = null; //临时节点
			String id = null; //部件标识
			String name = null; //部件名称
			int permitType = -1; //访问控制类型
			String icon = null; //图标
			String attrName = null;
			String tempStr = null;
		    String listIcon = null;
		    String validUrl = null;
		    // Ids already accepted in this read, used to reject later duplicates; the first
		    // component with a given id wins.
		    ArrayList cmExist = new ArrayList();
		    String _templateType = null;

			//逐一取出各个部件
			for (int x = 0; x < allNodes.getLength(); x++)
			{
				tempNode = allNodes.item(x); //	一个元素
				if (tempNode.getNodeType() == Node.ELEMENT_NODE)
				{
				    // Built separately because the attribute rows must come after the type, name
				    // and permission rows, which are written only once all children have been
				    // visited.
				    StringBuffer bufAttrInterface = new StringBuffer();
					//若为部件标签
					if (tempNode.getNodeName().equals("Component") &&
					    !"true".equals(((Element)tempNode).getAttribute("hidden")))
					{
						// A component is processed only if its element is named Component and its
						// hidden attribute is not exactly "true". permitType is reset here so a
						// previous component's level cannot carry over, and it stays -1 when
						// permit is missing or not an integer.
						permitType = -1;
						//查看名字
						name = ((Element)tempNode).getAttribute("name");
						//查看访问控制权限
						if (StringTools.isInteger(((Element)
								tempNode).getAttribute("permit")))
							permitType = Integer.parseInt(((Element)
                                tempNode).getAttribute("permit"));
						//查看id
						id = ((Element)tempNode).getAttribute("id");
						//查看所适用的模板类型
						_templateType = ((Element)tempNode).getAttribute("templateType");
						//判断这个组件是否应该使用于this.templateType类型的模板
						if(_templateType != null && !_templateType.equals("") && _templateType.indexOf(this.templateType) == -1)
						{
							// The component is skipped when it lists template types and none of
							// them equals this.templateType: with type 'A', a value "AB" is kept
							// and "C" is skipped. An empty or absent value keeps it for every
							// template, and because this runs before the id checks, a filtered
							// component does not reserve its id.
							continue;
						}

						// A blank id, or a non-blank id with a blank name, rejects the component
						// with a console message, and nothing is emitted for it.
						if((id != null) && !id.trim().equals(""))
						{
							if((name == null) || name.trim().equals(""))
							{
								System.out.println("ERROR: 部件配置错误，未设置名称或id标志");
								continue;
							}
						}
						else
						{
							System.out.println("ERROR: 部件配置错误，未设置名称或id标志");
							continue;
						}

						// A repeated id would give a second pane, array entry and validation
						// function with the same element ids, so later components with that id are
						// dropped with a message.
						if(cmExist.contains(id))
						{
							System.out.println(new StringBuffer().append("ERROR: 部件配置错误,").append(name).append("的id[")
							      .append(id).append("]同其它部件id名称冲突").toString());
							continue;
						}
						else
						{
							cmExist.add(id);
						}

						//查看图标
						icon = ((Element)tempNode).getAttribute("icon");
						//查看合法性校验地址
						validUrl = ((Element)tempNode).getAttribute("validUrl");
						
						// The list icon defaults to index.gif under images/icon/. The raw icon
						// value is kept separately because the pane writes it as an icon attribute
						// later.
						listIcon = icon;
						if(listIcon == null || listIcon.trim().equals(""))
							 listIcon = "index.gif";
						listIcon = new StringBuffer().append(
							"<img id=\"icon\" src=\"images/icon/").append(
							listIcon).append("\" width=\"18\" height=\"15\">")
								  .toString();

						// The validation function is opened here and closed only after the
						// attributes and the optional validUrl call have added their checks. Its
						// first check requires a valid component name in the c_<id>_comName field.
						validScript.append(
	                         new StringBuffer().append("\r\nfunction valid_Com_").append(
	                   	         id).append("()\r\n{\r\n").toString());
						validScript.append(
	                         new StringBuffer().append("    if(!validComName(document.all[\"c_").append(
                                 id).append("_comName\"])) return false;\r\n").toString());
						if ( (name!=null) && (id!=null)) //如果类型名称存在
						{
							//加入html接口
							controlInterface.append(
								new StringBuffer().append("<tr><td class=\"t0\" " +
										 "onclick=\"setControl('").append(id).append("','").append(
										 name).append(
										 "')\" id=\"c_").append(
										 id).append("\" noWrap>").append(
										 listIcon).append(
										 name).append(
										 "</td></tr>").toString());
							// The array literal is left open here and closed with "];" after the
							// attribute loop.
							controlAttrScript.append(
								new StringBuffer().append(
								  "\r\n  controlsAttr[\"c_").append(id).append(
								  "\"] = [").toString());

							//查看该组件的属性
                            count++; //计数
                            dbNodes = tempNode.getChildNodes(); //当前部件的属性节点
							// When a permit level is set, "permission" is the first entry and
							// already carries its trailing comma, which is why the first attribute
							// below (t == 0) is written without a leading comma.
							if(permitType >= 0) {
							    controlAttrScript.append("\"permission\",");
							}
							// Counts the non-comment attributes of this component, only to decide
							// whether a separating comma is needed.
							int t = 0; 
							for (int y = 0; y < dbNodes.getLength(); y++)
							{
							    // tempNode now points at a child. All component-level attributes
							    // were read above, and the outer loop reassigns tempNode from
							    // allNodes on its next pass.
							    tempNode = dbNodes.item(y); //单个属性节点

								boolean isMustInput = false;
								boolean hidden = false;
								boolean isHaveUrl = false;
								boolean readonly = false;
								String defaultValue = null; //默认值
								String menu = null;
								String url = null;
							    if ( (tempNode.getNodeType() == Node.ELEMENT_NODE)) //且为元素节点
								{
                                    attrName = tempNode.getNodeName(); //属性名称
                                    // The element's first child text is used as the divider label;
                                    // an element with no children gets the default label.
                                    if(attrName.equals(COMPONENT_COMMENT)) {
                                        if(tempNode.getChildNodes().item(0) != null) {
                                        	bufAttrInterface.append("    <tr><td colspan=\"2\" align=\"center\" noWrap>").append(getComment(tempNode.getChildNodes().item(0).getNodeValue())).append("</td></tr>");
                                        }
                                        else {
                                        	bufAttrInterface.append("    <tr><td colspan=\"2\" align=\"center\" noWrap>").append(getComment(null)).append("</td></tr>");
                                        }
                                       
                                    }
                                    else{
	                                    if (t > 0) controlAttrScript.append(",");
	                                    controlAttrScript.append("\"").append(attrName).append("\"");
	                                    // Boolean.valueOf is true only for "true", ignoring case,
	                                    // so an absent or misspelled flag reads as false.
	                                    isMustInput = Boolean.valueOf(
	                                          ((Element)tempNode).getAttribute("isMustInput")).booleanValue(); //是否必须录入
	                                    readonly = Boolean.valueOf(
	                                                                    ((Element)tempNode).getAttribute("readonly")).booleanValue(); //是否只读
	                                    hidden = Boolean.valueOf(
	                                          ((Element)tempNode).getAttribute("hidden")).booleanValue(); //是否隐藏
	                                    defaultValue = ((Element)tempNode).getAttribute("defaultValue"); //默认值
	                                    url = ((Element)tempNode).getAttribute("url");
	                                    menu = ((Element)tempNode).getAttribute("menu");
	                                    //必须录入且默认值不为空串时，一定显示出界面
	                                    if(defaultValue == null || !defaultValue.equals(""))
	                                    {
	                                    	// A mandatory attribute is forced visible unless its
	                                    	// defaultValue is exactly the empty string. Because
	                                    	// getAttribute returns an empty string for an absent
	                                    	// attribute, a mandatory attribute with no
	                                    	// defaultValue can still stay hidden.
	                                    	if(isMustInput)
	                                    	{
	                                    		hidden = false;
	                                    	}
	                                    }
	                                    // Hidden attributes are counted too, so they still appear
	                                    // in controlsAttr.
	                                    t++; //计数
	
	                                    if (!hidden) //不隐藏，加载生成属性界面
	    								{
	                                    	// A non-empty enum yields a select box. A url turns
	                                    	// the label into a picker only when there is no enum.
	                                    	tempStr = ((Element)tempNode).getAttribute("enum"); //枚举值
	                                    	if((tempStr == null || tempStr.equals("")) && (url != null && !url.equals(""))) {
	                                    		isHaveUrl = true;
	                                    	}
	                                        // The label cell shows the element's first text child
	                                        // as the display name, and gets the click handler from
	                                        // getSelInterface when isHaveUrl is set.
	                                        bufAttrInterface.append("    <tr><td noWrap ").append((isHaveUrl?getSelInterface(id, attrName, url):"")).append(">").append(
				                                           tempNode.getChildNodes().item(0).getNodeValue()).append("：</td>"); //每行的第一列显示名称，第二列显示输入框，输入框的具体格式在相关语句中生成
	                                        if ((tempStr != null) && !tempStr.trim().equals(""))
	                                        {
	                                            bufAttrInterface.append(
				                                    "<td>").append(
				                                    getListBox(tempStr, attrName, id,
				                                               defaultValue, readonly)).append(getAsterisk(isMustInput)).append(
				                                    "</td></tr>\r\n");
	                                            // Control type 2 gives validSelect for mandatory
	                                            // fields. The text branch below uses type 1, which
	                                            // also enables the length and regExp checks.
	                                            validScript.append((new Attrs(tempNode, id, attrName, 2)).getScript());
	                                        }
	                                        else
	                                        {
	                                        	
	                                            bufAttrInterface.append(
				                                    "<td>").append(
				                                    getInputControl(attrName, id,
				                                               defaultValue,menu, "text", readonly)).append(getAsterisk(isMustInput)).append(
				                                    "</td></tr>\r\n");
	                                            validScript.append((new Attrs(tempNode, id, attrName, 1)).getScript());
	                                        }
	                                        
				                          }
	                                      else//隐藏，只加载控件属性
	    								{
	    									// Hidden attributes get only a hidden input carrying
	    									// the default value, with no label row and no
	    									// validation.
	    									bufAttrInterface.append(
				                                getInputControl(attrName, id,
				                                           defaultValue,menu, "hidden", readonly)).append("\r\n");
	    								}
                                    }

								}
							}
		                     // icon is rewritten into an attribute string, or an empty one, for
		                     // the pane's div.
		                     if(icon != null && !icon.equals("")) icon = new StringBuffer().append(" icon=\"").append(icon).append("\"").toString();
		                     else icon = "";
	                         controlAttrInterface.append("<div id=\"attr_pane_").append(id).append("\"").append(icon).append(" style=\"display:none\">\r\n");
	                         controlAttrInterface.append("  <table border=\"0\" style=\"font-size:12px\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\">\r\n");
	                         // Every pane begins with the component type and a mandatory comName
	                         // text input, before any attribute rows.
	                         controlAttrInterface.append("    <tr><td noWrap height=\"20\">"+"部件类型"+"：</td><td>").append(name).append("</td></tr>\r\n");
	                         controlAttrInterface.append("    <tr><td noWrap>"+"部件名称"+"：</td><td>").append(
	                        		 getInputControl("comName", id, null,null, "text", false)).append(getAsterisk(true)).append("</td></tr>\r\n");
	                         // The permission row opens setPermission with the target field id and
	                         // the permit level, and its input carries the nRead marker.
	                         if(permitType >= 0) {
	                        	 controlAttrInterface.append("    <tr><td noWrap").append("  title=\"点击选择\" style=\"cursor:pointer\" onclick=\"setPermission(");
	                             controlAttrInterface.append("'c_").append(id).append(
	                            		 "_permission',")
	                             .append(permitType).append(")\"").append(">"+"访问控制"+"：</td><td>");
	                             controlAttrInterface.append("<input disabled id=\"c_").append(id).append(
	                            		 "_permission").append("\" size=\"15\" class=\"c_inp\" onkeypress=\"c_chgBtnStatus()\"");
	                             controlAttrInterface.append(" nRead title=\"不能手动编辑\"");
	                             controlAttrInterface.append(" onchange=\"c_chgBtnStatus()\">");
	                             controlAttrInterface.append("</td></tr>\r\n");
	                         }
	                         // The buffered attribute and divider rows are appended only now, so
	                         // they follow the fixed rows above.
	                         controlAttrInterface.append(bufAttrInterface);
	                         controlAttrInterface.append("  </table>\r\n");
	                         controlAttrInterface.append("</div>\r\n");
	                         // With a validUrl, the function also calls launchUrl on c_pub_tagData
	                         // with the URL split into quoted parameters, and fails when that call
	                         // returns null.
	                         if(validUrl != null && !validUrl.equals("")) {
	                        	 validScript.append("    var retValue = launchUrl('")
	                        	 			.append("c_pub_tagData',")
	                        	 			.append(splitUrlParam(validUrl))
	                        	 			.append(")\r\n");
	                        	 validScript.append("    if(retValue == null) return false;\r\n");
	                         }
	  						 validScript.append("    return true;\r\n}");
	                         controlAttrScript.append("];");
						 }
						  else
						 {
							System.out.println("ERROR: 部件配置文件格式错误");
						 }
                       }
                }
            }
			
		}
		catch (Exception ex)
		{
			// A parse error stops the walk, but components already processed keep their output in
			// the buffers.
			ex.printStackTrace();
		}
	}
	
	/**
	 * Pads the label with equal runs of dashes so the line is about 34 half-width units wide, with
	 * each Chinese character counting as two. "Size" (width 4) gets 15 dashes on each side, and an
	 * odd remainder is dropped, so width 5 gets 14. Blank or null text gives a fixed default
	 * label.
	 */
	private String getComment(String comment) {
		if(StringTools.isBlankStr(comment)) {
			return "<font color=\"#3333A0\">--------------"+"注释"+"--------------</font>";
		}
		int charsLength = 0;
		int len = getCharsNumber(comment);
		charsLength = 34 - len;
		return new StringBuffer().append("<font color=\"#3333A0\">").append(StringTools.getMultiChar("-", (charsLength/2))).append(comment).append(StringTools.getMultiChar("-", (charsLength/2))).append("</font>").toString();
	}
	/**
	 * Width in half-width units: 2 for each character isChinese accepts, 1 for anything else, so
	 * "ab注" gives 4.
	 */
	private int getCharsNumber(String chars) {
		int count = 0;
		int len = 0;
		len = chars.length();
		for(int m = 0; m < len; m ++) {
			if(isChinese(chars.substring(m, m+1))) {
				count += 2;
			}
			else {
				count += 1;
			}
		}
		return count;
	}
	/**
     * 判断是否是汉字
     * @param str
     * @return
     */
    private boolean isChinese(String str){
    	// Tests exactly one character against the CJK Unified Ideographs range U+4E00 to U+9FA5.
    	return Pattern.matches("[\u4E00-\u9FA5]", str);
    }
	/**
	 * Returns extra attributes for the label cell; each handler receives the target field id
	 * c_<id>_<attrName>.
	 */
	private String getSelInterface(String id, String attrName, String url) {
		if(url.toLowerCase().equals(SHOW_CSS)) {
	       return new StringBuffer().append(" title=\"点击选择\" style=\"cursor:pointer\" onclick=\"selectCss('").append(
	           	 	"c_").append(id).append("_").append(attrName)
	            .append("')\"").toString();
		}
		if(url.toLowerCase().equals(SHOW_COLOR)) {
			return new StringBuffer().append(" title=\"点击选择\" style=\"cursor:pointer\" onclick=\"selectColor('").append(
		           	 	"c_").append(id).append("_").append(attrName)
		            .append("')\"").toString();
		}
		
		// Any other url is passed to launchUrl as quoted, comma-split parameters after the target
		// field id.
		return new StringBuffer().append(" title=\"点击选择\" style=\"cursor:pointer\" onclick=\"launchUrl('").append(
    	 	"c_").append(id).append("_").append(attrName)
		   .append("',").append(splitUrlParam(url)).append(")\"")
		   .toString();
	}
	/**
	 * Quotes each comma-separated part as a JavaScript string argument: "pick.jsp,400,300" becomes
	 * 'pick.jsp','400','300'.
	 */
	private String splitUrlParam(String url) {
		return new StringBuffer().append("'").append(url.replaceAll(",", "','")).append("'").toString();
	}
	private String getAsterisk(boolean isMustInput){
	    if(isMustInput) return "<font color=\"red\">(*)</font>";
	    return "";
	}

	/**
	 * 为每个属性生成输入框
	 * @param name String
	 * @param id String
	 * @param defaultValue String
	 * @param menu String
	 * @param type String
	 * @param readonly boolean
	 * @return String
	 */
	private String getInputControl(String name, String id, String defaultValue, String menu,
			                       String type, boolean readonly) {
		// A null type returns a text marker instead of markup.
		if (type == null) return "定义错误";
		StringBuffer objHtml = new StringBuffer();

		// Text fields are disabled inputs with id c_<id>_<name>, and their default goes into
		// dValue rather than value. With a menu they open showComponentMenu and readonly becomes a
		// real readOnly attribute; without a menu readonly only adds the nRead marker.
		if (type.equals("text")) {
		   String menuStr = null;
		   if(menu != null && !menu.equals("")) {
			   menuStr = new StringBuffer().append(" onclick=\"showComponentMenu(").append(splitUrlParam(menu)).append(")\"").toString();
		   }
		   if(menuStr == null) menuStr = "";
		   objHtml.append("<input disabled id=\"c_").append(id).append(
		    	 "_").append(name).append("\" size=\"15\" class=\"c_inp\" onkeypress=\"c_chgBtnStatus()\"").append((defaultValue != null && !defaultValue.equals("")?new StringBuffer().append(" dValue=\"").append(defaultValue).append("\"").toString():""));
		   if(menuStr.equals("")) {
		     objHtml.append(readonly?" nRead title=\"不能手动编辑\"":"");
		   }
		   else
		   {
			 objHtml.append(
	                readonly ? " readOnly title=\""+"点击下拉菜单选择"+"\"" :
	                "").append(menuStr);

		   }
		   objHtml.append(" onchange=\"c_chgBtnStatus()\">");
		}
		else if (type.equals("hidden")) {
		   // Hidden fields carry only the id and the dValue default.
		   objHtml.append(
                "<input type=\"hidden\" id=\"c_").append(id).append("_").append(name).append("\"").append((defaultValue != null && !defaultValue.equals("")?new StringBuffer().append(" dValue=\"").append(defaultValue).append("\"").toString():"")).append("\">");
		}
		else {
			// Any other type gives an input with both id and name, and puts the default in a
			// standard value attribute.
			objHtml.append(
				 	   "<input type=\"").append(type)
				 	   .append("\" id=\"c_").append(id).append("_").append(name);
			objHtml.append("\"").append(
					" name=\"c_").append(id).append("_").append(name)
					.append("\"");
			objHtml.append(
					(defaultValue != null && !defaultValue.equals(""))?new StringBuffer().append(" value=\"").append(defaultValue).append("\"").toString():"");
			objHtml.append(
			        readonly ? " nRead title=\"不能手动编辑\"" :
			               "").append(
			               "\" onclick=\"c_chgBtnStatus()\">");
		}
		return objHtml.toString();
	}

	/**
	 * 为列表类型属定义列表框
	 * @param enumString String
	 * @param name String
	 * @param id String
	 * @param defaultValue String
	 * @param readonly boolean
	 * @return String
	 */
	private String getListBox(String enumString, String name, String id,
				 String defaultValue, boolean readonly) {
		// The select is disabled, keeps the default in dValue, and marks readonly with nRead.
		StringBuffer bufListBox = new StringBuffer("<select disabled id=\"c_")
				.append(id).append("_").append(name).append("\"").append(
					 (defaultValue != null && !defaultValue.equals(""))?
					  new StringBuffer().append(" dValue=\"").append(defaultValue).append("\"").toString():"").append(
					 readonly ? " nRead title=\"不能手动选择\"" : "").append(
					 " onchange=\"c_chgBtnStatus()\">");
	    // Options are numbered by position after a leading blank option, so "small,large" gives
	    // values "", "0" and "1"; the values are indexes, not the labels.
	    String[] elements = enumString.split(",");
	    bufListBox.append("<option value=\"\"></option>");
	    for (int l = 0; l < elements.length; l++)
	    	bufListBox.append("<option value=\"").append(l).append("\">")
	    	.append(elements[l]).append("</option>");
	    return bufListBox.append("</select>").toString();
	}


	/**
	 * 解析已定制部件的定义并返回初始化脚本
	 * @param componentDefine String 未解析的部件定义
	 * @return String
	 */
	public String getComponentInitScript(String componentDefine)
	{
		StringBuffer bufInitScript = new StringBuffer();
		BufferedReader br = null;
		String[] arrComponent = null; //每个元素保存了单个部件的配置信息

		String name = null;
		String id = null;
		String htmlElement = null;
		String attr = null;
		String tagData = null;
		// Null or blank input returns an empty string, without the header.
		if((componentDefine == null) || componentDefine.trim().equals(""))
			return "";
		else
			arrComponent = componentDefine.split("\r\n\r\n");
		try
		{
		    //拼接初始化参数脚本
	    	for(int i = 0; i < arrComponent.length; i++)
		    {
		    	// Definitions are separated by an empty line (two CR LF pairs). Within each, the
		    	// first five lines are read in order as name, id, htmlElement, attr and tagData,
		    	// and missing lines come back as null.
		    	br = new BufferedReader(new StringReader(arrComponent[i]));
		        name = br.readLine();
		        // Names longer than two characters lose their first and last character, so a
		        // five-character line keeps its middle three; shorter names are used as they are.
		        if(name != null && name.length() > 2) name = name.substring(1, name.length()-1); //去除首尾字符
		        id = br.readLine();
		        // id defaults to empty, but name has no such default. A null name makes the trim
		        // below throw, and that exception is caught further down.
		        if(id == null) id = "";
		        htmlElement = br.readLine();
		        attr = br.readLine();
		        tagData = br.readLine();
		        bufInitScript.append(
		         "  c = new Component();\r\n");
		        bufInitScript.append(
		                  new StringBuffer().append("  c.name = \"").append(
		                  name.trim()).append("\";\r\n").toString());
		        bufInitScript.append(
		                  new StringBuffer().append("  c.id = \"").append(
		                  id.trim()).append("\";\r\n").toString());
		        // htmlElement and tagData are written as quoted strings, while attr is inserted as
		        // a raw JavaScript expression and must already be valid script.
		        if ( (htmlElement!=null) && !htmlElement.trim().equals("")) {
		        	bufInitScript.append("  c.htmlElement = \"").append(htmlElement).
		              append("\";\r\n");
		        }
		        if ( (attr!=null) && !attr.trim().equals(""))
		          bufInitScript.append("  c.attr = ").append(attr).
		              append(";\r\n");
		        // Double quotes in tagData become \" and each crlfMark becomes the escape \r\n,
		        // keeping the value a single-line JavaScript string literal.
		        if ( (tagData!=null) && !tagData.trim().equals("")) {
		        	bufInitScript.append("  c.tagData = \"").append(
		        			tagData.replaceAll("\"", "\\\\\"").replaceAll(crlfMark, "\\\\\\r\\\\\\n")
		        	        ).append("\";\r\n");
		        }
		        // Each rebuilt component is added to c_Item.
		        bufInitScript.append("  c_Item.add(c)\r\n");
		    }

		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			// Any exception discards everything built so far, so the method returns either the
			// full script or an empty string.
			bufInitScript = new StringBuffer("");
		}
		// The header declaring c is prepended only when at least one component was written.
		if(bufInitScript.length() > 0)
			bufInitScript.insert(0,
			     "  //已定制部件初始化\r\n  var c = null;\r\n");
	    return bufInitScript.toString();
	}

	/**
	 * 属性内部类
	 */
	class Attrs {
	    /**
	     * Copied unchanged into a JavaScript regex literal, and used only for text controls.
	     */
	    String regExp = null;
	    boolean isMustInput = false;
	    int dataType = 1; //1：文本、2：数字、3：日期
	    int length = 0; //最大长度
	    /**
	     * 部件id
	     */
	    String id = null;
	    /**
	     * 属性名称
	     */
	    String attrName = null;
	    /**
	     * 中文名
	     */
	    String cnName = null;
	    /**
	     * readConfiguration passes only 1 or 2. Values 3 and 4 make getScript emit checkbox and
	     * radio checks.
	     */
	    int controlType = 1; //1 为文本输入框，2为下拉选择框，3 多选框，4 为单选框

	    /**
	     * Reads one attribute element's validation settings, taking the display name from its
	     * first child text. type and length fall back to 1 and 0 when missing or not numeric,
	     * which means text data and no length check.
	     */
	    public Attrs(Node node, String id, String attrName, int controlType) {
	       String type = null;
	       String strLength = null;
	       Element element = (Element)node;
	       this.id = id;
	       this.attrName  = attrName;
	       cnName = node.getChildNodes().item(0).getNodeValue();
	       this.controlType = controlType;

	       isMustInput = Boolean.valueOf(element.getAttribute("isMustInput")).booleanValue(); //是否必须录入
	       //获得是否只读
           isReadOnly = Boolean.valueOf(element.getAttribute("readonly")).booleanValue();

	       type = element.getAttribute("type");
	        try //字符串转数值型
	         {
	        	dataType = Integer.parseInt(type,  10);
	         }
	         catch (Exception nfe) //捕获异常
	         {}
	         regExp = element.getAttribute("regExp");
	         //最大长度，可选项
	         strLength = element.getAttribute("length");
	         try
	         {
	        	 length = Integer.parseInt(strLength, 10);
	         }
	         catch(Exception ex){
	        	                    //如出错就不做处理。
	         }
	    }

	    /**
	     * 获得脚本校验
	     * @return String
	     */
	    public String getScript() {
	       StringBuffer bufScript = new StringBuffer();
	       // Generated checks reach the field through document.all by its id c_<id>_<attrName>,
	       // matching the ids written by getInputControl and getListBox.
	       String name = new StringBuffer().append("document.all[\"c_").append(id).append("_")
                   .append(attrName).append("\"]").toString();
	       // Mandatory checks come first; for a read-only text field the focus call is left out.
	       if(isMustInput) { //必须录入
	    	   switch(controlType)
	    	   {
	    	     case 1: //编辑框
	    		          bufScript.append("    if(").append(name).append(".value").
		                          append(".trim()==\"\") {alert(\"").append(cnName).append(
		                          "不能为空\"); ").append(isReadOnly ? "" :
		                          new StringBuffer().append(name).append(
		                          ".focus();").toString()).append("return false;}\r\n");
	    		         break;
	    	     case 2: //下拉选择框
	    		         bufScript.append("    if(!validSelect(").append(name).append(
	                            ",\"").append(cnName).append("\")) return false;\r\n");
	    		         break;
	    		 case 3: //多选框
	    			     bufScript.append("    if(!validCheckbox(").append(name)
	    			     .append(",\"").append(cnName).append("\", 1, 0, true)) return false;\r\n");
	    		         break;
	    		 case 4: //单选框
	    			  	 bufScript.append("    if(!validRadio(").append(name)
    			         .append(",\"").append(cnName).append("\")) return false;\r\n");
   	    		       break;
	           default:

	    	   }
	       }
	       // The length check applies only to text controls with a positive length; length 20 on
	       // "Name" gives validInputLength(field,"Name", 1, 20, false).
	       if(controlType == 1 && length > 0) {
	    	   bufScript.append("    if(!validInputLength(").append(name).append(",\"").append(cnName).append("\", 1, ").append(length).append(", false)) return false;\r\n");
	       }
	       // Data type 2 requires isNumeric and 3 requires isValidDate, while other values add
	       // nothing. These checks apply to any control type and always focus the field.
	       switch (dataType) {
	       case 2:
	    	   bufScript.append("    if(!isNumeric(").append(name).append(".value)) {alert(\"").append(cnName).append(
	    	   		"必须为数值\");").append(name).append(".focus(); return false;}\r\n");
	    	   break;
	       case 3:
	    	   bufScript.append("    if(!isValidDate(").append(name).append(".value)) {alert(\"").append(cnName).append(
	    	   	   "必须为时间类型\");").append(name).append(".focus(); return false;}\r\n");
	       default:
	          break;
	       }
	       // The pattern test runs only for text controls and only on non-blank values, so an
	       // empty optional field passes.
	       if((regExp != null) && !regExp.trim().equals("") && controlType == 1)
	          {
	             bufScript.append("    var pattern = /").append(regExp).append(
	                              "/;\r\n").append("    if(").append(name).append(".value.trim()!=\"\" && !pattern.test(").append(name).append(".value)) {alert(\"").append(cnName).append(
	                             "数据格式非法\");").append(name).append(".focus(); return false;}\r\n");
	          }
	       return bufScript.toString();
	    }

	    /**
	     * Set by the constructor from the readonly attribute; field initializers run before the
	     * constructor body, so that assignment is kept even though this is declared last.
	     * getScript reads it to leave out focus calls.
	     */
	    boolean isReadOnly = false; //是否只读
	 }
}
