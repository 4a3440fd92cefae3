/*
 * Builds an HTML menu from a tree of ItemNode objects supplied by a node factory class, which is
 * named by a template attribute and loaded by reflection. doInitAttribute turns template
 * attributes into fields. doView loads the factory, wraps the request (or parameterValues when
 * there is no request), picks the current node, then branches on menuType to getDropMenu,
 * getTreeView or getCustomMenu. The drop-down and tree builders write their JavaScript into
 * menuScript, which getTopHtml returns, so getTopHtml has content only after doView has run. A
 * "request" attribute on the values object records that the shared script and stylesheet includes
 * were already written.
 */
package net.gartania.engine.control;

import java.io.StringWriter;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.common.BaseComponent;
import net.gartania.engine.common.I_ItemNodeFactory;
import net.gartania.engine.common.ItemNode;
import net.gartania.engine.control.unit.ItemHtmlUnit;
import net.gartania.engine.node.context.ItemContext;
import net.gartania.engine.node.el.Node;
import net.sylaria.common.I_ValuesObject;
import net.sylaria.common.MapObject;
import net.sylaria.common.RequestObject;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

/**
 * Besides the parsed settings, the fields id, sequence and menuScript hold render state that lasts
 * across calls on the same instance; no code in this class resets them.
 */
public class ItemList extends BaseComponent
{
    // 利用request的标识
    private static final String REQUEST_MARK = "request";
    // 默认下拉菜单框的宽度
    private static final int DROP_MENU_WIDTH = 100;
    // 下拉菜单默认背景颜色
    private static final String DEFAULT_DROP_MENU_COLOR = "#FFFFFF";
    // 默认下拉菜单阴影默认颜色
    private static final String DEFAULT_DROP_MENU_SHADE = "#999999";
    // 菜单的css样式
    private String cssStyle = "style=\"padding-left:12px\"";
    /**
     * -1 means no HTML unit was chosen, and getCustomMenu rejects that value for custom and path
     * menus.
     */
    private int unitId = -1;
    /**
     * Assigned in doView and read by the drop-down and tree builders when they check the include
     * marker.
     */
    private I_ValuesObject myRequest;
    // 菜单类型0-下拉，1-树形，2-自定义，3-路径
    private int menuType = 0;
    // 节点工厂类
    private String factoryClass;
    // 当前节点位置
    private String nodId;
    // 返回树节点的Id，可在传入number中存在
    private String itemMarkId;
    // 树型标识
    private String listStyle;
    // 菜单选项的层级数
    private String level;
    /**
     * Changes only when the "right" attribute is an integer, and is handed to the factory's
     * setAccessRight before getTopNode.
     */
    private int rightType = 0;
    // 下拉菜单属性组，3个属性依次为：单层主菜单项数，阴影色，详细菜单背景色
    private String dropMenu;
    // 下拉单层菜单允许的最大菜单数
    private int menuCount = 8;
    /**
     * Passed as the width argument of every generated ShowMenu call, and no attribute changes it.
     */
    private int dropMenuWidth = DROP_MENU_WIDTH;
    // 详细菜单的阴影色
    private String subMenuShade = DEFAULT_DROP_MENU_SHADE;
    // 详细菜单的背景色
    private String subMenuColor = DEFAULT_DROP_MENU_COLOR;
    private boolean isCache;
    // 最顶层节点
    private ItemNode topNode = null;
    // 打开菜单选择项的窗口名
    private String target = null;
    /**
     * Numbers the main items for the m_<name>_<id> script variables and starts at 1. Every named
     * item gets the current value, but the counter moves on only after an item writes a ShowMenu
     * handler. Example: a childless item A gets 1, then item B with children also gets 1, writes
     * m_menu_1 and raises the counter to 2.
     */
    private int id = 1;
    /**
     * Collects the JavaScript and include tags that getTopHtml returns; the builders append to it
     * and prepend to it.
     */
    private StringBuffer menuScript = new StringBuffer();
    /**
     * -1 means no depth limit. 0 turns off drop-downs in the drop-down menu. Any other value
     * limits tree depth and is also passed to the factory.
     */
    private int maxLevel = -1;
    /**
     * Starts at -1 so that the first tree node gets index 0, which the tree script adds as the
     * root.
     */
    private int sequence = -1;

    /**
     * doInitAttribute
     *
     * @param attrs String
     */
    protected void doInitAttribute(String attrs) throws Exception
    {
        // Numeric attributes replace their defaults only when they parse, so bad values leave the
        // defaults in place.
        factoryClass = this.getAttribute("factoryClass");
        nodId = this.getAttribute("nodId");
        itemMarkId = this.getAttribute("itemMarkId");
        listStyle = this.getAttribute("listStyle");
        target = this.getAttribute("openWin");
        level = this.getAttribute("level");

        // "right" is checked with StringTools.isInteger, while listStyle and level use the local
        // isInteger, which accepts unsigned digits only.
        if (StringTools.isInteger(this.getAttribute("right")))
        {
            rightType = Integer.parseInt(this.getAttribute("right"));
        }

        // 取得样式
        if (!StringTools.isBlankStr(this.getAttribute("cssStyle")))
        {
            cssStyle = this.getAttribute("cssStyle");
        }

        dropMenu = this.getAttribute("dropMenu");

        // The type codes are 0 drop-down, 1 tree, 2 custom and 3 path; for example "1" gives a
        // tree, and a non-numeric value keeps the drop-down.
        if (!StringTools.isBlankStr(listStyle) && isInteger(listStyle))
            menuType = Integer.parseInt(listStyle, 10);


        // For example, level="2" sets maxLevel to 2; a blank or signed value keeps -1 (no limit).
        if (!StringTools.isBlankStr(level) && isInteger(level))
            maxLevel = Integer.parseInt(level, 10);

        // 取得下拉菜单的各属性值
        if (!StringTools.isBlankStr(dropMenu))
        {
            // The value is read by position. For example, "6,#666666,#EEEEEE" sets menuCount 6,
            // shade #666666 and background #EEEEEE. Missing or malformed positions keep their
            // defaults, and anything past the third is ignored.
            String[] arr = dropMenu.split(",");

            for (int i = 0; i < arr.length; i++)
            {
                switch (i)
                {
                    case 0:
                        // The count is not trimmed, so " 6" with a space fails the digit test and
                        // menuCount stays 8, while the colours below are trimmed.
                        if (isInteger(arr[i]))
                            menuCount = Integer.parseInt(arr[i], 10);
                        break;
                    case 1:
                        // A colour must be "#" followed by exactly six hex digits, so "#abc" or
                        // "red" keeps the default.
                        if (arr[i] != null && java.util.regex.Pattern.matches(
                            "#[0-9a-fA-F]{6,6}", arr[i].trim()))
                            subMenuShade = arr[i].trim();
                        break;
                    case 2:
                        if (arr[i] != null && java.util.regex.Pattern.matches(
                            "#[0-9a-fA-F]{6,6}", arr[i].trim()))
                            subMenuColor = arr[i].trim();
                        break;
                }
            }
        }

        // True only when the attribute is exactly "1".
        isCache = getAttribute("isCache").equals("1");

        String strUnitId = getAttribute("unitId");

        // unitId picks the compiled HTML unit that getCustomMenu renders for menu types 2 and 3.
        if (StringTools.isInteger(strUnitId))
            unitId = Integer.parseInt(strUnitId, 10);

    }

    /**
     * getTailHtml
     *
     * @return String
     */
    public String getTailHtml()
    {
        // The menu writes no trailing markup.
        return "";
    }

    /**
     * getTopHtml
     *
     * @return String
     */
    public String getTopHtml()
    {
        // Returns the script gathered by getDropMenu or getTreeView during doView, so it stays
        // empty for custom and path menus.
        return menuScript.toString();
    }

    /**
     * doPost
     *
     * @param application ServletContext
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     */
    public void doPost(ServletContext application, HttpServletRequest request,
                       HttpServletResponse response) throws Exception
    {
    }

    /**
     * doViewInit
     *
    * @param nodeFactory I_ItemNodeFactory
    * @param method int
    */
    private void doViewInit(I_ItemNodeFactory nodeFactory, int method) throws
        Exception
    {
        try
        {
            // The access right is set on the factory before the top node is fetched.
            nodeFactory.setAccessRight(rightType);
            // method is 0 for a live HTTP request and 1 for the parameter map, and maxLevel passes
            // the depth limit on to the factory.
            topNode = nodeFactory.getTopNode(nodId, myRequest, method, maxLevel);
        }
        catch (Exception ex)
        {
            // The original exception is only printed; the new exception names the factory class
            // and does not carry the cause.
            ex.printStackTrace();
            throw new Exception(new StringBuffer("调用节点工厂类[")
                                .append(factoryClass)
                                .append("]getTopNode()方法失败")
                                .toString());
        }
    }

    /**
      * doView
      *
      * @param application ServletContext
      * @param request HttpServletRequest
      * @param response HttpServletResponse
      * @return String
      */
     public String doView(ServletContext application, HttpServletRequest request,
                          HttpServletResponse response) throws Exception
     {
         // Tells the factory where the values came from: 0 for an HTTP request, 1 for
         // parameterValues, chosen below.
         int method = 0;
         I_ItemNodeFactory nodeFactory = null;

         if (StringTools.isBlankStr(factoryClass))
         {
             throw new Exception("没有设置节点工厂类");
         }

         factoryClass = factoryClass.trim();

         // Allows only dotted Java identifiers before Class.forName, so "a.b.Factory" passes while
         // "a..b" or "a/b" is rejected.
         if (!java.util.regex.Pattern.matches(
             "[A-Za-z_][A-Za-z_0-9]*(\\.[A-Za-z_][A-Za-z_0-9]*)*", factoryClass))
         {
             throw new Exception(new StringBuffer("节点工厂类[")
                                 .append(factoryClass)
                                 .append("]格式非法")
                                 .toString());
         }

         try
         {
             // The class needs a no-argument constructor and must implement I_ItemNodeFactory.
             // Load, construct, cast and setConnection failures all end in the same
             // "initialization failed" exception.
             nodeFactory = (I_ItemNodeFactory) Class.forName(factoryClass).
                 newInstance();
             nodeFactory.setConnection(conn);
         }
         catch (Exception ex)
         {
             ex.printStackTrace();
             throw new Exception(new StringBuffer("节点工厂类[")
                                 .append(factoryClass)
                                 .append("]初始化失败")
                                 .toString());
         }

         // With no servlet request, the component's parameterValues map stands in as the values
         // source, and method changes to 1.
         if (request != null)
         {
             myRequest = new RequestObject(request);
         }
         else
         {
             myRequest = new MapObject(parameterValues);
             method = 1;
         }

         // name is required because it becomes part of JavaScript identifiers such as
         // m_<name>_<id> and showM_<name>.
         if (StringTools.isBlankStr(name))
         {
             throw new Exception("系统出错请重新在模板上绑定部件");
         }

         // itemMarkId names a request parameter whose value, when present, overrides the nodId
         // attribute; for example, itemMarkId="cid" with ?cid=12 makes nodId "12".
         if (!StringTools.isBlankStr(itemMarkId) &&
             myRequest.getParameter(itemMarkId) != null)
         {
             // 从请求参数中取得当前节点位置的Id
             nodId = myRequest.getParameter(itemMarkId);
         }

         // Types 0 to 2 load the top node through doViewInit. Type 3 calls getPathNode directly
         // without setting the access right, and shares the custom HTML-unit renderer. Any other
         // value returns a message string rather than throwing.
         switch (menuType)
         {
             case 0: doViewInit(nodeFactory, method);
                 return getDropMenu(myRequest);
             case 1: doViewInit(nodeFactory, method);
                 return getTreeView(myRequest);
             case 2: doViewInit(nodeFactory, method);
                 return getCustomMenu(myRequest);
             case 3: topNode = nodeFactory.getPathNode(nodId, method, maxLevel);
                 return getCustomMenu(myRequest);
             default:
                 return "未实现该类型菜单";
         }
     }

     /**
      * getCustomMenu
      *
      * @param request I_ValuesObject
      * @return String
      */
     private String getCustomMenu(I_ValuesObject request) throws Exception
     {
         StringWriter writer = new StringWriter();
         ObjectCache cache = ObjectCache.getInstance();
         // The cache is queried before the unitId check, and the -1 check comes first so its
         // message wins over "unit does not exist".
         ItemHtmlUnit htmlUnit = (ItemHtmlUnit) cache.getHtmlUnit(unitId);
         ItemContext context = null;
         if (unitId == -1)
         {
             throw new Exception("自定义格式/栏目路径未选择栏目列表HTML单元");
         }

         if (htmlUnit == null)
         {
             throw new Exception("指定栏目列表HTML单元不存在");
         }

         // A unit whose state is 0 is treated as uncompiled and refused before rendering.
         if (htmlUnit.getState() == 0)
         {
             throw new Exception(new StringBuffer("栏目列表HTML单元[")
                                 .append(htmlUnit.getUnitName())
                                 .append("]未编译")
                                 .toString());
         }

         // The context carries topNode and the values object, plus the connection and template
         // parameters that the unit's nodes may read while rendering.
         context = new ItemContext(topNode, myRequest);
         context.setConnection(conn);
         context.setTemplatePara(templatePara);

         Node node = htmlUnit.getSimpleNode();
         // The template's "encoding" variable wins, and the configured content encoding is used
         // only when the template has none.
         String encoding = templatePara.getTemplate().getVariable("encoding");

         if (encoding == null)
         {
             encoding = Configuration.getInstance().getContentEncoding();
         }

         context.setEncoding(encoding);
         node.render(context, writer, encoding);

         return writer.toString();
     }

     /**
      * getDropMenu
      *
      * @param request I_ValuesObject
      * @return String
      */
     private String getDropMenu(I_ValuesObject request)
     {
         int x = 0;
         int y = 0;
         int lines = 0;
         StringBuffer content = new StringBuffer();

         // The hidden menuDiv placeholder is written only when the marker is not yet set,
         // drop-downs are allowed and there are top-level items. This check runs before the marker
         // is set further down.
         if (request.getAttribute(REQUEST_MARK) == null && maxLevel != 0 &&
             topNode != null && topNode.length() > 0)
         {
             content.append(
                 "<div id=\"menuDiv\" style=\"x-index:1000;visibility:hidden; width: 1px;position:absolute; height:1px;\"></div>");
         }

         // A missing or empty top node yields an empty string; in that case the placeholder above
         // was not added either.
         if (topNode == null || topNode.length() == 0)
         {
             return "";
         }

         // 输出下拉菜单
         content.append(new StringBuffer(
                 "\r\n<table cellpadding=\"0\" cellspacing=\"0\"")
                        .append(getCssStyle())
                        .append(">")
                        .toString());

         // Items are laid out menuCount per row. For example, 10 items with menuCount 4 give rows
         // of 4, 4 and 2, and the last row is padded with two &nbsp; cells because it is not the
         // first. Three items with menuCount 8 give one unpadded row.
         for (x = 0; x < topNode.length(); x++)
         {
             if (y == 0)
                 content.append("<tr>");

             content.append("<td>");
             // Each item's submenu variable is added to menuScript as the cell HTML is built.
             content.append(getMainDropMenuHtml(topNode.get(x), menuScript));
             content.append("</td>");
             y++;

             // 如果达到最大的单层菜单数换行输出
             if (y >= menuCount)
             {
                 content.append("</tr>\r\n");
                 y = 0;
                 lines++;
             }
         }

         if (y != 0)
         {
             if (lines >= 1)
             {
                 // 不是第一行则补位下拉菜单
                 while (y < menuCount)
                 {
                     content.append("<td>&nbsp;</td>");
                     y++;
                 }
             }

             content.append("</tr>\n");
         }

         content.append("</table>\r\n");

         // Each insert(0) goes in front of the earlier ones, so the final order is the include
         // tags, the script open tag, the subMenuBgColor variable, then the per-item variables.
         if (menuScript.length() > 0)
         {
             if (myRequest.getAttribute(REQUEST_MARK) == null)
             {
                 // subMenuBgColor takes the shade colour and is declared only on the first
                 // drop-down render that finds the marker unset.
                 menuScript
                     .insert(0,
                             new StringBuffer
                             ("\r\n  var subMenuBgColor=\"")
                             .append(subMenuShade)
                             .append("\";\r\n")
                             .toString());
             }

             menuScript.insert(0, "<script language=\"JavaScript\">\r\n<!--").
                 append("\r\n//-->\r\n</script>\r\n");

             if (myRequest.getAttribute(REQUEST_MARK) == null)
             {
                 menuScript.insert(0,
                                   "\r\n<script language=\"JavaScript\" src=\"sinc/inputassistance.js\"></script>\r\n<script language=\"JavaScript\" src=\"sinc/menu.js\">\r\n</script>\r\n");
             }

             // Sets the marker on the same values object that doView stored in myRequest, so later
             // checks skip the includes.
             request.setAttribute(REQUEST_MARK, "isRequest");
         }

         return content.toString();
     }

     /**
      * getMainDropMenuHtml
      *
      * @param node ItemNode
      * @param dropMenu StringBuffer
      * @return String
      */
     private String getMainDropMenuHtml(ItemNode node, StringBuffer dropMenu)
     {
         int length = 0;

         // Nameless nodes produce an empty cell and use no id.
         if (node == null || StringTools.isBlankStr(node.getName()))
         {
             return "";
         }

         // The id must be set before setDropMenuScript, which names the script variable from
         // pNode.getId().
         node.setId(id);
         length = node.length();

         // 主菜单有下拉属性
         if (length > 0 && maxLevel != 0)
         {
             // 添加该主菜单的下拉项
             setDropMenuScript(node, dropMenu);
         }

         // 主菜单有链接
         if (!StringTools.isBlankStr(node.getUrl()))
         {
             // id++ happens after setDropMenuScript has used the same value, so
             // ShowMenu(m_<name>_<id>) points at the variable just written. URL and name are
             // HTML-escaped for the attribute and text.
             return new StringBuffer("<a href=\"")
                 .append(StringTools.toHtmlElementValue(node.getUrl()))
                 .append("\"")
                 .append( (length > 0 && maxLevel != 0) ?
                          new StringBuffer(" onMouseOver=\"ShowMenu(m_")
                          .append(name).append("_").append(id++).append(",").
                          append(dropMenuWidth).append(",'").
                          append(subMenuColor).append("')\"").toString() : "")
                 .append(node.getTarget(target)).append(">")
                 .append(StringTools.toHtmlElementValue(node.getName()))
                 .append("</a>")
                 .toString();
         }
         else
         {
             // An item without a URL links to "#" and cancels the click, so it only opens its
             // submenu on hover.
             return new StringBuffer("<a href=\"#\"").
                 append( (length > 0 && maxLevel != 0) ?
                         new StringBuffer(" onMouseOver=\"ShowMenu(m_")
                         .append(name).append("_").append(id++).append(",").
                         append(dropMenuWidth).append(",'").
                         append(subMenuColor).append("')\"").toString() : "")
                 .append(node.getTarget(target))
                 .append(" onclick=\"return false;\">")
                 .append(StringTools.toHtmlElementValue(node.getName()))
                 .append("</a>")
                 .toString();
         }
     }

     /**
      * setDropMenuScript
      *
      * @param pNode ItemNode
      * @param dropMenu StringBuffer
      */
     private void setDropMenuScript(ItemNode pNode, StringBuffer dropMenu)
     {
         // Writes one JavaScript string variable holding the HTML of the direct children only.
         // Names and URLs are escaped first for HTML and then for JavaScript, because they sit
         // inside a double-quoted script literal.
         ItemNode _node = null;
         // 下拉项有内容
         boolean isAddContent = false;

         // 添加该主菜单的下拉项脚本
         dropMenu.append(new StringBuffer("\r\n  var m_")
                         .append(name)
                         .append("_")
                         .append(pNode.getId())
                         .append("=\"<span style=font-size:9pt;line-height:14pt;'>")
                         .toString());

         for (int x = 0; x < pNode.length(); x++)
         {
             _node = pNode.get(x);

             if (_node == null || StringTools.isBlankStr(_node.getName()))
             {
                 continue;
             }

             // isAddContent puts "<br>" between rendered children but not before the first, and
             // skipped nameless children add no break.
             if (isAddContent)
             {
                 dropMenu.append("<br>");
             }

             // 节点有链接
             if (!StringTools.isBlankStr(_node.getUrl()))
             {
                 dropMenu.append(new StringBuffer("&nbsp;<a href='")
                                 .append(StringTools.toJavaScript(StringTools.toHtmlElementValue(_node.getUrl())))
                                 .append("'")
                                 .append(_node.getTarget(target))
                                 .append(">")
                                 .append(StringTools.toJavaScript(StringTools.toHtmlElementValue(_node.getName())))
                                 .append("</a>")
                                 .toString());
             }
             else
             {
                 dropMenu.append(new StringBuffer("&nbsp;")
                                 .append(StringTools.toJavaScript(StringTools.toHtmlElementValue(_node.getName())))
                                 .toString());
             }

             if (!isAddContent)
             {
                 isAddContent = true;
             }
         }

         dropMenu.append("</span>\"");
     }

     /**
      * 返回菜单需要的div属性
      * @param request I_ValuesObject
      * @return String
      */
     private String getDropMenuHtml(I_ValuesObject request)
     {
         // Same placeholder markup as the one getDropMenu writes at its start.
         return "<div id=\"menuDiv\" style=\"x-index:1000;visibility:hidden; width: 1px;position:absolute; height:1px;\"></div>";
     }

     /**
      * getTreeView
      *
      * @return String
      */
     private String getTreeView(I_ValuesObject request)
     {
         StringBuffer content = new StringBuffer();
         StringBuffer jsArray = null;
         String dTreeName = new StringBuffer("d_")
             .append(name).toString();

         // Only a null top node gives an empty result; a top node without children still renders
         // as a single root.
         if (topNode == null)
         {
             return "";
         }

         jsArray = new StringBuffer();
         // 取得树节点的Array
         getTreeJsArray(topNode, jsArray, -1, "0");
         // The inline call to showM_<name>() runs while the browser parses the page, so the
         // function from getTopHtml must appear earlier in the page.
         content.append(new StringBuffer(
                 "\r\n<table cellpadding=\"0\" cellspacing=\"0\"").append(
                 getCssStyle())
                        .append("><tr><td><script language=\"JavaScript\">")
                        .append("showM_").append(name).append(
                 "()</script>\r\n</td></tr></table>")
                        .toString());

         menuScript.append(new StringBuffer("\r\nvar ")
                           .append(dTreeName)
                           .append(" = null;\r\n")
                           .toString());
         menuScript.append(new StringBuffer("function showM_")
                           .append(name)
                           .append("()\r\n{\r\n")
                           .toString());
         menuScript.append(new StringBuffer("  ").append(dTreeName)
                           .append(" = new dTree(\"").append(dTreeName).append("\",\"simg/treeimg\");\r\n")
                           .toString());
         menuScript.append(new StringBuffer("  var arr = [")
                           .append(jsArray.toString())
                           .append("];\r\n")
                           .toString());
         menuScript.append("  if(arr != null)\r\n");
         menuScript.append("  {\r\n");
         // arr[0] is the root, added as id 0 with parent -1 and its name only. Later entries pass
         // index, parent, name, URL, an empty title and target to dTree.add.
         menuScript.append(new StringBuffer("      ")
                           .append(dTreeName)
                           .append(".add(0,-1,arr[0][2]);\r\n")
                           .toString());
         menuScript.append("      for(var i=1; i<arr.length; i++)\r\n");
         menuScript.append("      {\r\n");
         menuScript.append(new StringBuffer("          ")
                           .append(dTreeName)
                           .append(".add(arr[i][0],arr[i][1],arr[i][2],arr[i][3],\"\",arr[i][4]);\r\n")
                           .toString());
         menuScript.append("      }\r\n");
         menuScript.append("  }\r\n");
         menuScript.append(new StringBuffer("  document.write(")
                           .append(dTreeName)
                           .append(");").toString());
         menuScript.append("\r\n}\r\n");

         if (menuScript.length() > 0)
         {
             menuScript.insert(0, "<script language=\"JavaScript\">\r\n<!--").
                 append("\r\n//-->\r\n</script>\r\n");

             // The dtree script and stylesheet are included only on the first render that finds
             // the marker unset; the link is inserted last, so it ends up first.
             if (myRequest.getAttribute(REQUEST_MARK) == null)
             {
                 menuScript.insert(0,
                                   "\r\n<script language=\"JavaScript\" src=\"sinc/dtree.js\">\r\n</script>\r\n");
                 menuScript.insert(0,
                                   "\r\n<link rel=\"stylesheet\" href=\"scss/dtree.css\" type=\"text/css\">");
             }

             request.setAttribute(REQUEST_MARK, "isRequest");
         }

         return content.toString();
     }

     /**
      * getTreeJsArray
      *
      * @param node ItemNode
      * @param content StringBuffer
      * @param rootIndex int
      * @param len String
      */
     private void getTreeJsArray(ItemNode node, StringBuffer content,
                                 int rootIndex, String len)
     {
         // Walks the tree depth-first in preorder. Each node takes the next sequence value as its
         // index, and its children record that index as their parent. Each entry has the form
         // [index,parent,"name","url","target"].
         int currentIndex = 0;

         if (node == null)
         {
             return;
         }

         sequence++;
         currentIndex = sequence;

         if (content.length() > 0)
         {
             content.append(",");
         }

         content.append("[");
         // 节点的id及父节点的id
         content.append(new StringBuffer(String.valueOf(sequence)).append(",").
                        append(rootIndex).append(",").toString());
         // Double quotes are removed from name, URL and target so the values fit inside the
         // double-quoted array strings.
         content.append(new StringBuffer("\"")
                        .append(StringTools.ifNull(node.getName())
                                .replaceAll("\"", ""))
                        .append("\",")
                        .toString());
         content.append(new StringBuffer("\"")
                        .append(StringTools.ifNull(node.getUrl())
                                .replaceAll("\"", ""))
                        .append("\",").toString());
         content.append(new StringBuffer("\"")
                        .append(StringTools.ifNull(node.getTarget0(target))
                                .replaceAll("\"", "")).append("\"")
                        .toString());
         content.append("]");

         // The node itself is already written, and only its children are cut off. With maxLevel 1,
         // the marker lengths are 1 for the root, 2 for its children and 3 for grandchildren; 3 >
         // 2 stops there, so three levels appear. With maxLevel 0, two levels appear.
         if (maxLevel != -1 && len.length() > maxLevel + 1)
         {
             return;
         }

         for (int i = 0; i < node.length(); i++)
         {
             getTreeJsArray(node.get(i), content, currentIndex,
                            new StringBuffer(String.valueOf(len)).append("0").
                            toString());
         }
     }

     /**
      * isInteger
      *
      * @param strNumber String
      * @return boolean
      */
     private boolean isInteger(String strNumber)
     {
         // Accepts unsigned digit strings only, so "", "-1" and " 3" all return false.
         if (strNumber == null)
             return false;

         return java.util.regex.Pattern.matches("^\\d+$", strNumber);
     }

     /**
      * 检测css样式标识是否有效
      * @return 返回css样式
      */
     private String getCssStyle()
     {
         // If the lowercased value contains "style" followed later by "=" and more text, it is
         // inserted as raw attribute text, like the default style="padding-left:12px". Otherwise
         // it becomes a class name, for example "menuBar" gives class="menuBar".
         if (StringTools.isBlankStr(cssStyle))
         {
             return "";
         }

         // 是否独立的style属性
         if (java.util.regex.Pattern.matches("^.*style.*=.+$", cssStyle.toLowerCase()))
         {
             return new StringBuffer(" ").append(cssStyle).toString();
         }

         return new StringBuffer(" class=\"")
             .append(cssStyle)
             .append("\"")
             .toString();
     }
}
