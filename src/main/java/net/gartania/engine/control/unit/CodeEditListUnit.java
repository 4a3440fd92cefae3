/*
 * Builds the code list for one code-edit list component on a request. It looks up the cached
 * template by id and finds the named component in it. It then creates the component class by
 * reflection, gives it the template parameters and a pooled database connection, and returns what
 * getPureCode produces. The connection is handed to ConnectionManager.close on every exit.
 */
package net.gartania.engine.control.unit;

import java.sql.Connection;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.gartania.engine.ComponentData;
import net.gartania.engine.Template;
import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.common.I_TemplatePara;
import net.gartania.engine.common.Tools;
import net.gartania.engine.control.CodeEditListComponent;
import net.gartania.engine.control.io.ComponentParser;
import net.sylaria.common.ConnectionManager;

public class CodeEditListUnit {
	public static String[][] getListItems(int temp_Id,String name,HttpServletRequest request){
		Connection conn=null;
		try{
			Template template=ObjectCache.getInstance().getTemplate(new Integer(temp_Id));
			I_TemplatePara tempPara=Tools.getTemplatePara(template,false);
			ComponentData cData=template.getComponent(name);
			// The class name is compared ignoring case before any connection is taken, so a
			// mismatch returns null without touching the database; a missing component makes cData
			// null and the exception handler below returns null.
			if(!cData.getClassName().equalsIgnoreCase(net.gartania.engine.control.CodeEditListComponent.class.getName()))return null;
			conn=ConnectionManager.getInstance().getConnection();
			ComponentParser parser=new ComponentParser();
			Map attris=parser.parseAttribute(cData.getAttr());
			// The cast accepts only CodeEditListComponent or a subclass.
			CodeEditListComponent currComponent=(CodeEditListComponent)Class.forName(cData.getClassName().trim()).newInstance();
			currComponent.setTemplatePara(tempPara,null);
			currComponent.setName(cData.getName());
			currComponent.setCnName(cData.getName());
			currComponent.setConnection(conn);
			return  currComponent.getPureCode(attris,request,cData);
		}catch (Exception e){
			// Any failure is printed and turned into a null result for the caller.
			e.printStackTrace();
			return null;
		}finally{
			// This runs after getPureCode has returned, so the component must finish its database
			// work before returning.
			ConnectionManager.close(conn);
		}
	}
}
