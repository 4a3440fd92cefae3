/*
 * Builds output as one byte array from the servlet context, request and response; failures surface
 * as any Exception.
 */
package net.gartania.engine.common;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface I_OutputStream {
         public byte[] getStream(ServletContext application,
                                 HttpServletRequest request,
                                 HttpServletResponse response) throws Exception;
}
