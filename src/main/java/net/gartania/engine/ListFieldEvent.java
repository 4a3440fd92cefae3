/*
 * Generates the client-side JavaScript for a list page's checkbox columns. Fields are registered
 * with add, and getJavaScriptEvent emits a single script block. For each checkbox field, the block
 * holds a function returning the checked values and a function that submits them through a delete
 * form. Shared helpers for numeric or quoted values are emitted once at the start, a select-all
 * helper is appended when a qualifying field was seen, and an optional custom script comes last.
 */
package net.gartania.engine;

import java.util.ArrayList;

import net.sylaria.util.StringTools;
import net.sylaria.common.I_DbConstant;

/**
 * 本类的主要功能是根据页面上的各行数据，动态生成删除、全选等 JS 代码
 */

public class ListFieldEvent
{
    //属性
    private ArrayList fieldsList = null;
    /**
     * Set during getFunctionEvent and never cleared, so once one field qualifies, every later call
     * also emits selectAll.
     */
    private boolean isIncSelectAll = false;

    public static final String SELECT_ALL = "#####";  //选择所有的 checkbox
    public static final String DELETE_FORM_NAME = "frmDelByJob";
    public static final String DELETE_FORM_CTRL_NAME = "deleteFormmName";
    public static final String DELCATION = "deletebyquery.jsp";
    public static final String DELETE_FIELD_ALIAS = "fieldAlias";
    public static final String LIST_ID = "list_Id";
    public static final String DELETE_IDS = "ids";

    //使用自定义的JavaScript，
    private String otherScrpt = null;

    /**
     * Prefix of the checkbox names: a field with index 4 reads the checkboxes named idMark + "_4",
     * which is q_id_4 by default.
     */
    private String idMark = "q_id";

    private static final String _getNumericIds = "function getNumIds(objId)\r\n{\r\n    var strValues = \"\"\r\n\r\n    var objs = document.getElementsByName(objId);\r\n    for(var i=0; i<objs.length; i++)\r\n    {\r\n        if(objs[i].checked)\r\n        {\r\n            if(strValues != \"\") strValues = strValues + \",\";\r\n            strValues = strValues + objs[i].value;\r\n        }\r\n    }\r\n    return strValues;\r\n}\r\n";

    private static final String _getCharIds = "function getCharIds(objId)\r\n{\r\n    var strValues = \"\"\r\n\r\n    var objs = document.getElementsByName(objId);\r\n    for(var i=0; i<objs.length; i++)\r\n    {\r\n        if(objs[i].checked)\r\n        {\r\n            if(strValues != \"\") strValues = strValues + \",\";\r\n            strValues = strValues + \"'\" + objs[i].value + \"'\";\r\n        }\r\n    }\r\n    return strValues;\r\n}\r\n";

    public static final String SELECT_ALL_JAVASCRIPT = "\r\nfunction selectAll(checkbox, checked)\r\n{\r\n    if(checkbox==null) return;\r\n    var checkCount=checkbox.length;\r\n    if(checkbox!=null && checkCount==null)\r\n    {\r\n        checkbox.checked = checked;\r\n    }\r\n    else\r\n    {\r\n        for(i=0; i<checkCount; i++) checkbox[i].checked = checked;\r\n    }\r\n}";

    //构造函数
    public ListFieldEvent()
    {
    }

    public void setIdMark(String id)
    {
        this.idMark = id;
    }

    public void add(ListField field)
    {
        if(fieldsList==null)
            fieldsList = new ArrayList();
        fieldsList.add(field);
    }

    public void setOtherScript(String otherScrpt){
        this.otherScrpt = otherScrpt;
    }

    private String getFunctionEvent()
    {
        ListField aField = null;
        StringBuffer script = null;

        /*对数值型与字符型分别插入相应的 JS 取数函数*/
        boolean isAddScriptForNum = false;
        boolean isAddScriptForChar = false;


        // With no fields registered the result is "", so getJavaScriptEvent returns "" as well.
        if(fieldsList != null)
        {
            script = new StringBuffer();
            for(int i=0; i<fieldsList.size(); i++)
            {
                aField = (ListField)fieldsList.get(i);
                //是否生成"全选" JavaScript
                if(!isIncSelectAll && aField.getFormControl() == 2
                       && aField.getListItemName().indexOf(SELECT_ALL)  != -1)
                {
                    // Form control 2 with "#####" in the item name marks a select-all column.
                    isIncSelectAll = true;
                }


                // Only form controls 1 and 2 get generated functions; all other fields are
                // skipped.
                if(aField.getFormControl() == 2 ||
                    aField.getFormControl() == 1 )
                {
                    //数值型处理
                    if(aField.getFieldType()==I_DbConstant.TYPE_INT ||
                        aField.getFieldType()==I_DbConstant.TYPE_FLOAT)
                    {
                        if(!isAddScriptForNum)
                        {
                            // Helpers are inserted at position 0 so they precede the per-field
                            // functions. When both kinds occur, the helper inserted second ends up
                            // first.
                            script.insert(0,getNumericIds());   //将取数据的函数，放在开始处
                            isAddScriptForNum = true;
                        }
                        // Example: alias "t.id" at index 2 produces gett_id_2(), which returns
                        // getNumIds("q_id_2") under the default idMark.
                        script.append(new StringBuffer("\r\nfunction get").append(aField.getFieldAlias().replace('.', '_')).append("_").append(aField.getIndex()).append("()\r\n{\r\n").toString());
                        script.append(new StringBuffer("    return getNumIds(\"").append(this.idMark).append("_").append(aField.getIndex()).append("\")\r\n}").toString());
                   }
                   else
                    {
                        if(!isAddScriptForChar)
                        {
                            script.insert(0,getCharacterIds());
                            isAddScriptForChar = true;
                        }
                        script.append(new StringBuffer("\r\nfunction get").append(aField.getFieldAlias().replace('.', '_')).append("_").append(aField.getIndex()).append("()\r\n{\r\n").toString());
                        script.append(new StringBuffer("    return getCharIds(\"").append(this.idMark).append("_").append(aField.getIndex()).append("\")\r\n}").toString());
                    }
                    // Each checkbox field also gets its del_ function, which calls the getter
                    // emitted just above.
                    script.append(getDeleteFunction(aField));
                }

            }
        }

        return script!=null?script.toString():"";
    }

    /*
     * 按数值取数的 JS 函数
     */
    private String getNumericIds()
    {
        // Joins the values of the checked boxes with the given name using commas, e.g. "3,5".
        return "function getNumIds(objId)\r\n{\r\n    var strValues = \"\"\r\n\r\n    var objs = document.getElementsByName(objId);\r\n    for(var i=0; i<objs.length; i++)\r\n    {\r\n        if(objs[i].checked)\r\n        {\r\n            if(strValues != \"\") strValues = strValues + \",\";\r\n            strValues = strValues + objs[i].value;\r\n        }\r\n    }\r\n    return strValues;\r\n}\r\n";
    }

    /*
     * 按字符串取数的 JS 函数
     */
    private String getCharacterIds()
    {

        // Works like getNumIds but wraps each value in single quotes, e.g. "'a','b'".
        return "function getCharIds(objId)\r\n{\r\n    var strValues = \"\"\r\n\r\n    var objs = document.getElementsByName(objId);\r\n    for(var i=0; i<objs.length; i++)\r\n    {\r\n        if(objs[i].checked)\r\n        {\r\n            if(strValues != \"\") strValues = strValues + \",\";\r\n            strValues = strValues + \"'\" + objs[i].value + \"'\";\r\n        }\r\n    }\r\n    return strValues;\r\n}\r\n";
    }

    private String getImmedEvent(){
        return "";
    }

    /*
     * 取得完整的 JavaScript 事件
     */
    public String getJavaScriptEvent()
    {
        // getFunctionEvent must run before getSelectAllScript because it sets the select-all flag.
        // Computing it here ensures that order.
        String tempScript = new StringBuffer(getFunctionEvent()).append(getImmedEvent()).toString();

        if(StringTools.isBlankStr(tempScript))
            return "";

        return new StringBuffer("\r\n<script language=\"JavaScript\">\r\n<!--\r\n")
           .append(tempScript)
           .append(this.getSelectAllScript())
           .append("\r\n")
           .append(StringTools.ifNull(this.otherScrpt))
           .append("//-->\r\n</script>\r\n").toString();
    }

    /*
     * 产生用于"删除"的 JavaScript
     * @param field
     */
    private String getDeleteFunction(ListField field)
    {
        // The generated function stops with an alert when nothing is checked. After confirmation
        // it writes the field index into fieldAlias and the id list into ids on form frmDelByJob,
        // points the form at deletebyquery.jsp and submits it. The page must therefore contain
        // that form with both inputs.
        String newFieldAlias = null;
        if(field == null) return "";

        newFieldAlias = field.getFieldAlias().replace('.', '_');
        StringBuffer sb = new StringBuffer();

        sb.append("\r\n\r\nfunction del_").append(newFieldAlias).append("_").append(field.getIndex()).append("()\r\n{\r\n")
           .append("    var ids = get").append(newFieldAlias).append("_").append(field.getIndex()).append("();\r\n\r\n")
           .append("    if(ids == \"\")\r\n    {\r\n")
           .append("        alert(\"请选择删除对象\");\r\n")
           .append("        return;\r\n    }\r\n")
           .append("    if(confirm(\"确认删除所选对象吗？\"))\r\n    {\r\n")
           .append("        document.").append(DELETE_FORM_NAME).append(".").append(DELETE_FIELD_ALIAS).append(".value =\"").append(field.getIndex()).append("\";\r\n")
           .append("        document.").append(DELETE_FORM_NAME).append(".").append(DELETE_IDS).append(".value = ids;\r\n")
           .append("        document.").append(DELETE_FORM_NAME).append(".action = \"").append(DELCATION).append("\";\r\n")
           .append("        document.").append(DELETE_FORM_NAME).append(".submit();\r\n")
           .append("    }\r\n")
           .append("}\r\n");

        return sb.toString();
    }


    /*
     * 产生 全选 JavaScript 脚本
     */
    private String getSelectAllScript()
    {
        // The generated selectAll sets one checkbox directly when its argument has no length, and
        // otherwise sets every element of the collection.
        if(this.isIncSelectAll == false) return "";

        return new StringBuffer("\r\nfunction selectAll(checkbox, checked)\r\n")
                .append("{\r\n    if(checkbox==null) return;\r\n")
                .append("    var checkCount=checkbox.length;\r\n")
                .append("    if(checkbox!=null && checkCount==null)\r\n    {\r\n")
                .append("        checkbox.checked = checked;\r\n    }\r\n")
                .append("    else\r\n    {\r\n")
                .append("        for(i=0; i<checkCount; i++) checkbox[i].checked = checked;\r\n")
                .append("    }\r\n")
                .append("}")
                .toString();
    }

}
