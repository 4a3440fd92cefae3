/*
 * Renders a user name and password login form and checks a submitted login against a user table
 * whose table and column names come from template attributes. doInitAttribute must run before
 * doView or doPost, because both read the fields it sets. doView builds a form that posts to
 * /engine/procedure.jsp and carries temp_Id and the current page address in hidden fields. doPost
 * looks up the row by login id, compares the stored password and, on a match, stores an Operator
 * in a fresh session under "user_Info". On failure it puts the message on the request and forwards
 * back, where doView shows it in red above the form.
 */
package net.gartania.engine.control;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.gartania.engine.common.BaseComponent;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.util.StringTools;

/**
 * <p>Description:
 * 普通登录部件，用户登录时没有其它的验证条件，需要的条件：用户名，密码。
 * 该登录部件，使用的时候需要配置与之对网站的用户表相关的字段。该部件的使用在用户的登录界面上。</p>
 */

public class LoginComponent extends BaseComponent
{
    // 用户信息数据表
    private String loginTable = null;
    // 登录id
    private String loginIdField = null;
    // 登录密码
    private String passwordField = null;
    // 用户所属机构名称
    private String deptNameField = null;
    // 用户中文名
    private String userCnNameField = null;

    // 注册界面的名称
    private String regLinkField = null;
    // 成功登录后转向到链接界面
    private String successLinkField = null;
    // 登录提交到页面
    private String submitTarget = null;

    /**
    * 初始全局变量
    * @param attrs 模板属性
    * @throws Exception
    */
    protected void doInitAttribute(String attrs) throws Exception
    {
        // tableName, loginId and password name the table and columns queried in doPost; userCnName
        // and deptName are optional columns, selected and copied into the Operator only when
        // non-empty.
        loginTable = getAttribute("tableName");
        loginIdField = getAttribute("loginId");
        passwordField = getAttribute("password");
        userCnNameField = getAttribute("userCnName");
        deptNameField = getAttribute("deptName");
        // regLink decides doView's second button: a register button that goes to that path under
        // /engine/ when set, otherwise a reset button.
        regLinkField = getAttribute("regLink");
        // When success is empty, doPost sends no redirect after a good login.
        successLinkField = getAttribute("success");
        submitTarget = getAttribute("target");
    }

    /**
     * 页面显示
     */
    public String doView(ServletContext application, HttpServletRequest request,
                         HttpServletResponse response) throws Exception
    {
        StringBuffer out = new StringBuffer();

        // temp_Id is written back, HTML-escaped, into a hidden field so it is posted again with
        // the form.
        String temp_Id = request.getParameter("temp_Id");
        // For example, a target of "_top" appends ` target="_top"` to the form tag, and an empty
        // target appends nothing.
        String target = StringTools.isEmptyString(submitTarget) ? "" :
            new StringBuffer(" target=\"").append(submitTarget).append("\"")
            .toString();
        // doPost sets this attribute only when a login fails, so the red row appears only on that
        // forwarded return.
        String message = (String)request.getAttribute("message");
        out.append(
            "<table class=\"loginTab\" border=\"0\" cellpadding=\"1\" cellspacing=\"4\" width=\"100%\">\r\n");

        if (message != null)
        {
            out.append(new StringBuffer(
                "<tr><td colspan=\"2\" align=\"center\"><font color=\"red\">")
                       .append(message).append("</font></td></tr>\r\n")
                       .toString());
        }

        // 表单提交到指定页面，并进行用户有效性的校验
        out.append(
            "<form method=\"post\" action=\"/engine/procedure.jsp\" onsubmit=\"return validLogin(this)\"")
            .append(target).append( ">\r\n");
        out.append(
            "<tr><td>用户名:</td><td><input type=\"text\" class=\"loginInput\" name=\"userName\"></td></tr>\r\n");
        out.append(
            "<tr><td>密&nbsp;&nbsp;码:</td><td><input class=\"loginInput\" type=\"password\" name=\"password\"></td></tr>\r\n");
        out.append(
            "<tr><td colspan=\"2\" align=\"center\"><input type=\"submit\" class=\"loginBtn\" value=\"确 定\">");

        // 转向到注册界面
        if (!StringTools.isEmptyString(regLinkField))
        {
            out.append(new StringBuffer(
                "<input class=\"loginBtn\" type=\"button\" value=\"注 册\" onclick=\"location='/engine/")
                       .append(regLinkField).append("'\">").toString());
        }
        else
        {
            out.append(
                "<input class=\"loginBtn\" type=\"reset\" value=\"重 填\">");
        }

        out.append(new StringBuffer(
            "</td></tr><input type=\"hidden\" name=\"temp_Id\" value=\"").
                   append(StringTools.toHtmlElementValue(temp_Id)).append("\">\r\n")
                   .toString());

        // The hidden url is the request URI without the context path, then "?" and the query
        // string; with context /app, URI /app/page.jsp and query a=1 it becomes "/page.jsp?a=1".
        out.append(
            new StringBuffer("<input type=\"hidden\" name=\"url\" value=\"").
            append(StringTools.toHtmlElementValue(request.getRequestURI().substring(request.getContextPath().length()))).
            append("?").append(StringTools.toHtmlElementValue(request.getQueryString())).append("\">").
            toString());
        out.append("</form></table>\r\n");

        return out.toString();
    }

    /**
     * 用户登录验证
     */
    public void doPost(ServletContext application, HttpServletRequest request,
                       HttpServletResponse response) throws Exception
    {
        PreparedStatement smt = null;
        ResultSet rs = null;
        int stateCode = -1;
        String message = "成功登录";
        String userName = request.getParameter("userName");
        String password = request.getParameter("password");
        // With password column pwd, name column cname, no dept column, table users and login
        // column uid, the query is "select pwd,cname from users where uid= ?"; only the user name
        // is bound as a parameter.
        StringBuffer sqlBuf = new StringBuffer(new StringBuffer("select ").append(passwordField).toString());
        Operator op = new Operator();

        if (!StringTools.isEmptyString(userCnNameField))
        {
            sqlBuf.append(new StringBuffer(",").append(userCnNameField).toString());
        }

        if (!StringTools.isEmptyString(deptNameField))
        {
            sqlBuf.append(new StringBuffer(",").append(deptNameField).toString());
        }

        sqlBuf.append(new StringBuffer(" from ").append(loginTable).append(" where ").
                           append(loginIdField).append("= ?").toString());

        try
        {
            smt = conn.prepareStatement(sqlBuf.toString());
            smt.setString(1, userName);
            rs = smt.executeQuery();

            // Only the first row that matches the login id is checked.
            if (rs.next())
            {
                // A stored password of null never matches, so that row cannot log in.
                if (rs.getString(passwordField) != null &&
                        rs.getString(passwordField).equals(password))
                {
                    // stateCode stays -1 for a missing user, a wrong password or any exception,
                    // and that value alone decides whether the request is forwarded back.
                    stateCode = 0;
                    op.setIsCheck(true);
                    op.setUserId(userName);
                    op.setLoginTime(System.currentTimeMillis());

                    if (!StringTools.isEmptyString(userCnNameField))
                    {
                        op.setUserName(rs.getString(userCnNameField));
                    }

                    if (!StringTools.isEmptyString(deptNameField))
                    {
                        op.setOrgName(rs.getString(deptNameField));
                    }

                    message = "成功登录";

                    // 将用户信息以Operator类的形式存放在用户的SESSION中
                    if (request.getSession(false) != null)
                        request.getSession(false).invalidate();
                    // Any earlier session is invalidated first, so the Operator is placed in a new
                    // session and attributes from before the login are dropped.
                    request.getSession(true).setAttribute("user_Info", op);

                    if (!StringTools.isEmptyString(successLinkField))
                    {
                        // The connection is closed before the redirect is sent; because stateCode
                        // is already 0, no forward follows.
                        ConnectionManager.close(conn);
                        response.sendRedirect(successLinkField);
                    }
                }
                else
                {
                    message = "密码错误";
                }
            }
            else
                message = "当前用户不存在";
        }
        catch (Exception ex)
        {
            // An exception leaves stateCode at -1, so its message becomes the text shown on the
            // form.
            ex.printStackTrace();
            message = ex.getMessage();
        }
        finally
        {
            ConnectionManager.close(smt);
            ConnectionManager.close(rs);
            ConnectionManager.close(conn);
        }

        // The message is set on op even when the login fails, although op is then not stored in
        // any session.
        op.setMessage(message);

        // 验证不正确，跳回到原界面
        if (stateCode == -1)
        {
            // The failure text travels as a request attribute, which doView reads when the
            // forwarded page renders.
            request.setAttribute("message", message);
            request.getRequestDispatcher(getBackUrl(request)).forward(request,
                    response);
        }
    }

    public String getValidScriptCode()
    {
        // No validation script is returned here; the form's checks come from getOtherScriptCode.
        return "";
    }

    public String getOtherScriptCode()
    {
        StringBuffer fn = new StringBuffer();

        // validLogin returns false and focuses the field when the user name is empty or contains a
        // double quote, a single quote or a percent sign; the password is not checked.
        fn.append("  function validLogin(obj)\r\n  {\r\n");
        // After Java and JavaScript string escaping, the emitted script builds the pattern "|'|%,
        // which matches any of those three characters.
        fn.append("      var pattern = new RegExp(\"\\\"|'|%\");\r\n");
        fn.append(
            "      if(obj.userName.value.length ==0){alert(\"请输入用户名\"); obj.userName.focus(); return false;}\r\n");
        fn.append(
            "      if(pattern.test(obj.userName.value)){alert(\"用户名中不能包含\\\",',%等符号\"); obj.userName.focus(); return false;}");
        fn.append("  \r\n      return true;  \r\n}\r\n");

        return fn.toString();
    }

    public String getTailHtml()
    {
        // The component adds no trailing HTML after its form.
        return "";
    }
}
