/*
 * Builds the HTML and JavaScript that a compiled template page needs for an unfixed-length table,
 * and offers static helpers that read or adjust the template parser stored under the
 * "templateParser" key of a shared variables map. getUnfixCompileTopHtml drives generation: it
 * checks the template's access method, scans the control styles, then puts code-selector markup
 * from getUnfixTableCodeHtml in front of a script block holding the output of
 * getUnfixTableValidJs, which calls getElementValidString for each eligible column. Style arrays
 * are read in step with the ListObject columns at the same index. The variables map also carries
 * marker keys such as "isHaveSelectObject" and "calendar_javascript" so that shared script is
 * emitted only once per map.
 */
package net.gartania.engine.compile;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;

import net.gartania.engine.ComponentData;
import net.gartania.engine.ListObject;
import net.gartania.engine.common.SystemCodeParser;
import net.gartania.engine.control.UnFixedTable;
import net.gartania.engine.control.unit.ControlStyle;
import net.zalrovia.eo.TemplateField;
import net.zalrovia.templatedefine.eo.A_TemplateParser;
import net.zalrovia.templatedefine.eo.PermissionBean;
import net.zalrovia.templatedefine.manager.TemplateDefineManager;
import net.sylaria.common.A_DbManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.I_DbConstant;
import net.sylaria.util.Tools;

/**
 * Gets its conn field from A_DbManager, and close() releases that connection;
 * getUnfixCompileTopHtml creates one instance per call and closes it in its finally block.
 */
public class CompileMediator extends  A_DbManager {
    
    /**
     * Hands the inherited connection to ConnectionManager.close.
     */
    public void close() {
        ConnectionManager.close(conn);
    }
    
    /**
     * Rejects a template whose parser access method is anything other than 'e'; the message ties
     * 'e' to edit-type templates, and with no parser in the map the check passes.
     */
    private static void valid(HashMap components)throws Exception{
        A_TemplateParser parser = (A_TemplateParser)components.get( "templateParser" );
        if(parser != null && parser.getAccessMethod() != 'e')
            throw new Exception("只有编辑类型模板才能使用不定长数据处理部件");
    }
    
    /**
     * Runs the same 'e' access check with the form-signature message, then scans every component
     * the parser names and returns true at the first whose getId equals comId, false otherwise.
     */
    public static boolean isExistComponent(HashMap components,String comId) throws Exception {
        A_TemplateParser parser = (A_TemplateParser)components.get( "templateParser" );
        if(parser != null && parser.getAccessMethod() != 'e')
            throw new Exception("只有编辑类型模板才能使用表单签名部件");
        ComponentData cData = null;
        Enumeration enums = parser.getComponentNames();
        while( enums.hasMoreElements() ) 
        {
            String id = (String)enums.nextElement();
            cData = parser.getComponent( id );
            if( cData.getId().equals(comId)){
            	return true;
            }
        }
        return false;
    }
    
   
    /**
     * The result is built in a fixed order: the code-selector markup comes first, then one script
     * element holding the optional initUnfixSelect helper followed by the valid_<name>() function.
     * Both inserts go to position 0, so the script wrapper is added before the code HTML is
     * prepended, which leaves that markup outside the script tag.
     */
    public static String getUnfixCompileTopHtml(HashMap components, ControlStyle[] style, UnFixedTable unfix)throws Exception{
        CompileMediator cm = null;
        StringBuffer sb = new StringBuffer();
        boolean isHaveSelectObject = false, isMultipartEncoding = false;
        valid(components);
        try{
            cm = new CompileMediator();
            // A single pass sets two flags: any code-item style with control type 9 needs the
            // select helper, and the first style with control type 11 sets the table's form
            // encoding type to 1.
            for(int i=0; i<style.length; i++)
            {
            	
                if(!isHaveSelectObject && style[i].isCodeItem() && style[i].getControlType() == 9 ) isHaveSelectObject = true;
                if(!isMultipartEncoding & style[i].getControlType() == 11)
                {
                    unfix.setFormEncodingType(1);
                    isMultipartEncoding = true;
                }
            }
          
            // The marker key stops a second unfixed table sharing the same map from emitting
            // initUnfixSelect again.
            if(isHaveSelectObject && !components.containsKey("isHaveSelectObject"))
            {
                sb.append("function initUnfixSelect(id , index, value)\r\n");
                sb.append("{\r\n");
                sb.append("   var o = document.getElementsByName(id);\r\n");
                sb.append("\r\n");
                // The emitted helper sets the index-th element named id to value and skips empty
                // values.
                sb.append("   if(value != \"\" && o != null) o[index].value = value;\r\n");
                sb.append("}\r\n");
                components.put("isHaveSelectObject", "isHaveSelectObject");
            }
            sb.append(cm.getUnfixTableValidJs(style, unfix.getListObject(), unfix.getComponentName()));
            // The wrapping happens after the validation function is appended, so the helper and
            // the valid_ function share one script element.
            sb.insert( 0, "<script language=\"JavaScript\">\r\n<!--\r\n" )
              .append( "//-->\r\n</script>\r\n");
            if(style != null)
                sb.insert(0, cm.getUnfixTableCodeHtml(components, style, unfix.getListObject()));
        }catch(Exception ex){
          
            throw ex;
        }finally{
            // Runs even when generation throws, so the mediator's connection is released on every
            // path.
            cm.close();
        }
        return sb.toString();
    }
    
    /**
     * Checks each style against the list column at the same index and throws on forbidden
     * combinations, while collecting code items that need lookup markup. It returns the calendar
     * script include and the assist-input XML from TemplateDefineManager, or an empty string when
     * neither applies.
     */
    private String getUnfixTableCodeHtml(HashMap variables, ControlStyle[] style, ListObject listObject)throws Exception{
        ArrayList codeList = new ArrayList();
        StringBuffer codeSelector = new StringBuffer();
        int fType = 0;
        if(style != null)
        {
            for( int i=0; i<style.length; i++ )
            {
                fType = listObject.get(i).getFieldType();
                // 数值、日期和时间类型字段不能使用文件上载控件
                if( ( fType == 256 || fType == 1 
                		|| fType == 8 || fType == 128 )
                        && style[i].getControlType() == 11 )
                    throw new Exception("当前模板定义的不定长数据处理被强制修改，包含的数值和时间类型字段不能对应文件上载编辑模式");
                // A sequence field must map to a TYPE_INT or TYPE_CHAR column.
                if( style[i].isSequenceField() 
                        && listObject.get(i).getFieldType() != I_DbConstant.TYPE_INT 
                        && listObject.get(i).getFieldType() != I_DbConstant.TYPE_CHAR)
                    throw new Exception("顺序字段必须为整型或字符型");
                // Only code-item styles with control type 3 take part. System code items of type 1
                // pull in calendar.js once per map, and other code items are queued for lookup
                // unless the map already holds their key.
                if(style[i].isCodeItem() && style[i].getControlType() == 3 )
                {
                    String codeItem = style[i].getCodeItem();
                    if( style[i].isSystemCodeItem() )
                    {
                        if(new SystemCodeParser().getSystemCodeType(style[i].getCodeItem()) == 1
                                && !variables.containsKey("calendar_javascript"))
                        {
                            codeSelector.append("<script language=\"javascript\" src=\"sinc/calendar.js\"></script>\r\n");
                            variables.put("calendar_javascript", "calendar_javascript");
                        }
                    }
                    else if( !variables.containsKey(codeItem) )
                    {
                        codeList.add(codeItem);
                    }
                }
            }
        }
        // The database is opened only when at least one code item is queued. A failure is printed
        // and swallowed, so the page still gets whatever markup was already built.
        if( codeList.size() > 0 )
        {
            Connection _conn = null;
            try{
                _conn = ConnectionManager.getInstance().getConnection();
                TemplateDefineManager tdm = TemplateDefineManager.getInstance();
                tdm.setConnection( _conn );
                codeSelector.append( tdm.makeAssisInputXml( codeList,variables  ));
            } catch( Exception ex) {
                ex.printStackTrace();
            }finally{
                ConnectionManager.close(_conn);
            } 
        }
        return codeSelector.toString();
    }
    /**
     * 生成不定长数据输入校验javascript 格式：function valid_控件名()  { }
     */
    public String getUnfixTableValidJs(ControlStyle[] style, ListObject list, String name)throws Exception{
        // Uses two buffers: vb declares one t<x> element list per eligible column ahead of the
        // loop, and sb holds the per-row checks placed inside for(i<count). x counts only eligible
        // columns, so a t index can differ from the style index.
        StringBuffer sb = new StringBuffer();
        StringBuffer vb = new StringBuffer();
        StringBuffer script = new StringBuffer();
        int x = 0;
        HashMap maps = null;
        Connection _conn = null;
        // maps is keyed by field alias; each entry is a String array whose first value is the
        // column type string and whose second decides mandatory input. A lookup failure is only
        // printed.
        try{
            _conn = ConnectionManager.getInstance().getConnection();
            TemplateDefineManager tdm = TemplateDefineManager.getInstance();
            tdm.setConnection(_conn);
            maps = tdm.makeUnfixValidInputScript( list.getId() );
        }catch(Exception ex){
            ex.printStackTrace();
        }finally{
            ConnectionManager.close(_conn);
        }
        if(style != null)
        {
            vb.append("    var count = 0;\r\n");
            for(int i=0; i<style.length; i++)
            {
                // Columns with control type 0 or below, system fields, sequence fields and control
                // type 11 get no checks and no t variable.
                if(style[i].getControlType() > 0 && !style[i].isSystemField() && !style[i].isSequenceField() && 
        		style[i].getControlType() != 11 )
                {
                    String fieldAlias = list.get(i).getFieldAlias();
                    String[] temp = (String[])maps.get(fieldAlias);
                    if( temp == null )
                        throw new Exception("查询列表字段[" + list.get(i).getListItemName() 
                                + "]对应的数据库字段不存在");
                    vb.append("    var t").append(x).append(" = document.getElementsByName(\"")
                        .append(name).append("_").append(fieldAlias.replace('.', '_')).append("\");\r\n");
                    // count takes its value from the first non-empty element list, which gives the
                    // row count that every column's checks reuse.
                    vb.append("    if(count == 0) count = t").append(x).append(".length;\r\n");
                    boolean isCodeItem = list.get(i).isCodeItem() && style[i].getControlType() == 3;
                    if(isCodeItem)
                    {
                        vb.append("    var t").append(x).append("_code = document.getElementsByName(\"")
                            .append(name).append("_").append(fieldAlias.replace('.', '_')).append("_code\");\r\n");
                    }
                    String cnName = list.get(i).getListItemName();
                    String fieldType = temp[0];
                    // A column is mandatory when the database value is "0" or the style demands
                    // input; for example, temp[1] "1" with a style that is not mandatory yields no
                    // blank check.
                    boolean isMustInput = temp[1] != null && temp[1].equals("0");
                    isMustInput |= style[i].isMustInput();
                    sb.append(getElementValidString( cnName, x, fieldType, isCodeItem, isMustInput) );
                    if( style[i].getVerify() != null && !style[i].getVerify().equals("") )
                    {
                        // Custom verify rules target the _code element for code items and the row
                        // element otherwise, and the emitted null guard skips them when the
                        // element is missing. setMustInput is not called here, so FieldItemValid
                        // contributes only its verify rules.
                        FieldItemValid valid = new FieldItemValid( isCodeItem ? "t" + x + "_code[i]" : "t" + x + "[i]", cnName );
                        valid.setVerify( style[i].getVerify());
                        sb.append("        if(").append(valid.getFormCtrlName()).append(" != null){")
                            .append(valid.getValidJavaScript()).append("}\r\n");
                    }
                    x++;
                }
            }
        }
        // For name "grid", the function declares t0 from the elements named grid_<alias with dots
        // replaced by underscores>, loops over the rows running every check, and returns true only
        // when no check returned false.
        script.append("function ").append("valid_").append(name).append("()\r\n{\r\n").append(vb)
            .append("    for(var i=0; i<count; i++)\r\n    {\r\n").append(sb);
        script.append("    }\r\n    return true;\r\n}\r\n");
        return script.toString();
    }
    
    /**
     * Turns a column type string into JavaScript checks for row i, choosing by substrings of the
     * lowercased type in this order: char, float, int without a comma, then date. Any other type
     * gets only the mandatory check.
     */
    private static String getElementValidString(String theCnName, int index,String theType, boolean isCodeItem, boolean isMustInput)
    {
        String theCtrlObj = "t" + index + "[i]";
        String strTheValueType = theType.toLowerCase();
        StringBuffer validString = new StringBuffer("");
        String codeItemObject = "";
        int percent = 0;
        String theLength = "";
        if( isCodeItem )
            codeItemObject = "t" + index + "_code[i]";
        else
            codeItemObject = "t" + index + "[i]";
        //各类型都取字段长度(字符型以char开头时也要)
        {
            // The length comes from the part in parentheses minus any scale. "number(10,2)" gives
            // percent 2 and pos2 at the comma, so the length is 10 - 2 = 8. "varchar(20)" gives
            // 20, and a type without parentheses falls back to 50.
            int pos2, pos = theType.indexOf("(");
            if( strTheValueType.trim().indexOf(",") != -1 )
            {
                pos2 = theType.indexOf(",");
                percent = Integer.parseInt(theType.substring(pos2 + 1,theType.indexOf(")")));
            }
            else pos2 = theType.indexOf(")");
            if( pos >= 0 && pos2 > 0 && pos2 > (pos + 1) )
                theLength = String.valueOf(Integer.parseInt(theType.substring(pos + 1,pos2)) - percent);
            else theLength = "50";
        }
        // isNotBlank receives the code element and the row element; for items that are not code
        // items, both are t<index>[i].
        if( isMustInput )
        {
            validString.append("        if(t").append( index ).append(".length>0 && !isNotBlank(\"")
                .append(theCnName).append("\",").append(codeItemObject).append(",")
                .append(theCtrlObj).append(")) return false;\r\n");
        }
        if( strTheValueType.trim().indexOf("char") >= 0 )
        {
        	
            // CLOB types, and a derived length of exactly "9999", get no length limit.
            if( !Tools.isClob( strTheValueType ) )
            {
                
                if( !theLength.equals("9999") )
                {
                    validString.append("        if(t").append(index).append(".length>0 && !limitStringLenth(\"")
                        .append(theCnName).append("\",").append(codeItemObject).append(",").append(theCtrlObj)
                        .append(",").append(theLength).append(")) return false;\r\n");
                }
            }
        }
        else if( strTheValueType.trim().indexOf("float") >= 0 )
        {
            // Float types pass 1 and int types pass 0 as the third argument to isNumber, followed
            // by the derived length.
            validString.append("        if(t").append(index).append(".length>0 && !isNumber(\"")
                .append(theCnName).append("\",").append(codeItemObject).append(",").append(theCtrlObj)
                .append(",1,").append(theLength).append(")) return false;\r\n");
        }
        else if( strTheValueType.trim().indexOf("int") >= 0 && strTheValueType.indexOf(",") == -1)
        {
            validString.append("        if(t").append(index).append(".length>0 && !isNumber(\"")
                .append(theCnName).append("\",").append(codeItemObject).append(",").append(theCtrlObj)
                .append(",0,").append(theLength).append(")) return false;\r\n");
        }
        else if ( strTheValueType.trim().indexOf("date") >= 0)
        {
            validString.append("        if(t").append(index).append(".length>0 && !isDateFormat(\"")
                .append(theCnName).append("\",").append(codeItemObject).append(",")
                .append(theCtrlObj).append(")) return false;\r\n");
        }
        return validString.toString();
    }
    
    /**
     * Returns true when the parser knows ctrlName as a template field or as a file field. It
     * returns false when it knows neither, or when the map holds no parser.
     */
    public static boolean isExitTemplateField(String ctrlName,HashMap variables){
    	A_TemplateParser parser = (A_TemplateParser)variables.get("templateParser");
    	
    	if(parser != null){
         if(parser.getFieldByName(ctrlName)==null){
         	if(parser.getFileFieldByName(ctrlName) != null){
         		return true;
         	}else{
         		return false;
         	}
         }
          return true;
    	}else{
    		return false;
    	}
    }
    
    /**
     * Does a plain substring search in the parser's original HTML, and returns false when the map
     * holds no parser.
     */
    public static boolean isContainString(String str,HashMap variables){
    	A_TemplateParser parser = (A_TemplateParser)variables.get("templateParser");
    	
    	if(parser != null){
         if(parser.getOriginalHTML().indexOf(str) == -1){
         		  return false;
         }
          return true;
    	}else{
    		return false;
    	}
    }
    
    /**
     * Acts only for edit type "0". If the named field has no add-field alias yet, it gets
     * fieldAlias and add-field id -1000; an existing alias is left alone, so repeated calls keep
     * the first alias.
     */
    public static void changeTempFieldInitValue(String ctrlName,HashMap variables,String fieldAlias){
    	A_TemplateParser parser = (A_TemplateParser)variables.get("templateParser");
         
    	if(parser!=null && "0".equals(parser.getEditType())){
    		TemplateField aField = parser.getFieldByName(ctrlName);
    		if(aField.getAddFieldAlias() == null || "".equals(aField.getAddFieldAlias())){
    			aField.setAddField_Id(-1000);
    			aField.setAddFieldAlias(fieldAlias);
    		}
    	
    	   return;
    	}else{
    		return;
    	}
    }
    
    /**
     * Passes the prefix and suffix HTML to the named field's addPrefixHtml and addSuffixHtml; with
     * no parser or no such field it does nothing.
     */
    public static void setFieldPre_SufHtml(String ctrlName,HashMap variables,String prefixHtml,String suffixHtml){
    	  A_TemplateParser parser = (A_TemplateParser)variables.get("templateParser");
          if(parser == null) return ;
          TemplateField aField = parser.getFieldByName(ctrlName);
          if(aField!=null){
         	 aField.addPrefixHtml(prefixHtml);
         	 aField.addSuffixHtml(suffixHtml);
          }
    }
    
    /**
     * For an existing field, a PermissionBean is registered under ctrlName only when a non-empty
     * permission is given and none is stored yet. initNewFieldPermission runs before the map is
     * read. The field is then marked for compile-time validation with the new control name and
     * type, and a blank cnName keeps the current display name.
     */
    public static void setTemplateFieldValid(String ctrlName,String cnName,HashMap variables,String newCtrlName,String ctrlType,String permission)throws Exception{
    	A_TemplateParser parser = (A_TemplateParser)variables.get("templateParser");
    	if(parser!=null){
    		TemplateField field = parser.getFieldByName(ctrlName);
    		
    		if(field!=null){
                if(permission!=null && !permission.equals("")){
                	parser.initNewFieldPermission();
                	HashMap m = parser.getFieldPermission();
                	
                	if(m!=null && m.get(ctrlName)==null){
                		PermissionBean pb = new PermissionBean();
                		pb.init(permission,ctrlName);
                		m.put(ctrlName, pb);
                	
                	}
                }
    			field.setNeedCompileValid(true);
    			field.setFormCtrlType(ctrlType);
    			field.setValidCtrlName(newCtrlName);
    			
    			if(cnName != null && !cnName.trim().equals("")) field.setDisChinaName(cnName);
    		}
    	}
    }

    /**
     * 显示印章javascript脚本函数
     * @param sbStamp
     */
    public static void getShowStampScript(String insId,HashMap variables,StringBuffer sbStamp) throws Exception{
        // Requires the instance field insId to exist, then takes the first parser field whose
        // isParameter equals 1. That field's form control name goes into the readsigndata URL as
        // the JSP expression F_<name>, which the compiled page must define. With no parser,
        // nothing is appended to sbStamp.
        A_TemplateParser parser = (A_TemplateParser)variables.get( "templateParser" );
        if(parser != null)
        {
        	TemplateField insField = parser.getFieldByName(insId);
           
        	if(insField == null){
        		throw new Exception(
                "表单签名定制错误：实例表单字段["+insId+"]不存在");
        	}
        	TemplateField sysField = null;
        	for(int i=0;i<parser.length();i++){
        		if(parser.get(i).getIsParameter()==1){
        			sysField= parser.get(i);
        			break;
        		}
        	}
        	
        	if(sysField == null){
        		throw new Exception(
                "表单签名定制错误：使用页面签章需定义系统隐藏字段显示");
        	}
          
    		sbStamp.append("var ntkoobj = document.getElementById(\"NTKO_SECSIGN_OCX\");");
    		sbStamp.append("\r\nntkoobj.LoadFromURL(\"websigncontrol/readsigndata.jsp?id=<%=F_"+sysField.getFormCtrlName()+"%>\");");   	
        
        }
    }

	/**
	 * Reads the template id from the parser, so the map must hold a parser under "templateParser".
	 */
	public static int getTemplateId(HashMap variables) {
		A_TemplateParser parser = (A_TemplateParser)variables.get( "templateParser" );
		return parser.getTemp_Id();		
	}
}
