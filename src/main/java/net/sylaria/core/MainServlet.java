/*
 * Acts as the web application's front controller: init loads the screen and action maps from
 * WEB-INF, optionally synchronizes table fields, and starts the shared Scheduler, which destroy
 * stops. GET requests ending in ".show" are handed to TemplateEngine to stream file, blob or
 * binary content. Other GETs and all POSTs go through doProcess, which takes the last URI segment
 * as a request ID. A ".view" ID names a screen, while a ".pfm" ID runs a mapped Action whose
 * returned string is redirected, used as a JSP, or looked up as a screen. On a lookup miss, the
 * map file is reloaded once and the lookup retried.
 */
package net.sylaria.core;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.gartania.engine.TemplateEngine;
import net.gartania.engine.cache.ObjectCache;
import net.zalrovia.common.SynchronizeTableField;
import net.sylaria.common.Scheduler;

public class MainServlet extends HttpServlet {

	/**
	 * Applied only to POST request bodies in doPost; GET requests never set a character encoding.
	 */
	private static String contentEncoding = "gbk";
	private static final long serialVersionUID = 1L;

	private ScreenManager screenManager = null;

	private ActionManager actionManager = null;
	
	private Scheduler scheduler = null;

	public MainServlet() {
		super();
	}

	public void init() throws ServletException {

		URL url1 = null, url2 = null;

		try {
			// 初始化对象缓存
			ObjectCache.getInstance();

			screenManager = new ScreenManager();

			actionManager = new ActionManager();

			// getResource returns null when the file is absent, so the matching manager is simply
			// left uninitialized.
			url1 = getServletContext().getResource("/WEB-INF/screenmap.xml");
			url2 = getServletContext().getResource("/WEB-INF/actionmap.xml");

			if (url1 != null)
				screenManager.init(url1.toString());

			if (url2 != null)
				actionManager.init(url2.toString());
			// Only a case-insensitive "true" runs doSynchronize; null or any other value calls
			// doWithFiles(false) and nothing else.
			String isSynTableField = this.getInitParameter("SynTableField");
			SynchronizeTableField fSyn = new SynchronizeTableField(
					this.getServletContext().getRealPath("/WEB-INF/"));
			if (isSynTableField != null
					&& isSynTableField.equalsIgnoreCase("true")) {
				fSyn.doWithFiles(true);
				fSyn.doSynchronize();
			} else {
				fSyn.doWithFiles(false);
			}
			
			// Kept in a field so destroy can stop the same instance.
			scheduler = Scheduler.getInstance(this.getServletContext());
			scheduler.init();

			
		} catch (Exception ex) {
			// Any init failure is logged and swallowed, so the servlet still starts with every
			// later init step skipped.
			ex.printStackTrace();
			System.out.println("配置文件读取初始化失败");
		}

	}

	/**
	 * 处理GET请求
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		String requestID = this.getRequestID(request.getRequestURI());
		// A ".show" ID never reaches doProcess; an unrecognized ".show" name returns with an empty
		// response.
		if (requestID.endsWith(".show")) {
			if (requestID.equalsIgnoreCase("showfilecontent.show")) {
				showFileContent(request, response);
			}else if (requestID.equalsIgnoreCase("showblofield.show")) {
				showBlobField(request, response);
			}else if (requestID.equalsIgnoreCase("showbinarycontent.show")) {
				showBinaryContent(request, response);
			}
			return;
		}
		response.setContentType("text/html; charset=GBK");
		try {
			// Exceptions from doProcess on GET are discarded without logging.
			doProcess(request, response);
		} catch (Exception e) {
		}
	}

	private void showBinaryContent(HttpServletRequest request,
			HttpServletResponse response) {
		TemplateEngine tEngine = TemplateEngine.getInstance();
		tEngine.showBinaryContent(getServletContext(), request, response);

	}

	private void showBlobField(HttpServletRequest request,
			HttpServletResponse response) {
		TemplateEngine tEngine = TemplateEngine.getInstance();
		tEngine.showBlobContent(getServletContext(), request, response);
	}

	private void showFileContent(HttpServletRequest request,
			HttpServletResponse response) {
		TemplateEngine tEngine = TemplateEngine.getInstance();
		tEngine.showFileContent(getServletContext(), request, response);
	}

	/**
	 * 处理POST请求
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		response.setContentType("text/html; charset=GBK");
		try {
			// The encoding must be set before any request parameter is read, which is why it
			// precedes doProcess.
			request.setCharacterEncoding(contentEncoding);
			doProcess(request, response);
		} catch (Exception ex) {
			request.setAttribute("exception", ex);
		}
	}

	/**
	 * 根据请求ID执行Action或转到相应页面
	 */
	public void doProcess(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		String requestID = this.getRequestID(request.getRequestURI());
		// Creates a session if none exists yet, before any Action or page uses it.
		request.getSession();

		// An ID with neither suffix leaves nextScreen empty, so the screen map is queried with "".
		String nextScreen = "", target = null, param = "";

		if (requestID.endsWith(".view")) {
			nextScreen = requestID;
		} else if (requestID.endsWith(".pfm")) { // 执行业务
			Action action = actionManager.getAction(requestID);
			// On a miss, the action map is reloaded with the extra true argument, and the lookup
			// is retried once.
			if (action == null) {
				actionManager.init(getServletContext().getResource(
						"/WEB-INF/actionmap.xml").toString(), true);
				action = actionManager.getAction(requestID);
			}
			String next = "";
			if (action != null) {
				try {
					next = action.doPerform(getServletContext(), request,
							response);
					// A null result gets no-cache headers and a plain message; if getWriter was
					// already used, getOutputStream throws IllegalStateException, so the writer is
					// tried next.
					if (next == null) {
						response.setHeader("Pragma", "no-cache");
						response.setHeader("Expires", "0");
						response.setHeader("CacheControl", "max-age=0");
						response.setHeader("Cache-Control", "no-store");
						try {
							ServletOutputStream stream = response
									.getOutputStream();
							stream.println("<html>");
							stream.println("action: " + action.getName()
									+ "， the next view page is NULL.");
							stream.println("<html>");

						} catch (java.lang.IllegalStateException error1) {
							try {
								PrintWriter out = response.getWriter();
								out.println("<html>");
								out.println("action: " + action.getName()
										+ "， the next view page is NULL.");
								out.println("<html>");
							} catch (java.lang.IllegalStateException ex) {

							}
						}
						return;
					}
				} catch (Exception ex) {
					// After a failure, next stays "", so processing continues to a screen lookup
					// with an empty name.
					ex.printStackTrace();
				}

			}

			// Any occurrence of ".pfm" counts, not just a suffix.
			if (next.indexOf(".pfm") != -1) { // 含有PFM，做转向
				response.sendRedirect(next);
			} else {
				nextScreen = next;
				// A JSP path is used as the target directly, bypassing the screen map.
				if (nextScreen.endsWith(".jsp"))
					target = nextScreen;
			}

		}

		// The query string is split off before lookup: "list.view?id=3" looks up "list.view" and
		// keeps "?id=3".
		int qIndex = nextScreen.indexOf("?");
		if (qIndex != -1) {
			param = nextScreen.substring(qIndex);
			nextScreen = nextScreen.substring(0, qIndex);
		}

		if (target == null)
			target = screenManager.getScreen(nextScreen);

		if (target == null) {
			screenManager.init(getServletContext().getResource(
					"/WEB-INF/screenmap.xml").toString());
			target = screenManager.getScreen(nextScreen);
		}

		if (target != null) {

			// If the mapped target already has a query, e.g. "a.jsp?x=1", then "?id=3" becomes
			// "&id=3", giving "a.jsp?x=1&id=3".
			if (param.length() > 0 && target.indexOf('?') != -1) param = "&" + param.substring(1);
			target += param;
			request.getRequestDispatcher(target).forward(request, response);

		} else {
			// With no target found, the resolved values are written out as diagnostic text.
			OutputString(response, " RequestID = " + requestID
					+ "<br>NextScreen=" + nextScreen + "<br>Target = " + target
					+ "<br>Param=" + param);
		}

	}

	/**
	 * Tries the byte stream first, then falls back to the writer if the stream fails.
	 */
	private void OutputString(HttpServletResponse response, String content) {
		try {
			ServletOutputStream stream = response.getOutputStream();
			stream.println(content);
		} catch (Exception error1) {
			try {
				PrintWriter out1 = response.getWriter();
				out1.println(content);
			} catch (Exception ex) {

			}
		}
	}

	/**
	 * 获取要执行的action
	 * 
	 * @param pathInfo 请求的路径
	 * @return requestID
	 */
	private String getRequestID(String pathInfo) {
		String requestID = null;

		// A null path yields the default login page, and a path with no dot yields "browsedir".
		// Otherwise the ID is the text after the final slash, e.g. "/app/user/list.view" gives
		// "list.view".
		if (pathInfo == null) {
			requestID = ActionManager.DEFAULT_LOGIN_PAGE;
		} else {
			int lastPointIndex = pathInfo.lastIndexOf(".");
			if (lastPointIndex == -1)
				requestID = "browsedir";
			else {
				int lastSplashIndex = pathInfo.lastIndexOf("/");
				requestID = pathInfo.substring(lastSplashIndex + 1);
			}
		}
		return requestID;
	}

	/**
	 * 当去Servlet结束后，必须执行该方法回收资源
	 */
	public void destroy() {
		// The scheduler stays null if init failed before creating it.
		if(scheduler != null)
			scheduler.destroy();
	}
	
}
