/*
 * Handles the servlet requests for a per-user address book: contacts ("linkmen"), user groups, and
 * group membership. Write requests go through doAction. It reads the session Operator and an
 * integer actionType, calls one private handler, and forwards to the page that handler returns.
 * The static methods are read helpers that return data objects instead of a page. Every method
 * follows the same sequence: take a connection from ConnectionManager, hand it to the
 * AddressBookManager instance with setConnection, make one manager call, record a "message" (and
 * sometimes "javascript") request attribute, then close the connection in finally.
 */
package net.pelraro.addressbook.action;

import java.net.URLEncoder;
import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.pelraro.addressbook.eo.Linkman;
import net.pelraro.addressbook.eo.UserGroup;
import net.pelraro.addressbook.manager.AddressBookManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.common.PageObjectBean;
import net.sylaria.util.StringTools;

/**
 * Stateless: each call to doAction creates a fresh instance, and the handlers keep all their state
 * in locals and request attributes.
 */
public class AddressBookAction
{
    /**
     * Values accepted in the actionType request parameter. Codes 1 to 3 act on single contacts.
     */
    public static final int ACTION_ADD_LINKMAN    = 1;

    public static final int ACTION_MODIFY_LINKMAN = 2;

    public static final int ACTION_DELETE_LINKMAN = 3;

    /**
     * Codes 11 to 13 act on groups, and 14 and 15 add or remove contacts in a group.
     */
    public static final int ACTION_ADD_GROUP    = 11;

    public static final int ACTION_MODIFY_GROUP = 12;

    public static final int ACTION_DELETE_GROUP = 13;

    public static final int ACTION_ADD_GROUPMEMBERS = 14;

    public static final int ACTION_REMOVE_GROUPMEMBERS = 15;

    /**
     * Main entry point for writes: checks the preconditions, runs one handler, stores an optional
     * back link, and forwards. Failures are reported only through the "message" attribute on the
     * forwarded page, never as an exception.
     */
    public static void doAction(HttpServletRequest request, HttpServletResponse response)
    {
        AddressBookAction action = new AddressBookAction();
        // Default target, used whenever no handler runs, such as when there is no session user or
        // the action code is bad.
        String next      = "../message.jsp";
        String backUrl   = null;
        int type         = -1;
        // The logged-in Operator put in the session under "user_Info". Each handler takes its user
        // id from here, so a user only works on their own records.
        Operator op      = (Operator) request.getSession().getAttribute("user_Info");

        try
        {
            // Must come before the first getParameter call, because the container applies the
            // request encoding only while parameters have not yet been parsed. A failure here is
            // ignored and the parameters are decoded with the default.
            request.setCharacterEncoding("GBK");
        }
        catch (Exception ex)
        {
        }

        // If actionType is missing or not an integer, type stays -1, which selects the "parameter
        // failed" message below.
        if (StringTools.isInteger(request.getParameter("actionType")))
        {
            type = Integer.parseInt(request.getParameter("actionType"), 10);
        }

        // The session check comes first, so an expired session gets the re-login message even when
        // actionType is also invalid.
        if (op == null)
        {
            request.setAttribute("message", "系统可能超时，请重新登录访问");
        }
        else if (type == -1)
        {
            request.setAttribute("message", "Action参数传递失败");
        }
        else
        {
            // Any other integer, such as 4 or 16, falls to default and only sets the failure
            // message.
            switch (type)
            {
            case AddressBookAction.ACTION_ADD_LINKMAN :
                next = action.addLinkman(request, op);
                backUrl = "newlinkman.jsp";
                break;
            case AddressBookAction.ACTION_MODIFY_LINKMAN :
                next = action.updateLinkman(request, op);
                // Built from the raw parameters. For guid=abc and pageNumber=2 this gives
                // "showlinkman.jsp?guid=abc&pageNumber=2", and a missing parameter appears as the
                // text "null".
                backUrl = new StringBuffer("showlinkman.jsp?guid=")
                        .append(request.getParameter("guid"))
                        .append("&pageNumber=")
                        .append(request.getParameter("pageNumber")).toString();
                break;
            case AddressBookAction.ACTION_DELETE_LINKMAN :
                next = action.deleteLinkman(request, op);
                backUrl = "serachlinkman.jsp";
                break;
            case AddressBookAction.ACTION_ADD_GROUP:
                next = action.addUserGroup(request, op);
                backUrl = "newgroup.jsp";
                break;
            case AddressBookAction.ACTION_MODIFY_GROUP:
                next = action.updateUserGroup(request, op);
                backUrl = new StringBuffer("showusergroup.jsp?guid=")
                        .append(request.getParameter("guid")).toString();
                break;
            // The three cases below set no backUrl, so the message page gets no back_url
            // attribute.
            case AddressBookAction.ACTION_DELETE_GROUP:
                next = action.deleteUserGroup(request, op);
                break;
            // These two handlers send the browser on through a "javascript" attribute instead of a
            // success message.
            case AddressBookAction.ACTION_ADD_GROUPMEMBERS:
                next = action.addUserGroupMembers(request, response, op);
                break;
            case AddressBookAction.ACTION_REMOVE_GROUPMEMBERS:
                next = action.removeUserGroupMembers(request, response, op);
                break;
            default :
                request.setAttribute("message", "Action参数传递失败");
                break;
            }
        }

        try
        {
        	//设置后退链接
        	if (backUrl != null) {
        		request.setAttribute("back_url", backUrl);
        	}
            // Any forward failure is swallowed, so nothing reaches the caller.
            request.getRequestDispatcher(next).forward(request, response);
        } catch (Exception ex) {
        }
    }

    /**
     * Builds a Linkman from the form fields "name", "contact", "email", "officePhone" and
     * "mobile", owned by the session user, and stores it. It always returns the message page; only
     * the message text tells success from failure.
     */
    private String addLinkman(HttpServletRequest request, Operator opt)
    {
        AddressBookManager abm = null;
        Connection conn        = null;
        String next            = "../message.jsp";

        try
        {
            Linkman linkman = new Linkman();
            // The owner comes from the session, not from the request, so a form cannot create a
            // contact for another user.
            linkman.setUserId(opt.getUserId());
            linkman.setName(request.getParameter("name"));
            linkman.setContact(request.getParameter("contact"));
            linkman.setEmail(request.getParameter("email"));
            linkman.setOfficePhone(request.getParameter("officePhone"));
            linkman.setMobile(request.getParameter("mobile"));

            abm = AddressBookManager.getInstance();
            conn = ConnectionManager.getInstance().getConnection();

            // The connection must be set before addLinkman, since the manager runs its work on
            // whatever connection it was last given.
            abm.setConnection(conn);
            abm.addLinkman(linkman);

            request.setAttribute("message", "成功添加联系人");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            // The exception text is added after an HTML line break for the message page to show.
            request.setAttribute("message", new StringBuffer("添加联系人失败<br>").append(ex.getMessage()).toString());
        }
        finally
        {
            // Runs on both the success and the failure path; conn is still null if getConnection
            // itself threw.
            ConnectionManager.close(conn);
        }

        return next;
    }

    /**
     * Loads the contact named by the "guid" parameter for the session user, for a JSP to display.
     * If it is not found or the load fails, it forwards to the message page itself and returns
     * null, so the caller must not write more output after a null result.
     */
    public static Linkman showLinkman(HttpServletRequest request, HttpServletResponse response)
    {
        AddressBookManager abm = null;
        Connection conn        = null;
        String guid            = request.getParameter("guid");
        Linkman linkman        = null;

        try
        {
            Operator opt = (Operator) request.getSession().getAttribute("user_Info");

            abm = AddressBookManager.getInstance();
            conn = ConnectionManager.getInstance().getConnection();

            abm.setConnection(conn);
            // Looked up by guid and user id together, so a guid owned by another user acts like a
            // missing contact.
            linkman = abm.getLinkman(guid, opt.getUserId());

            if (linkman == null)
            {
                request.setAttribute("message", "当前联系人不存在");

                try
                {
                    request.getRequestDispatcher("../message.jsp").forward(request, response);
                } catch (Exception ex) {
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            request.setAttribute("message", new StringBuffer("获取联系人失败<br>").append(ex.getMessage()).toString());

            try
            {
                request.getRequestDispatcher("../message.jsp").forward(request, response);
            }
            catch (Exception e)
            {
            }
        }
        finally
        {
            ConnectionManager.close(conn);
        }

        return linkman;
    }

    /**
     * Same as addLinkman, but also sets the guid from the request so the manager updates the
     * existing record rather than adding one, again limited to the session user's id.
     */
    private String updateLinkman(HttpServletRequest request, Operator opt)
    {
        AddressBookManager abm = null;
        Connection conn        = null;
        String next            = "../message.jsp";

        try
        {
            Linkman linkman = new Linkman();
            linkman.setGuid(request.getParameter("guid"));
            linkman.setUserId(opt.getUserId());
            linkman.setName(request.getParameter("name"));
            linkman.setContact(request.getParameter("contact"));
            linkman.setEmail(request.getParameter("email"));
            linkman.setOfficePhone(request.getParameter("officePhone"));
            linkman.setMobile(request.getParameter("mobile"));

            abm = AddressBookManager.getInstance();
            conn = ConnectionManager.getInstance().getConnection();

            abm.setConnection(conn);
            abm.updateLinkman(linkman);

            request.setAttribute("message", "成功修改联系人");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            request.setAttribute("message", new StringBuffer("修改联系人失败<br>").append(ex.getMessage()).toString());
        }
        finally
        {
            ConnectionManager.close(conn);
        }

        return next;
    }

    /**
     * Deletes every contact named in a repeated "guid" parameter. For example, guid=a&guid=b
     * passes {"a","b"}.
     */
    private String deleteLinkman(HttpServletRequest request, Operator opt)
    {
        AddressBookManager abm = null;
        Connection conn        = null;
        String next            = "../message.jsp";

        try
        {
            // getParameterValues returns null when no guid was sent, and that null is passed to
            // the manager as it is.
            String[] guis              = request.getParameterValues("guid");
            abm = AddressBookManager.getInstance();
            conn = ConnectionManager.getInstance().getConnection();

            abm.setConnection(conn);
            abm.deleteLinkman(guis, opt.getUserId());

            request.setAttribute("message", "成功删除联系人");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            request.setAttribute("message", new StringBuffer("修改删除人失败<br>").append(ex.getMessage()).toString());
        }
        finally
        {
            ConnectionManager.close(conn);
        }

        return next;
    }

    /**
     * Returns one page of the session user's contacts filtered by the "name" parameter, 15 rows
     * per page. On error it forwards to the message page and returns null.
     */
    public static PageObjectBean searchLinkman(HttpServletRequest request, HttpServletResponse response)
    {
        PageObjectBean pob     = null;
        AddressBookManager abm = null;
        Connection conn        = null;
        int pageNum            = 1;
        Operator opt           = (Operator) request.getSession().getAttribute("user_Info");

        try
        {
            // The Linkman serves only as a search filter, carrying the owner id and the name
            // criterion.
            Linkman linkman = new Linkman();
            linkman.setUserId(opt.getUserId());
            linkman.setName(request.getParameter("name"));

            abm = AddressBookManager.getInstance();
            conn = ConnectionManager.getInstance().getConnection();

            abm.setConnection(conn);

            // A missing or non-numeric pageNumber keeps the default of page 1; a numeric value is
            // passed on without a range check.
            if (StringTools.isInteger(request.getParameter("pageNumber")))
            {
                pageNum = Integer.parseInt(request.getParameter("pageNumber"), 10);
            }

            pob = abm.searchLinkman(linkman, pageNum, 15);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            request.setAttribute("message", new StringBuffer("联系人检索失败<br>").append(ex.getMessage()).toString());

            try
            {
                request.getRequestDispatcher("../message.jsp").forward(request, response);
            }
            catch (Exception e)
            {
            }
        }
        finally
        {
            ConnectionManager.close(conn);
        }

        return pob;
    }

    /**
     * Adds contacts to the group given by "id". The contact guids come in one comma-separated
     * "guids" parameter. On success it sets a script that sends the browser to that group's member
     * list.
     */
    private String addUserGroupMembers(HttpServletRequest request, HttpServletResponse response, Operator opt)
    {
        String next            = "../message.jsp";
        AddressBookManager abm = null;
        Connection conn        = null;

        try
        {
            String groupGuid = request.getParameter("id");
            String _guids = request.getParameter("guids");
            // For example, "a,b,c" gives {"a","b","c"}. String.split drops trailing empty entries,
            // so "a,b," gives {"a","b"}. A missing parameter throws here, before any connection is
            // opened, and ends in the failure message.
            String[] guids = _guids.split(",");

            abm = AddressBookManager.getInstance();
            conn = ConnectionManager.getInstance().getConnection();
            abm.setConnection(conn);

            abm.addUserGroupMembers(groupGuid, guids, opt.getUserId());
            // The id is URL-encoded as GBK to match the request encoding, so non-ASCII ids survive
            // in the query string.
            request.setAttribute("javascript", new StringBuffer("location = \"listgroupmembers.jsp?id=").append(URLEncoder.encode(request.getParameter("id"), "GBK")).append("\"").toString());
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            request.setAttribute("message", new StringBuffer("添加用户组成员失败<br>").append(ex.getMessage()).toString());
        }
        finally
        {
            ConnectionManager.close(conn);
        }

        return next;
    }

    /**
     * Removes the contacts named in a repeated "guid" parameter from the group given by "id", then
     * sends the browser to the member list the same way addUserGroupMembers does.
     */
    private String removeUserGroupMembers(HttpServletRequest request, HttpServletResponse response, Operator opt)
    {
        String next            = "../message.jsp";
        next            = "../message.jsp";
        AddressBookManager abm = null;
        Connection conn        = null;

        try
        {
            String groupGuid = request.getParameter("id");
            String[] guids   = request.getParameterValues("guid");


            // With no guid selected, nothing is opened or changed and no attribute is set. The
            // message page is still the target.
            if (guids != null)
            {
                abm = AddressBookManager.getInstance();
                conn                = ConnectionManager.getInstance().getConnection();
                abm.setConnection(conn);
                abm.removeUserGroupMembers(groupGuid, guids, opt.getUserId());

                request.setAttribute("javascript", new StringBuffer("location = \"listgroupmembers.jsp?id=").append(URLEncoder.encode(request.getParameter("id"), "GBK")).append("\"").toString());
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            request.setAttribute("message", new StringBuffer("添加用户组成员失败<br>").append(ex.getMessage()).toString());
        }
        finally
        {
            ConnectionManager.close(conn);
        }

        return next;
    }

    /**
     * Returns one page (15 rows) of the contacts in the group named by "id", filtered by the
     * "name" parameter and owned by the session user. On error it forwards to the message page and
     * returns null.
     */
    public static PageObjectBean getGroupLinkman(HttpServletRequest request, HttpServletResponse response)
    {
        PageObjectBean pob     = null;
        AddressBookManager abm = null;
        Connection conn        = null;
        int pageNum            = 1;
        Operator opt           = (Operator) request.getSession().getAttribute("user_Info");

        try
        {
            Linkman linkman = new Linkman();
            // The group id travels in the Linkman's guid field, which getGroupLinkmans reads as
            // the group to list.
            linkman.setGuid(request.getParameter("id"));
            linkman.setUserId(opt.getUserId());
            linkman.setName(request.getParameter("name"));

            abm = AddressBookManager.getInstance();
            conn = ConnectionManager.getInstance().getConnection();

            abm.setConnection(conn);

            if (StringTools.isInteger(request.getParameter("pageNumber")))
            {
                pageNum = Integer.parseInt(request.getParameter("pageNumber"), 10);
            }

            pob = abm.getGroupLinkmans(linkman, pageNum, 15);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            request.setAttribute("message", new StringBuffer("联系人检索失败<br>").append(ex.getMessage()).toString());

            try
            {
                request.getRequestDispatcher("../message.jsp").forward(request, response);
            }
            catch (Exception e)
            {
            }
        }
        finally
        {
            ConnectionManager.close(conn);
        }

        return pob;
    }

    /**
     * Fetches the group named by "guid" for the session user. Without a guid it returns a new,
     * empty UserGroup, so a form can bind to it for creating a group.
     */
    public static UserGroup getUserGroup(HttpServletRequest request, HttpServletResponse response)
    {
        Connection conn        = null;
        AddressBookManager abm = null;
        UserGroup group        = new UserGroup();
        Operator opt           = (Operator) request.getSession().getAttribute("user_Info");
        String guid            = request.getParameter("guid");

        if (guid == null)
        {
            // Returned before any session or database access, so this path works even without a
            // session user.
            return group;
        }

        try
        {
            abm = AddressBookManager.getInstance();
            conn = ConnectionManager.getInstance().getConnection();
            abm.setConnection(conn);
            group = abm.getUserGroup(guid, opt.getUserId());

            // When the lookup finds nothing, the method forwards to the message page and still
            // returns null to the caller.
            if (group == null)
            {
                request.setAttribute("message", "当前用户组不存在");

                try
                {
                    request.getRequestDispatcher("../message.jsp").forward(request, response);
                }
                catch (Exception ex)
                {
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            request.setAttribute("message", new StringBuffer("获取用户组失败<br>").append(ex.getMessage()).toString());

            try
            {
                request.getRequestDispatcher("../message.jsp").forward(request, response);
            }
            catch (Exception r)
            {
            }
        }
        finally
        {
            ConnectionManager.close(conn);
        }

        return group;
    }

    /**
     * Renders the session user's groups as a JavaScript statement for a page to embed. For two
     * groups it gives: var groups = [["g1","Family"],["g2","Work"]];
     */
    public static String getGroupJsArray(HttpServletRequest request, HttpServletResponse response)
    {
        Connection conn = null;
        AddressBookManager abm = null;
        Operator opt = (Operator) request.getSession().getAttribute("user_Info");
        StringBuffer jsArray = new StringBuffer();

        try
        {
            abm = AddressBookManager.getInstance();
            conn = ConnectionManager.getInstance().getConnection();

            abm.setConnection(conn);

            UserGroup[] groups = abm.getUserGroups(opt.getUserId());

            if (groups != null)
            {
                for (int i = 0; i < groups.length; i++)
                {
                    // A comma goes before every element after the first, so the list has no
                    // leading or trailing comma.
                    if (i > 0)
                    {
                        jsArray.append(",");
                    }

                    jsArray.append("[");
                    jsArray.append("\"").append(groups[i].getGuid()).append("\",");
                    // Only the group name passes through toJavaScript before going inside the
                    // quotes; the guid is added as it is.
                    jsArray.append("\"").append(StringTools.toJavaScript(groups[i].getGroupName())).append("\"");
                    jsArray.append("]");
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            request.setAttribute("message", new StringBuffer("获取用户组失败<br>").append(ex.getMessage()).toString());

            try
            {
                request.getRequestDispatcher("../message.jsp").forward(request, response);
            }
            catch (Exception e)
            {
            }
        }
        finally
        {
            ConnectionManager.close(conn);
        }

        // The wrapper is added after finally, so on error or with no groups the result is still
        // the valid statement "var groups = [];".
        jsArray.insert(0, "var groups = [").append("];");

        return jsArray.toString();
    }

    /**
     * Creates a group from "groupName" and "description" for the session user. On success it also
     * sets a script that reloads the left frame so the new group appears in the navigation.
     */
    private String addUserGroup(HttpServletRequest request, Operator opt)
    {
        AddressBookManager abm = null;
        Connection conn        = null;
        String next            = "../message.jsp";

        try
        {
            UserGroup group = new UserGroup();
            group.setUserId(opt.getUserId());
            group.setGroupName(request.getParameter("groupName"));
            group.setDescription(request.getParameter("description"));

            abm = AddressBookManager.getInstance();
            conn = ConnectionManager.getInstance().getConnection();

            abm.setConnection(conn);
            abm.addUserGroup(group);

            request.setAttribute("message", "成功新建用户组");
            // Assumes the message page runs inside a frameset with a frame named "left".
            request.setAttribute("javascript", "parent.frames(\"left\").location = \"addressbookleft.jsp\"");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            request.setAttribute("message", new StringBuffer("新建用户组失败<br>").append(ex.getMessage()).toString());
        }
        finally
        {
            ConnectionManager.close(conn);
        }

        return next;
    }

    /**
     * Updates the group named by "guid" for the session user, then sets the same left-frame reload
     * script as addUserGroup so the renamed group shows up.
     */
    private String updateUserGroup(HttpServletRequest request, Operator opt)
    {
        AddressBookManager abm = null;
        Connection conn        = null;
        String next            = "../message.jsp";

        try
        {
            UserGroup group = new UserGroup();
            group.setGuid(request.getParameter("guid"));
            group.setUserId(opt.getUserId());
            group.setGroupName(request.getParameter("groupName"));
            group.setDescription(request.getParameter("description"));

            abm = AddressBookManager.getInstance();
            conn = ConnectionManager.getInstance().getConnection();

            abm.setConnection(conn);
            abm.updateUserGroup(group);

            request.setAttribute("javascript", "parent.frames(\"left\").location = \"addressbookleft.jsp\"");
            request.setAttribute("message", "成功修改用户组");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            request.setAttribute("message", new StringBuffer("修改用户组失败<br>").append(ex.getMessage()).toString());
        }
        finally
        {
            ConnectionManager.close(conn);
        }

        return next;
    }

    /**
     * Deletes the group named by "guid", limited to the session user's id, and reloads the left
     * frame on success. A missing guid is passed to the manager as null.
     */
    private String deleteUserGroup(HttpServletRequest request, Operator opt)
    {
        AddressBookManager abm = null;
        Connection conn        = null;
        String guid            = null;
        String next            = "../message.jsp";

        try
        {
            guid                = request.getParameter("guid");
            abm = AddressBookManager.getInstance();
            conn = ConnectionManager.getInstance().getConnection();

            abm.setConnection(conn);
            abm.deleteUserGroup(guid, opt.getUserId());

            request.setAttribute("javascript", "parent.frames(\"left\").location = \"addressbookleft.jsp\"");
            request.setAttribute("message", "成功删除用户组");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            request.setAttribute("message", new StringBuffer("删除用户组失败<br>").append(ex.getMessage()).toString());
        }
        finally
        {
            ConnectionManager.close(conn);
        }

        return next;
    }
}
