/*
 * Decides whether the current servlet request satisfies a permission expression by asking a
 * pluggable access checker. The checker's class name comes from Configuration. The class is loaded
 * through a static getInstance method or a no-argument constructor, and DefaultPermissionAccess is
 * used when no name is set. A PermissionContext holding the request and response, plus any
 * connection and template parameters set beforehand, is passed to the checker for each term.
 * setConnection and setTemplatePara must be called before isValidAccess for the checker to see
 * them.
 */
package net.sylaria.common;

import java.lang.reflect.Method;
import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.gartania.engine.common.I_TemplatePara;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

public class PermissionValid
{
    public final static int ACCESS_RIGHT_READ= 1;
    public final static int ACCESS_RIGHT_WRITE = 2;
    
    private HttpServletRequest request;
    private HttpServletResponse response;
    private PermissionContext context = null;
    private Connection conn = null;
    /**
     * Loaded lazily on the first isValidAccess call and reused afterwards; if loading yields null,
     * every term is skipped and the check returns false.
     */
    private I_PermissionAccess access = null;
    private I_TemplatePara tempPara = null;
    
    public PermissionValid(HttpServletRequest request, HttpServletResponse response)
    {
        this.request = request;
        this.response = response;
        this.context = new PermissionContext();
        this.context.setServletRequest(this.request);
        this.context.setServletResponse(this.response);
    }

    public void setTemplatePara(I_TemplatePara tempPara)
    {
        this.tempPara = tempPara;
    }
    
    public void setConnection(Connection conn)
    {
        this.conn = conn;
        // Also stored in the context, since the checker receives only the context, not this
        // object.
        this.context.setConncetion(conn);
    }

    public Connection getConnection()
    {
        return this.conn;
    }

    public boolean isValidAccess(String expression)
    {
        if(StringTools.isBlankStr(expression))
        {
            return false;
        }
        
        if(access == null)
        {
            access = getPermissionObject();
        }
        
        // Terms are joined by "||", and the first term the checker accepts grants access.
        String els[] = expression.split("\\|\\|");
        
        for(int i=0; i<els.length; i++)
        {
            // The length test runs on the untrimmed term.
            if(els[i] == null || els[i].length() < 4)
            {
                continue;   //忽略空的表达式以及短于4个字符的表达式
            }
            String _s = els[i].trim();
            char _t = _s.charAt(0);
            // The first character is the object type, and the id drops the next character and the
            // last one; for "u(42)" the type is 'u' and the id is "42".
            String _id = _s.substring(2, _s.length()-1);
            this.context.setTemplatePara(tempPara);
            if(this.access != null && this.access.isBelongToObjects(this.context, _t, _id))
            {
                return true;
            }                
        }
        return false;
    }
    
    public static I_PermissionAccess getPermissionObject()
    {
    	Configuration conf = Configuration.getInstance();
		String pClass = conf.getPermissionClass();

		I_PermissionAccess _access = null;
		if(pClass != null && !pClass.equals(""))
		{
			Method method=null;

		    if(pClass.equals("net.sysplat.access.external.PermissionAccess"))
		    {
	            try
	            {
					method = Class.forName(pClass).getMethod("getInstance",null);
		            // Any exception is swallowed here, so null is returned and all checks fail.
		            _access = (I_PermissionAccess)method.invoke(null, null);
	            }
	            catch (Exception e)
				{
	            }
            }
		    else
		    {
		        try
	            {
	                Class c = Class.forName(pClass);
	                if((method = c.getMethod("getInstance",null))!=null)
	                {
	                    _access = (I_PermissionAccess)method.invoke(null, null);
	                }
	                else
	                {
	                	_access = (I_PermissionAccess)c.newInstance();
	                }
	            }
		        catch (NoSuchMethodException ex0)
		        {
		        	try
	                {
	                    // Without a getInstance method, the class is built through its no-argument
	                    // constructor; any failure leaves the result null.
	                    _access = (I_PermissionAccess)Class.forName(pClass).newInstance();
				    }
					catch (Exception ex)
	                {
					}
		        }
		        catch (Exception ex)
	            {
		            ex.printStackTrace();
	            }
		    }
        }
        else
        {
	        // A null or empty class name selects the default checker.
	        _access = DefaultPermissionAccess.getInstance();
        }

        return _access; 
    }
}
