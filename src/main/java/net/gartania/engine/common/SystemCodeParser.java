/*
 * Turns a system-code alias attached to a template form field into client-side helpers. Date and
 * time aliases yield a calendar image or an onclick attribute. An assis alias adds a pop-up iframe
 * to the field's suffix HTML and appends a positioning function to the shared bottom script. A grp
 * alias sets server-side script that prints group options into a select. The assis and grp cases
 * read the TemplateField, so they need the two-argument constructor.
 */
package net.gartania.engine.common;

import net.zalrovia.eo.TemplateField;
import net.sylaria.util.StringTools;

/**
 * 属性扩展类
 */
public class SystemCodeParser
{
    private StringBuffer bottomScript = null;
    private TemplateField tField = null;

    public SystemCodeParser(TemplateField tField, StringBuffer bottomScript)
    {
        this.tField = tField;
        this.bottomScript = bottomScript;
    }

    public SystemCodeParser()
    {
    }

    /**
     * 判断系统编码类型,日期时间类型(date、time、time1)返回1,其他返回-1
     * @param alias 系统编码简称
     * @return int
     */
    public int getSystemCodeType(String alias)
    {
        // Strips an optional "$sys." prefix and one trailing "#", so "$sys.time#" becomes "time"
        // and gives 1, while "$sys.assis#5/2" gives -1. The alias must not be null.
        int type = -1;
        String _alias = alias;
        if(_alias.startsWith("$sys."))
            _alias = _alias.substring(5);
        if(_alias.endsWith("#"))
            _alias = _alias.substring(0, _alias.length() - 1);
        if(_alias.equals("date") || _alias.equals("time") || _alias.equals("time1"))
            type = 1;
        return type;
    }

    private static int assisWidth  = 300;
    private static int assisHeight = 220;
    /**
     *
     * @param alias 系统编码简称
     * @param ctrlObject 控件对象名称如document.getElementById(\"_oid\"),document.frm_Edit_1.F_xyz
     * @return 是否插入到控件内的标志和事件字符串
     */
    public Object[] getSystemCodeSelector(String alias, String ctrlObject)
    {
        String strEventString = null;
        boolean isInsert = false;
        // A trailing "#" attaches the helper to the control itself: the result is an onclick
        // attribute on the field rather than a separate calendar image. Only one "#" is removed,
        // so "assis#5/2" keeps its inner "#".
        if(alias.endsWith("#")){
            alias = alias.substring(0, alias.length() - 1);
            isInsert = true;
        }
        if(alias.equals("date")){
            // For "date" with ctrlObject document.frm.F_d this yields an image whose onclick calls
            // calendar(document.frm.F_d). The time and time1 branches add a second argument of 1
            // or 2.
            if(!isInsert) strEventString = new StringBuffer("<img hspace=\"1\" align=\"absbottom\" src=\"simg/calendar.gif\" onclick=\"calendar(")
                      .append(ctrlObject).append(");\">").toString();
            else strEventString = " onclick=\"calendar(this);\"";
        }
        else if(alias.equals("time")){
            if(!isInsert) strEventString = new StringBuffer("<img hspace=\"1\" align=\"absbottom\" src=\"simg/calendar.gif\" onclick=\"calendar(")
                      .append(ctrlObject).append(", 1);\">").toString();
            else strEventString = " onclick=\"calendar(this, 1);\"";
        }
        else if(alias.equals("time1")){
            if(!isInsert) strEventString = new StringBuffer("<img hspace=\"1\" align=\"absbottom\" src=\"simg/calendar.gif\" onclick=\"calendar(")
                      .append(ctrlObject).append(", 2);\">").toString();
            else strEventString = " onclick=\"calendar(this, 2);\"";
        }
        else if(alias.startsWith("assis")){
            int pos = alias.indexOf("#");
            // Acts only on text or textarea controls with an id after "#". Otherwise the result is
            // false with an empty event string.
            if(pos != -1 && (tField.getFormCtrlType().equals("text") || tField.getFormCtrlType().equals("textarea"))){
            String id = alias.substring(pos + 1);
            pos = id.indexOf("/");
            // Without a "/" the method returns null instead of the two-element array, so callers
            // must handle that. For "assis#12/3" the template id is "12" and the assis id is "3".
            if(pos == -1) return null;
            String tempId = id.substring(0, pos);
            String assisId = id.substring(pos + 1);
            // The control name is the text after the last dot, so document.frm_Edit_1.F_xyz gives
            // F_xyz. It names both the pop-up div and its click function, so each field gets its
            // own pair.
            String formCtrlName = ctrlObject.substring(ctrlObject.lastIndexOf(".") + 1);
            strEventString = new StringBuffer(" onclick=\"click_").append(formCtrlName).append("(this);\"").toString();
            isInsert = true;
            StringBuffer tailScript = new StringBuffer();
            tailScript.append("<div id=\"_assis_").append(formCtrlName).append("\"");
            // The outer div is 20 pixels taller than the iframe, leaving room for the close row.
            tailScript.append(" style=\"display:none;position:absolute;border:1px solid #303030;width:")
                      .append(assisWidth).append("px;height:").append(assisHeight + 20).append("px\">");
            tailScript.append("<div style=\"cursor:pointer;font-size:13px;padding:3px\" onclick=\"_assis_")
                      .append(formCtrlName).append(".style.display='none'\" align=\"right\"><img src=\"simg/del.gif\"></div>");
            tailScript.append("<iframe style=\"width:").append(assisWidth).append("px;height:")
                      .append(assisHeight).append("px\" scrolling=\"auto\" frameBorder=\"0\"");
            tailScript.append(" src=\"gettemplate.jsp?temp_Id=").append(tempId).append("&assis=")
                      .append(assisId).append("\"");
            tailScript.append("></iframe></div>");
            this.tField.addSuffixHtml(tailScript.toString());
            tailScript.delete(0, tailScript.length());
            // The shared form and div variables are declared only the first time any assis field
            // writes to this bottom script; later fields reuse them.
            if(this.bottomScript.indexOf("var _assissDiv = null") == -1){
                tailScript.append("var _assissForm = document.frm_Edit_").append(this.tField.getTemp_Id()).append(";\r\n");
                tailScript.append("var _assissDiv = null;\r\n");
            }
            tailScript.append("function click_").append(formCtrlName).append("(e)\r\n");
            tailScript.append("{\r\n");
            tailScript.append("    var o = document.getElementById(\"_assis_").append(formCtrlName).append("\").style;if(o.display!=\"none\") return;\r\n");
            tailScript.append("    var t = e.offsetTop,  h = e.clientHeight, l = e.offsetLeft, p = e.type;\r\n");
            tailScript.append("    while (e = e.offsetParent){t += e.offsetTop; l += e.offsetLeft;}\r\n");
            tailScript.append("    var cw = ").append(assisWidth).append(", ch = ").append(assisHeight).append(";\r\n");
            tailScript.append("    var dw = document.body.clientWidth, dl = document.body.scrollLeft, dt = document.body.scrollTop;\r\n");
            // The emitted script opens the pop-up below the field when the visible area below has
            // ch pixels free, otherwise above it. It shifts the pop-up left when it would overflow
            // the page width.
            tailScript.append("    if (document.body.clientHeight + dt - t - h >= ch) o.top = (p==\"textarea\" || p==\"input\")? t + h : t + h + 6;\r\n");
            tailScript.append("    else o.top  = (t - dt < ch) ? ((p==\"textarea\" || p==\"input\")? t + h : t + h + 6) : t - ch;\r\n");
            tailScript.append("    if (dw + dl - l >= cw) o.left = l; else o.left = (dw >= cw) ? dw - cw + dl : dl;\r\n");
            tailScript.append("    o.display = \"\";\r\n    _assissDiv = o;\r\n");
            tailScript.append("}");
            this.bottomScript.append(tailScript.toString());
            }
        }else if(alias.startsWith("grp")){
            int pos = alias.indexOf("#");
            // Only select controls get group options, and only when every "/"-separated part of
            // the id passes StringTools.isInteger, e.g. "grp#3/7" but not "grp#3/a".
            if(this.tField.getFormCtrlType().equals("select") && pos != -1){
                String id = alias.substring(pos + 1);
                if(this.validGroupDefine(id)){
                    StringBuffer paraBuf = new StringBuffer();
                    paraBuf.append("<%grp_").append(this.tField.getFormCtrlName()).append("=tps.newObject(\"net.sysplat.access.form.FormTools\")\r\n")
                           .append("print(grp_").append(this.tField.getFormCtrlName()).append(".getGroupMbOptions(\"").append(id)
                           .append("\", _context_, F_").append(this.tField.getFormCtrlName()).append("))%>");
                    this.tField.setMiddleHtml(paraBuf.toString());
                }
            }
        }
        // The returned pair is {Boolean insert flag, event string}; unmatched aliases give {false,
        // ""}.
        if(strEventString == null) strEventString = "";
        return new Object[]{new Boolean(isInsert), strEventString};
    }

    //验证组定义的有效性
    private boolean validGroupDefine(String define)
    {
        String[] arr = define.split("/");
        for(int i = 0; i < arr.length; i++){
            if(!StringTools.isInteger(arr[i])) return false;
        }
        return true;
    }
}
