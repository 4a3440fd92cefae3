/*
 * Gives a super-admin operator, found under the session attribute "user_Info", pages to list, add,
 * modify, delete and reorder resources kept as a tree. perform picks a handler by action name,
 * opens a connection from ConnectionManager and closes it in its finally block. Each handler hands
 * the connection to the ResourceManager singleton through setConnection before calling it. The
 * list, add and modify pages turn getAllResource's TreeMap into a JavaScript array of [id,
 * parentId, name] rows, stored as "orgTree". Write handlers return "Message.view" with a message,
 * or with a "javascript" redirect snippet and a "back_url".
 */
package net.zalrovia.action;

import java.net.URLEncoder;
import java.sql.Connection;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.zalrovia.eo.Resource;
import net.zalrovia.manager.ResourceManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.core.Action;
import net.sylaria.util.StringTools;

/**
 * Action for resource tree maintenance; a call to perform needs an operator in the session, or it
 * only sets a permission message.
 */
public class ResourceManagerAction extends Action {

    //树目录统一根节点名称（为统一对外标识） 
    private String rootName = "资源列表";

    /**
     * 转义字符串以便放入JavaScript字符串字面量
     */
    private static String escapeJsString(String s) {
        // A null input returns null, and StringBuffer.append then writes the four letters null
        // into the script text.
        if (s == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch < 0x20 || ch == '"' || ch == '\'' || ch == '\\' || ch == '<' || ch == '>'
                    || ch == '&' || ch == '\u2028' || ch == '\u2029') {
                sb.append(String.format("\\u%04x", (int) ch));
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }
    
    /**
     * Returns the view name for the dispatcher; it stays null when the action name matches no
     * branch, or when getting a connection throws, because that exception is only printed here.
     */
    public String perform(ServletContext application,HttpServletRequest request, HttpServletResponse response) throws Exception {
        String next = null; //action执行后返回的页面
        String actionName = getName(); //获取action执行名称
        HttpSession session = request.getSession();
        Operator opt = (Operator) session.getAttribute("user_Info");

        Connection c_conn = null;
        try {
            // A missing operator (no login) and a non-super-admin operator both get the permission
            // message instead of any handler.
            if (opt != null && opt.isSuperAdminUser()) { // 判断是否是超级管理员
                if (actionName.equalsIgnoreCase("ResourceManager.pfm")) { // 资源总列表
                    c_conn = ConnectionManager.getInstance().getConnection();
                    next = getResourceMain(c_conn, request);
                } else if (actionName.equalsIgnoreCase("GetAddResource.pfm")) { // 显示资源添加页面
                    c_conn = ConnectionManager.getInstance().getConnection();
                    next = showAddAddResource(c_conn, request);
                } else if (actionName.equalsIgnoreCase("AddResource.pfm")) { // 添加资源
                    c_conn = ConnectionManager.getInstance().getConnection();
                    next = addNewResource(c_conn, request, opt.getUserId());
                } else if (actionName.equalsIgnoreCase("GetModifyResource.pfm")) { // 显示资源修改页面
                    c_conn = ConnectionManager.getInstance().getConnection();
                    next = showModifyResource(c_conn, request);
                } else if (actionName.equalsIgnoreCase("ModifyResource.pfm")) { // 修改资源
                    c_conn = ConnectionManager.getInstance().getConnection();
                    next = modifyResource(c_conn, request);
                } else if (actionName.equalsIgnoreCase("DelResource.pfm")) { // 资源删除
                    c_conn = ConnectionManager.getInstance().getConnection();
                    next = delResource(c_conn, request);
                } else if (actionName.equalsIgnoreCase("GetSortResource.pfm")) { // 资源排序
                    c_conn = ConnectionManager.getInstance().getConnection();
                    next = getSortResource(c_conn, request);
                } else if (actionName.equalsIgnoreCase("SortResource.pfm")) { // 资源排序保存
                    c_conn = ConnectionManager.getInstance().getConnection();
                    next = sortResource(c_conn, request);
                }
            } else {
                String message = "当前用户没有此操作权限！";
                request.setAttribute("message", message);
                next = "Message.view";
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Runs for every branch, including the permission branch where c_conn is still null.
            ConnectionManager.close(c_conn);
        }

        return next;
    }

	/**
	 * 删除资源
	 * 
	 * @param conn
	 *            数据库连接
	 * @param request
	 *            http请求
	 */
	private String delResource(Connection conn, HttpServletRequest request) {
		String next = "Message.view";
		try {

			String recId = request.getParameter("id");
			// A missing or empty id skips the delete; a non-numeric id makes parseInt throw, and
			// the catch sets the same failure message.
			if (recId != null && !"".equals(recId)) {
				ResourceManager om = ResourceManager.getInstance();
				om.setConnection(conn);

				// The manager signals failure with -1; any other return counts as success.
				if (om.deleteResource(Integer.parseInt(recId)) == -1) { // 删除单个资源
					request.setAttribute("message", "删除资源失败");
				} else {
					//返回资源管理首页
					String code ="parent.location = \"ResourceManager.pfm\";";
					request.setAttribute("javascript", code);
				}
				request.setAttribute("back_url", "ResourceManager.pfm");

			} else {
				request.setAttribute("message", "删除资源失败（资源ID获取不成功）");
				request.setAttribute("back_url", "ResourceManager.pfm");
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			request.setAttribute("message", "删除资源失败");
			request.setAttribute("back_url", "ResourceManager.pfm");
		}
		return next;
	}

	/**
	 * 排序资源保存
	 * 
	 * @param conn
	 *            数据库连接
	 * @param request
	 *            http请求
	 */
	private String sortResource(Connection conn, HttpServletRequest request) {

		String next = "Message.view";
		try {
			ResourceManager om = ResourceManager.getInstance();
			om.setConnection(conn);

			//接受被排序的资源层级
			String hierarchys = request.getParameter("hierarchy");
			
			//获取排序资源的父资源ID
			String parentId = request.getParameter("parentId");
			if (hierarchys != null && !hierarchys.equals("")) {
				// The comma-separated list keeps its order, so "a,b,c" becomes three entries
				// handed to orderResource in that order.
				String[] str = hierarchys.split(",");
				if (om.orderResource(str) == -1) {
					request.setAttribute("message", "资源排序失败");
				} else {
					// 编码后再写入脚本，防止脚本注入
					String safeParentId = parentId == null ? null : URLEncoder.encode(parentId, "UTF-8");
					String code = new StringBuffer("parent.location = \"ResourceManager.pfm?type=sort&id=")
					.append(safeParentId).append("\";").toString();
					request.setAttribute("javascript", code);
				}
			} else {
				request.setAttribute("message", "没有排序参数");
			}
			request.setAttribute("back_url", "ResourceManager.pfm");

		} catch (Exception ex) {

			request.setAttribute("message", "组织排序失败");
			ex.printStackTrace();
			request.setAttribute("back_url", "ResourceManager.pfm");

		} finally {
			// Closes the connection here as well as in perform's finally block.
			ConnectionManager.close(conn);
		}
		return next;

	}

    /**
     * 显示对资源排序信息
     * @param   conn    数据库连接
     * @param   request        http请求
     */
    private String getSortResource(Connection conn, HttpServletRequest request) {
        String next = "SortResource.view";
        Resource[] ress = null;
        try {

            ResourceManager rm = ResourceManager.getInstance();
            rm.setConnection(conn);

            int id = 0;

            // Without an id this returns early; the finally block still closes the connection.
            if (request.getParameter("id") != null && !"".equals(request.getParameter("id"))) {
                id = Integer.parseInt(request.getParameter("id"));
            } else {
                request.setAttribute("message", "无正确的ID值");
                next = "Message.view";
                return next;
            }

            // The sub-resources of the given id; a null result means there is nothing to order and
            // the message view is shown.
            ress = rm.searchSubResourceById(id);

            if (ress == null) {
                request.setAttribute("message", "没有排序项");
                next = "Message.view";
            } else {
                request.setAttribute("ress", ress);
            }

        } catch (Exception ex) {
            request.setAttribute("message", "组织排序失败");
            next = "Message.view";
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(conn);
        }
        return next;
    }

	/**
	 * 显示对资源修改信息的功能
	 * 
	 * @param conn
	 *            数据库连接
	 * @param request
	 *            http请求
	 */
    private String showModifyResource(Connection conn, HttpServletRequest request) {
        String next = "ModifyResource.view";
        StringBuffer bufOrgJsTree = new StringBuffer();
        Resource rc = new Resource();
        Resource res = null;
        try {
            String resId = request.getParameter("id"); // 获取被修改的资源ID
            // Only a missing id is checked here; an empty or unknown id is caught by the null
            // check on res below.
            if (resId != null) {
                ResourceManager rm = ResourceManager.getInstance();
                rm.setConnection(conn);
                TreeMap tp = rm.getAllResource();
                res = rm.getResource(resId);
                // Both the full map and the edited resource are needed, since the filter below
                // compares every hierarchy with res's hierarchy.
                if (tp == null || res == null) {
                    request.setAttribute("message", "获取资源信息不成功");
                    next = "Message.view";
                    return next;
                }
                Set set = tp.keySet();
                Iterator it = set.iterator();
                bufOrgJsTree.append("[");
                bufOrgJsTree.append("0,");
                bufOrgJsTree.append("-1,");
                bufOrgJsTree.append(new StringBuffer("\"").append(rootName).append("\"").toString());
                bufOrgJsTree.append("]");
                // Rows come out in the TreeMap's key order after the root row.
                while (it.hasNext()) {
                    rc = (Resource) tp.get(it.next());
                    // 将所有孩子节点过滤掉
                    if (rc.getHierarchy().startsWith(res.getHierarchy())) {
                        continue;
                    }
                    // The root row is always appended first, so this test always holds and each
                    // row gets a leading comma.
                    if (bufOrgJsTree.length() > 0) {
                        bufOrgJsTree.append(",");
                    }
                    bufOrgJsTree.append("[");
                    bufOrgJsTree.append(rc.getId() + ",");                    
                    // A parent id is written only when the hierarchy is longer than 3 and the
                    // parent's hierarchy is a key in the map; otherwise the row hangs from root
                    // "0". The row id is written unquoted, the parent id quoted, e.g.
                    // [7,"3","Name"].
                    if (rc.getHierarchyLen() > 3 && tp.containsKey(rc.getParentHierarchy())) {
                        bufOrgJsTree.append(new StringBuffer("\"").append(rc.getParentId()).append("\",").toString());
                    }else{
                        bufOrgJsTree.append("\"0\",");
                    }
                    bufOrgJsTree.append(new StringBuffer("\"").append(escapeJsString(rc.getName())).append("\"").toString());
                    bufOrgJsTree.append("]");
                }
                // Wraps the rows into one outer array, e.g. [[0,-1,"root"],[7,"0","Name"]].
                if (bufOrgJsTree.length() > 0) {
                	bufOrgJsTree.insert(0, "[");
                	bufOrgJsTree.append("]");
                }
                request.setAttribute("orgTree", bufOrgJsTree.toString());
                request.setAttribute("res", res);

            } else {
                request.setAttribute("message", "获取资源信息不成功");
                next = "Message.view";
            }

        } catch (Exception ex) {
            request.setAttribute("message", "获取资源信息不成功");
            next = "Message.view";
            ex.printStackTrace();
        }
        return next;
    }

	/**
	 * 修改资源
	 * 
	 * @param conn
	 *            数据库连接
	 * @param request
	 *            http请求
	 */
	private String modifyResource(Connection conn, HttpServletRequest request) {
		String next = "Message.view";
		Resource res = new Resource();

		try {

            // A missing or non-numeric accessMethod, isApp, parentId or id makes parseInt throw;
            // the catch then reports the update as failed.
            res.setAccessMethod(Integer.parseInt(request.getParameter("accessMethod"))); 
            res.setIsApp(Integer.parseInt(request.getParameter("isApp")));
            res.setParentId(Integer.parseInt(request.getParameter("parentId")));   
            String id = request.getParameter("id");
            res.setId(Integer.parseInt(id));   
            res.setName(StringTools.ifNull(request.getParameter("name")));
            res.setHierarchy(StringTools.ifNull(request.getParameter("hierarchy")));
            res.setDescription(StringTools.ifNull(request.getParameter("description")));
            res.setUrl(StringTools.ifNull(request.getParameter("url")));
            res.setResourceIcon(StringTools.ifNull(request.getParameter("icon")));
            // systemMark is stored as received, without the ifNull call used on the text fields.
            res.setSystemMark(request.getParameter("systemMark"));
			
			ResourceManager rm = ResourceManager.getInstance();
			rm.setConnection(conn);
			
			// -1 from updateResource means failure; anything else redirects the parent frame.
			if(rm.updateResource(res)==-1){
				request.setAttribute("message", "修改资源失败");
			}else{
    			// id has already passed Integer.parseInt above, so only a parseable integer
    			// reaches this script.
    			String code = new StringBuffer("parent.location = \"ResourceManager.pfm?type=update&id=")
                .append(id).append("\";").toString();
    			request.setAttribute("javascript", code);
			}
			request.setAttribute("back_url", "ResourceManager.pfm");
		} catch (Exception ex) {
			ex.printStackTrace();
			request.setAttribute("message", "修改资源失败");
			request.setAttribute("back_url", "ResourceManager.pfm");
		}

		return next;
	}
	
	/**
	 * 显示对新增资源信息功能
	 * 
	 * @param c_conn
	 *            数据库连接
	 * @param request
	 *            http请求
	 */
	private String showAddAddResource(Connection c_conn, HttpServletRequest request) {
		String next = "AddResource.view";
		StringBuffer bufOrgJsTree = new StringBuffer();
		try {
			ResourceManager rm = ResourceManager.getInstance();
			rm.setConnection(c_conn);
			TreeMap tp = rm.getAllResource();
			// A null map shows the failure message; an empty map still gives a tree holding just
			// the root row.
			if (tp == null) {
				request.setAttribute("message", "获取资源信息不成功");
				next = "Message.view";
				return next;
			}
			Set set = tp.keySet();
			Iterator it = set.iterator();
			bufOrgJsTree.append("[");
			bufOrgJsTree.append("0,");
			bufOrgJsTree.append("-1,");
			bufOrgJsTree.append(new StringBuffer("\"").append(rootName).append("\"").toString());
			bufOrgJsTree.append("]");
			// Unlike the modify page, every resource is listed, since a new resource can be placed
			// under any existing node.
			while (it.hasNext()) {
				if (bufOrgJsTree.length() > 0) {
					bufOrgJsTree.append(",");
				}
				bufOrgJsTree.append("[");
				Resource rc = (Resource) tp.get(it.next());
				bufOrgJsTree.append(rc.getId() + ",");
                if (rc.getHierarchyLen() > 3 && tp.containsKey(rc.getParentHierarchy())) {
                    bufOrgJsTree.append(new StringBuffer("\"").append(rc.getParentId()).append("\",").toString());
                }else{
                    bufOrgJsTree.append("\"0\",");
                }
				bufOrgJsTree.append(new StringBuffer("\"").append(escapeJsString(rc.getName())).append("\"").toString());
				bufOrgJsTree.append("]");
			}

			if (bufOrgJsTree.length() > 0) {
				bufOrgJsTree.insert(0, "[");
				bufOrgJsTree.append("]");
			}			
			request.setAttribute("orgTree", bufOrgJsTree.toString());
		} catch (Exception ex) {
			request.setAttribute("message", "获取资源信息不成功");
			next = "Message.view";
			ex.printStackTrace();
		}
		return next;
	}
	
	/**
	 * 新增资源信息
	 * 
	 * @param conn
	 *            数据库连接
	 * @param request
	 *            http请求
	 */
	private String addNewResource(Connection conn, HttpServletRequest request, String creator) {
		String next = "Message.view";
		Resource res = new Resource();

		try {

            // No id or hierarchy is set on the new resource; only the fields read here reach
            // addResource.
            res.setAccessMethod(Integer.parseInt(request.getParameter("accessMethod"))); 
            res.setIsApp(Integer.parseInt(request.getParameter("isApp")));
            res.setParentId(Integer.parseInt(request.getParameter("parentId")));   
            res.setName(StringTools.ifNull(request.getParameter("name")));
            res.setDescription(StringTools.ifNull(request.getParameter("description")));
            res.setUrl(StringTools.ifNull(request.getParameter("url")));
            res.setResourceIcon(StringTools.ifNull(request.getParameter("icon")));
            // The creator is the logged-in operator's user id passed in by perform, not a request
            // parameter.
            res.setCreator(StringTools.ifNull(creator)); 
            // The parameter is read as "SystemMark", with a capital S.
            res.setSystemMark(request.getParameter("SystemMark"));
            
			ResourceManager rm = ResourceManager.getInstance();
			rm.setConnection(conn);
			
			// On failure back_url returns to the add page so the form can be filled again; on
			// success it points to the list.
			if(rm.addResource(res) == -1){
				request.setAttribute("message", "新增资源失败");
				request.setAttribute("back_url", "GetAddResource.pfm");
			}else{
				String code ="parent.location = \"ResourceManager.pfm?type=add\";";
				request.setAttribute("javascript", code);
				request.setAttribute("back_url", "ResourceManager.pfm");
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
			request.setAttribute("message", "新增资源失败");
			request.setAttribute("back_url", "ResourceManager.pfm");
		}

		return next;
	}
	
    /**
     * 资源总列表视图
     *
     */
    private String getResourceMain(Connection conn, HttpServletRequest request) {

        String next = "ResourceManage.view";
        StringBuffer bufOrgJsTree = new StringBuffer();
        // Collects each distinct parent id once, delimited by commas on both sides, and is stored
        // as "check" for the view.
        String check = "";
        try {
        	bufOrgJsTree.append("[");
			bufOrgJsTree.append("0,");
			bufOrgJsTree.append("-1,");
			bufOrgJsTree.append(new StringBuffer("\"").append(rootName).append("\"").toString());
			bufOrgJsTree.append("]");
			
            ResourceManager rm = ResourceManager.getInstance();
            rm.setConnection(conn);
            TreeMap tp = rm.getAllResource();

            if (tp != null && tp.size() > 0) {
                Set set = tp.keySet();
                Iterator it = set.iterator();
                while (it.hasNext()) {
                	if(bufOrgJsTree.length()>0){
	        			bufOrgJsTree.append(",");
	        		}
	        		bufOrgJsTree.append("[");
                    Resource rc = (Resource) tp.get(it.next());
                    // Parents 0, 3, 0 give ",0," then ",0,3,"; the third is skipped because ",0,"
                    // is already found, and the commas keep id 3 from matching inside 13.
                    if(check.equals("")){
                        check = new StringBuffer(",").append(rc.getParentId()).append(",").toString();
                    }else {
                        if(check.indexOf(new StringBuffer(",").append(rc.getParentId()).append(",").toString()) == -1){
                            check = new StringBuffer(check).append(rc.getParentId()).append(",").toString();
                        } 
                    } 
                    bufOrgJsTree.append(rc.getId() + ",");
                	// Same parent rule as the other trees: a parent id only when the hierarchy is
                	// longer than 3 and its parent is in the map, otherwise root "0".
                	if (rc.getHierarchyLen() > 3 && tp.containsKey(rc.getParentHierarchy())) {
                		bufOrgJsTree.append(new StringBuffer("\"").append(rc.getParentId()).append("\",").toString());
                	}else{
                		bufOrgJsTree.append("\"0\",");
                	}
                    bufOrgJsTree.append(new StringBuffer("\"").append(escapeJsString(rc.getName())).append("\"").toString());
                    bufOrgJsTree.append("]");
                }
            }
			// The root row makes this always true, so both attributes are set whenever no
			// exception occurred; an empty or null map gives orgTree [[0,-1,"root"]] and an empty
			// check.
			if(bufOrgJsTree.length()>0){
				bufOrgJsTree.insert(0, "[");
				bufOrgJsTree.append("]");
				request.setAttribute("check", check);
				request.setAttribute("orgTree", bufOrgJsTree.toString());
			}
        } catch (Exception ex) {
            // Any failure while building the tree, including from getAllResource, replaces the
            // list view with the message view.
            request.setAttribute("message", "获取资源信息不成功");
            next = "Message.view";
            ex.printStackTrace();
        }
        return next;
    }
}
