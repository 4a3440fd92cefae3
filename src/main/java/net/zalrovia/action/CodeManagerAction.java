/*
 * Serves the administration screens for code tables and their items, and only a super-admin
 * operator may use them. perform picks one private handler by the action name, opens a pooled JDBC
 * connection for it and closes that connection in a finally block. Each handler passes the
 * connection to the CodeManager singleton through setConnection before calling it, reads request
 * parameters, stores results, messages, back links or client script as request attributes, and
 * returns the name of the view to render. Two handlers build the navigation trees as nested array
 * literals in text form. Another writes common-code XML files under the configured code directory
 * and first checks that each target path stays inside that directory.
 */
package net.zalrovia.action;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.zalrovia.eo.AssInputRegister;
import net.zalrovia.eo.CodeClassBean;
import net.zalrovia.eo.CodeDefine;
import net.zalrovia.eo.CodeItem;
import net.zalrovia.impexp.CodeExpParser;
import net.zalrovia.manager.AssistantManager;
import net.zalrovia.manager.CodeManager;
import net.zalrovia.manager.business.CodeManagerController;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.common.PageObjectBean;
import net.sylaria.core.Action;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

/**
 * One class handles every action name of the code screens; the only state its instances keep
 * across requests is the root label used by both trees.
 */
public class CodeManagerAction extends Action {
	/**
	 * Label of the root node, id 0 with parent -1, written first into the trees that getCodeMain
	 * and getCodeMainForList build.
	 */
	private String rootOrganizeName = "代码项列表";

	/**
	 * Returns the view name for the framework to render. The rights check runs before any
	 * connection is opened, so a non-super-admin gets Message.view and no database work. Action
	 * names are matched ignoring case, and a name with no branch leaves next null, which is what
	 * gets returned.
	 */
	@SuppressWarnings("unchecked")
	public String perform(ServletContext application, HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		String next = null;
		String actionName = getName();
		HttpSession session = request.getSession();

		// Precondition: the session already holds the logged-in Operator under "user_Info",
		// because opt is read right away and outside the try block.
		Operator opt = (Operator) session.getAttribute("user_Info");
		Connection c_conn = null;
		String deptCode = opt.getUserOrgId();
		String message = null;
		// The path is resolved on every call but only the GetCommonCode.pfm branch reads it;
		// generateCodeToXml resolves it again for itself.
		String codePath = getCodePath(application);

		if (!opt.isSuperAdminUser()) {
			next = "Message.view";
			request.setAttribute("message", "只有超级用户才能操作");
			return next;
		}

		try {
			if (actionName.equalsIgnoreCase("CodeManage.pfm")) {
				// Each branch opens its own connection, and the single finally block below closes
				// whichever one was opened, on success or on failure.
				c_conn = ConnectionManager.getInstance().getConnection();
				next = getCodeMain(c_conn, request, opt);
			} else if (actionName.equalsIgnoreCase("ListCode.pfm")) {
				next = "ListCode.view";
				c_conn = ConnectionManager.getInstance().getConnection();

				String tableName = request.getParameter("tableName");
				String id = request.getParameter("id");
				CodeItem[] cis = getListCodeItems(c_conn, request, tableName, id, deptCode);
				request.setAttribute("cis", cis);
				request.setAttribute("id", id);
				request.setAttribute("tableName", tableName);
			} else if (actionName.equalsIgnoreCase("ShowAddCode.pfm")) {
				c_conn = ConnectionManager.getInstance().getConnection();
				next = showAddCode(c_conn, request);
			} else if (actionName.equalsIgnoreCase("AddNewCode.pfm")) {
				c_conn = ConnectionManager.getInstance().getConnection();
				next = addNewCode(c_conn, request, deptCode);
			} else if (actionName.equalsIgnoreCase("GetModCode.pfm")) {
				c_conn = ConnectionManager.getInstance().getConnection();
				next = showModifyCode(c_conn, request, deptCode);
			} else if (actionName.equalsIgnoreCase("ModifyCode.pfm")) {
				c_conn = ConnectionManager.getInstance().getConnection();
				next = modifyCode(c_conn, request, deptCode);
			} else if (actionName.equalsIgnoreCase("DeleteCode.pfm")) {
				c_conn = ConnectionManager.getInstance().getConnection();
				next = delCode(c_conn, request, deptCode);
			} else if (actionName.equalsIgnoreCase("GetCommonCode.pfm")) {
				// A missing or invalid code directory does not stop this branch: the common codes
				// are still listed on BuildXml.view, and the view also receives the message and a
				// "disabled" attribute.
				if (codePath == null) {
					message = "未设置通用代码存放的目录路径";
				} else {
					File file = new File(codePath);
					if (!file.exists() || !file.isDirectory()) {
						message = "设置的通用代码存放目录路径不存在，请在配置中修改后刷新";
					}
				}
				if (message != null) {
					request.setAttribute("message", message);
					request.setAttribute("disabled", "disabled");
				}
				next = "BuildXml.view";
				c_conn = ConnectionManager.getInstance().getConnection();
				String tableName = request.getParameter("tableName");
				String itemTableName = request.getParameter("itemTableName");
				String alias = request.getParameter("alias");
				CodeDefine[] cds = showCommonCode(c_conn, request);
				request.setAttribute("cds", cds);
				request.setAttribute("tableName", tableName);
				request.setAttribute("itemTableName", itemTableName);
				request.setAttribute("alias", alias);
			} else if (actionName.equalsIgnoreCase("SelectCode.pfm")) {
				c_conn = ConnectionManager.getInstance().getConnection();
				next = getCodeMainForList(c_conn, request, opt);
			} else if (actionName.equalsIgnoreCase("ListCodeMainItem.pfm")) {
				c_conn = ConnectionManager.getInstance().getConnection();
				next = getCodeMainItem(c_conn, request, opt);
			} else if (actionName.equalsIgnoreCase("BuildXml.pfm")) {
				c_conn = ConnectionManager.getInstance().getConnection();
				next = generateCodeToXml(c_conn, request);
			} else if (actionName.equalsIgnoreCase("ListCommonCodeMain.pfm")) {
				c_conn = ConnectionManager.getInstance().getConnection();
				next = listCommonCodeItem(c_conn, request);
			} else if (actionName.equalsIgnoreCase("CodeMaintain.pfm")) {
				c_conn = ConnectionManager.getInstance().getConnection();
				next = codeMaintain(c_conn, request);
			} else if (actionName.equalsIgnoreCase("ShowMainCode.pfm")) {
				c_conn = ConnectionManager.getInstance().getConnection();
				next = showMainCode(c_conn, request);
			} else if (actionName.equalsIgnoreCase("AddMainCode.pfm")) {
				c_conn = ConnectionManager.getInstance().getConnection();
				next = addMainCode(c_conn, request);
			} else if (actionName.equalsIgnoreCase("ModifyMainCode.pfm")) {
				c_conn = ConnectionManager.getInstance().getConnection();
				next = modifyMainCode(c_conn, request);
			} else if (actionName.equalsIgnoreCase("DeleteMainCode.pfm")) {
				c_conn = ConnectionManager.getInstance().getConnection();
				next = deleteMainCode(c_conn, request);
			} else if (actionName.equalsIgnoreCase("CodeClassAction.pfm")) {
				c_conn = ConnectionManager.getInstance().getConnection();
				next = codeClassAction(c_conn, request);
			} else if (actionName.equalsIgnoreCase("ExportCodeByXml.pfm")) {
				c_conn = ConnectionManager.getInstance().getConnection();
				codeParseAction(c_conn, request);
				next = "ExportCodeByXml.view";
			} else if (actionName.equalsIgnoreCase("ListCodeClassOrder.pfm")) {
				c_conn = ConnectionManager.getInstance().getConnection();
				next = getCodeClassList(c_conn, request);
			} else if (actionName.equalsIgnoreCase("SortCodeClass.pfm")) {
				c_conn = ConnectionManager.getInstance().getConnection();
				next = sortCodeClass(c_conn, request);
			}

		} catch (Exception ex) {
			// Handlers mostly catch their own exceptions. This fallback fills in a message only
			// when no view was chosen before the failure, so a branch that had already set next
			// keeps that view.
			if (next == null) {
				next = "Message.view";
				request.setAttribute("message", new StringBuffer("操作失败<br>").append(ex.getMessage()).toString());
			}
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(c_conn);
		}
		return next;
	}

	/**
	 * Deletes one native code item, keyed by table name, numeric id, the operator's organisation
	 * id and code. It always answers with Message.view and a back_url to ListCode.pfm for the same
	 * table and id. A return value of -1 from deleteNativeCodeItem counts as failure, and any
	 * other value counts as success.
	 */
	private String delCode(Connection conn, HttpServletRequest request, String deptCode) {
		String next = "Message.view";

		String tableName = request.getParameter("tableName");
		String id = request.getParameter("id");
		String code = request.getParameter("code");

		CodeItem item = new CodeItem();

		try {
			// All three parameters are checked for null before parsing, so parseInt never gets
			// null. A non-numeric id throws NumberFormatException, which the catch below reports
			// with the same failure message.
			if ((tableName == null) || (id == null) || (code == null)) {
				request.setAttribute("message", "删除代码失败");
				request.setAttribute("back_url",
						new StringBuffer("ListCode.pfm?tableName=").append(tableName).append("&id=").append(id)
								.append("&deptCode=").append(deptCode).toString());
				return "Message.view";
			}

			item.setId(Integer.parseInt(id, 10));
			item.setDeptCode(deptCode);
			item.setCode(code);

			CodeManager om = CodeManager.getInstance();
			om.setConnection(conn);
			if (om.deleteNativeCodeItem(item, tableName) == -1) {
				request.setAttribute("message", "删除代码失败");
			} else {
				request.setAttribute("message", "删除代码成功");
			}
			request.setAttribute("back_url", new StringBuffer("ListCode.pfm?tableName=").append(tableName)
					.append("&id=").append(id).append("&deptCode=").append(deptCode).toString());
		} catch (Exception ex) {
			ex.printStackTrace();
			request.setAttribute("message", "删除代码失败");
			request.setAttribute("back_url", new StringBuffer("ListCode.pfm?tableName=").append(tableName)
					.append("&id=").append(id).append("&deptCode=").append(deptCode).toString());
		}
		return next;
	}

	/**
	 * Updates the name and code of one native item, following the same pattern as delCode: all
	 * four parameters are required, updateNativeCodeItem returning -1 means failure, and every
	 * outcome links back to the list.
	 */
	private String modifyCode(Connection conn, HttpServletRequest request, String deptCode) {
		String next = "Message.view";

		String tableName = request.getParameter("tableName");
		String id = request.getParameter("id");
		String itemName = request.getParameter("itemName");
		String code = request.getParameter("code");

		CodeItem item = new CodeItem();

		try {
			// The new item name and code are required as well as the table and id, because both
			// are written onto the item that is passed to the update.
			if ((tableName == null) || (id == null) || (itemName == null) || (code == null)) {
				request.setAttribute("message", "修改代码失败");
				request.setAttribute("back_url",
						new StringBuffer("ListCode.pfm?tableName=").append(tableName).append("&id=").append(id)
								.append("&deptCode=").append(deptCode).toString());
				return "Message.view";
			}

			item.setId(Integer.parseInt(id, 10));
			item.setDeptCode(deptCode);
			item.setItemname(itemName);
			item.setCode(code);

			CodeManager om = CodeManager.getInstance();
			om.setConnection(conn);
			if (om.updateNativeCodeItem(item, tableName) == -1) {
				request.setAttribute("message", "修改代码失败");
			} else {
				request.setAttribute("message", "修改代码成功");
			}
			request.setAttribute("back_url", new StringBuffer("ListCode.pfm?tableName=").append(tableName)
					.append("&id=").append(id).append("&deptCode=").append(deptCode).toString());
		} catch (Exception ex) {
			ex.printStackTrace();
			request.setAttribute("message", "修改代码失败");
			request.setAttribute("back_url", new StringBuffer("ListCode.pfm?tableName=").append(tableName)
					.append("&id=").append(id).append("&deptCode=").append(deptCode).toString());
		}
		return next;
	}

	/**
	 * Loads one native item to prefill ModifyCode.view. A missing parameter, a null lookup result
	 * or an exception switches to Message.view with a back link to the list.
	 */
	private String showModifyCode(Connection conn, HttpServletRequest request, String deptCode) {
		String next = "ModifyCode.view";
		CodeItem item = null;
		String tableName = request.getParameter("tableName");
		String id = request.getParameter("id");
		String code = request.getParameter("code");

		try {
			CodeManager om = CodeManager.getInstance();
			om.setConnection(conn);

			if ((tableName == null) || (id == null) || (code == null)) {
				request.setAttribute("message", "修改代码数据初始化失败");
				request.setAttribute("back_url",
						new StringBuffer("ListCode.pfm?tableName=").append(tableName).append("&id=").append(id)
								.append("&deptCode=").append(deptCode).toString());
				return "Message.view";
			}

			// The lookup uses the same four keys as delete: table, id, organisation id and code.
			item = om.getNativeCodeItem(tableName, id, deptCode, code);
			if (item != null) {
				request.setAttribute("tableName", tableName);
				request.setAttribute("item", item);
			} else {
				request.setAttribute("message", "修改代码数据初始化失败");
				next = "Message.view";
				request.setAttribute("back_url",
						new StringBuffer("ListCode.pfm?tableName=").append(tableName).append("&id=").append(id)
								.append("&deptCode=").append(deptCode).toString());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			request.setAttribute("message", "修改代码数据初始化失败");
			request.setAttribute("back_url", new StringBuffer("ListCode.pfm?tableName=").append(tableName)
					.append("&id=").append(id).append("&deptCode=").append(deptCode).toString());
			next = "Message.view";
		}
		return next;
	}

	/**
	 * Only passes the table name and id through to the add form; the connection is not used.
	 */
	private String showAddCode(Connection conn, HttpServletRequest request) {
		String next = "AddNewCode.view";
		String tableName = request.getParameter("tableName");
		String id = request.getParameter("id");
		request.setAttribute("tableName", tableName);
		request.setAttribute("id", id);
		return next;
	}

	/**
	 * Adds a native item from its id, the operator's organisation id and a name; no code parameter
	 * is read here. After a completed call, back_url returns to the add form so another item can
	 * be entered. After an exception it returns to the list instead.
	 */
	private String addNewCode(Connection conn, HttpServletRequest request, String deptCode) {
		String next = "Message.view";

		String tableName = request.getParameter("tableName");
		String id = request.getParameter("id");
		String itemName = request.getParameter("itemName");

		CodeItem item = new CodeItem();

		try {
			if ((tableName == null) || (id == null) || (itemName == null)) {
				request.setAttribute("message", "新增代码数据失败");
				request.setAttribute("back_url",
						new StringBuffer("ListCode.pfm?tableName=").append(tableName).append("&id=").append(id)
								.append("&deptCode=").append(deptCode).toString());
				return next;
			}

			item.setId(Integer.parseInt(id, 10));
			item.setDeptCode(deptCode);
			item.setItemname(itemName);

			CodeManager om = CodeManager.getInstance();
			om.setConnection(conn);
			if (om.addNativeCodeItem(item, tableName) == -1) {
				request.setAttribute("message", "新增代码失败");
			} else {
				request.setAttribute("message", "新增代码成功");
			}
			request.setAttribute("back_url", new StringBuffer("ShowAddCode.pfm?tableName=").append(tableName)
					.append("&id=").append(id).toString());
		} catch (Exception ex) {
			ex.printStackTrace();
			request.setAttribute("message", "新增代码失败");
			request.setAttribute("back_url", new StringBuffer("ListCode.pfm?tableName=").append(tableName)
					.append("&id=").append(id).append("&deptCode=").append(deptCode).toString());
		}
		return next;
	}

	/**
	 * Builds the CodeTree attribute for CodeManage.view as an array of node arrays, each beginning
	 * with node id and parent id. getAllCodeDefineHierarchy supplies a two-element Vector: element
	 * 0 holds native groups and element 1 holds common registers. Example: a native group whose
	 * register has item table "T", followed by a CodeDefine with id 7 named "N", adds
	 * ["T",0,cnTableName,tableName,"T",0] and then ["7","T","N","T",1], so the code hangs under
	 * its table.
	 */
	private String getCodeMain(Connection conn, HttpServletRequest request, Operator opt) {
		String next = "CodeManage.view";
		AssInputRegister assInput = null;
		CodeDefine[] codes = null;
		Vector vec = null;
		Vector tempVec = null;
		Vector nativeVec = null;
		Vector commonVec = null;
		StringBuffer bufOrgJsTree = new StringBuffer();
		try {
			CodeManager rm = CodeManager.getInstance();

			rm.setConnection(conn);
			HashMap codeClass = rm.getAllCodeClass();

			// The root node, id 0 with parent -1, goes into the buffer first.
			bufOrgJsTree.append("[");
			bufOrgJsTree.append("0,");
			bufOrgJsTree.append("-1,");
			bufOrgJsTree.append(new StringBuffer("\"").append(rootOrganizeName).append("\",").toString());
			bufOrgJsTree.append("\"table\",");
			bufOrgJsTree.append("\"table1\",");
			bufOrgJsTree.append("0,");
			bufOrgJsTree.append("]");
			vec = rm.getAllCodeDefineHierarchy();
			// The code casts element 0 to the native groups and element 1 to the common registers.
			nativeVec = (Vector) vec.get(0);
			commonVec = (Vector) vec.get(1);

			if (nativeVec != null && nativeVec.size() > 0) {
				for (int i = 0; i < nativeVec.size(); i++) {
					tempVec = (Vector) nativeVec.get(i);
					if (tempVec != null && tempVec.size() > 0) {
						for (int j = 0; j < tempVec.size(); j++) {
							// Within a group, index 0 must be the AssInputRegister. assInput keeps
							// that value while the later CodeDefine[] entries are processed, and
							// those entries use its item table name as their parent id, so the
							// order inside each group matters.
							if (j == 0) {
								// The buffer already holds the root node, so this test is always
								// true and every later node is preceded by a comma.
								if (bufOrgJsTree.length() > 0)
									bufOrgJsTree.append(",");
								assInput = (AssInputRegister) tempVec.get(j);
								bufOrgJsTree.append("[");
								bufOrgJsTree
										.append(new StringBuffer("\"").append(assInput.getItemTableName())
												.append("\",").toString());
								bufOrgJsTree.append("0,");
								bufOrgJsTree.append(
										new StringBuffer("\"").append(assInput.getCnTableName()).append("\",")
												.toString());
								bufOrgJsTree.append(
										new StringBuffer("\"").append(assInput.getTableName()).append("\",")
												.toString());
								bufOrgJsTree
										.append(new StringBuffer("\"").append(assInput.getItemTableName())
												.append("\",").toString());
								bufOrgJsTree.append("0");
								bufOrgJsTree.append("]");
							} else {
								codes = (CodeDefine[]) tempVec.get(j);
								if (codes != null && codes.length > 0) {
									for (int k = 0; k < codes.length; k++) {
										if (bufOrgJsTree.length() > 0)
											bufOrgJsTree.append(",");
										bufOrgJsTree.append("[");
										bufOrgJsTree
												.append(new StringBuffer("\"").append(codes[k].getId()).append("\",")
														.toString());
										bufOrgJsTree
												.append(new StringBuffer("\"").append(assInput.getItemTableName())
														.append("\",").toString());
										bufOrgJsTree
												.append(new StringBuffer("\"").append(codes[k].getCnName()).append("\",")
														.toString());
										bufOrgJsTree
												.append(new StringBuffer("\"").append(assInput.getItemTableName())
														.append("\",").toString());
										bufOrgJsTree.append("1");
										bufOrgJsTree.append("]");
									}
								}
							}
						}
					}
				}
			}

			// perform only calls this handler for super-admins, so on that path this section is
			// always added when common registers exist.
			if (opt.isSuperAdminUser()) {
				if (commonVec != null && commonVec.size() > 0) {
					// Heading node with id 100 under the root; each common register below names
					// 100 as its parent and uses its alias as its own id.
					bufOrgJsTree.append(",[");
					bufOrgJsTree.append("100,");
					bufOrgJsTree.append("0,");
					bufOrgJsTree.append("\"通用代码\",");
					bufOrgJsTree.append("\"\",");
					bufOrgJsTree.append("\"\",");
					bufOrgJsTree.append("0");
					bufOrgJsTree.append("]");
					for (int t = 0; t < commonVec.size(); t++) {
						if (bufOrgJsTree.length() > 0) {
							bufOrgJsTree.append(",");
						}

						assInput = (AssInputRegister) commonVec.get(t);

						bufOrgJsTree.append("[");
						bufOrgJsTree.append("\"").append(assInput.getAlias()).append("\",");
						bufOrgJsTree.append("100,");
						bufOrgJsTree.append("\"").append(assInput.getCnTableName()).append("\",");
						bufOrgJsTree.append("\"").append(assInput.getTableName()).append("\",");
						bufOrgJsTree.append("\"").append(assInput.getItemTableName()).append("\",");
						bufOrgJsTree.append("2");
						bufOrgJsTree.append("]");

						// 类型
						if (codeClass.get(assInput.getAlias()) != null) {
							ArrayList list = (ArrayList) codeClass.get(assInput.getAlias());
							CodeClassBean bean;
							for (int x = 0; x < list.size(); x++) {
								bean = (CodeClassBean) list.get(x);
								bufOrgJsTree.append(",[");
								bufOrgJsTree.append("\"").append(bean.getGuid()).append("\",");
								bufOrgJsTree.append("\"").append(bean.getAlias()).append("\",");
								bufOrgJsTree.append("\"").append(bean.getClassName()).append("\",");
								bufOrgJsTree.append("\"").append(assInput.getTableName()).append("\",");
								bufOrgJsTree.append("\"").append(assInput.getItemTableName()).append("\",");
								bufOrgJsTree.append("3");
								bufOrgJsTree.append("]");
							}
						}
					}
				}

			}

			// The root node means the buffer is never empty here, so the node arrays are always
			// wrapped into one outer array.
			if (bufOrgJsTree.length() > 0)
				bufOrgJsTree.insert(0, "[").append("]");

			request.setAttribute("CodeTree", bufOrgJsTree.toString());
		} catch (Exception ex) {
			// On any failure the partly built tree is not stored, and the page switches to
			// Message.view.
			request.setAttribute("message", "获取代码管理信息不成功");
			next = "Message.view";
			ex.printStackTrace();
		}
		return next;
	}

	/**
	 * Returns null when the lookup throws, and the caller stores that null as "cis" without
	 * further checks.
	 */
	private CodeItem[] getListCodeItems(Connection conn, HttpServletRequest request, String tableName, String id,
			String deptCode) {
		CodeManager rm = CodeManager.getInstance();
		rm.setConnection(conn);
		CodeItem[] cis = null;
		try {
			cis = rm.getNativeCodeItems(tableName, id, deptCode);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return cis;
	}

	/**
	 * Lists common code definitions filtered by table, alias and class guid, and returns null if
	 * the lookup fails.
	 */
	private CodeDefine[] showCommonCode(Connection conn, HttpServletRequest request) {

		String tableName = request.getParameter("tableName");
		String alias = request.getParameter("alias");
		String guid = request.getParameter("guid");
		CodeManager rm = CodeManager.getInstance();
		rm.setConnection(conn);
		CodeDefine[] cds = null;
		try {
			cds = rm.getAllCommCodeDefine(tableName, alias, guid);
			request.setAttribute("tableName", tableName);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return cds;
	}

	// 属于主代码的列表
	private String getCodeMainForList(Connection conn, HttpServletRequest request, Operator opt) {
		// Builds a flat tree for picking a main code: the root plus one node per registered input
		// table, in the form [alias, 0, cnTableName, tableName]. When the request carries systype
		// with any value, a "$sys" node is added; that id is the one getCodeMainItem checks for.
		String next = "ListMainCode.view";

		AssInputRegister[] allItems = null;

		StringBuffer bufOrgJsTree = new StringBuffer();

		if (opt == null || !opt.isSuperAdminUser()) {
			next = "Message.view";
			request.setAttribute("message", "非超级用户");
		}
		try {
			CodeManager cm = CodeManager.getInstance();
			cm.setConnection(conn);

			bufOrgJsTree.append("[");
			bufOrgJsTree.append("0,");
			bufOrgJsTree.append("-1,");
			bufOrgJsTree.append(new StringBuffer("\"").append(rootOrganizeName).append("\",").toString());
			bufOrgJsTree.append("\"\"");
			bufOrgJsTree.append("]");
			// The loop below reads allItems.length directly, so the manager is expected to return
			// an array here and not null.
			allItems = cm.getAllAssInputRegister();

			for (int i = 0; i < allItems.length; i++) {
				if (bufOrgJsTree.length() > 0)
					bufOrgJsTree.append(",");
				bufOrgJsTree.append("[");
				bufOrgJsTree.append(new StringBuffer("\"").append(allItems[i].getAlias()).append("\",").toString());
				bufOrgJsTree.append("0,");
				bufOrgJsTree.append(new StringBuffer("\"").append(allItems[i].getCnTableName()).append("\",")
						.toString());
				bufOrgJsTree.append(new StringBuffer("\"").append(allItems[i].getTableName()).append("\"").toString());
				bufOrgJsTree.append("]");
			}

			// Only the presence of the parameter is checked; its value is ignored.
			if (request.getParameter("systype") != null) {
				if (bufOrgJsTree.length() > 0)
					bufOrgJsTree.append(",");
				bufOrgJsTree.append("[");
				bufOrgJsTree.append("\"$sys\",");
				bufOrgJsTree.append("0,");
				bufOrgJsTree.append("\"系统代码\",");
				bufOrgJsTree.append("\"$table\"");
				bufOrgJsTree.append("]");
			}

			if (bufOrgJsTree.length() > 0)
				bufOrgJsTree.insert(0, "[").append("]");
			request.setAttribute("CodeTree", bufOrgJsTree.toString());
		} catch (Exception ex) {
			request.setAttribute("message", "获取代码管理信息不成功");
			next = "Message.view";
			ex.printStackTrace();
		}

		return next;
	}

	/**
	 * Fills "cds" with the code definitions that can be chosen under one main alias. For "$sys" it
	 * builds a fixed list instead: date, time and time1 pickers, plus one entry per assistant
	 * string found for tId. For any other alias it reads the definitions from the table.
	 */
	@SuppressWarnings("unchecked")
	private String getCodeMainItem(Connection conn, HttpServletRequest request, Operator opt) {
		String next = "ListCodeMainItem.view";
		String tableName = request.getParameter("tableName");
		String mAlias = request.getParameter("mAlias");
		request.getParameter("alias");
		CodeManager rm = CodeManager.getInstance();
		rm.setConnection(conn);
		CodeDefine[] cds = null;
		// mAlias is required. If it is absent, equals throws, and perform's catch turns that into
		// a failure message.
		if (mAlias.equals("$sys")) {
			ArrayList list = null;
			int count = 0;
			String tId = request.getParameter("tId");
			if (tId != null) {
				try {
					AssistantManager am = AssistantManager.getInstance();
					am.setConnection(conn);
					list = am.getAssisString(tId);
					// count stays 0 when tId is absent or the lookup fails, which leaves room only
					// for the three built-in entries.
					if (list.size() > 0)
						count = list.size();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			// The array is sized 3 + count so that slot 3 + x fits each assistant entry x.
			cds = new CodeDefine[3 + count];

			cds[0] = new CodeDefine();
			cds[0].setAlias("date");
			cds[0].setCnName("日期选择");
			cds[0].setCodeType(1);
			cds[1] = new CodeDefine();
			cds[1].setAlias("time");
			cds[1].setCnName("时间选择");
			cds[1].setCodeType(1);
			cds[2] = new CodeDefine();
			cds[2].setAlias("time1");
			cds[2].setCnName("时间选择(分钟)");
			cds[2].setCodeType(1);
			// The attribute is set before the assistant slots are filled, but it holds the same
			// array, so the view still sees the later entries.
			request.setAttribute("cds", cds);
			if (list != null && list.size() > 0) {
				String temp[];
				for (int x = 0; x < list.size(); x++) {
					// Each entry is read as a String[] with at least three values. Example:
					// {"Name","a","b"} becomes alias "assis#a/b" with display name "Name(辅助输入)".
					temp = (String[]) list.get(x);
					cds[3 + x] = new CodeDefine();
					cds[3 + x].setAlias(new StringBuffer("assis#").append(temp[1]).append("/").append(temp[2]).toString());
					cds[3 + x].setCnName(new StringBuffer(String.valueOf(temp[0])).append("(辅助输入)").toString());
					cds[3 + x].setCodeType(1);
				}
			}
		} else {
			if (opt == null || !opt.isSuperAdminUser()) {
				next = "Message.view";
				request.setAttribute("message", "非超级用户");
			}
			try {
				// For a normal alias the definitions are read by table name and main alias.
				cds = rm.getTableCodeDefine(tableName, mAlias);
				request.setAttribute("cds", cds);
			} catch (Exception ex) {
				request.setAttribute("message", "获取代码管理信息不成功");
				next = "Message.view";
				ex.printStackTrace();
			}
		}
		return next;
	}

	// 在具体代码中做增加，删除，修改的维护
	private String codeMaintain(Connection conn, HttpServletRequest request) {
		// Adds, updates or deletes items of one specific code, as chosen by option, and answers
		// only through the "javascript" attribute: parent.refresh() after the call, or an alert
		// for bad parameters or a failed add or update. An update needs oldCode because the new
		// code may replace the key. A delete takes its keys from the separate "codes" parameter
		// and ignores code.
		String next = "Message.view";
		String tableName = request.getParameter("tableName");
		String id = request.getParameter("id");
		String option = request.getParameter("option");
		String code = request.getParameter("code");
		String oldCode = request.getParameter("oldCode");
		String itemName = request.getParameter("itemName");

		CodeManager cm = CodeManager.getInstance();
		CodeItem item = null;

		// The id must be an integer and the table name and option non-blank before anything else
		// is checked, so the parseInt calls below cannot fail.
		if (!StringTools.isInteger(id) || StringTools.isBlankStr(tableName) || StringTools.isBlankStr(option)) {
			request.setAttribute("javascript", "alert(\"参数传递错误\")");
			return next;
		}

		if (option.equals("update") && StringTools.isBlankStr(oldCode)) {
			request.setAttribute("javascript", "alert(\"修改操作的参数传递错误\")");
			return next;
		}

		if (option.equals("del") && StringTools.isBlankStr(request.getParameter("codes"))) {
			request.setAttribute("javascript", "alert(\"删除操作的参数传递错误\")");
			return next;

		}
		cm.setConnection(conn);

		item = new CodeItem();
		item.setId(Integer.parseInt(id, 10));
		item.setCode(code);
		item.setItemname(itemName);
		try {
			// An option other than add, update or del makes no manager call but still triggers the
			// refresh script.
			if (option.equals("add")) {
				cm.addCodeItem(tableName, item);
			} else if (option.equals("update")) {
				cm.modifyCodeItem(tableName, item, oldCode);
			} else if (option.equals("del")) {
				cm.deleteCodeItem(tableName, Integer.parseInt(id, 10), request.getParameter("codes"));

			}

			request.setAttribute("javascript", "parent.refresh();");
		} catch (Exception ex) {
			ex.printStackTrace();
			if (option.equals("add")) {
				request.setAttribute("javascript", "alert(\"添加失败\")");
			} else if (option.equals("update")) {
				request.setAttribute("javascript", "alert(\"修改失败\")");
			}
		}
		return next;
	}

	// 添加主代码
	private String addMainCode(Connection conn, HttpServletRequest request) {
		// Creates a main code definition of type 1 under the main alias, optionally tied to a code
		// class by classGuid. isExistCode returns a message when the new code conflicts with an
		// existing one. In that case nothing is added and back_url reopens the add form with the
		// same table and alias. On success the opener window is told to refresh.
		String next = "Message.view";
		String tableName = request.getParameter("tableName");
		String mainAlias = request.getParameter("alias");
		String codeName = request.getParameter("codeName");
		String codeAlias = request.getParameter("codeAlias");
		String classGuid = request.getParameter("classGuid");

		CodeDefine item = null;
		if (StringTools.isBlankStr(tableName) || StringTools.isBlankStr(mainAlias)) {
			request.setAttribute("message", "添加代码错误，参数传递错误");
			return next;
		}
		CodeManager cm = CodeManager.getInstance();

		cm.setConnection(conn);

		item = new CodeDefine();
		item.setCnName(codeName);
		item.setAlias(codeAlias);
		item.setMainAlias(mainAlias);
		item.setClassGuid(classGuid);
		item.setCodeType(1);
		try {
			String msg = cm.isExistCode(tableName, item);
			if (msg != null) {
				request.setAttribute("message", new StringBuffer("添加代码错误:").append(msg).toString());
				request.setAttribute("back_url", new StringBuffer("ShowAddCommonCode.view?tableName=").append(tableName)
						.append("&alias=").append(codeAlias).toString());
			} else {
				cm.addMainCode(tableName, item);
				request.setAttribute("message", "成功添加代码");
				request.setAttribute("javascript", "if(window.opener != null)opener.refresh();");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			request.setAttribute("message", "添加失败");
		}

		return next;
	}

	// 主代码显示
	private String showMainCode(Connection conn, HttpServletRequest request) {
		// Loads one main code definition by table and id for ShowMainCode.view. It also builds the
		// class drop-down for the alias, with the definition's current class preselected. If
		// getMainCode throws, "codeDefine" is null and "codeClass" is not set.
		String next = "ShowMainCode.view";
		String tableName = request.getParameter("tableName");
		String id = request.getParameter("id");
		String alias = request.getParameter("alias");
		CodeDefine item = null;

		if (StringTools.isBlankStr(tableName) || !StringTools.isInteger(id)) {
			next = "Message.view";
			request.setAttribute("message", "参数传递错误");
			return next;
		}

		CodeManager cm = CodeManager.getInstance();

		cm.setConnection(conn);
		CodeClassBean beans[] = cm.getCodeClassByAlias(alias);
		try {
			item = cm.getMainCode(tableName, id);
			request.setAttribute("codeClass", getClassOptions(beans, item));
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		request.setAttribute("codeDefine", item);
		return next;
	}

	/**
	 * A static entry point that opens and closes its own connection because it runs outside
	 * perform's request handling. A null guid means no option is preselected, and a failed lookup
	 * leaves beans null, so only the blank option is returned.
	 */
	public static String getClassOptionsByAlias(String alias, String guid) {
		Connection conn = null;
		CodeClassBean beans[] = null;
		try {
			CodeManager cm = CodeManager.getInstance();
			conn = ConnectionManager.getInstance().getConnection();
			cm.setConnection(conn);
			beans = cm.getCodeClassByAlias(alias);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(conn);
		}
		CodeDefine item = null;
		if (guid != null) {
			item = new CodeDefine();
			item.setClassGuid(guid);
		}
		return getClassOptions(beans, item);
	}

	/**
	 * Returns HTML option tags: a blank option first, then one option per class with the guid as
	 * its value and the class name as its label. Example: classes g1 "A" and g2 "B" with item
	 * classGuid g2 give the blank option, <option value="g1">A</option> and <option value="g2"
	 * selected>B</option>.
	 */
	private static String getClassOptions(CodeClassBean[] beans, CodeDefine item) {
		StringBuffer options = new StringBuffer("<option value=\"\">&nbsp;&nbsp;</option>");
		for (int i = 0; beans != null && i < beans.length; i++) {
			options.append("<option value=\"");
			options.append(beans[i].getGuid()).append("\"");
			if (item != null && beans[i].getGuid().equals(item.getClassGuid())) {
				options.append(" selected");
			}
			options.append(">");
			options.append(beans[i].getClassName());
			options.append("</option>");
		}
		return options.toString();
	}

	// 修改主代码
	private String modifyMainCode(Connection conn, HttpServletRequest request) {
		// Rewrites an existing main code definition, found by its numeric id, with the same fields
		// addMainCode sets. No duplicate check runs before the update.
		String next = "Message.view";
		String id = request.getParameter("id");
		String tableName = request.getParameter("tableName");
		String mainAlias = request.getParameter("alias");
		String codeName = request.getParameter("codeName");
		String codeAlias = request.getParameter("codeAlias");
		String classGuid = request.getParameter("classGuid");

		CodeDefine item = null;

		if (StringTools.isBlankStr(tableName) || StringTools.isBlankStr(mainAlias) || !StringTools.isInteger(id)) {
			request.setAttribute("message", "参数传递错误");
			return next;
		}
		CodeManager cm = CodeManager.getInstance();

		cm.setConnection(conn);

		item = new CodeDefine();
		item.setId(Integer.parseInt(id, 10));
		item.setCnName(codeName);
		item.setAlias(codeAlias);
		item.setMainAlias(mainAlias);
		item.setClassGuid(classGuid);
		item.setCodeType(1);
		try {
			cm.modifyMainCode(tableName, item);
			request.setAttribute("message", "成功修改代码");
			request.setAttribute("javascript", "if(window.opener != null)opener.refresh();");
		} catch (Exception ex) {
			ex.printStackTrace();
			request.setAttribute("message", "修改代码失败");
		}

		return next;
	}

	// 删除主代码
	private String deleteMainCode(Connection conn, HttpServletRequest request) {
		// Deletes a main code definition by numeric id and main alias. On failure the message
		// includes the exception text.
		String next = "Message.view";
		String id = request.getParameter("id");
		String mainAlias = request.getParameter("alias");

		CodeDefine item = null;

		if (StringTools.isBlankStr(mainAlias) || !StringTools.isInteger(id)) {
			request.setAttribute("message", "参数传递错误");
			return next;
		}
		CodeManager cm = CodeManager.getInstance();

		cm.setConnection(conn);

		item = new CodeDefine();
		item.setId(Integer.parseInt(id, 10));
		item.setMainAlias(mainAlias);
		try {
			cm.deleteMainCode(item);
			request.setAttribute("message", "成功删除代码");
			request.setAttribute("javascript", "if(window.opener != null)opener.refresh();");
		} catch (Exception ex) {
			ex.printStackTrace();
			request.setAttribute("message", new StringBuffer("删除代码失败<br>").append(ex.getMessage()).toString());
		}

		return next;
	}

	// 列出列表
	private String listCommonCodeItem(Connection conn, HttpServletRequest request) {
		// Shows one page of items for a common code, 15 rows per page. The page number defaults to
		// 1, and getCodeItemtype may return a view name for the alias that replaces the default
		// view.
		String next = "ListCommonCodeItem.view";
		String tableName = request.getParameter("tableName");
		String id = request.getParameter("id");
		String alias = request.getParameter("alias");
		int currentPage = 1;
		PageObjectBean pob;

		CodeManager cm = CodeManager.getInstance();

		if (!StringTools.isInteger(id) || StringTools.isBlankStr(tableName)) {
			next = "Message.view";
			request.setAttribute("message", "参数传递错误");
			return next;
		}
		if (!StringTools.isBlankStr(request.getParameter("pageNumber")))
			currentPage = Integer.parseInt(request.getParameter("pageNumber"), 10);
		cm.setConnection(conn);

		String url = cm.getCodeItemtype(alias);
		if (url != null)
			next = url;

		pob = cm.getCodeItem(tableName, id, currentPage, 15);
		// A result code of -1 marks a failed query, and its message is shown on Message.view.
		if (pob.getCode() == -1) {
			next = "Message.view";
			request.setAttribute("message", new StringBuffer("系统错误<br>").append(pob.getMessage()).toString());
			return next;
		}

		request.setAttribute("tableName", tableName);
		request.setAttribute("id", id);
		request.setAttribute("codeList", pob);
		return next;
	}

	/** 配置的通用代码目录 CodePath；相对路径为 web 应用下的目录(engine/assistance 即应用目录下的) */
	private static String getCodePath(ServletContext application) {
		String codePath = Configuration.getInstance().getCodePath();
		// A null setting stays null and an absolute path is kept as it is. A relative path such as
		// "engine/assistance" is resolved with getRealPath("/engine/assistance").
		return codePath == null || new File(codePath).isAbsolute() ? codePath : application.getRealPath("/" + codePath);
	}

	/**
	 * Writes one XML file per alias in the comma-separated aliases parameter to
	 * <codePath>/assistance/<alias>.xml through CodeManagerController.makeXmlFile. The directory
	 * is checked first. The loop stops at the first alias that fails, and files already written
	 * for earlier aliases stay on disk.
	 */
	private String generateCodeToXml(Connection conn, HttpServletRequest request) {
		String codePath = getCodePath(request.getSession().getServletContext());
		String next = "Message.view";
		String message = null;
		CodeDefine[] codeDefines = null;
		String aliases = request.getParameter("aliases");
		request.getParameter("tableName");

		if (codePath == null) {
			message = "未设置通用代码存放的目录路径";
		} else {
			File file = new File(codePath);
			if (!file.exists() || !file.isDirectory()) {
				message = "设置的通用代码存放目录路径不存在，请核对";
			}
		}

		if (message != null) {
			request.setAttribute("message", message);
			return next;
		}

		try {
			// aliases is required. If it is null, split throws, and the catch below reports it as
			// a generation failure.
			String[] strArrAlias = aliases.split(",");
			CodeManagerController ctl = new CodeManagerController(conn);
			if (strArrAlias != null) {
				try {
					for (int i = 0; i < strArrAlias.length; i++) {
						String xmlFileName = new StringBuffer("assistance/").append(strArrAlias[i]).append(".xml")
								.toString();
						// Example: alias "../x" resolves to <codePath>/x.xml and passes, while
						// "../../x" resolves outside codePath and aborts the whole run with an
						// error naming the alias.
						if (!isInsideFolder(codePath, xmlFileName)) {
							throw new Exception(new StringBuffer("代码别名不正确: ").append(strArrAlias[i]).toString());
						}
						ctl.makeXmlFile(strArrAlias[i], codePath, xmlFileName, "");
					}
				} catch (Exception E) {
					// Rethrown so the outer catch builds one failure message with the exception
					// text.
					throw E;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			message = new StringBuffer("产生代码文件失败<br>").append(ex.getMessage()).toString();
		}

		// The success message is set only if neither the directory check nor the generation
		// produced one.
		if (message == null)
			message = "成功产生代码文件";

		request.setAttribute("message", message);
		return next;
	}

	/**
	 * Canonical files resolve ".." and symbolic links before the comparison. Path.startsWith
	 * matches whole name elements, so "/data/code2" is not inside "/data/code". The base directory
	 * itself is also rejected as a target.
	 */
	private static boolean isInsideFolder(String base, String relative) throws IOException {
		File baseDir = new File(base).getCanonicalFile();
		File target = new File(baseDir, relative).getCanonicalFile();
		return target.toPath().startsWith(baseDir.toPath()) && !target.equals(baseDir);
	}

	/**
	 * Maintains the code classes of an alias. actionType "1" adds a class from alias and class
	 * name, "2" updates the class with the given guid, and "3" deletes by guid. Any other value
	 * does nothing but still reloads the parent page to CodeManage.pfm, which rebuilds the tree.
	 */
	private String codeClassAction(Connection conn, HttpServletRequest request) {
		String next = "Message.view";

		String actionType = request.getParameter("actionType");
		String guid = request.getParameter("guid");
		String alias = request.getParameter("alias");
		String className = request.getParameter("className");

		CodeManager cm = CodeManager.getInstance();

		cm.setConnection(conn);
		try {
			CodeClassBean codeClass = new CodeClassBean();
			codeClass.setAlias(alias);
			codeClass.setClassName(className);
			if ("1".equals(actionType)) { // 增加
				cm.addCodeClass(codeClass);
			} else if ("2".equals(actionType)) {
				codeClass.setGuid(guid);
				cm.updateCodeClass(codeClass);
			} else if ("3".equals(actionType)) {
				cm.deleteCodeClass(guid);
			}

			request.setAttribute("javascript", "parent.location='CodeManage.pfm'");
		} catch (Exception ex) {
			ex.printStackTrace();
			request.setAttribute("message", "操作失败");
		}

		return next;
	}

	/**
	 * Parses the selected code ids for an alias and hands the parser object itself to
	 * ExportCodeByXml.view.
	 */
	private void codeParseAction(Connection conn, HttpServletRequest request) {
		CodeExpParser dParser = new CodeExpParser(conn);
		String codeIds = request.getParameter("codeIds");
		String alias = request.getParameter("_alias");

		dParser.parseResources(codeIds, alias);

		request.setAttribute("dParser", dParser);

	}

	/**
	 * 获取代码分类
	 */
	private String getCodeClassList(Connection conn, HttpServletRequest request) {
		// Lists the classes of one alias for the reorder page, in the order the manager returns
		// them.
		String alias = request.getParameter("alias");

		CodeManager cm = CodeManager.getInstance();
		cm.setConnection(conn);

		request.setAttribute("list", cm.getCodeClassByAlias(alias));

		return "ListCodeClassOrder.view";
	}

	/**
	 * The "order" parameter carries the class guids, comma-separated, in their new order. The
	 * split array is passed on in that same order, and then the parent page reloads
	 * CodeManage.pfm.
	 */
	private String sortCodeClass(Connection conn, HttpServletRequest request) {
		String guids = request.getParameter("order");
		CodeManager cm = CodeManager.getInstance();
		cm.setConnection(conn);

		cm.sortCodeClass(guids.split(","));
		request.setAttribute("javascript", "parent.location='CodeManage.pfm'");

		return "Message.view";
	}
}
