/*
 * Looks up a display name for the info GUID given in the request's "guid" parameter by reading the
 * info_dn column through the JDBC connection stored in the request attribute "connection_save".
 * The result is cached as a request attribute keyed by the GUID, so later lookups of the same GUID
 * in the same request skip the query. setParameter must run before doView, because doView reads
 * the stored request.
 */
package net.gartania.engine.app;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.gartania.engine.common.I_Component;
import net.gartania.engine.common.I_ExecObject;
import net.sylaria.common.ConnectionManager;
import net.sylaria.util.StringTools;

public  class GetItemName implements I_ExecObject {
        HttpServletRequest request = null;
        public void setParameter(ServletContext application,HttpServletRequest request,
                HttpServletResponse response)
        {
            this.request = request;
        }
        public String doView() throws Exception
        {
            String infoguid=request.getParameter("guid");
            String infoname="";
            Connection conn=(Connection)request.getAttribute("connection_save");
            PreparedStatement stmt = null;
            ResultSet rs = null;
                    String sql = "";
            // A missing parameter is replaced with a fixed placeholder key, so the attribute
            // lookup and the query parameter are never null.
            if(infoguid==null){
                infoguid="--guid--";
            }
            // Returns a value cached by an earlier call in the same request, which may be an empty
            // string.
            if(request.getAttribute(infoguid)!=null){
                return (String)request.getAttribute(infoguid);
            }
                        try {
                            // ROWNUM<2 is Oracle syntax that limits the result to at most one row.
                            sql =new StringBuffer().append("SELECT t.info_dn FROM t_info_nds_service_info t") 
                                                  .append(" WHERE t.Info_Guid=? ")
                                                  .append(" AND ROWNUM<2 ").toString();
                            stmt = conn.prepareStatement(sql);
                            stmt.setString(1, infoguid);
                            rs = stmt.executeQuery();
                             if(rs.next()){
                                 int begPos=-1;
                                 int endPos=-1;
                                 infoname=rs.getString("info_dn");
                                // Keeps the text between the first '=' and the next ',' after it,
                                // so "cn=Sales,o=Corp" becomes "Sales". If there is no '=' or no
                                // later ',', the whole stored value is kept.
                                if(infoname!=null && !infoname.trim().equals("")){
                                    begPos=infoname.indexOf("=");
                                    if(begPos!=-1){ endPos=infoname.indexOf(",",begPos);}
                                    if(begPos!=-1 && endPos!=-1 && endPos>begPos){
                                        infoname=infoname.substring(begPos+1,endPos);
                                    }
                                }
                            }
                        }
                        catch (Exception ex) {
                            throw ex;
                        }
                        finally {
                            // Only the statement is closed here; the connection came from the
                            // request attribute.
                            ConnectionManager.close(stmt);
                        }
                        // An empty name from a GUID with no matching row is cached too, so it is
                        // not queried again in this request.
                        if(request.getAttribute(infoguid)==null){
                            request.setAttribute(infoguid,infoname);
                        }
                        return StringTools.ifNull(infoname);
        }
        /**
         * Returns no component, and doPost does nothing; this object only produces a value through
         * doView.
         */
        public I_Component getComponent()
        {
            return null;
        }
        public void doPost() throws Exception
        {
                //do nothing
        }
    }
