/*
 * Builds the page-bottom JavaScript for frame templates from the inherited accessCondition text,
 * which is a separator line followed by blocks that each start with a bracketed type-and-name
 * line. getHtmlBottom calls generateInitScript, which walks those blocks to emit frame location
 * assignments and button onclick handlers. While doing so it fills frameTable with each frame's
 * location expression and then reads frametop and framebottom back through getFrameLocation.
 * getButtonActionScript turns one three-part button setting into a ButtonAction that holds
 * validate, do and other script parts. getDefineInitScript parses the same text separately into
 * client-side arrFrame and arrButton declarations, and isNewDefine reports whether any definition
 * text is present.
 */
package net.zalrovia.templatedefine.eo;

import java.util.Hashtable;

/**
 * frame框架样板信息解析,主要实现样板中需要涉及到的函数方法等
 *
 */

public class FrameTemplateParser extends ViewTemplateParser
{
    /**
     * Maps a frame name to the JavaScript location expression last written for it by
     * generateInitScript; a later value for the same name replaces the earlier one, and
     * getFrameLocation reads entries back.
     */
    private Hashtable frameTable = new Hashtable();

    /**
     * 框架样板不生成动态头部
     * @return 空串
     */
    protected String getDynamicHeader(String wid)
    {
        return "";
    }

    /**
     * 取得html尾部,并附加框架的初始化脚本
     * @return html
     */
    public String getHtmlBottom(String contextPath)
    {//查看相应的信息看是否符合它有conditionAccess的设置信息，如果符合的话那么就拼写相应的初始化信息
        // Must run before htmlBottom is read in the return below, because when definitions exist
        // generateInitScript also appends the framerefresh.js script tag to htmlBottom.
        String initScript = generateInitScript();
        // Emitted JavaScript helper that returns the querystring parameter from the page URL, from
        // its ? or & up to the next &, or an empty string when it is absent; the frame locations
        // built in generateInitScript append its result.
        String getQSFunction = "function getQueryString() \r\n{\r\n    var queryString = new String(window.location);\r\n    var pos1 = queryString.indexOf(\"?querystring\");\r\n    var pos2 = 0;\r\n\r\n    if(pos1 == -1)\r\n    pos1 = queryString.indexOf(\"&querystring\");\r\n    if(pos1 >= 0)\r\n    {\r\n        pos2 = queryString.indexOf(\"&\", pos1 + 1);\r\n        if(pos2 == -1) pos2 = queryString.length;\r\n        queryString = queryString.substring(pos1, pos2);\r\n    }\r\n    else\r\n    {\r\n        queryString = \"\";\r\n    }\r\n\r\n    return queryString;\r\n}\r\n";
        // The helper and the script wrapper are only emitted when there is init script; otherwise
        // the bottom is returned without them.
        if(!initScript.equals(""))
            initScript = "<Script language=\"JavaScript\">\r\n<!--\r\n" + getQSFunction + "\r\n" + initScript + "\r\n//-->\r\n</Script>";
        return htmlBottom + initScript;
    }

    private String generateInitScript()
    {
        String sysSpilter = "";
        String[] ObjectDefine = null;
        String[] itemValue = null;
        StringBuffer defineScript = new StringBuffer();
        String elementType = "";
        String elementName = "";
        // A definition needs at least one line break, because its first line names the separator.
        if(accessCondition != null && !accessCondition.trim().equals("") && accessCondition.indexOf("\r\n") != -1)
        {//初始格式串中可以标出来来分割的符号
            // The separator is the first line plus its line break, so the text itself begins with
            // a separator and index 0 of the split is empty, which is why the loop starts at 1;
            // for example "##\r\n[frame,main]\r\nedit.jsp\r\n##\r\n[button,b1]\r\n..." splits into
            // "", the frame block and the button block.
            sysSpilter = accessCondition.substring(0,accessCondition.indexOf("\r\n")) + "\r\n";
            ObjectDefine = accessCondition.split(sysSpilter);
            sysSpilter = accessCondition.substring(0,accessCondition.indexOf("\r\n")) + "\r\n";
            ObjectDefine = accessCondition.split(sysSpilter);

            for(int i = 1; i < ObjectDefine.length;i++)
            {
                itemValue = ObjectDefine[i].split("\r\n");
                // These collect across all setting lines of one block and start empty again for
                // each block.
                String btnOnclickScript = "";
                String btnValidAction = "";
                String btnDoAction = "";
                String otherAction = "";
                // The block's first line holds the type and name: "[frame,main]" gives type frame
                // and name main by dropping the first and last characters around the comma. Each
                // later line is one setting.
                elementType = itemValue[0].substring(1,itemValue[0].indexOf(","));
                elementName = itemValue[0].substring(itemValue[0].indexOf(",") + 1,itemValue[0].length()-1);
                if(itemValue.length > 1)
                    for(int j = 1;j < itemValue.length; j++)
                    {
                        if(elementType.equals("frame"))
                        {
                            // Each frame setting line is a URL, and the frame is pointed at it
                            // with the current querystring appended.
                            defineScript.append("frames[\"" + elementName + "\"].location = " + "\"" + itemValue[j] + "\"" + " + getQueryString();\r\n");
                            // about:blank is stored without the querystring suffix, so the
                            // recorded location stays a blank page.
                            if(!itemValue[j].trim().toLowerCase().equals("about:blank"))
                                frameTable.put(elementName,"\"" + itemValue[j] + "\"" + " + getQueryString()");
                            else
                                frameTable.put(elementName,"\"" + itemValue[j] + "\"");
                        }
                        else if(elementType.equals("button"))
                        {
                            // Validation checks are joined with && so that every one must pass; do
                            // and other actions are joined one per line.
                            ButtonAction bt = getButtonActionScript(itemValue[j]);
                            //现在收集的信息是按照弹出提示框的要求来的
                            if(!bt.getValidAction().equals(""))
                            {
                                if(btnValidAction.length() > 0)
                                    btnValidAction += " && ";
                                btnValidAction += bt.getValidAction();
                            }
                            if(!bt.getDoAction().equals(""))
                            {
                                if(btnDoAction.length() > 0)
                                    btnDoAction += "\r\n";
                                btnDoAction += "        " + bt.getDoAction();
                            }
                            if(!bt.getOtherAction().equals(""))
                            {
                                if(otherAction.length() > 0)
                                    otherAction += "\r\n";
                                otherAction += "        " + bt.getOtherAction();
                            }
                        }
                    }
                // A block with no button actions, which includes every frame block, produces no
                // onclick handler.
                if((btnValidAction + btnDoAction + otherAction).equals(""))
                    continue;
                // A failing validation returns before the confirm and the actions run.
                if(!btnValidAction.equals(""))
                    btnOnclickScript += "if(!(" + btnValidAction + ")) return;\r\n";
                if(!(btnDoAction + otherAction).equals(""))
                {
                    if(!otherAction.equals(""))
                        otherAction = "\r\n" + otherAction;
                    // Print actions run directly without a confirmation prompt. Other actions are
                    // wrapped in a confirm that shows the button's caption. For example,
                    // "save","frame","main" yields if(!(frames["main"].validSave())) return;
                    // followed by a confirm around frames["main"].saveAction();.
                    if(btnDoAction.indexOf(".initPrint()") == -1)
                        btnOnclickScript += (btnValidAction.equals("") ? "" : "    ") + 
                                            "if(confirm(\"确认\" + this.value + \"吗？\"))\r\n" + 
                                            "    {\r\n" + btnDoAction + otherAction + "    \r\n    }";
                    else
                        btnOnclickScript += btnDoAction.trim() + otherAction;
                }
                // Any error thrown by the handler is caught and ignored in the browser.
                defineScript.append("document.all[\"" + elementName + "\"].onclick = function(){\r\n" +
                                    "try\r\n{\r\n    " + btnOnclickScript + "\r\n}\r\ncatch(e)\r\n{;}\r\n}\r\n");
            }
            // These are read after the loop so the lookups see the frame blocks just processed;
            // the results become the page variables theFrameTop and theFrameBottom.
            String theFmTopSrc = getFrameLocation("frametop");
            String theFmBottomSrc = getFrameLocation("framebottom");
            if(!theFmTopSrc.equals(""))
            {
                theFmTopSrc = "\r\nvar theFrameTop = " + theFmTopSrc + ";";
                defineScript.append(theFmTopSrc);
            }
            if(!theFmBottomSrc.equals(""))
            {
                theFmBottomSrc = "\r\nvar theFrameBottom = " + theFmBottomSrc + ";";
                defineScript.append(theFmBottomSrc);
            }
            htmlBottom += "<Script language=\"JavaScript\" src=\"sinc/framerefresh.js\">\r\n</Script>\r\n";

            return defineScript.toString();
        }
        else
            return "";
    }

    /**
     * Returns an empty string for a frame that has no entry in frameTable.
     */
    private String getFrameLocation(String frameName)
    {
        String strLocation = (String)frameTable.get(frameName);
        return strLocation == null ? "" : strLocation;
    }

    /**
     * Expects exactly three comma-separated parts once double quotes are removed: the action, the
     * target type and the target name, e.g. "save","frame","main". Blank input, a different part
     * count, or an unknown action or type gives empty parts.
     */
    private ButtonAction getButtonActionScript(String buttonSettingValue)
    {
        String[] strParameter = null;
        String strScript = "";
        String validScript = "";
        String doScript = "";
        String otherScript = "";
        if(buttonSettingValue == null || buttonSettingValue.trim().equals(""))
            return new ButtonAction("","","");

        strParameter = buttonSettingValue.replaceAll("\"","").split(",");
        if(strParameter.length != 3)
            return new ButtonAction("","","");

        // Frame targets call functions on that frame's page: save and delete get both a validation
        // call and an action, while print gets only an action.
        if(strParameter[1].equals("frame"))
        {
            if(strParameter[0].equals("save"))
            {
                validScript = "frames[\"" + strParameter[2] + "\"].validSave()";
                doScript = "frames[\"" + strParameter[2] + "\"].saveAction();";
            }
            else if(strParameter[0].equals("delete"))
            {
                validScript = "frames[\"" + strParameter[2] + "\"].validDelete()";
                doScript = "frames[\"" + strParameter[2] + "\"].deleteAction();";
            }
            else if(strParameter[0].equals("print"))
                doScript = "frames[\"" + strParameter[2] + "\"].initPrint();";
        }
        else if(strParameter[1].equals("button"))
        {
            // Button targets get no validation or do action, only a statement that sets the named
            // element's disabled flag.
            if(strParameter[0].equals("disabled"))
                otherScript += "document.all[\"" + strParameter[2] + "\"].disabled=1;";
            else if(strParameter[0].equals("enabled"))
                otherScript += "document.all[\"" + strParameter[2] + "\"].disabled=0;";
        }

        return new ButtonAction(validScript,doScript,otherScript);
    }

    /**
     * Holds the three script parts for one button setting; an empty string means that part is
     * absent.
     */
    class ButtonAction
    {
        private String validAction = "";
        private String doAction = "";
        private String otherAction = "";
        ButtonAction(String validAction,String doAction,String otherAction)
        {
            this.validAction = validAction;
            this.doAction = doAction;
            this.otherAction = otherAction;
        }

        String getValidAction()
        {
            return this.validAction;
        }

        String getDoAction()
        {
            return this.doAction;
        }

        String getOtherAction()
        {
            return this.otherAction;
        }
    }

    /**
     * Turns the same definition text into client-side data instead of handlers. Each frame setting
     * becomes an arrFrame entry, and each button gets a ButtonClass with one ButtonSettingClass
     * per setting line, passed verbatim as constructor arguments. The names are collected into
     * arrFrameName and arrButtonName in block order.
     */
    public String getDefineInitScript()
    {
        String sysSpilter = "";
        String[] ObjectDefine = null;
        String[] itemValue = null;
        StringBuffer defineScript = new StringBuffer();
        String elementType = "";
        String elementName = "";
        String arrFrameName = "";
        String arrButtonName = "";
        if(accessCondition != null && !accessCondition.trim().equals("") && accessCondition.indexOf("\r\n") != -1)
        {//初始格式串中可以标出来来分割的符号
            sysSpilter = accessCondition.substring(0,accessCondition.indexOf("\r\n")) + "\r\n";
            ObjectDefine = accessCondition.split(sysSpilter);
            for(int i = 1; i < ObjectDefine.length;i++)
            {
                itemValue = ObjectDefine[i].split("\r\n");
                elementType = itemValue[0].substring(1,itemValue[0].indexOf(","));
                elementName = itemValue[0].substring(itemValue[0].indexOf(",") + 1,itemValue[0].length()-1);
                if(elementType.equals("frame"))
                {
                    if(!arrFrameName.equals(""))
                        arrFrameName += ",";
                    arrFrameName += "\"" + elementName + "\"";
                }
                else if(elementType.equals("button"))
                {
                    if(!arrButtonName.equals(""))
                        arrButtonName += ",";
                    arrButtonName += "\"" + elementName + "\"";
                    defineScript.append("arrButton[\"" + elementName + "\"] = new ButtonClass();\r\n");
                }
                if(itemValue.length > 1)
                    for(int j = 1;j < itemValue.length; j++)
                    {
                        // When a frame has several lines, each assignment overwrites the previous
                        // one at run time, so only the last value stays in arrFrame.
                        if(elementType.equals("frame"))
                            defineScript.append("arrFrame[\"" + elementName + "\"] = \"" + itemValue[j] + "\";\r\n");
                        else if(elementType.equals("button"))
                        {
                            defineScript.append("tempButtonAttr = new ButtonSettingClass(" + itemValue[j] + ");\r\n");
                            defineScript.append("arrButton[\"" + elementName + "\"].add(tempButtonAttr);\r\n");
                        }
                    }
            }
            // A name array is only declared when at least one element of that type was found.
            if(!arrFrameName.equals(""))
                defineScript.append("arrFrameName = [" + arrFrameName + "];\r\n");
            if(!arrButtonName.equals(""))
                defineScript.append("arrButtonName = [" + arrButtonName + "];\r\n");
            return defineScript.toString();
        }
        else
            return "";
    }

    /**
     * True when there is no definition text, that is when accessCondition is null or only
     * whitespace.
     */
    public boolean isNewDefine()
    {
        if(accessCondition != null && !accessCondition.trim().equals(""))
            return false;
        else
            return true;
    }

    public static void main(String[] args)
    {
    }
}
