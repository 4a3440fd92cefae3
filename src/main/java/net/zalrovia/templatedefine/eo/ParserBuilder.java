/*
 * Builds a template parser from stored definitions through the TemplateDefineManager instance,
 * using the caller's connection. It adds the fields when asked and a per-control permission map
 * parsed from text.
 */
package net.zalrovia.templatedefine.eo;

import java.sql.Connection;
import java.util.HashMap;

import net.zalrovia.eo.TemplateField;
import net.zalrovia.templatedefine.manager.TemplateDefineManager;

public class ParserBuilder{
    TemplateDefineManager tdm=null;
    
    public ParserBuilder(){
       tdm=TemplateDefineManager.getInstance();
    }
    
    /**
     * Shorthand that always loads the fields.
     */
    public A_TemplateParser getTemplateParser(Connection conn,int temp_Id){
        return getTemplateParser(conn,temp_Id,true);
    }
    
    public A_TemplateParser getTemplateParser(Connection conn,int temp_Id, boolean haveField) {
        A_TemplateParser parser = null;
        TemplateField[] itemFields = null;
        try {
        	
			tdm.setConnection(conn);
			
			parser = tdm.makeTemplateParser(temp_Id);
			
			if(parser!=null&&haveField){
				itemFields = tdm.makeTempFields(temp_Id);
			
		         if(itemFields!=null&&itemFields.length>0){
		             for(int i=0;i<itemFields.length;i++){
		                    parser.add(itemFields[i]);
		             }        
		         }
			}
			// One entry per CRLF line: the control name before the first space, the expression
			// after it. For "name 1{[x]}" the key is "name" and the bean parses "1{[x]}".
			String permission = tdm.getTemplateFieldPermission(temp_Id);
			if (permission!=null){
				int pos = -1;
				HashMap maps = new HashMap();
		        StringBuffer message = parser.getCompileAlertMessage();
				String[] temp = permission.split("\r\n");
				for (int i = 0;i < temp.length;i++){
					try{
						pos = temp[i].indexOf(" ");
						PermissionBean pb = new PermissionBean();
						pb.init(temp[i].substring(pos+1),temp[i].substring(0,pos));
						maps.put(temp[i].substring(0,pos),pb);
					}catch(Exception ex){
						message.append(new StringBuffer("<br>").append(ex.getMessage()).toString());
					}
				}
				parser.fieldPermission = maps;
				return parser;
			}
		} catch (Exception e) {
			// Any other failure is printed and the parser built so far is returned, possibly
			// without its permission map.
			e.printStackTrace();
		}
        return parser;
    }
}
