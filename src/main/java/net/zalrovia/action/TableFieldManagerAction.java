/*
 * Handles the administration requests for the column definitions of business tables: listing,
 * adding, editing, deleting and ordering fields, copying fields between tables, building or
 * altering the physical table, and syncing field references. perform lets only a super-admin
 * operator through, picks a handler by the action name, opens one connection for it and closes
 * that connection in finally. Each handler gives the connection to the TableManager instance
 * through setConnection before calling it, then reads its outcome. Results, a message and a
 * back_url go into request attributes, and the handler returns the name of the view to render.
 */
package net.zalrovia.action;

import java.sql.Connection;
import java.util.HashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.zalrovia.eo.dbtable.FieldDefine;
import net.zalrovia.manager.TableManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.core.Action;
import net.sylaria.util.StringTools;

public class TableFieldManagerAction extends Action
{
	/**
	 * Returns the view name chosen by the matching branch. An action name that matches no branch
	 * leaves next null, and null is returned.
	 */
	public String perform(ServletContext application, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String next = null;
		String actionName = this.getName();
		HttpSession session = request.getSession();
		// The logged-in operator is kept in the session under "user_Info". A null value here is
		// reported as a session timeout, not as a missing permission.
		Operator opt = (Operator) session.getAttribute("user_Info");
		// Each branch opens its own connection, so it stays null on the permission-failure path
		// and for unmatched action names.
		Connection c_conn = null;
		try
		{
			if (opt != null && opt.isSuperAdminUser())
			{
				if (actionName.equalsIgnoreCase("ListTableField.pfm"))
				{//显示列表
					// next is set before the connection is opened. If a later step throws, the
					// catch below sees a non-null next and keeps this list view instead of
					// switching to Message.view.
					next = "ListTableField.view";
					c_conn = ConnectionManager.getInstance().getConnection();
					String tableId = request.getParameter("tableId");
					if ((tableId != null) && (!"".equals(tableId)))
					{
						// getListTableFields catches its own exceptions, so fields may be null. In
						// that case the state attribute may also be missing.
						FieldDefine[] fields = getListTableFields(c_conn, request, tableId);
						request.setAttribute("fields", fields);
						request.setAttribute("tableId", tableId);
					}
					else
					{
						request.setAttribute("message", "业务表Id获取失败！");
						next = "Message.view";
					}
				}
				else if (actionName.equalsIgnoreCase("ShowAddTableField.pfm"))
				{//显示添加界面
					c_conn = ConnectionManager.getInstance().getConnection();
					next = ShowAddTableField(c_conn, request);
				}
				else if (actionName.equalsIgnoreCase("AddNewTableField.pfm"))
				{//新增字段
					c_conn = ConnectionManager.getInstance().getConnection();
					next = addNewTableField(c_conn, request);
				}
				else if (actionName.equalsIgnoreCase("GetModTableField.pfm"))
				{//显示更改业务表字段界面
					c_conn = ConnectionManager.getInstance().getConnection();
					next = showModifyTableField(c_conn, request);
				}
				else if (actionName.equalsIgnoreCase("ModifyTableField.pfm"))
				{//修改业务表字段
					c_conn = ConnectionManager.getInstance().getConnection();
					next = modifyTable(c_conn, request);
				}
				else if (actionName.equalsIgnoreCase("DeleteTableField.pfm"))
				{//删除字段
					c_conn = ConnectionManager.getInstance().getConnection();
					next = delTableField(c_conn, request);
				}
				else if (actionName.equalsIgnoreCase("GetOrderTableField.pfm"))
				{//获取字段排序界面
					// Loads the same field list as ListTableField.pfm, but renders it in the
					// ordering view.
					next = "OrderTableField.view";
					c_conn = ConnectionManager.getInstance().getConnection();
					String tableId = request.getParameter("tableId");
					if ((tableId != null) && (!"".equals(tableId)))
					{
						FieldDefine[] fields = getListTableFields(c_conn, request, tableId);
						request.setAttribute("fields", fields);
						request.setAttribute("tableId", tableId);
					}
					else
					{
						request.setAttribute("message", "业务表Id获取失败！");
						next = "Message.view";
					}
				}
				else if (actionName.equalsIgnoreCase("OrderTableField.pfm"))
				{//字段排序
					c_conn = ConnectionManager.getInstance().getConnection();
					next = orderField(c_conn, request);
				}
				else if (actionName.equalsIgnoreCase("BuildTable.pfm"))
				{//生成实体表
					c_conn = ConnectionManager.getInstance().getConnection();
					next = buildTable(c_conn, request);
				}
				else if (actionName.equalsIgnoreCase("AddFieldToTable.pfm"))
				{// 更新表结构
					c_conn = ConnectionManager.getInstance().getConnection();
					next = addFieldToTable(c_conn, request);
				}
				else if (actionName.equalsIgnoreCase("CopyFieldToTable.pfm"))
				{// 复制字段到业务表
					c_conn = ConnectionManager.getInstance().getConnection();
					next = copyTableField(c_conn, request);
				}
				else if (actionName.equalsIgnoreCase("SynFieldReference.pfm"))
				{// 同步引用业务字段
					c_conn = ConnectionManager.getInstance().getConnection();
					next = synFieldReference(c_conn, request);
				}
			}
			else
			{
				if(opt == null)
					request.setAttribute("message", "操作超时，请重新登录！");
				else
					request.setAttribute("message", "当前用户没有此操作权限！");
				next = "Message.view";
			}
		}
		catch (Exception ex)
		{
			// Handlers that return a view only assign next after they return, so an exception
			// escaping them leaves next null and lands here. The two list branches set next first,
			// so their failures keep the list view and set no message.
			if (next == null)
			{
				next = "Message.view";
				request.setAttribute("message", new StringBuffer("操作失败<br>").append(ex.getMessage()).toString());
			}
			ex.printStackTrace();
		}
		finally
		{
			// Runs on every path, so the connection opened by whichever branch ran is released
			// even when a handler throws.
			ConnectionManager.close(c_conn);
		}
		return next;
	}

	private String copyTableField(Connection conn, HttpServletRequest request)
	{
		String next = "ListTableField.view";
		// A tableId that is not an integer makes parseInt throw here. The exception escapes to
		// perform, which shows the message page with the exception text.
		String tableId = request.getParameter("tableId");
		// fieldIds goes to copyTableField as the raw request string, without being split or parsed
		// here.
		String fieldIds = request.getParameter("fieldIds");
		TableManager tm = TableManager.getInstance();
		tm.setConnection(conn);
		if ((tableId != null) && (!"".equals(tableId)))
		{
			int state = tm.copyTableField(fieldIds, Integer.parseInt(tableId,10));
			// A state of -1 is treated as failure. The list view is then shown with only the
			// message, and neither fields nor tableId is set.
			if(state == -1)
			{
				request.setAttribute("message", "复制业务表字段失败！");
				return next;
			}
			else
			{
				// After a successful copy the list is reloaded, so the copied fields show up with
				// their in-table flags and state.
				FieldDefine[] fields = getListTableFields(conn, request, tableId);
				request.setAttribute("fields", fields);
				request.setAttribute("tableId", tableId);
			}
		}
		else
		{
			request.setAttribute("message", "业务表Id获取失败！");
			next = "Message.view";
		}
		return next;
	}

	private String orderField(Connection conn, HttpServletRequest request)
	{
		String next = "Message.view";
		String tableId = "";
		try
		{
			tableId = request.getParameter("tableId");
			String id = request.getParameter("id");
			String order = request.getParameter("order");
			// id and order are parallel comma-separated lists matched by position. For example, id
			// "7,9,12" with order "1,2,3" gives idStr {"7","9","12"} and orderStr {"1","2","3"}. A
			// missing id or order throws a NullPointerException, which the catch reports as a
			// failed ordering.
			String[] idStr = id.split(",");
			String[] orderStr = order.split(",");
			TableManager tm = TableManager.getInstance();
			tm.setConnection(conn);
			// A result of 0 counts as success, and any other value as failure.
			if (tm.orderTableField(idStr, orderStr) == 0)
			{
				request.setAttribute("message", "字段排序成功");
			}
			else
			{
				request.setAttribute("message", "字段排序失败");
			}
			request.setAttribute("back_url", new StringBuffer("ListTableField.pfm?tableId=").append(tableId).toString());
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			request.setAttribute("message", "字段排序失败");
			request.setAttribute("back_url", new StringBuffer("ListTableField.pfm?tableId=").append(tableId).toString());
		}
		return next;
	}

	/**
	 * 生成实体表
	 */
	private String buildTable(Connection conn, HttpServletRequest request)
	{
		String next = "Message.view";
		String tableId = "";
		String message = null;
		try
		{
			tableId = request.getParameter("tableId");
			TableManager tm = TableManager.getInstance();
			tm.setConnection(conn);
			// buildTable returns null on success, or an error text on failure. The error text is
			// appended after the failure prefix so the user sees the reason.
			if ((message = tm.buildTable(Integer.parseInt(tableId))) == null)
			{
				request.setAttribute("message", "业务表生成成功");
			}
			else
			{
				request.setAttribute("message", new StringBuffer("业务表生成失败<br>").append(message).toString());
			}
			// On both success and failure the message page links back to this table's field list.
			request.setAttribute("back_url", new StringBuffer("ListTableField.pfm?tableId=").append(tableId).toString());
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			request.setAttribute("message", new StringBuffer("业务表生成失败<br>").append(ex.getMessage()).toString());
			request.setAttribute("back_url", new StringBuffer("ListTableField.pfm?tableId=").append(tableId).toString());
		}
		return next;
	}

	/**
	 * 更新表结构
	 */
	private String addFieldToTable(Connection conn, HttpServletRequest request)
	{
		String next = "Message.view";
		String tableId = "";
		String message = null;
		try
		{
			tableId = request.getParameter("tableId");
			TableManager tm = TableManager.getInstance();
			tm.setConnection(conn);
			// Uses the same contract as buildTable: null means the structure update succeeded, and
			// a string holds the failure reason.
			if ((message = tm.addFieldToTable(Integer.parseInt(tableId))) == null)
			{
				request.setAttribute("message", "修改表结构成功");
			}
			else
			{
				request.setAttribute("message", new StringBuffer("修改表结构失败<br>").append(message).toString());
			}
			request.setAttribute("back_url", new StringBuffer("ListTableField.pfm?tableId=").append(tableId).toString());
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			request.setAttribute("message", new StringBuffer("修改表结构失败<br>").append(ex.getMessage()).toString());
			request.setAttribute("back_url", new StringBuffer("ListTableField.pfm?tableId=").append(tableId).toString());
		}
		return next;
	}
	
	private String delTableField(Connection conn, HttpServletRequest request)
	{
		String next = "Message.view";
		String tableId = "";
		try
		{
			tableId = request.getParameter("tableId");
			String id = request.getParameter("id");
			TableManager tm = TableManager.getInstance();
			tm.setConnection(conn);
			// The field is deleted by its own id. tableId is read only to build the back_url.
			if (tm.delDefineField(Integer.parseInt(id)))
			{
				request.setAttribute("message", "删除业务表字段成功");
			}
			else
			{
				request.setAttribute("message", "删除业务表字段失败");
			}
			request.setAttribute("back_url", new StringBuffer("ListTableField.pfm?tableId=").append(tableId).toString());
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			request.setAttribute("message", "删除业务表字段失败");
			request.setAttribute("back_url", new StringBuffer("ListTableField.pfm?tableId=").append(tableId).toString());
		}
		return next;
	}

	private String modifyTable(Connection conn, HttpServletRequest request)
	{
		String next = "Message.view";
		FieldDefine field = new FieldDefine();
		String tableId = "";
		try
		{
			tableId = request.getParameter("tableId");
			String id = request.getParameter("id");
			String isSysField = request.getParameter("isSysField");
			String fieldLength = request.getParameter("fieldLength");
			String precision = request.getParameter("precision");
			String isMayNull = request.getParameter("isMayNull");
			String fieldType = "";
			field.setId(Integer.parseInt(id));
			// The stored type is put together from the type, length and precision. For example,
			// "DECIMAL" with length "10" and precision "2" gives "DECIMAL(10,2)". "VARCHAR" with
			// length "50" and a blank or "0" precision gives "VARCHAR(50)". A blank, missing or
			// "0" length keeps the type as sent.
			if (fieldLength != null && (!"".equals(fieldLength)) && (!"0".equals(fieldLength)))
			{
				if (precision != null && (!"".equals(precision)) && (!"0".equals(precision)))
				{
					// String.valueOf makes a missing fieldType parameter appear as the text "null"
					// inside the composed type.
					fieldType = new StringBuffer(String.valueOf(request.getParameter("fieldType"))).append("(").append(fieldLength).append(",").append(precision).append(")").toString();
				}
				else
				{
					fieldType = new StringBuffer(String.valueOf(request.getParameter("fieldType"))).append("(").append(fieldLength).append(")").toString();
				}
			}
			else
			{
				fieldType = request.getParameter("fieldType");
			}
			field.setTableId(Integer.parseInt(tableId));
			field.setEglFieldName(StringTools.ifNull(request.getParameter("eglFieldName")));
			field.setCnFieldName(StringTools.ifNull(request.getParameter("cnFieldName")));
			field.setFieldType(fieldType);
			// A missing or blank length is stored as 0. A non-numeric length throws, and the catch
			// reports the edit as failed.
			field.setFieldLength((fieldLength == null || "".equals(fieldLength)) ? 0 : Integer.parseInt(fieldLength));
			field.setCheckStr(StringTools.ifNull(request.getParameter("checkStr")));
			field.setIsSysField(isSysField);
			// isMayNull must be an integer string. If it is missing or not numeric, parsing throws
			// and the whole edit is reported as failed.
			field.setIsMayNull(Integer.parseInt(isMayNull));
			field.setCodeItem(StringTools.ifNull(request.getParameter("codeItem")));
			TableManager tm = TableManager.getInstance();
			tm.setConnection(conn);
			// The duplicate-name check passes the edited field's id along with the name and table
			// id.
			if (!tm.isExistField(field.getEglFieldName(), field.getTableId(), field.getId()))
			{
				if (tm.updateDefineField(field))
				{
					request.setAttribute("message", "修改业务表字段成功");
				}
				else
				{
					request.setAttribute("message", "修改业务表字段失败");
				}
				request.setAttribute("back_url", new StringBuffer("ListTableField.pfm?tableId=").append(tableId).toString());
			}
			else
			{
				request.setAttribute("message", new StringBuffer("错误操作，存在重复的字段[").append(field.getEglFieldName()).append("]").toString());
				// On a duplicate name the user is sent back to the edit form for this field, not
				// to the list, so the edit can be corrected.
				request.setAttribute("back_url", new StringBuffer("GetModTableField.pfm?id=").append(field.getId()).append("&tableId=").append(field.getTableId()).toString());
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			request.setAttribute("message", "修改业务表字段失败");
			request.setAttribute("back_url", new StringBuffer("ListTableField.pfm?tableId=").append(tableId).toString());
		}
		return next;
	}

	private String showModifyTableField(Connection conn, HttpServletRequest request)
	{
		String next = "ModifyTableField.view";
		FieldDefine field = null;
		String tableId = "";
		try
		{
			String id = request.getParameter("id");
			tableId = request.getParameter("tableId");
			TableManager tm = TableManager.getInstance();
			tm.setConnection(conn);
			// A missing id, a field that cannot be found, and an exception all produce the same
			// message. All three link back to the table's list.
			if (id != null && !"".equals(id))
			{
				field = tm.getFieldsById(Integer.parseInt(id));
				if (field != null)
				{
					request.setAttribute("field", field);
					request.setAttribute("tableId", tableId);
				}
				else
				{
					request.setAttribute("message", "修改业务表字段数据初始化失败");
					next = "Message.view";
					request.setAttribute("back_url", new StringBuffer("ListTableField.pfm?tableId=").append(tableId).toString());
				}
			}
			else
			{
				request.setAttribute("message", "修改业务表字段数据初始化失败");
				next = "Message.view";
				request.setAttribute("back_url", new StringBuffer("ListTableField.pfm?tableId=").append(tableId).toString());
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			request.setAttribute("message", "修改业务表字段数据初始化失败");
			next = "Message.view";
			request.setAttribute("back_url", new StringBuffer("ListTableField.pfm?tableId=").append(tableId).toString());
		}
		return next;
	}

	/**
	 * Only passes tableId through to the add form. The connection parameter is not read.
	 */
	private String ShowAddTableField(Connection conn, HttpServletRequest request)
	{
		String next = "AddTableField.view";
		String tableId = request.getParameter("tableId");
		request.setAttribute("tableId", tableId);
		return next;
	}

	/**
	 * 新增表字段
	 */
	private String addNewTableField(Connection conn, HttpServletRequest request)
	{
		String next = "Message.view";
		FieldDefine field = new FieldDefine();
		String tableId = "";
		try
		{
			tableId = request.getParameter("tableId");
			String isSysField = request.getParameter("isSysField");
			String fieldLength = request.getParameter("fieldLength");
			String precision = request.getParameter("precision");
			String isMayNull = request.getParameter("isMayNull");
			String fieldType = "";
			// Builds the column type with the same length and precision rules as modifyTable.
			if (fieldLength != null && (!"".equals(fieldLength)) && (!"0".equals(fieldLength)))
			{
				if (precision != null && (!"".equals(precision)) && (!"0".equals(precision)))
				{
					fieldType = new StringBuffer(String.valueOf(request.getParameter("fieldType"))).append("(").append(fieldLength).append(",").append(precision).append(")").toString();
				}
				else
				{
					fieldType = new StringBuffer(String.valueOf(request.getParameter("fieldType"))).append("(").append(fieldLength).append(")").toString();
				}
			}
			else
			{
				fieldType = request.getParameter("fieldType");
			}

			field.setTableId(Integer.parseInt(tableId));
			field.setEglFieldName(StringTools.ifNull(request.getParameter("eglFieldName")));
			field.setCnFieldName(StringTools.ifNull(request.getParameter("cnFieldName")));
			field.setFieldType(fieldType);
			field.setFieldLength((fieldLength == null || "".equals(fieldLength)) ? 0 : Integer.parseInt(fieldLength));
			field.setCheckStr(StringTools.ifNull(request.getParameter("checkStr")));
			field.setIsSysField(isSysField);
			// isMayNull must parse as an integer, or the add fails through the catch.
			field.setIsMayNull(Integer.parseInt(isMayNull));
			field.setCodeItem(StringTools.ifNull(request.getParameter("codeItem")));
			// Every new field gets the fixed display order 999.
			field.setDisplayOrder(999);

			TableManager tm = TableManager.getInstance();
			tm.setConnection(conn);
			// This duplicate check uses only the name and the table id, since the new field has no
			// id yet.
			if (!tm.isExistField(field.getEglFieldName(), Integer.parseInt(tableId)))
			{
				if (tm.addDefineFeild(field))
				{
					request.setAttribute("message", "新增业务表字段成功");
				}
				else
				{
					request.setAttribute("message", "新增业务表字段失败");
				}
			}
			else
			{
				request.setAttribute("message", "该字段名已经存在，新增业务表字段失败");
			}
			// Every outcome, including a duplicate name, links back to the add form for the same
			// table.
			request.setAttribute("back_url", new StringBuffer("ShowAddTableField.pfm?tableId=").append(tableId).toString());
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			request.setAttribute("message", "新增业务表字段失败");
			request.setAttribute("back_url", new StringBuffer("ShowAddTableField.pfm?tableId=").append(tableId).toString());
		}
		return next;
	}

	/**
	 * 获取tablefields列表
	 */
	private FieldDefine[] getListTableFields(Connection conn, HttpServletRequest request, String tableId)
	{
		TableManager tm = TableManager.getInstance();
		tm.setConnection(conn);
		FieldDefine[] fields = null;
		Integer state = null;
		try
		{
			// Compares the defined fields with the map returned by getExistTableFields for the
			// same table. Each defined English field name is lowercased before it is looked up in
			// that map.
			fields = tm.searchFieldsByTableId(Integer.parseInt(tableId));
			HashMap eFs = tm.getExistTableFields(Integer.parseInt(tableId));
			// When the map is empty, no field is flagged. The state then comes only from
			// getTableFieldState.
			if (eFs.size() > 0)
			{
				for (int i = 0; i < fields.length; i++)
				{
					// Example: defined fields NAME and AGE with a map holding only "name" leaves
					// NAME untouched, sets AGE inTable to false and sets state to 1.
					if (eFs.get(fields[i].getEglFieldName().toLowerCase()) == null)
					{
						fields[i].setInTable(false);
						// state is set once, on the first missing field. Later missing fields do
						// not change it.
						if (state == null)
							state = new Integer(1);//表示物理实体表字段不一致，有新建的字段没有添加到物理实体表中
					}
				}
			}
			// getTableFieldState is consulted only when no defined field was found missing.
			if (state == null){
				state = new Integer(tm.getTableFieldState(Integer.parseInt(tableId)));
			}
			request.setAttribute("state", state);//获取表结构的状态
		}
		catch (Exception ex)
		{
			// Exceptions are only printed, so the caller may receive null fields, and the state
			// attribute may be unset.
			ex.printStackTrace();
		}
		return fields;
	}
	
	/**
	 * 执行业务表字段引用Id同步
	 */
	private String synFieldReference(Connection conn, HttpServletRequest request)
	{
		String next = "Message.view";
		String tableId = request.getParameter("tableId");
		// StringTools.isInteger guards the parse below, so a bad tableId gives a message instead
		// of an exception.
		if (StringTools.isInteger(tableId))
		{
			TableManager tm = TableManager.getInstance();
			tm.setConnection(conn);
			int state = tm.updateFieldIdReference(Integer.parseInt(tableId));
			// -1 signals a failed sync, and any other value counts as success.
			if(state == -1)
				request.setAttribute("message", "字段引用同步失败！");
			else
				request.setAttribute("message", "成功进行字段引用同步！");
		}
		else
		{
			request.setAttribute("message", "业务表Id获取失败！");
		}
		// back_url is set on every path, including when tableId was rejected.
		request.setAttribute("back_url", new StringBuffer("ListTableField.pfm?tableId=").append(tableId).toString());
		return next;
	}
}
