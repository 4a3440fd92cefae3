/*
 * Turns a parsed template into the JSP/HTML for an edit or add form, and generateHTML is the entry
 * point. generateHTML calls compileComponent, then getHtmlBottom, then getHtmlHeader, then
 * getHtmlBody. The bottom has to be built before the body: its helper generateAssisInitScript sets
 * event strings on fields, may append an input-assistance block to htmlBody, and fills
 * middleScript. getHtmlBottom also sets isHaveBottomScript, which generateHTML reads to decide how
 * to wrap the dynamic header's bottom script, and that script replaces the INNERSCRIPT marker. The
 * inherited editType "1" selects edit behaviour and "0" add behaviour: the retrieval rule, delete
 * buttons, upload markers, data binding and the quoting of constants.
 */
package net.zalrovia.templatedefine.eo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import net.gartania.engine.common.SystemCodeParser;
import net.zalrovia.eo.TemplateField;
import net.sylaria.common.I_HtmlNode;
import net.sylaria.util.SimpleHtmlParser;
import net.sylaria.util.StringTools;

public class EditTemplateParser extends A_TemplateParser
{
  private static final long serialVersionUID = -1L;
  /**
   * Attribute that marks a single-tag custom button; getHtmlBody and getContentByCustomButton1
   * search for it with a leading space, and getCustomButtonHtml matches it case-sensitively.
   */
  private static final String CUSTOM_BUTTON = "CustomButton";

  /**
   * Fixed form action written by getSubmitAction, whatever context path is passed.
   */
  private static final String EDIT_SUBMIT_ACTION = "postdata.jsp";
  /**
   * The padding spaces belong to the button caption and end up in the rendered value attribute.
   */
  private static final String SUBMIT_BUTTON_NAME = " 保存 ";
  private static final String DELETE_BUTTON_NAME = " 删除 ";
  /**
   * Indent added before each generated binding line when the parser runs in single mode, so the
   * lines sit inside the window.onload function.
   */
  private static final String JAVASCRIPT_SPACE = "    ";
  /**
   * 如果为修改或添加，存放添加字段别名不为空的字段。
   */
  private Vector needAddFields = new Vector();
  /**
   * Set once any custom button has been turned into a submit or delete button; while it is true
   * getHtmlBody adds no default save button.
   */
  protected boolean isHaveCustomButton = false;

  protected String bindSource = "";

  /**
   * 页面中间插入的脚本
   */
  private StringBuffer middleScript = new StringBuffer();
  /**
   * 是否需要保存按钮; 缺省为要
   */
  private boolean isNeedSaveButton = true;

  /**
   * Returns true when the field has a non-blank add alias, or otherwise when editType is "1"
   * (edit); a field with a blank alias in add mode returns false.
   */
  protected boolean isRetriveElementValue(TemplateField field)
  {
    if (!field.getAddFieldAlias().trim().equals(""))
    {
      return true;
    }
    if (editType == "1")
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * The button's onclick refers to the form as document.frm_Edit_<temp_Id>, which is the name
   * getHtmlBody gives the rewritten form tag, so both must use the same temp_Id.
   */
  protected String getSubmit_Button_Html()
  {
    return new StringBuffer()
        .append("\r\n<div align=\"center\"><input type=\"button\" id=\"button\" value=\"")
        .append(getSubmitButtonName()).append("\"").append(getBtnActionScript())
        .append("></div>").toString();

  }

  /**
   * The result starts with a space because callers append it straight after an attribute; for
   * temp_Id 12 it is ` onclick="confirmSubmit(document.frm_Edit_12)"`.
   */
  protected String getBtnActionScript()
  {
    return new StringBuffer(" onclick=\"confirmSubmit(document.frm_Edit_")
        .append(temp_Id).append(")\"").toString();

  }

  /**
   * Used only when editType is "1": in add mode, del buttons are removed instead of getting this
   * handler.
   */
  private String getBtnDelActionScript()
  {
    return new StringBuffer(" onclick=\"confirmDelete(document.frm_Edit_")
        .append(temp_Id).append(")\"").toString();
  }

  /**
   * Yields "#bind_<temp_Id>", used as the dataSrc of generated hidden _code inputs;
   * generateAssisInitScript builds the same "#bind_" reference for its select initialisation.
   */
  protected String getBindSource()
  {
    return new StringBuffer("#bind_").append(temp_Id).toString();

  }

  /**
   * Appended straight after the closing quote of the action attribute, so a non-empty value needs
   * its own leading space.
   */
  protected String submitEventScript = "";

  protected String getSubmitAction(String contextPath)
  {
    // For a non-upload form with no extra script the result is `action="postdata.jsp"`; the
    // multipart enctype, when needed, is appended after submitEventScript.
    return new StringBuffer("action=\"").append(EDIT_SUBMIT_ACTION).append(
        "\"").append(submitEventScript).append(getFormEncoding()).toString();

  }

  protected String getSubmitButtonHtml()
  {
    return getSubmit_Button_Html();
  }

  protected String getSubmitButtonName()
  {
    return (SUBMIT_BUTTON_NAME);

  }

  /**
   * Besides normal registration, fields with a non-empty add alias are kept in needAddFields for
   * addDynamicBindScript; the alias is not trimmed here, so a whitespace-only alias is recorded
   * but later skipped.
   */
  public void add(TemplateField aField)
  {
    super.add(aField);

    if (!aField.getAddFieldAlias().equals(""))
    {
      needAddFields.add(aField);
    }
  }

  private String getFormEncoding()
  {
    // Multipart encoding is used when isUpload is set or when cm is present and reports form
    // encoding type 1.
    if (isUpload || (cm != null && cm.getFormEncodingType() == 1))
    {
      return " enctype=\"multipart/form-data\"";
    }
    else
    {
      return "";
    }
  }

  public String getDataRetrRule()
  {
    // Edit mode ("1") uses dataRetrRule; any other editType falls back to addDataRetrRule.
    if (editType.equals("1"))
    {
      return dataRetrRule;
    }
    else
    {
      return addDataRetrRule;
    }
  }

  public void setEditType(int intType)
  {
    // Only 1 selects edit mode; every other number, including 0 and negatives, selects add mode
    // "0".
    if (intType == 1)
    {
      editType = "1";
    }
    else
    {
      editType = "0";
    }
  }

  public String getHtmlHeader(String contextPath)
  {
    String strDynamicHeader = getDynamicHeader(contextPath);
    // The line break is added only for a non-blank dynamic header, so an empty one adds no blank
    // line after htmlHeader.
    if (!strDynamicHeader.trim().equals(""))
    {
      strDynamicHeader = new StringBuffer("\r\n").append(strDynamicHeader)
          .toString();
    }
    return new StringBuffer()
        .append(htmlHeader)
        .append(strDynamicHeader).toString();
  }

  public String getHtmlBottom(String contextPath)
  {
    StringBuffer bufBottom = new StringBuffer();
    String finalScript = "";
    // generateAssisInitScript may write system-code script straight into bufBottom and returns the
    // remaining select-initialisation script separately; it also mutates fields, htmlBody and
    // middleScript.
    String originalScript = this.generateAssisInitScript(bufBottom);

    // In single mode with initialisation script, the script is wrapped in a window.onload
    // function; with data binding, hideSubmitButton() runs before the function is opened.
    if (this.single && !"".equals(originalScript))
    {
      if (isDataBinding)
      {
        bufBottom.append("    hideSubmitButton();\r\n");
      }
      bufBottom.append("\r\nwindow.onload = function()\r\n{\r\n");
    }
    if (bufBottom.length() > 0)
    {
      bufBottom.append(new StringBuffer(originalScript).append("\r\n")
          .toString());
    }
    // Binding assignments, enable script and the guarded initPage call go inside the onload body;
    // the closing brace is written only when originalScript opened the function.
    if (single && bufBottom.length() > 0)
    {
      bufBottom.append(getScriptFunction());
      bufBottom.append(enabledButton());
      if (isDataBinding)
        bufBottom
            .append("    try\r\n    {\r\n        initPage();\r\n    }\r\n    catch(e){;}\r\n");

      if (!"".equals(originalScript))
      {
        bufBottom.append("}\r\n");
      }
      // Once set, this flag stays true for this instance, and generateHTML relies on it after this
      // method returns.
      isHaveBottomScript = true;
    }
    // The marker is appended in every case, so generateHTML's replaceFirst always has a target; it
    // lands inside the script block when one is built.
    bufBottom.append(INNERSCRIPT);
    if (isHaveBottomScript)
    {
      // Inserting at index 0 wraps everything written so far, including the marker, so the
      // header's bottom script is placed inside this same script element.
      bufBottom.insert(0, "\r\n<script language=\"javascript\">\r\n<!--\r\n");
      bufBottom.append("//-->\r\n");
      bufBottom.append("</script>\r\n");
    }
    finalScript = bufBottom.toString();
    // Final bottom order: script block (or bare marker), item formula output, a line break, then
    // the template's own htmlBottom.
    return new StringBuffer(finalScript).append(generateItemFormular())
        .append("\r\n").append(htmlBottom).toString();
  }

  private boolean isHaveBottomScript = false;
  private final static String INNERSCRIPT = "--INNERSCRIPT--";

  /**
   * 返回使字段控件可用的脚本，缺省为空
   */
  protected String enabledButton()
  {
    return "";
  }

  /**
   * 当用户在模板中使用了自定义的按钮(&lt;btn&gt;...&lt;/btn&gt;)后，
   * 使用本函数解析自定义按钮
   * @param oriContent String
   * @return String
   */
  private String getContentByCustomButton(String oriContent)
  {
    // Converts each `<btn ...>...</btn>` pair, matched case-insensitively, into the inner input
    // tag with a click handler. Example with temp_Id 12: `<btn><input type="button"
    // value="OK"></btn>` becomes `<input type="button" value="OK"
    // onclick="confirmSubmit(document.frm_Edit_12)">`. The next "<" after <btn is taken as the
    // inner tag, its trailing ">" is dropped, the handler and ">" are re-added, and everything
    // from the <btn start up to the end of </btn> (six characters) is replaced.
    int btnPos1 = 0;
    int btnPos2 = 0;
    String contentBody = oriContent;

    // 首先看看是否存在"<btn"
    while ( (btnPos1 = contentBody.toLowerCase().indexOf("<btn")) != -1)
    {
      // 存在的话,再看看是否存在"</btn>"
      btnPos2 = contentBody.toLowerCase().indexOf("</btn>", btnPos1);
      // Start of the whole <btn element, kept because btnPos1 is moved to the inner tag and the
      // replacement has to begin at the outer tag.
      int pos0 = btnPos1;

      // 用户使用了自定义按钮
      if (btnPos2 != -1 && btnPos2 > btnPos1)
      {
        String btnString = null;

        // Unless access method is 'e', every custom button becomes a submit button and the del
        // marker is not checked.
        if (getAccessMethod() != 'e')
        {
          btnPos1 = contentBody.indexOf("<", btnPos1 + 1);

          if (btnPos1 != -1)
          {

            if (btnPos1 + 1 < btnPos2)
            {
              btnString = contentBody.substring(btnPos1, btnPos2).trim();
              // 删除最后的“>”
              btnString = btnString.substring(0, btnString.length() - 1);

              if (btnString.toLowerCase().indexOf("<input ") != -1)
              {
                contentBody = new StringBuffer(contentBody.substring(0, pos0))
                    .append(btnString).append(getBtnActionScript()).append(">")
                    .append(contentBody.substring(btnPos2 + 6)).toString();

                isHaveCustomButton = true;
              }
            }
          }
          continue;
        }

        // The text from <btn up to just before the last character ahead of </btn> is checked for "
        // del>", which matches a `<btn del>` opening tag.
        btnString = contentBody.substring(btnPos1, btnPos2 - 1);
        if (btnString.toLowerCase().indexOf(" del>") > 0)
        {
          // 是删除操作
          // 定位开始<
          btnPos1 = contentBody.indexOf("<", btnPos1 + 1);
          if (btnPos1 != -1)
          {
            if (btnPos1 + 1 < btnPos2)
            {
              btnString = contentBody.substring(btnPos1, btnPos2).trim();
              // 删除最后的“>”
              btnString = btnString.substring(0, btnString.length() - 1);
              if (btnString.toLowerCase().indexOf("<input ") != -1)
              {
                // Edit mode keeps the input and gives it the delete handler; add mode replaces the
                // whole <btn del>...</btn> element with nothing, so no delete button is shown.
                contentBody = new StringBuffer(contentBody.substring(0, pos0))
                    .append(
                        editType.equals("1") ? new StringBuffer(
                            btnString).append(getBtnDelActionScript()).append(
                            ">").toString() : "").append(
                        contentBody.substring(btnPos2 + 6)).toString();

                isHaveCustomButton = true;
              }
            }
          }
          continue;
        }

        btnPos1 = contentBody.indexOf("<", btnPos1 + 1);

        if (btnPos1 != -1)
        {

          if (btnPos1 + 1 < btnPos2)
          {
            btnString = contentBody.substring(btnPos1, btnPos2).trim();
            // 删除最后的“>”
            btnString = btnString.substring(0, btnString.length() - 1);

            if (btnString.toLowerCase().indexOf("<input ") != -1)
            {
              contentBody = new StringBuffer(contentBody.substring(0, pos0))
                  .append(btnString).append(getBtnActionScript()).append(">")
                  .append(contentBody.substring(btnPos2 + 6)).toString();

              isHaveCustomButton = true;
            }
          }
        }
        continue;

      }
      // 用户的起始和结束标记写错了或漏了
      // 防止死循环，删除掉这个错误的按钮
      else
      {
        // With no matching </btn> after it, only the four characters "<btn" are cut out, so the
        // search moves on to the next occurrence.
        contentBody = new StringBuffer(contentBody.substring(0, btnPos1))
            .append(contentBody.substring(btnPos1 + 4)).toString();
      }

    }

    return contentBody;
  }

  /**
   * 处理单标记的自定义按钮以及自定义按钮的属性
   * 在模板中使用自定义按钮的时候，在按钮标记中增加 CustomButton属性
   * @param oriContent String
   * @return String
   */

  private String getContentByCustomButton1(String oriContent)
  {
    // Each collected entry holds the index of the element's opening "<" and closing ">" around one
    // CustomButton attribute. findChar skips quoted text, so a ">" inside an attribute value does
    // not end the element. Ranges whose ends are missing or out of order are dropped.
    ArrayList list = new ArrayList();
    int pos = oriContent.indexOf(" " + CUSTOM_BUTTON);
    int pointer = 0;
    while (pos != -1)
    {
      int[] position = new int[2];
      position[0] = findChar(oriContent, '<', pos, -1);
      // The forward search begins just after the 13 characters of " CustomButton".
      position[1] = findChar(oriContent, '>', pos + CUSTOM_BUTTON.length() + 1,
          1);

      if (position[0] != -1 && position[1] != -1 && position[1] > position[0])
        list.add(position);
      pos = oriContent.indexOf(" " + CUSTOM_BUTTON, pos + CUSTOM_BUTTON.length());
    }
    if (list.size() > 0)
    {
      // pointer marks how much of oriContent has been copied. When an element fails to parse,
      // pointer is not advanced, so that element's original text is carried along with the next
      // copied segment.
      SimpleHtmlParser shp = new SimpleHtmlParser();
      String elementHtml;
      I_HtmlNode _node;
      StringBuffer bufContent = new StringBuffer();
      for (int i = 0; i < list.size(); i++)
      {
        int[] position = (int[]) list.get(i);
        elementHtml = oriContent.substring(position[0], position[1] + 1);
        _node = shp.parseElement(elementHtml);
        if (_node != null)
        {
          bufContent.append(oriContent.substring(pointer, position[0]));
          bufContent.append(getCustomButtonHtml(_node));
          pointer = position[1] + 1;
        }
        // The tail after the last collected element is copied once, on the final pass.
        if (i == list.size() - 1)
          bufContent.append(oriContent.substring(pointer));
      }
      return bufContent.toString();
    }
    else
      return oriContent;
  }

  private String getCustomButtonHtml(I_HtmlNode node)
  {
    // The tag is rebuilt from the node's attributes in the order its iterator yields them; onclick
    // attributes, null values and empty names are dropped, since the handler comes from the
    // CustomButton value.
    StringBuffer htmlBuf = new StringBuffer();
    Iterator it = node.getAttributeNames();
    String permitStr = "";
    while (it.hasNext())
    {
      String name = (String) it.next();
      String value = node.getAttribute(name);
      if (value == null || name.equals("") || name.equalsIgnoreCase("onclick"))
        continue;
      if (name.equals(CUSTOM_BUTTON))
      {
        // The value "del" gives the delete handler in edit mode; in add mode the whole button,
        // permission wrapper included, becomes an empty string. Any other value gives the submit
        // handler.
        if (value.equals("del"))
        {
          if (editType.equals("1"))
            htmlBuf.append(getBtnDelActionScript());
          else
            return "";
        }
        else
        {
          htmlBuf.append(getBtnActionScript());
        }
        if (!isHaveCustomButton)
          isHaveCustomButton = true;
      }
      else if (name.equals("permit"))
      {
        // A permit attribute is not written to the tag; it wraps the button in a JSP condition on
        // per_smartform_permit.isValidAccess with that value.
        permitStr = new StringBuffer(
            "<%if(per_smartform_permit.isValidAccess(\"").append(value).append(
            "\")){%>").toString();

      }
      else
      {
        htmlBuf.append(" ").append(name);
        // A value equal to "$" plus its own name is written as a bare attribute; for example
        // disabled="$disabled" becomes disabled.
        if (value.equals(new StringBuffer("$").append(name).toString()))
          continue;
        else
        {
          htmlBuf.append("=\"").append(value).append("\"");
        }
      }
    }
    // The tag name and closing ">" are added only when something was written, so the rebuilt
    // element is an opening tag with no "/>" or end tag.
    if (htmlBuf.length() > 0)
    {
      htmlBuf.insert(0, new StringBuffer("<").append(node.getTagName())
          .toString()).append(">");
    }
    if (!permitStr.equals(""))
    {
      htmlBuf.insert(0, permitStr).append("<%}%>");
    }
    return htmlBuf.toString();
  }

  /**
   * Walks from startPos one step at a time in the given direction, toggling a quote flag at each
   * double quote, and returns the first match outside quotes, or -1. Going backwards the loop
   * still checks index 0. Going forwards it stops before the final character of content, which is
   * therefore never examined.
   */
  private int findChar(String content, char find, int startPos, int direction)
  {
    char temp = 0;
    boolean isQuote = false;

    for (int i = startPos; ( (direction != -1 || i != -1) &&
                            (direction != 1 || i != content.length() - 1));
         i += direction)
    {
      temp = content.charAt(i);
      if (temp == '\"')
      {
        isQuote = !isQuote;
      }
      else if (temp == find && !isQuote)
      {
        return i;
      }
    }
    return -1;
  }

  public String getHtmlBody(String contextPath)
  {
    // The mere presence of the isNotShowSaveButton compile variable suppresses the default save
    // and delete buttons, whatever its value.
    if (compileVaraibales.get("isNotShowSaveButton") != null)
    {
      isNeedSaveButton = false;
    }

    // A trailing slash is trimmed, so "/app/" becomes "/app".
    String strContextPath =
        contextPath.trim().endsWith("/") ? contextPath.trim().substring(0,
                                        contextPath.trim().length() - 1) :
                                        contextPath.trim();
    String strFormAction = getSubmitAction(strContextPath);

    // Every "@#@@#@" marker is removed from the template body before processing.
    String contentBody = htmlBody.replaceAll("@#@@#@", "");

    String strItemId = new StringBuffer(
        "<input type=\"hidden\" name=\"temp_Id\" value=\"").append(getTemp_Id()).
        append("\">").toString();
    String strActionType = new StringBuffer(
        "<input type=\"hidden\" name=\"action_Type\" value=\"").append(
        editType).append(
        "\">").toString();


    // An empty or blank submitTarget adds no target attribute; otherwise ` target="..."` is
    // appended to the form tag.
    String strTarget;
    if (submitTarget.trim().equals(""))
    {
      strTarget = "";
    }
    else
    {
      strTarget = new StringBuffer(" target=\"").append(submitTarget).append(
          "\"").toString();
    }
    //对自定义按钮进行初步的处理
    contentBody = getContentByCustomButton(contentBody);

    //对自定义按钮进行再处理
    if (contentBody.indexOf(" " + CUSTOM_BUTTON) != -1)
      contentBody = getContentByCustomButton1(contentBody);


    // Both "<form " and "<form>" are matched case-insensitively; only a match after index 0 is
    // rewritten.
    int posForm = contentBody.toLowerCase().indexOf("<form ");
    if (posForm == -1)
    {
      posForm = contentBody.toLowerCase().indexOf("<form>");
    }

    if (posForm > 0)
    {
      // The leading space and method="post" make the string ready to be spliced after the new name
      // attribute.
      strFormAction = new StringBuffer(" ").append(strFormAction).append(
          " method=\"post\"").toString();
    }

    StringBuffer theHtmlBody = new StringBuffer(contentBody);

    //保存按钮
    String strSubmitButton = getSubmit_Button_Html();

    //是否需要加保存按钮
    if (!isHaveCustomButton && isNeedSaveButton)
    {
      // With access method 'e' in edit mode the default block has both a save and a delete button;
      // otherwise it comes from the getSubmitButtonHtml hook.
      if (getAccessMethod() == 'e' &&
          editType == "1")
      {
        strSubmitButton = new StringBuffer(
            "\r\n<div align=\"center\"><input type=\"button\"  id=\"button\" value=\"").
            append(
                getSubmitButtonName()).append("\"").append(getBtnActionScript()).
            append(">")
            .append("<input type=\"button\"  id=\"button\" value=\"")
            .append(
                DELETE_BUTTON_NAME).append("\"").append(getBtnDelActionScript()).append("></div>").
            toString();
      }
      else
      {
        strSubmitButton = getSubmitButtonHtml();
      }
    }

    //加入name信息的FORM
    if (posForm > 0)
    {
      // Only the five characters "<form" are replaced, so the original attributes and ">" follow
      // the inserted ones. For example `<form>` becomes `<form name="frm_Edit_12"
      // action="postdata.jsp" method="post">`, plus any target.
      theHtmlBody.replace(posForm, posForm + "<form".length(),
                          new StringBuffer(
                              "<form name=\"frm_Edit_").append(getTemp_Id()).
                          append(
                              "\"").append(strFormAction).append(strTarget).toString());


    }

    // The closing tag is found only in all-lower or all-upper case, and the hidden fields go just
    // before it, so they are submitted with the form.
    posForm = theHtmlBody.indexOf("</form>");
    if (posForm == -1)
    {
      posForm = theHtmlBody.indexOf("</FORM>");
    }
    posForm = theHtmlBody.indexOf("</form>");
    if (posForm == -1)
    {
      posForm = theHtmlBody.indexOf("</FORM>");
    }
    if (posForm > 0)
    {
      // The inserted block is the temp_Id hidden input, the code-item controls, the action_Type
      // hidden input (carrying editType), then any subclass extra, ahead of a fresh </form>.
      theHtmlBody.replace(posForm, posForm + "</form>".length(),
                          new StringBuffer(strItemId).append("\r\n").
                          append(generateCodeItemCtrl()).
                          append(strActionType).append(getAdditionalReplacement()).append(
                              "\r\n</form>").toString());

    }

    //加入保存按钮
    if (!isHaveCustomButton && isNeedSaveButton)
    {
      // The default button goes just before </body> or </BODY>; a body without either tag gets no
      // default button.
      posForm = theHtmlBody.indexOf("</body>");
      if (posForm == -1)
      {
        posForm = theHtmlBody.indexOf("</BODY>");
      }
      if (posForm > 0)
      {
        theHtmlBody.insert(posForm, strSubmitButton);

      }
    }

    //增加文件上传控件
    if (fileLength() > 0)
    {
      doWithUpLoad(theHtmlBody);
    }

    // Template-field replacement runs only without data binding; any exception it throws is
    // printed and swallowed, so the body is still returned.
    if (!isDataBinding)
    {
      try
      {
        dowWithTemplateField(theHtmlBody);
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
    }

    String htmlContent = doWithField(theHtmlBody.toString());

    //对可能的PERMISSION模板进行解析
    if (htmlContent.indexOf("permit") != -1)
    {
      htmlContent = new HtmlPermission().getParseContent(htmlContent);
    }
    return htmlContent;
  }

  protected String getAdditionalReplacement()
  {
    return "";
  }

  protected String doWithField(String content)
  {
    return content;
  }

  /**
   * Rewrites each file field's control in the body. For use method '2', in edit mode only, the
   * control stays and a `<%F_ctrl%>` expression is added after it. For use method '1' the whole
   * control is replaced by that expression. getFieldEndPosition is tried at each occurrence of the
   * control name until one yields an end position.
   */
  protected void doWithUpLoad(StringBuffer content)
  {
    TemplateField field;

    for (int i = 0; i < fileLength(); i++)
    {
      field = getFileField(i);
      if (field.getUseMethod() == '2')
      {
        if (!editType.equals("0") && editType.equals("1"))
        {
          int pos = content.indexOf(field.getFormCtrlName());
          int[] x = null;
          while (pos != -1)
          {
            x = getFieldEndPosition(content, field.getFormCtrlName(), pos);
            if (x[1] != -1)
            {
              break;
            }
            else
            {
              pos = content.indexOf(field.getFormCtrlName(),
                                    pos + field.getFormCtrlName().length());
              continue;
            }
          }

          if (x != null && x[1] != -1)
          {
            // Both inserts use the same offset, so the hidden _code input ends up before the
            // `<%F_` expression and both follow the control's end.
            content.insert(x[1] + 1,
                           new StringBuffer("<%F_").append(field.
                getFormCtrlName()).
                                          append("%>").toString());
            if (field.getFieldType().toLowerCase().indexOf("char") != -1)
            {
              // Only for field types containing "char": a hidden "<alias>_code" input, with dots
              // in the alias turned into underscores, is bound to the form's bind source.
              content.insert(x[1] + 1,
                             new StringBuffer(
                  "<input type=\"hidden\" name=\"").append(field.
                  getFieldAlias().replace('.', '_')).append("_code\" dataSrc=\"").
                             append(getBindSource()).append("\" dataFld=\"").
                             append(field.getFieldAlias().replace('.', '_')).
                             append("\">").toString());
            }
          }
        }
      }
      else if (field.getUseMethod() == '1')
      {
        int pos = content.indexOf(field.getFormCtrlName());
        int[] x = null;
        while (pos != -1)
        {
          x = getFieldEndPosition(content, field.getFormCtrlName(), pos);
          if (x[1] != -1)
          {
            break;
          }
          else
          {
            pos = content.indexOf(field.getFormCtrlName(),
                                  pos + field.getFormCtrlName().length());
            continue;
          }
        }

        // 附件名称
        if (x != null && x[0] != -1 && x[1] != -1 &&
            x[1] > x[0])
        {
          // The span from x[0] through x[1] is deleted and the expression put in its place.
          content.delete(x[0], x[1] + 1);
          content.insert(x[0],
                         new StringBuffer("<%F_").append(
                             field.getFormCtrlName()).append("%>").toString());

        }
      }
    }
  }

  public String generateHTML(String contextPath) throws Exception
  {
    // The components must be compiled before any part of the page is built, and the bottom is
    // built before the body.
    compileComponent();
    String strHtmlBottom = getHtmlBottom(contextPath);
    String strHeader = this.getHtmlHeader(contextPath);
    String script = "";
    if (dynamicHeader != null)
    {
      script = dynamicHeader.getBottomScript();
      if (script.length() > 0)
      {
        // A non-empty script ends up at least three characters long once the line break is added,
        // so it always passes the length check that follows.
        script = new StringBuffer(script).append("\r\n").toString();
      }
      if (script.length() > 2)
      {
        // When the bottom already has a script block, the marker lies inside it and the raw script
        // is enough; otherwise the script gets its own script element.
        if (!isHaveBottomScript)
        {
          StringBuffer sb = new StringBuffer(script);
          sb.insert(0, "\r\n<script language=\"javascript\">\r\n<!--\r\n");
          sb.append("//-->\r\n");
          sb.append("</script>\r\n");
          script = sb.toString();
        }
      }
    }
    // The page is header, then body, then bottom with the marker replaced; the result is also kept
    // in parserHtmlContent.
    parserHtmlContent = new StringBuffer().append(strHeader).append(
        getHtmlBody(contextPath)).append(strHtmlBottom.replaceFirst(INNERSCRIPT,
        script)).toString();

    return parserHtmlContent;
  }

  private int addLength()
  {
    return needAddFields.size();
  }

  private TemplateField getAddField(int index)
  {
    return (TemplateField) needAddFields.get(index);
  }

  /**
   * 生成输入辅助的初始化脚本，并为文本控件设置辅助事件
   * @return String
   */
  private String generateAssisInitScript(StringBuffer bufBottom)
  {
    // Goes over every field and builds the client-side set-up for input assistance. Select fields
    // get initialisation calls, which are returned. Text fields get event strings stored on the
    // field. System-code fields are handed to SystemCodeParser, which writes into bufBottom.
    // Calendar script includes go to middleScript, and the assistance block is added to htmlBody.
    // The calendar_javascript and InputAssistance compile variables make sure each include is
    // added only once.
    PermissionBean pBean = null;
    TemplateField itemField = null;
    StringBuffer strScript = new StringBuffer("");
    boolean inputAssistance = false;
    boolean isIncCalendarJs = false;
    StringBuffer content = new StringBuffer(htmlBody);

    for (int i = 0; i < this.length(); i++)
    {
      itemField = this.get(i);
      String formFieldCtrlName = new StringBuffer("document.frm_Edit_").append(
          itemField.getTemp_Id()).append(".").append(itemField.
          getFormCtrlName()).
          toString();
      // Fields with no assist alias or control name, and hidden controls, get no assistance.
      if (itemField.getAssisAlias().trim().equals("") ||
          itemField.getFormCtrlName().trim().equals("") ||
          itemField.getFormCtrlType().toLowerCase().equals("hidden"))
      {
        continue;
      }

      // Dots in the alias become underscores, so "code.sex" gives the element id
      // "Assias_code_sex".
      String xmlId = new StringBuffer("Assias_").append(itemField.
          getAssisAlias().
          replace('.', '_')).toString();
      // 下拉框
      if (itemField.getFormCtrlType().equals("select"))
      {
        // 如果是系统代码

        if (itemField.isSystemCode())
        {
          // The system code alias is the part after the first dot, for example "sys.AB" gives
          // "AB"; an alias with no dot is used whole, since indexOf returns -1.
          String alias = itemField.getAssisAlias().
              substring(itemField.getAssisAlias().indexOf(".") + 1);

          new SystemCodeParser(itemField, bufBottom)
              .getSystemCodeSelector(alias, formFieldCtrlName);
        }
        // 其它的，如辅助文件或自定义
        else
        {
          String bindSource = new StringBuffer("bind_").append(itemField.
              getTemp_Id()).
              toString();
          if (this.isDataBinding)
          {
            // With data binding, code items bind the select to "<alias>_code" and pass true; other
            // fields bind to the plain alias and pass false.
            if (itemField.isCodeItem())
            {
              strScript.append("    initSelElement(document.getElementById(\"")
                  .append(xmlId).append("\"),").append(formFieldCtrlName).
                  append(",\"#").append(
                      bindSource).append("\",\"").append(itemField.
                      getFieldAlias().replace('.', '_')).
                  append("_code\",true);\r\n");
            }
            else
            {
              strScript.append("    initSelElement(document.getElementById(\"")
                  .append(xmlId).append("\"),").append(formFieldCtrlName).
                  append(",\"#").append(
                      bindSource).append("\",\"").append(itemField.
                      getFieldAlias().replace('.', '_')).
                  append("\",false);\r\n");
            }
          }
          // 下拉框的值采用调用函数byValue实现
          else
          {
            if (this.fieldPermission != null)
            {
              pBean = (PermissionBean) this.fieldPermission.get(itemField.
                  getFormCtrlName());
            }

            // If fieldPermission has a bean for this control, the call is wrapped in that bean's
            // read condition, so it is emitted only for users who may read the field.
            if (pBean != null)
            {
              strScript.append("<%").append(pBean.getReadIfStatement()).append(
                  "{%>");
            }
            strScript.append(
                "    initSelElementByValue(document.getElementById(\"").append(
                xmlId).append("\"),").
                append(formFieldCtrlName).append(",\"<%F_").append(itemField.
                getFormCtrlName()).append("%>\",").append(
                itemField.isCodeItem() ? "true" : "false").append(");\r\n");

            if (pBean != null)
            {
              strScript.append("<%}%>");
            }
          }
        }
      }

      // 文本类型的控件
      else if ( (itemField.getFormCtrlType().equals("text") ||
                 itemField.getFormCtrlType().equals("textarea")) &&
               !itemField.getAssisAlias().equals(""))
      {
        String strEventString = null;
        boolean isInsert = true;

        // 如果是系统代码
        if (itemField.isSystemCode())
        {
          if (itemField.getFormCtrlType().equals("text") ||
              itemField.getFormCtrlType().equals("textarea"))
          {
            String alias = itemField.getAssisAlias().
                substring(itemField.getAssisAlias().indexOf(".") + 1);

            // Element 0 of the result is a Boolean telling whether the event is inserted, and
            // element 1 the event string; the permission wrap below applies unless the assist
            // alias ends with "#".
            Object[] temp = new SystemCodeParser(itemField, bufBottom)
                .getSystemCodeSelector(alias, formFieldCtrlName);
            strEventString = (String) temp[1];
            isInsert = ( (Boolean) temp[0]).booleanValue();
            isIncCalendarJs = true;
            if (fieldPermission != null &&
                !itemField.getAssisAlias().trim().endsWith("#"))
            {
              PermissionBean pb = (PermissionBean) fieldPermission.
                  get(itemField.
                      getFormCtrlName());
              if (pb != null)
              {
                strEventString = new StringBuffer("<%").append(pb.
                    getWriteIfStatement()).append("{%>").
                    append(strEventString).append("<%}%>").toString();
              }
            }
          }
        }
        else
        {
          // 输入辅助以及相应辅助事件
          if (itemField.isCodeItem())
          {
            // Code items pass the companion "<ctrl>_code" control to the assistance functions;
            // plain text fields pass null.
            strEventString =
                new StringBuffer(
                    " onfocus=\"setInputAssis(document.getElementById('").append(
                    xmlId).append("'),this,").append(formFieldCtrlName).append(
                    "_code)\"").append(
                    " onkeyup=\"getInputAssis(document.getElementById('").append(
                    xmlId).append("'),this,").
                    append(formFieldCtrlName).append("_code)\"").
                    append(" onclick=\"event.cancelBubble=true;\"").toString();
            inputAssistance = true;
          }
          // 如果是自定义的文本,则采用默认的提示
          else
          {
            strEventString =
                new StringBuffer(
                    " onfocus=\"setInputAssis(document.getElementById('").append(
                    xmlId).append("'),this,null)\"").append(
                    " onkeyup=\"getInputAssis(document.getElementById('").append(
                    xmlId).
                    append("'),this,null)\"").append(
                    " onclick=\"event.cancelBubble=true;\"").toString();
            inputAssistance = true;
          }
        }
        if (strEventString != null)
        {
          // Insert events are stored as 2 and non-insert as 1; non-system fields keep isInsert
          // true, so they always get 2.
          itemField.setInsertEvent(isInsert ? 2 : 1);
          itemField.setEventString(strEventString);
        }
      }
    }

    if (this.isDataBinding)
    {
      strScript.append("    document.onclick=doClick;");
    }
    // If the header or body already includes calendar.js, the compile variable is set so that no
    // second include is added.
    if (htmlHeader.indexOf("sinc/calendar.js") != -1 ||
        htmlHeader.indexOf("sysplat/js/calendar.js") != -1 ||
        htmlBody.indexOf("sinc/calendar.js") != -1 ||
        htmlBody.indexOf("sysplat/js/calendar.js") != -1)
    {
      this.compileVaraibales.put("calendar_javascript",
                                 "calendar_javascript");
      isIncCalendarJs = false;
    }

    if (isIncCalendarJs && ! (this.compileVaraibales.containsKey(
        "calendar_javascript")))
    {
      middleScript.append(
          "<script language=\"javascript\" src=\"sinc/calendar.js\"></script>\r\n");
      this.compileVaraibales.put("calendar_javascript",
                                 "calendar_javascript");
    }
    if (inputAssistance && ! (this.compileVaraibales.containsKey(
        "InputAssistance")))
    {
      content
          .append(
          "<div id=\"textInputAssistance\" style=\"display:none;position:absolute;")
          .append("background:#E0E0E0;\">")
          .append(
          "<iframe id=\"textinput\" name=\"textinput\" src=\"framecontent.htm\"")
          .append(" frameborder=\"0\"></iframe></div>");
      this.compileVaraibales.put("InputAssistance", "InputAssistance");
    }
    // htmlBody is reassigned only when the assistance block was appended, which is the only way
    // content can grow here.
    if (htmlBody.length() != content.length())
    {
      htmlBody = content.toString();

    }

    return strScript.toString();
  }

  protected String getMiddleHtml()
  {
    return middleScript.toString();
  }

  /**
   * Emits data-binding script for add mode only (editType "0" with data binding). Each
   * needAddFields entry gets a try/catch block that sets the dataFld of its controls to the add
   * alias with dots turned into underscores. For example, control userName with alias form.name
   * yields `document.all["userName"].dataFld = "form_name";`. Fields with addField_Id 0 are
   * skipped unless their alias contains "form." or "session.".
   */
  private void addDynamicBindScript()
  {
    TemplateField aField = null;
    String theSpaces = "";
    if (this.single)
    {
      theSpaces = JAVASCRIPT_SPACE;
    }
    if (editType.equals("0") && isDataBinding)
    {
      for (int i = 0; i < addLength(); i++)
      {
        aField = getAddField(i);
        if (aField == null || aField.getAddFieldAlias().trim().equals("") ||
            (aField.getAddField_Id() == 0 &&
             aField.getAddFieldAlias().indexOf("form.") == -1 &&
             aField.getAddFieldAlias().indexOf("session.") == -1)
            )
        {
          continue;
        }

        functionScript.append(new StringBuffer(theSpaces)
                              .append("try\r\n").
                              append(theSpaces).append("{\r\n").toString());
        // Checkbox and radio groups can be one element or a collection, so the script checks
        // length and binds either the single control or each one in a loop.
        if (aField.getFormCtrlType().toLowerCase().equals("checkbox") ||
            aField.getFormCtrlType().toLowerCase().equals("radio"))
        {
          // 数组类型
          functionScript.append(new StringBuffer(theSpaces)
                                .append("    if(document.all[\"").append(
              aField.getFormCtrlName().trim()).append("\"].length==null)\r\n").
                                append(theSpaces).append(theSpaces).
                                append("{\r\n").toString());
          functionScript.append(new StringBuffer(theSpaces)
                                .append("        document.all[\"").append(
              aField.getFormCtrlName().trim()).append("\"].dataFld = \"").append(
              aField.getAddFieldAlias().replace('.', '_')).append("\";\r\n").
                                toString());
          if (aField.isCodeItem())
          {
            functionScript.append(new StringBuffer(theSpaces)
                                  .append("        document.all[\"").append(
                aField.getFormCtrlName().trim()).append("_code\"].dataFld = \"").
                                  append(aField.getAddFieldAlias().replace('.',
                '_')).append("_code\";\r\n").toString());
          }
          functionScript.append(new StringBuffer(theSpaces)
                                .append("    }\r\n").toString());
          functionScript.append(new StringBuffer(theSpaces)
                                .append("    else\r\n").append(theSpaces).
                                append("{\r\n").toString());
          functionScript.append(new StringBuffer(theSpaces)
                                .append("        for(var i=0; i<document.all[\"")
                                .append(
              aField.getFormCtrlName().trim()).append("\"].length; i++)\r\n").
                                append(theSpaces).append(theSpaces).append(
              theSpaces).append("{\r\n").toString());
          functionScript.append(new StringBuffer(theSpaces)
                                .append("            document.all[\"").append(
              aField.getFormCtrlName().trim()).append("\"][i].dataFld = \"").append(
              aField.getAddFieldAlias().replace('.', '_')).append("\";\r\n").
                                toString());
          if (aField.isCodeItem())
          {
            functionScript.append(new StringBuffer(theSpaces)
                                  .append("            document.all[\"").append(
                aField.getFormCtrlName().trim()).append("_code\"][i].dataFld = \"").
                                  append(aField.getAddFieldAlias().replace('.',
                '_')).append("_code\";\r\n").toString());
          }
          functionScript.append(new StringBuffer(theSpaces)
                                .append("        }\r\n").toString());
          functionScript.append(new StringBuffer(theSpaces)
                                .append("    }\r\n").toString());
        }
        else
        {
          if (!aField.getFormCtrlType().equals("select"))
          {
            functionScript.append(new StringBuffer(theSpaces)
                                  .append("    document.all[\"").append(
                aField.getFormCtrlName().trim()).append("\"].dataFld = \"").
                                  append(aField.getAddFieldAlias().replace('.',
                '_')).append("\";\r\n").toString());
          }
          else
          {
            // For a code-item select the main control binds to "<alias>_code"; other selects bind
            // to the plain alias.
            functionScript.append(new StringBuffer(theSpaces)
                                  .append("    document.all[\"").append(
                aField.getFormCtrlName().trim()).append("\"].dataFld = \"").
                                  append(aField.getAddFieldAlias().replace('.',
                '_')).append(aField.isCodeItem() ? "_code\"" : "\"").append(";\r\n").
                                  toString());
          }
          // 基础翻译控件
          if (aField.isCodeItem() && !aField.getFormCtrlType().equals("select") && !aField.getFormCtrlType().equals("hidden") && !aField.getFormCtrlType().equals("file"))
          {
            functionScript.append(new StringBuffer(theSpaces)
                                  .append("    document.all[\"").append(aField.getFormCtrlName()
                                          .trim()).append("_code\"].dataFld = \"").
                                  append(aField.getAddFieldAlias().replace('.',
                '_')).append("_code\";\r\n").toString());
          }
        }
        functionScript.append(new StringBuffer(theSpaces)
                              .append("}\r\n").
                              append(theSpaces).append("catch(e)\r\n").
                              append(theSpaces).append("{;}\r\n").toString());
      }
    }
    else
    {
      return;
    }
  }

  /**
   * The binding script is appended to the inherited functionScript buffer, and the whole buffer is
   * returned, including anything already in it.
   */
  private String getScriptFunction()
  {
    addDynamicBindScript();
    return functionScript.toString();
  }

  /**
   * Builds one hidden "<ctrl>_code" input, with a line break between inputs, for each code item
   * whose control type is text (any case) and whose field_Id is positive. Each input is bound to
   * "#bind_<temp_Id>" and "<alias>_code". cm's form elements are appended last, and the result is
   * inserted just before </form>.
   */
  private String generateCodeItemCtrl()
  {
    StringBuffer codeItemCtrl = new StringBuffer();
    TemplateField theItemField = null;
    String strFormCtrlType = "";
    String addFieldAlias = "";
    for (int i = 0; i < this.length(); i++)
    {
      theItemField = this.get(i);
      if (theItemField.isCodeItem() &&
          !theItemField.getFormCtrlType().equals(""))
      {
        strFormCtrlType = theItemField.getFormCtrlType().toLowerCase();
        if (theItemField.getField_Id() > 0 && strFormCtrlType.equals("text"))
        {
          if (codeItemCtrl.length() > 0)
          {
            codeItemCtrl.append("\r\n");
          }
          codeItemCtrl.append(new StringBuffer(
              "<input type=\"hidden\" name=\"").append(theItemField.
              getFormCtrlName()).
                              append("_code\"").toString());
          codeItemCtrl.append(new StringBuffer(" id=\"").append(theItemField.
              getFormCtrlName()).append("_code\"").toString());

          // A constant add alias (addField_Id 0, not "session." or "form.") becomes the input's
          // preset value.
          if (theItemField.getAddField_Id() == 0)
          {
            addFieldAlias = theItemField.getAddFieldAlias();
            if (!addFieldAlias.equals("") &&
                addFieldAlias.indexOf("session.") == -1 &&
                addFieldAlias.indexOf("form.") == -1)
            {
              codeItemCtrl.append(new StringBuffer(" value=\"").append(
                  addFieldAlias).
                                  append("\"").toString());
            }
          }
          codeItemCtrl.append(new StringBuffer(" dataSrc=\"").append(
              getBindSource()).
                              append("\"").toString());
          codeItemCtrl.append(new StringBuffer(
              " dataFld=\"").append(theItemField.getFieldAlias().replace(
              '.', '_')).
                              append("_code\">").toString());
        }
      }
    }
    codeItemCtrl.append(cm.getFormElements());

    return codeItemCtrl.toString();
  }

  protected String doWithConstantValue(String value, TemplateField field)
  {
    // Outside add mode the value is returned unchanged.
    if (!editType.equals("0"))
    {
      return value;
    }
    if (field != null)
    {
      String initValue = field.getAddFieldAlias();
      // In add mode, a field whose add alias StringTools.isBlankStr reports as not blank and whose
      // addField_Id is zero or less gets its value quoted, so abc becomes "abc".
      if (!StringTools.isBlankStr(initValue) && field.getAddField_Id() <= 0)
      {
        return new StringBuffer("\"").append(value).append("\"").toString();
      }
      else
      {
        return value;
      }
    }
    else
    {
      return value;
    }
  }
}
