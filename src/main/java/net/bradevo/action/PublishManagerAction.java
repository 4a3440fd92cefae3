/*
 * Dispatches publishing-administration requests, chosen by the action's name, to handlers for
 * resource columns, website definitions and per-site toolkit items. perform opens a pooled
 * connection inside each matched branch and passes it to a private handler. Each handler binds
 * that connection to the PublishManager or ResourceManager singleton, copies request parameters
 * into a bean and calls the manager. It then stores the result, or a message plus back_url, as
 * request attributes. The returned string names the view to render. Handlers catch and print their
 * own exceptions, so a failure usually still yields the handler's default view.
 */
package net.bradevo.action;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.bradevo.eo.ColumnManager;
import net.bradevo.eo.ToolkitDefineBean;
import net.bradevo.eo.WebSiteDefineBean;
import net.bradevo.manager.PublishManager;
import net.zalrovia.eo.Resource;
import net.zalrovia.manager.ResourceManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.common.PageObjectBean;
import net.sylaria.core.Action;
import net.sylaria.util.StringTools;

public class PublishManagerAction extends Action {

	/**
	 * Status code returned by the most recent manager write in this action object. Success is 2
	 * for modifyColumn and 1 for every other write, so each handler compares it against its own
	 * value. It is an instance field rather than a local, so its value outlives a single call.
	 */
	public int stateCode = 0;
	/**
	 * Set only by operationColumn from the "status" parameter. Boolean.valueOf gives true only for
	 * "true" in any letter case, so a missing or other value selects the add path.
	 */
	private boolean isModify;

	/**
	 * Compares getName() case-insensitively against the known .pfm names, so "WebSiteDefine.pfm"
	 * used as a back_url still reaches the webSiteDefine.pfm branch. An unmatched name, or an
	 * exception thrown before a handler assigns next, makes the method return null. Exceptions are
	 * printed rather than rethrown.
	 */
	public String perform(ServletContext application, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String next = null;
		String actionName = getName();

		HttpSession session = request.getSession();
		Operator opt = (Operator) session.getAttribute("user_Info");

		Connection c_conn = null;
		try {
			if (actionName.equalsIgnoreCase("PublishManager.pfm")) {
				c_conn = ConnectionManager.getInstance().getConnection();
				next = columnDefine(c_conn, request);
			} else if (actionName.equalsIgnoreCase("ShowColumn.pfm")) {
				// 显示一条栏目属性
				c_conn = ConnectionManager.getInstance().getConnection();
				next = showColumnValues(c_conn, request);
			} else if (actionName.equalsIgnoreCase("OperationColumn.pfm")) {
				// 栏目属性的具体操作（添加、修改）
				c_conn = ConnectionManager.getInstance().getConnection();
				next = operationColumn(c_conn, request);
			} else if (actionName.equalsIgnoreCase("webSiteDefine.pfm")) {
				// 网站定义
				c_conn = ConnectionManager.getInstance().getConnection();
				next = webSiteDefine(c_conn, request);
			} else if (actionName.equalsIgnoreCase("ShowWebSite.pfm")) {
				// 显示某个网站的属性
				c_conn = ConnectionManager.getInstance().getConnection();
				next = showWebSite(c_conn, request);
			} else if (actionName.equalsIgnoreCase("AddWebSite.pfm")) {
				// 添加新的站点
				c_conn = ConnectionManager.getInstance().getConnection();
				next = addWebSite(c_conn, request);
			} else if (actionName.equalsIgnoreCase("AddSite.pfm")) {
				// 添加新的站点
				c_conn = ConnectionManager.getInstance().getConnection();
				next = addSite(c_conn, request);
			} else if (actionName.equalsIgnoreCase("ModifyWebSite.pfm")) {
				// 修改某个网站的属性
				c_conn = ConnectionManager.getInstance().getConnection();
				next = modifyWebSite(c_conn, request);
			} else if (actionName.equalsIgnoreCase("DeleteSite.pfm")) {
				// 删除某个网站的属性
				c_conn = ConnectionManager.getInstance().getConnection();
				next = delSite(c_conn, request);
			} else if (actionName.equalsIgnoreCase("ShowToolKitList.pfm")) {
				// 显示某个网站的工具项
				next = "ShowToolkitList.view";
				// next is assigned before the connection is requested. If getConnection or paging
				// throws, the list view is still returned, without a toolKitPage attribute.
				c_conn = ConnectionManager.getInstance().getConnection();
				String strPageNum = request.getParameter("pageNumber");
				String siteId = request.getParameter("siteId");

				PageObjectBean pob = this.getToolKitPage(c_conn, request, strPageNum, siteId);
				request.setAttribute("toolKitPage", pob);
			} else if (actionName.equalsIgnoreCase("ToolKitDefine.pfm")) {
				// 工具项定义
				c_conn = ConnectionManager.getInstance().getConnection();
				next = toolkitDefine(c_conn, request);
			} else if (actionName.equalsIgnoreCase("AddWebToolKit.pfm")) {
				// 添加新的网站的工具项
				c_conn = ConnectionManager.getInstance().getConnection();
				next = addWebToolkitList(c_conn, request);
			} else if (actionName.equalsIgnoreCase("AddToolKit.pfm")) {
				// 添加新的网站的工具项
				c_conn = ConnectionManager.getInstance().getConnection();
				next = addToolkitList(c_conn, request);
			} else if (actionName.equalsIgnoreCase("QueryToolKit.pfm")) {
				// 获取某个工具项
				c_conn = ConnectionManager.getInstance().getConnection();
				next = queryToolkit(c_conn, request);
			} else if (actionName.equalsIgnoreCase("ModifyToolKit.pfm")) {
				// 修改某个工具项
				c_conn = ConnectionManager.getInstance().getConnection();
				next = modifyToolkitList(c_conn, request);
			} else if (actionName.equalsIgnoreCase("DeleteToolKit.pfm")) {
				// 删除某个工具项
				c_conn = ConnectionManager.getInstance().getConnection();
				next = delToolkitList(c_conn, request);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// Runs on every path, so the connection a branch opened is released even when its
			// handler swallowed an exception.
			ConnectionManager.close(c_conn);
		}
		return next;
	}

	/** 资源栏目定义 */
	private String columnDefine(Connection conn, HttpServletRequest request) {
		// Builds a JavaScript array literal of tree nodes, each as [id,"parentId","name"], and
		// stores it as orgTree. It also stores the distinct parent ids as check. The root node
		// [0,-1,"资源列表"] comes first. Nodes follow the TreeMap's key order.
		String next = "ColumnDefine.view";
		StringBuffer bufOrgJsTree = new StringBuffer();
		String check = "";
		try {
			bufOrgJsTree.append("[");
			bufOrgJsTree.append("0,");
			bufOrgJsTree.append("-1,");
			bufOrgJsTree.append("\"资源列表\"");
			bufOrgJsTree.append("]");
			ResourceManager rm = ResourceManager.getInstance();
			rm.setConnection(conn);
			// 获得所有栏目资源
			TreeMap tp = rm.getAllResource();
			if (tp != null && tp.size() > 0) {
				Set set = tp.keySet();
				Iterator it = set.iterator();
				while (it.hasNext()) {
					// Always true, because the root node was appended first. Every resource node
					// is therefore preceded by a comma.
					if (bufOrgJsTree.length() > 0) {
						bufOrgJsTree.append(",");
					}
					bufOrgJsTree.append("[");
					Resource rc = (Resource) tp.get(it.next());

					// 记录父结点
					if (check.equals("")) {
						// check is a comma-delimited list such as ",3,5,". Searching for ",5,"
						// tests membership without matching 15 or 51. Example: parent ids 3, 5, 3
						// give ",3," then ",3,5,", and the second 3 is skipped.
						check = new StringBuffer(",").append(rc.getParentId()).append(",").toString();
					} else if (check.indexOf(new StringBuffer(",").append(rc.getParentId()).append(",").toString()) == -1) {
						check = new StringBuffer(check).append(rc.getParentId()).append(",").toString();
					}
					bufOrgJsTree.append(new StringBuffer(String.valueOf(rc.getId())).append(",").toString()); // int
					// A node hangs under its parent only when its hierarchy length exceeds 3 and
					// the parent's hierarchy key exists in the map. Otherwise it is attached to
					// the root as "0", so no node refers to a parent missing from the tree.
					// Example: a resource with parent id 5 whose parent hierarchy key is absent is
					// emitted as [id,"0","name"].
					if (rc.getHierarchyLen() > 3 && tp.containsKey(rc.getParentHierarchy())) {
						bufOrgJsTree.append(new StringBuffer("\"").append(rc.getParentId()).append("\",").toString());
					} else {
						bufOrgJsTree.append("\"0\",");
					}
					bufOrgJsTree.append(new StringBuffer("\"").append(StringTools.toJavaScript(rc.getName())).append("\"").toString()); // string
					bufOrgJsTree.append("]");
				}
			}
			// Also always true. It wraps the comma-joined nodes in an outer array, e.g.
			// [[0,-1,"资源列表"],[5,"0","A"],[7,"5","B"]].
			if (bufOrgJsTree.length() > 0) {
				bufOrgJsTree.insert(0, "[").append("]");
				request.setAttribute("check", check);
				request.setAttribute("orgTree", bufOrgJsTree.toString());
			}
		} catch (Exception ex) {
			// Stays on the column view with an error message. orgTree and check are not set in
			// this case.
			request.setAttribute("message", "获取资源信息不成功");
			next = "ColumnDefine.view";
			ex.printStackTrace();
		}
		return next;
	}

	/** 查看栏目属性 */
	private String showColumnValues(Connection conn, HttpServletRequest request) {
		// A missing or non-numeric id throws inside the try. The view is then rendered without a
		// columnList attribute.
		String next = "ShowColumn.view";
		ColumnManager coma = new ColumnManager();
		try {
			// 获得栏目值
			PublishManager pm = PublishManager.getInstance();
			pm.setConnection(conn);
			int infoView_id = Integer.parseInt(request.getParameter("id"));
			coma = pm.getColumnValue(infoView_id);
			request.setAttribute("columnList", coma);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return next;
	}

	/** 栏目属性的具体操作 */
	private String operationColumn(Connection conn, HttpServletRequest request) {
		// When status is not "true", the add path runs and its returned view replaces next.
		// Otherwise the column bean is built here and sent to modifyColumn.
		String next = "Message.view";
		isModify = Boolean.valueOf(request.getParameter("status"));
		ColumnManager coma = new ColumnManager();
		try {
			if (!isModify) {
				next = addColumn(conn, request);
			} else {
				coma.setId(Integer.parseInt(request.getParameter("id")));
				coma.setFileName(request.getParameter("FILENAME"));
				coma.setInfoView_id(Integer.parseInt(request.getParameter("INFOVIEW_ID")));
				// An empty PAGENUMBER is stored as 0. Any other text must parse as an int, or the
				// exception ends the handler before anything is written. RECORDNUMBER below
				// follows the same rule.
				if (!request.getParameter("PAGENUMBER").equals("")) {
					coma.setPageNumber(Integer.parseInt(request.getParameter("PAGENUMBER")));
				} else {
					coma.setPageNumber(Integer.parseInt("0"));
				}

				if (!request.getParameter("RECORDNUMBER").equals("")) {
					coma.setRecordNumber(Integer.parseInt(request.getParameter("RECORDNUMBER")));
				} else {
					coma.setRecordNumber(Integer.parseInt("0"));
				}
				coma.setItemTemplateUrl(request.getParameter("itemTemplateUrl"));
				coma.setStylePath(request.getParameter("STYLEPATH"));
				coma.setTimes(request.getParameter("TIMES"));
				// 修改栏目属性
				PublishManager pm = PublishManager.getInstance();
				pm.setConnection(conn);
				stateCode = pm.modifyColumn(coma);
				// modifyColumn signals success with 2, not the 1 used by the other writes.
				if (stateCode == 2) {
					request.setAttribute("message", "修改栏目属性成功");
					// A back link is offered only for a positive id. It carries itemName from the
					// request unchanged, so the column page can show the item's name again. Both
					// outcomes build the same link.
					if (coma.getId() > 0) {
						request.setAttribute("back_url", new StringBuffer("ShowColumn.pfm?id=").append(coma.getId()).append("&itemName=").append(request.getParameter("itemName")).toString());
					}
				} else {
					request.setAttribute("message", "修改栏目属性失败");
					if (coma.getId() > 0) {
						request.setAttribute("back_url", new StringBuffer("ShowColumn.pfm?id=").append(coma.getId()).append("&itemName=").append(request.getParameter("itemName")).toString());
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return next;
	}

	/** 新增栏目属性 */
	private String addColumn(Connection conn, HttpServletRequest request) {
		// Unlike the modify path, text fields pass through StringTools.ifNull before being set.
		// The id and INFOVIEW_ID must parse as ints first, or nothing is written and no message is
		// set.
		String next = "Message.view";
		ColumnManager coma = new ColumnManager();
		try {
			coma.setId(Integer.parseInt(request.getParameter("id")));
			coma.setFileName(StringTools.ifNull(request.getParameter("FILENAME")));
			coma.setInfoView_id(Integer.parseInt(request.getParameter("INFOVIEW_ID").toString()));
			if (!request.getParameter("PAGENUMBER").equals("")) {
				coma.setPageNumber(Integer.parseInt(request.getParameter("PAGENUMBER")));
			} else {
				coma.setPageNumber(Integer.parseInt("0"));
			}
			if (!request.getParameter("RECORDNUMBER").equals("")) {
				coma.setRecordNumber(Integer.parseInt(request.getParameter("RECORDNUMBER")));
			} else {
				coma.setRecordNumber(Integer.parseInt("0"));
			}
			coma.setItemTemplateUrl(StringTools.ifNull(request.getParameter("itemTemplateUrl")));
			coma.setStylePath(StringTools.ifNull(request.getParameter("STYLEPATH")));
			coma.setTimes(StringTools.ifNull(request.getParameter("TIMES")));

			// 新增栏目属性
			PublishManager pm = PublishManager.getInstance();
			pm.setConnection(conn);
			stateCode = pm.addRecords(coma);
			// addRecords reports success as 1. Either way the back link returns to ShowColumn for
			// the submitted id when that id is positive.
			if (stateCode == 1) {
				request.setAttribute("message", "新增栏目属性成功");
				if (coma.getId() > 0) {
					request.setAttribute("back_url", new StringBuffer("ShowColumn.pfm?id=").append(coma.getId()).toString());
				}
			} else {
				request.setAttribute("message", "新增栏目属性失败");
				if (coma.getId() > 0) {
					request.setAttribute("back_url", new StringBuffer("ShowColumn.pfm?id=").append(coma.getId()).toString());
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return next;
	}

	/** 查看某个站点的属性 */
	private String showWebSite(Connection conn, HttpServletRequest request) {
		// Loads one site by the numeric siteId for the modify form. A bad siteId leaves
		// oneSiteList unset but still returns the form view.
		String next = "ModifySite.view";
		PublishManager pm = null;
		WebSiteDefineBean wsdBean = new WebSiteDefineBean();
		try {
			pm = PublishManager.getInstance();
			pm.setConnection(conn);
			int site_id = Integer.parseInt(request.getParameter("siteId"));
			wsdBean = pm.getWebSite(site_id);
			request.setAttribute("oneSiteList", wsdBean);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return next;
	}

	/** 加载所有网站 */
	private String webSiteDefine(Connection conn, HttpServletRequest request) {
		// Places the full site list from getSiteDefineValue into allSiteList for the list view. On
		// failure the view gets no list.
		String next = "ShowSiteList.view";
		PublishManager pm = null;
		ArrayList list = new ArrayList();
		try {
			pm = PublishManager.getInstance();
			pm.setConnection(conn);
			list = pm.getSiteDefineValue();
			request.setAttribute("allSiteList", list);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return next;
	}

	/** 跳转到添加页面 */
	private String addWebSite(Connection conn, HttpServletRequest request) {
		// Returns the add-site form view directly, with no database call.
		return "AddSite.view";
	}

	/** 添加新的网站 */
	private String addSite(Connection conn, HttpServletRequest request) {
		// Copies the FTP and home-page fields from the form into a new bean, then inserts it with
		// addSiteDefine.
		String next = "Message.view";
		PublishManager pm = null;
		WebSiteDefineBean wsdBean = new WebSiteDefineBean();
		try {
			wsdBean.setFtpName(request.getParameter("ftpName"));
			wsdBean.setFtpAddress(request.getParameter("ftpAddress"));
			wsdBean.setFtpType(request.getParameter("ftpType"));
			wsdBean.setFtpPath(request.getParameter("ftpPath"));
			wsdBean.setFtpUser(request.getParameter("ftpUser"));
			wsdBean.setFtpPWD(request.getParameter("ftpPWD"));
			wsdBean.setHomePageTemplate(request.getParameter("homepageTemplate"));
			wsdBean.setHomePageFileName(request.getParameter("htmlfile"));
			wsdBean.setHomePageImagePath(request.getParameter("imagePath"));

			// timeIssue and autoIssue act as checkboxes. Their presence maps to 1 and their
			// absence to 0, whatever value was sent.
			if (request.getParameter("timeIssue") != null) {
				wsdBean.setTimeIssue(Integer.parseInt("1"));
			} else {
				wsdBean.setTimeIssue(Integer.parseInt("0"));
			}
			if (request.getParameter("autoIssue") != null) {
				wsdBean.setAutoIssue(Integer.parseInt("1"));
			} else {
				wsdBean.setAutoIssue(Integer.parseInt("0"));
			}
			// The gap fields are set only when StringTools.isInteger accepts the text. Otherwise
			// the bean keeps its own default.
			if (StringTools.isInteger(request.getParameter("houreGap"))) {
				wsdBean.setHoureGap(Integer.parseInt(request.getParameter("houreGap")));
			}
			if (StringTools.isInteger(request.getParameter("minuteGap"))) {
				wsdBean.setMinuteGap(Integer.parseInt(request.getParameter("minuteGap")));
			}
			pm = PublishManager.getInstance();
			pm.setConnection(conn);
			stateCode = pm.addSiteDefine(wsdBean);
			// Both outcomes link back to the site list. That link reaches the webSiteDefine.pfm
			// branch through perform's case-insensitive match.
			if (stateCode == 1) {
				request.setAttribute("message", "新增站点成功");
				request.setAttribute("back_url", "WebSiteDefine.pfm");
			} else {
				request.setAttribute("message", "新增站点失败");
				request.setAttribute("back_url", "WebSiteDefine.pfm");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return next;
	}

	/** 修改某个网站的属性 */
	private String modifyWebSite(Connection conn, HttpServletRequest request) {
		// siteId is parsed first, so a non-numeric id aborts before any field is copied. The
		// remaining fields follow the same rules as addSite.
		String next = "Message.view";
		PublishManager pm = null;
		WebSiteDefineBean wsdBean = new WebSiteDefineBean();
		try {
			wsdBean.setId(Integer.parseInt(request.getParameter("siteId")));
			wsdBean.setFtpName(request.getParameter("ftpName"));
			wsdBean.setFtpAddress(request.getParameter("ftpAddress"));
			wsdBean.setFtpType(request.getParameter("ftpType"));
			wsdBean.setFtpPath(request.getParameter("ftpPath"));
			wsdBean.setFtpUser(request.getParameter("ftpUser"));
			wsdBean.setFtpPWD(request.getParameter("ftpPWD"));
			wsdBean.setHomePageTemplate(request.getParameter("homepageTemplate"));
			wsdBean.setHomePageFileName(request.getParameter("htmlfile"));
			wsdBean.setHomePageImagePath(request.getParameter("imagePath"));
			if (request.getParameter("timeIssue") != null) {
				wsdBean.setTimeIssue(Integer.parseInt("1"));
			} else {
				wsdBean.setTimeIssue(Integer.parseInt("0"));
			}
			if (request.getParameter("autoIssue") != null) {
				wsdBean.setAutoIssue(Integer.parseInt("1"));
			} else {
				wsdBean.setAutoIssue(Integer.parseInt("0"));
			}
			if (StringTools.isInteger(request.getParameter("houreGap"))) {
				wsdBean.setHoureGap(Integer.parseInt(request.getParameter("houreGap")));
			}
			if (StringTools.isInteger(request.getParameter("minuteGap"))) {
				wsdBean.setMinuteGap(Integer.parseInt(request.getParameter("minuteGap")));
			}
			pm = PublishManager.getInstance();
			pm.setConnection(conn);
			stateCode = pm.modifySiteDefine(wsdBean);
			// On success the back link always points to the site's page. On failure it does so
			// only when the parsed id is positive.
			if (stateCode == 1) {
				request.setAttribute("message", "修改站点成功");
				request.setAttribute("back_url", new StringBuffer("ShowWebSite.pfm?siteId=").append(wsdBean.getId()).toString());
			} else {
				request.setAttribute("message", "修改站点失败");
				if (wsdBean.getId() > 0) {
					request.setAttribute("back_url", new StringBuffer("ShowWebSite.pfm?siteId=").append(wsdBean.getId()).toString());
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return next;
	}

	/** 删除某个网站的属性 */
	private String delSite(Connection conn, HttpServletRequest request) {
		// The siteId text is handed to delSite without being parsed here. Both outcomes return to
		// the site list.
		String next = "Message.view";
		try {
			String site_Id = request.getParameter("siteId");
			PublishManager pm = PublishManager.getInstance();
			pm.setConnection(conn);
			stateCode = pm.delSite(site_Id);
			if (stateCode == 1) {
				request.setAttribute("message", "删除站点成功");
				request.setAttribute("back_url", "WebSiteDefine.pfm");
			} else {
				request.setAttribute("message", "删除站点失败");
				request.setAttribute("back_url", "WebSiteDefine.pfm");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return next;
	}

	/** 分页获取某个站点的工具项 */
	private PageObjectBean getToolKitPage(Connection conn, HttpServletRequest request, String pageNumber, String siteId) {
		// Page defaults to 1 and site id to 0. Both parses share one try, so a failure also skips
		// every later parse. Example: pageNumber "x" with siteId "4" gives page 1 and site 0,
		// because siteId is never parsed. An empty or null value keeps that value's default.
		PublishManager pm = PublishManager.getInstance();
		pm.setConnection(conn);
		int currentPage = 1;
		int Id = 0;
		try {
			if ((pageNumber != null) && !"".equals(pageNumber)) {
				currentPage = Integer.parseInt(pageNumber, 10);
			}
			if ((siteId != null) && !"".equals(siteId)) {
				Id = Integer.parseInt(siteId);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return pm.getToolKitPage(currentPage, Id);
	}

	/** 工具项定义 */
	private String toolkitDefine(Connection conn, HttpServletRequest request) {
		// Builds a one-level tree: the root [0,-1,"站点列表"] followed by one node [id,0,"ftpName"]
		// per site. The parent here is the unquoted number 0, not the string "0" used by
		// columnDefine.
		String next = "ToolKitDefine.view";
		StringBuffer bufOrgJsTree = new StringBuffer();
		String check = "";
		try {
			bufOrgJsTree.append("[");
			bufOrgJsTree.append("0,");
			bufOrgJsTree.append("-1,");
			bufOrgJsTree.append("\"站点列表\"");
			bufOrgJsTree.append("]");
			PublishManager pm = PublishManager.getInstance();
			pm.setConnection(conn);
			// 获得所有站点
			TreeMap tp = pm.getAllSiteName();
			if (tp != null && tp.size() > 0) {
				Set set = tp.keySet();
				Iterator it = set.iterator();
				while (it.hasNext()) {
					if (bufOrgJsTree.length() > 0) {
						bufOrgJsTree.append(",");
					}
					bufOrgJsTree.append("[");
					WebSiteDefineBean wd = (WebSiteDefineBean) tp.get(it.next());

					// 记录站点结点
					if (check.equals("")) {
						// check records ",id,0," for each site. Example: sites 2 and 9 give
						// ",2,0," and then ",2,0,9,0,".
						check = new StringBuffer(",").append(wd.getId()).append(",0,").toString();
					} else if (check.indexOf(new StringBuffer(",").append(wd.getId()).append(",").toString()) == -1) {
						check = new StringBuffer(check).append(wd.getId()).append(",0,").toString();
					}
					bufOrgJsTree.append(new StringBuffer(String.valueOf(wd.getId())).append(",0,").toString()); // int
					bufOrgJsTree.append(new StringBuffer("\"").append(StringTools.toJavaScript(wd.getFtpName())).append("\"").toString()); // string
					bufOrgJsTree.append("]");
				}
			}
			if (bufOrgJsTree.length() > 0) {
				bufOrgJsTree.insert(0, "[").append("]");
				request.setAttribute("check", check);
				request.setAttribute("orgTree", bufOrgJsTree.toString());
			}
		} catch (Exception ex) {
			request.setAttribute("message", "获取资源信息不成功");
			// Unlike columnDefine, a failure here switches to the message view.
			next = "Message.view";
			ex.printStackTrace();
		}
		return next;
	}

	/** 跳转到添加页面 */
	private String addWebToolkitList(Connection conn, HttpServletRequest request) {
		// Renders every site as an HTML option, with the id as value and ftpName as text. The
		// string is stored as allSiteName for the add form's site selector.
		String next = "AddToolKit.view";
		PublishManager pm = null;
		ArrayList list = new ArrayList();
		StringBuffer sb = new StringBuffer();
		try {
			pm = PublishManager.getInstance();
			pm.setConnection(conn);
			list = pm.getSiteDefineValue();
			WebSiteDefineBean wsdBean = null;
			for (int i = 0; i < list.size(); i++) {
				wsdBean = (WebSiteDefineBean) list.get(i);
				sb.append("<option value=\"").append(wsdBean.getId()).append("\">").append(wsdBean.getFtpName()).append("</option>");
			}
			request.setAttribute("allSiteName", sb.toString());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return next;
	}

	/** 添加新的工具项 */
	private String addToolkitList(Connection conn, HttpServletRequest request) {
		// belongsSite must parse as an int before any manager call. If it does not, nothing is
		// written and no message is set.
		String next = "Message.view";
		ToolkitDefineBean tdBean = new ToolkitDefineBean();
		try {
			tdBean.setToolKitName(request.getParameter("toolKitName"));
			tdBean.setSiteId(Integer.parseInt(request.getParameter("belongsSite")));
			tdBean.setQueryURL(request.getParameter("queryURL"));
			tdBean.setCondition(request.getParameter("condition"));

			PublishManager pm = PublishManager.getInstance();
			pm.setConnection(conn);
			stateCode = pm.isToolKitName(request.getParameter("toolKitName"));
			// stateCode is taken from addToolKit, and 1 means success. Both outcomes link back to
			// the toolkit list of the chosen site.
			stateCode = pm.addToolKit(tdBean);
			if (stateCode == 1) {
				request.setAttribute("message", "新增工具箱成功");
				request.setAttribute("back_url", new StringBuffer("ShowToolKitList.pfm?siteId=").append(tdBean.getSiteId()).toString());
			} else {
				request.setAttribute("message", "新增工具箱失败");
				request.setAttribute("back_url", new StringBuffer("ShowToolKitList.pfm?siteId=").append(tdBean.getSiteId()).toString());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return next;
	}

	/** 获取某个工具项 */
	private String queryToolkit(Connection conn, HttpServletRequest request) {
		// Loads the toolkit by its numeric Id. It then rebuilds the site options, marking the one
		// whose id equals the toolkit's siteId as selected, so the form opens on the current site.
		String next = "ModifyToolKit.view";
		ToolkitDefineBean tdBean = new ToolkitDefineBean();
		ArrayList list = new ArrayList();
		StringBuffer sb = new StringBuffer();
		try {
			PublishManager pm = PublishManager.getInstance();
			pm.setConnection(conn);
			int toolkit_Id = Integer.parseInt(request.getParameter("Id"));
			tdBean = pm.getToolKit(toolkit_Id);
			request.setAttribute("OneToolKit", tdBean);

			list = pm.getSiteDefineValue();
			for (int i = 0; i < list.size(); i++) {
				WebSiteDefineBean wsdBean = (WebSiteDefineBean) list.get(i);
				// Option values are written without quotes, e.g. <option value=4 selected>, unlike
				// the quoted values built in addWebToolkitList.
				sb.append(new StringBuffer("<option value=").append(wsdBean.getId()).toString());
				if (tdBean.getSiteId() == wsdBean.getId()) {
					sb.append(" selected");
				}
				sb.append(">");
				sb.append(wsdBean.getFtpName()).append("</option>");
			}
			request.setAttribute("ToolKitName", sb.toString());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return next;
	}

	/** 修改某个工具项 */
	private String modifyToolkitList(Connection conn, HttpServletRequest request) {
		// Both Id and belongsSite must parse before modifyToolKit runs. The back link uses the
		// submitted site, which may differ from the toolkit's previous site.
		String next = "Message.view";
		ToolkitDefineBean tdBean = new ToolkitDefineBean();
		try {
			tdBean.setId(Integer.parseInt(request.getParameter("Id")));
			tdBean.setToolKitName(request.getParameter("toolKitName"));
			tdBean.setSiteId(Integer.parseInt(request.getParameter("belongsSite")));
			tdBean.setQueryURL(request.getParameter("queryURL"));
			tdBean.setCondition(request.getParameter("condition"));
			PublishManager pm = PublishManager.getInstance();
			pm.setConnection(conn);
			stateCode = pm.modifyToolKit(tdBean);
			if (stateCode == 1) {
				request.setAttribute("message", "修改工具箱成功");
				request.setAttribute("back_url", new StringBuffer("ShowToolKitList.pfm?siteId=").append(tdBean.getSiteId()).toString());
			} else {
				request.setAttribute("message", "修改工具箱失败");
				request.setAttribute("back_url", new StringBuffer("ShowToolKitList.pfm?siteId=").append(tdBean.getSiteId()).toString());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return next;
	}

	/** 删除某个工具项 */
	private String delToolkitList(Connection conn, HttpServletRequest request) {
		// The toolkit Id text goes to delToolKit unparsed. siteId is parsed only afterwards, so a
		// non-numeric siteId ends the handler after the deletion has run, with no message set.
		String next = "Message.view";
		try {
			String toolkit_Id = request.getParameter("Id");
			PublishManager pm = PublishManager.getInstance();
			pm.setConnection(conn);
			stateCode = pm.delToolKit(toolkit_Id);
			int delId = Integer.parseInt(request.getParameter("siteId"));
			if (stateCode == 1) {
				request.setAttribute("message", "删除工具箱成功");
				request.setAttribute("back_url", new StringBuffer("ShowToolKitList.pfm?siteId=").append(delId).toString());
			} else {
				request.setAttribute("message", "删除工具箱失败");
				request.setAttribute("back_url", new StringBuffer("ShowToolKitList.pfm?siteId=").append(delId).toString());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return next;
	}
}
