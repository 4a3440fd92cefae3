/*
 * Template parser contract configured with a query string, a parameter map and a JDBC connection,
 * and initialised from servlet objects with a reinit code. generateHTML returns processed HTML as
 * a String, while showHTML writes it to an OutputStream in a given encoding; getTemplatePara
 * exposes the template parameters.
 */
package net.gartania.engine.common;

import java.io.OutputStream;
import java.sql.Connection;
import java.util.HashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface I_Parser {
         /**
          * Two pairs of int codes, each valued 0 and 1; the OUTPUT pair matches the int that
          * getOutputType returns and the CALL_METHOD pair matches the int reInit argument of init.
          */
         public final static int OUTPUT_STRING = 0;
         public final static int OUTPUT_FULL = 1;
         public final static int CALL_METHOD_NORMAL = 0;
         public final static int CALL_METHOD_REINIT = 1;

         public void setQueryString(String queryString) ;

         public void setParameter(HashMap parameterValues) ;

         public String generateHTML(String htmlString) ;

         public void showHTML(OutputStream out,
                              String htmlString,
                              String encoding) throws Exception;

         public void setConnection(Connection conn);

         public boolean isNeedConnection();

         public I_TemplatePara getTemplatePara();

         public void init(ServletContext application, HttpServletRequest request,
                          HttpServletResponse response,int reInit) throws Exception;
         public int getOutputType();

}
