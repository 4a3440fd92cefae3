/*
 * Maps query-assistance form controls to columns of a list result and renders the row data a
 * pick-list page needs. The factory turns each control/field-alias pair from the user data manager
 * into a column index. For each row, hidden inputs named by an absolute row number carry the
 * mapped cell values. A shared script function copies those values into the caller's form.
 * listObjectPara must be assigned before rendering rows, because the row number uses its page size
 * and current page.
 */
package net.gartania.engine.control.unit;

import java.util.ArrayList;

import net.gartania.engine.ListObject;
import net.gartania.engine.ListObjectPara;
import net.gartania.engine.ListResult;
import net.gartania.engine.manager.UserDataManager;
import net.sylaria.util.StringTools;

//holds the input mapping of the query assistance for a list result.
public class QueryAssisUnit
{
    private ListResult listResult = null;
    /**
     * Parallel to listIndexs: entry i names the caller's form control that receives column
     * listIndexs[i].
     */
    private String[] ctrlName = null;
    private int[] listIndexs = null;
    private QueryAssisUnit(){}
    ListObjectPara listObjectPara = null;
    /**
     * Built once in the static block and only read afterwards, so every instance shares the same
     * script text.
     */
    private static StringBuffer FN = null;
    static
    {
        FN = new StringBuffer();
        FN.append("<script language=\"JavaScript\">\r\n<!--\r\n");
        FN.append("function getRow(index)\r\n");
        FN.append("{\r\n");
        FN.append("    var topWin = self;\r\n");
        FN.append("    var pForm = null;\r\n");
        FN.append("    var ctrlName = null;\r\n");
        // The script looks for the target form first in the parent's _assissForm, then in the top
        // window's dialogArguments, and last in the opener's first form; it does nothing if none
        // is found.
        FN.append("    if(topWin.parent != null && topWin.parent._assissForm)\r\n");
        FN.append("    {\r\n");
        FN.append("        pForm = topWin.parent._assissForm;\r\n");
        FN.append("    }\r\n");
        FN.append("    else\r\n");
        FN.append("    {\r\n");
        FN.append("        while(topWin != null && topWin.parent != topWin)\r\n");
        FN.append("        {\r\n");
        FN.append("            topWin = topWin.parent;\r\n");
        FN.append("        }\r\n");
        FN.append("        if(topWin != null)\r\n");
        FN.append("        {\r\n");
        FN.append("            pForm = topWin.dialogArguments;\r\n");
        FN.append("            if(pForm == null) try{pForm = topWin.opener.document.forms[0];}catch(e){}\r\n");
        FN.append("        }\r\n");
        FN.append("    }\r\n");
        FN.append("    if(pForm == null) return;\r\n");
        FN.append("    var o = document.getElementsByName(\"_ctrl_\" + index);\r\n");
        FN.append("    var _element = null;\r\n");
        FN.append("    if(o.length != null)\r\n");
        FN.append("    {\r\n");
        FN.append("        for(var i=0; i<o.length; i++)\r\n");
        FN.append("        {\r\n");
        FN.append("            ctrlName = o[i].getAttribute(\"ctrl\");\r\n");
        FN.append("            _element = eval(\"pForm.\" + ctrlName);\r\n");
        // A SELECT has its selectedIndex reset to -1 before its value is assigned.
        FN.append("            if(_element != null){if(_element.tagName == \"SELECT\")_element.selectedIndex = -1;_element.value = o[i].value;}\r\n");
        FN.append("        }\r\n");
        FN.append("    }\r\n");
        FN.append("    else\r\n");
        FN.append("    {\r\n");
        FN.append("        ctrlName = o.getAttribute(\"ctrl\");\r\n");
        FN.append("        _element = eval(\"pForm.\" + ctrlName);\r\n");
        FN.append("        if(_element != null){if(_element.tagName == \"SELECT\")_element.selectedIndex = -1;_element.value = o.value;}\r\n");
        FN.append("    }\r\n");
        // Closing step: an embedded assist panel (_assissDiv) is hidden, otherwise the top window
        // is closed.
        FN.append("    if(topWin.parent != null && topWin.parent._assissDiv){topWin.parent._assissDiv.display = \"none\";}else{top.close();}\r\n");
        FN.append("}\r\n");
        FN.append("//-->\r\n</script>\r\n");
    }
    
    /**
     * Returns null when the assist id has no relation entries. Each entry is a String[] with the
     * control name at 0 and the field alias at 1. The first column whose alias matches wins. An
     * alias with no match leaves its index at the array default of 0.
     */
    static QueryAssisUnit getQueryAssisUnit(ListObject listObject,ListResult listResult,UserDataManager udm,String assisId)
    {
        QueryAssisUnit assis = null;
        ArrayList relation = udm.getQueryAssisInput(assisId);
        if(relation.size()>0)
        {
            assis = new QueryAssisUnit();
            assis.listResult = listResult;
            assis.ctrlName = new String[relation.size()];
            assis.listIndexs = new int[relation.size()];
            for(int i=0; i<relation.size(); i++)
            {
                String[] temp = (String[])relation.get(i);
                assis.ctrlName[i] = temp[0];
                for(int j=0; j<listObject.length(); j++)
                {
                    if(listObject.get(j).getFieldAlias().equals(temp[1]))
                    {
                        assis.listIndexs[i] = j;
                        break;
                    }
                }
            }
        }
        return assis;
    }
    String getAssisValueString(int rowIndex)
    {
        // Rows past the end of the result render as an empty string.
        if (rowIndex>=listResult.length())return "";
        StringBuffer sb = new StringBuffer();
        if(listIndexs != null)
        {
            for(int i=0; i<listIndexs.length; i++)
            {
                // The name suffix is a 1-based row number across pages. For example, rowIndex 2
                // with page size 20 on page 3 gives 2+1+20*2=43, which is the index the page
                // passes to getRow.
                sb.append("<input ctrl=\"").append(ctrlName[i]).append("\" type=\"hidden\" name=\"_ctrl_").
                        append(rowIndex+1+listObjectPara.getPageSize()*(listObjectPara.getCurrentPage()-1)).append("\" value=\"");
                // The cell value is passed through StringTools.toHtmlElementValue before it is
                // placed in the value attribute.
                sb.append(StringTools.toHtmlElementValue(listResult.get(rowIndex).get(listIndexs[i]).getListFieldValue())).append("\">");
            }
        }
        return sb.toString();
    }
    
    /**
     * The script refers to the _ctrl_ input names and ctrl attributes that getAssisValueString
     * writes, so the two must stay in step.
     */
    String getJsFunction()
    {
        return FN.toString();
    }
}
