/*
 * Publishes content rows as static HTML pages and lists publishing targets. perform dispatches on
 * the action name. PublishMain.pfm builds JavaScript arrays of websites and toolkits for the view.
 * ContentPublish.pfm validates the request, then either hands a whole query result to
 * ContentPublisher, or, for manually selected rows, renders each row through TemplateEngine into a
 * GBK file. That path can then regenerate column index files through ItemContentPublish, upload
 * the queued files by FTP and record the last upload time. The outcome goes back to the browser as
 * a JavaScript alert in the "javascript" attribute.
 */
package net.zalrovia.action;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.gartania.engine.TemplateEngine;
import net.bradevo.eo.ToolkitDefineBean;
import net.bradevo.eo.WebSiteDefineBean;
import net.bradevo.manager.PublishManager;
import net.zalrovia.common.issue.ContentPublisher;
import net.zalrovia.common.issue.ItemContentPublish;
import net.zalrovia.eo.ItemExtesion;
import net.zalrovia.manager.ResourceManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.core.Action;
import net.sylaria.util.FtpUpfile;
import net.sylaria.util.StringTools;
import net.sylaria.util.Tools;

public class PublishManagerAction extends Action {
    public String perform(ServletContext application,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        // next stays null for any other action name, and also when the chosen handler throws.
        String next = null;
        String actionName = getName();
        Connection c_conn = null;

        try {
            if (actionName.equalsIgnoreCase("ContentPublish.pfm")) {
                c_conn = ConnectionManager.getInstance().getConnection();
                next = contentPublish(c_conn, application, request);
            } else if (actionName.equalsIgnoreCase("PublishMain.pfm")) {
                c_conn = ConnectionManager.getInstance().getConnection();
                next = showToolKits(c_conn, application, request);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(c_conn);
        }

        return next;
    }

    /**
     * Fills "websites" as [[id,"0","ftpName"],...] and "toolkits" as
     * [[id,siteId,"name","url"],...]. When no site exists, both attributes hold the string "null"
     * and toolkits are never queried.
     */
    private String showToolKits(Connection conn, ServletContext application,
            HttpServletRequest request) {
        String next = "PublishMain.view";
        PublishManager pm = PublishManager.getInstance();
        StringBuffer bufJsTree = new StringBuffer();
        StringBuffer bufJsTree1 = new StringBuffer();
        pm.setConnection(conn);

        TreeMap maps = pm.getAllSiteName();

        if (maps.size() == 0) {
            request.setAttribute("websites", "null");
            request.setAttribute("toolkits", "null");

            return next;
        }

        ToolkitDefineBean[] tdbs = pm.getAllToolKit();

        Set set = maps.keySet();
        Iterator it = set.iterator();

        while (it.hasNext()) {
            Integer id = (Integer) it.next();
            WebSiteDefineBean wsdBean = (WebSiteDefineBean) maps.get(id);

            if (bufJsTree.length() > 0) {
                bufJsTree.append(",");
            }

            bufJsTree.append("[");
            bufJsTree.append(wsdBean.getId() + ",");
            // Every site is a root node with parent "0"; toolkits point at their site through
            // siteId.
            bufJsTree.append("\"0\",");
            bufJsTree.append("\"" + StringTools.toJavaScript(wsdBean.getFtpName()) + "\"");
            bufJsTree.append("]");
        }

        if (bufJsTree.length() > 0) {
            bufJsTree.insert(0, "[").append("]");
        }

        // 组装工具箱信息
        if (tdbs != null) {
            for (int i = 0; i < tdbs.length; i++) {
                if (bufJsTree1.length() > 0) {
                    bufJsTree1.append(",");
                }

                bufJsTree1.append("[");
                bufJsTree1.append(tdbs[i].getId() + ",");
                bufJsTree1.append(tdbs[i].getSiteId() + ",");
                bufJsTree1.append("\""
                        + StringTools.toJavaScript(tdbs[i].getToolKitName())
                        + "\",");
                bufJsTree1.append("\""
                        + StringTools.toJavaScript(getToolkitUrl(tdbs[i]
                                .getQueryURL(), tdbs[i].getId())) + "\"");
                bufJsTree1.append("]");
            }

            // When tdbs is null this buffer stays empty, so "toolkits" is an empty string rather
            // than "null".
            if (bufJsTree1.length() > 0) {
                bufJsTree1.insert(0, "[").append("]");
            }
        }

        request.setAttribute("websites", bufJsTree.toString());
        request.setAttribute("toolkits", bufJsTree1.toString());

        return next;
    }

    /**
     * Joins with "&" when the URL already has a query string and with "?" otherwise. For example,
     * ("list.jsp?a=1", 5) gives "list.jsp?a=1&tkId=5" and ("list.jsp", 5) gives "list.jsp?tkId=5".
     */
    private static String getToolkitUrl(String url, int id) {
        if (url.indexOf("?") != -1) {
            return url + "&tkId=" + id;
        } else {
            return url + "?tkId=" + id;
        }

    }

    private String contentPublish(Connection conn, ServletContext application,
            HttpServletRequest request) {
        String next = "Message.view";
        // Boolean.valueOf is true only for "true" in any case, so a missing parameter selects
        // manual publishing.
        boolean isAllQueryResult = Boolean.valueOf(
                request.getParameter("all_query_result")).booleanValue();
        String queryValues = request.getParameter("_queryString");
        String itemId = request.getParameter("item_FieldId");

        if (!StringTools.isInteger(itemId)) {
            request.setAttribute("javascript",
                    "alert(\"未定义查询字段对应的栏目字段\")");

            return next;
        }

        // Manual publishing needs a non-blank list of selected query strings.
        if (!isAllQueryResult && queryValues.trim().equals("")) {
            request.setAttribute("javascript",
                    "alert(\"手动发布，但未指定发布的内容\")");

            return next;
        }

        // 处理发布相关的数据
        if (isAllQueryResult) {
            doPublishByResult(conn, application, request);
        } else {
            doPublishBySelected(conn, application, request, queryValues);
        }

        return next;
    }

    /**
     * values and item_FieldName are parallel CRLF-separated lists: line i of each gives a row's
     * query string and its column id. Each column's extension is cached in itemDefine_ext, and
     * that map is then handed to ItemContentPublish and updateItemLastUploadTime.
     */
    private void doPublishBySelected(Connection conn,
            ServletContext application, HttpServletRequest request,
            String values) {
        ItemContentPublish icp = new ItemContentPublish();
        boolean isMakeHtmlFile = request.getParameter("isMakeHtmlFiles") != null;
        boolean isFtp = request.getParameter("isFtp") != null;
        HashMap itemDefine_ext = new HashMap();
        String itemIds = request.getParameter("item_FieldName");
        ResourceManager rm = ResourceManager.getInstance();
        rm.setConnection(conn);
        String[] queryString = values.split("\r\n");
        String[] ids = itemIds.split("\r\n");
        int errorCount = 0;
        int count = 0;
        // -1 marks a missing or non-integer toolkit_id, which stops publishing before any file is
        // written.
        int toolKitId = -1;

        if (StringTools.isInteger(request.getParameter("toolkit_id"))) {
            toolKitId = Integer.parseInt(request.getParameter("toolkit_id"));
        }

        if (toolKitId == -1) {
            request.setAttribute("javascript",
                    "alert(\"未指定发布工具箱\")");

            return;
        }

        // 设置静态文件的生成标识
        icp.setMakeHtmlFile(isMakeHtmlFile);

        ArrayList ftpFiles = new ArrayList();

        for (int i = 0; i < ids.length; i++) {
            String fileName = null;
            String localFileName = null;
            String remoteFileName = null;
            // Lines whose column id is not an integer are skipped without counting an error.
            if (StringTools.isInteger(ids[i])) {
                // The cache means each column's extension is read from the database once per
                // request.
                ItemExtesion ext = (ItemExtesion) itemDefine_ext.get(ids[i]);

                if (ext == null) {
                    ext = rm.getItemExtesion(ids[i]);

                    if (ext == null) {
                        System.out.println("Error: 栏目Id[" + ids[i]
                                + "]对应的扩展属性不存在");
                        errorCount++;
                        continue;
                    }

                    // 存放在Hash表中
                    itemDefine_ext.put(ids[i], ext);
                }

                // The folder part of the index file name, before its last "/", is where pages are
                // written. For example, "news/index.htm" gives tempPath "news", its real path on
                // disk, and remote folder "/news".
                String indexFileName = ext.getItemFileName();
                int pos = indexFileName.lastIndexOf("/");

                if (pos == -1) {
                    System.out.println("Error: 栏目Id[" + ids[i]
                            + "]设置的封页静态文件名错误");
                    errorCount++;
                    continue;
                }

                String tempPath = indexFileName.substring(0, pos);
                // getRealPath sees the path as configured; the leading slash is added only for the
                // remote name.
                String filePath = application.getRealPath(tempPath);

                if (!tempPath.startsWith("/")) {
                    tempPath = "/" + tempPath;
                }

                // getRealPath returns null when the container cannot map the path to disk.
                if (filePath == null) {
                    System.out.println("Error: 栏目Id[" + ids[i]
                            + "]设置的静态文件存储路径格式错误");
                    errorCount++;
                    continue;
                }

                if (!filePath.endsWith(File.separator)) {
                    filePath = filePath + File.separator;
                }

                // Name is "F", the column id, "_", then a hash of the row's key values from
                // parsePrimaryKey, then ".htm"; for column 12 this looks like "F12_<hash>.htm".
                fileName = "F" + ids[i] + "_"
                        + Tools.StringHashValue(parsePrimaryKey(queryString[i]))
                        + ".htm";
                localFileName = filePath + fileName;

                FileOutputStream streamFile = null;

                try {
                    // 产生静态文件
                    if (isMakeHtmlFile) {
                        StringWriter writer = new StringWriter();
                        HashMap maps = new HashMap();

                        // 该模板中可能用到的变量
                        maps.put("$map_servletcontect", application);
                        maps.put("$map_servletrequest", request);

                        // 产生静态文件
                        TemplateEngine.output(ext.getViewTemplateId(), writer,
                                queryString[i], maps);

                        // 增加静态文件路径
                        Tools.createFolder(filePath);
                        streamFile = new FileOutputStream(localFileName);
                        // 写入静态文件
                        OutputStreamWriter txtFile = new OutputStreamWriter(streamFile,
                                "GBK");
                        txtFile.write(writer.toString());
                        txtFile.flush();

                        // 回收资源
                        if (writer != null) {
                            writer.close();
                        }

                        // count covers only files actually written.
                        count++;
                    }

                    // 组建远程路径
                    if (tempPath.endsWith("/")) {
                        remoteFileName = tempPath + fileName;
                    } else {
                        remoteFileName = tempPath + "/" + fileName;
                    }

                    // 将发布的数据添加到ftp数据队列中
                    if (isFtp) {
                        // Each queue entry is a pair {local path, remote path}.
                        ftpFiles.add(new String[] { localFileName,
                                remoteFileName });
                    }
                } catch (Exception ex) {
                    // Any failure for one row counts one error and publishing moves on to the next
                    // row.
                    ex.printStackTrace();
                    System.out.println("Error: 产生静态文件出错," + queryString[i]);
                    errorCount++;
                } finally { // 关闭文件流

                    try {
                        if (streamFile != null) {
                            streamFile.close();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }

        StringBuffer message = new StringBuffer();

        // 生成item文件
        if (request.getParameter("isUpdateIndexFile") != null) {
            // Index regeneration receives the same FTP queue and toolkit id before the upload
            // below runs.
            icp.setFtp(isFtp);
            icp.setFtpFileQueue(ftpFiles);
            icp.setToolKitId(toolKitId);
            icp.setReUpload(request.getParameter("isReUpload") != null);
            icp.publish(itemDefine_ext, application, conn);
        }

        // ftp处理
        PublishManager pm = null;
        if (isFtp && (ftpFiles.size() > 0)) {
            try {
                pm = PublishManager.getInstance();
                pm.setConnection(conn);

                // The site is looked up by toolkit id, and an id above 0 means a site was found.
                WebSiteDefineBean wsb = pm.getWebSiteDefine(toolKitId);

                if (wsb.getId() > 0) {
                    String ftpPath = wsb.getFtpPath();

                    if (ftpPath.endsWith("/")) {
                        // The trailing slash is dropped because each remote name already starts
                        // with "/".
                        ftpPath = ftpPath.substring(0, ftpPath.length() - 1);
                    }

                    FtpUpfile
                            .ftpFiles(ftpFiles, wsb.getFtpAddress(), ftpPath,
                                    wsb.getFtpUser(), wsb.getFtpPWD());
                } else {
                    // The escaped "\\r\\n" becomes a line break inside the alert's JavaScript
                    // string.
                    message.append("\\r\\n不存在对应的站点定义");
                }
            } catch (Exception ex) {
                message.append("\\r\\nFtp错误：").append(
                        StringTools.toJavaScript(ex.getMessage()));
            }
        }

        // 更新上次发布的时间
        if (request.getParameter("isUpdateIndexFile") != null) {
            // The manager fetched for FTP is reused; otherwise one is set up here so the last
            // upload time of every cached column is saved.
            if (pm == null) {
                pm = PublishManager.getInstance();
                pm.setConnection(conn);
            }

            pm.updateItemLastUploadTime(itemDefine_ext);
        }

        // With 3 files and 1 error this yields alert("成功发布3个静态文件，但出现1个错误"); top.close(), with any
        // FTP notes appended before the closing quote.
        message.insert(0, "alert(\"成功发布" + count + "个静态文件"
                + ((errorCount > 0) ? "，但出现" + errorCount + "个错误" : ""))
                .append("\"); top.close()");
        request.setAttribute("javascript", message.toString());
    }

    /**
     * Sets the ContentPublisher flags from which checkboxes are present, then requires an integer
     * temp_Id and toolkit id. execute returns {published, errors}. A non-numeric temp_Id throws,
     * is printed, and leaves no alert.
     */
    private void doPublishByResult(Connection conn,
            ServletContext application, HttpServletRequest request) {
        ContentPublisher cpb = new ContentPublisher();

        try {
            int temp_Id = Integer.parseInt(request.getParameter("temp_Id"));

            // 设置发布标记
            if (request.getParameter("isUpdateIndexFile") != null) {
                cpb.setMakeItemFile(true);
            }

            if (request.getParameter("isFtp") != null) {
                cpb.setFtp(true);
            }

            if (request.getParameter("isMakeHtmlFiles") != null) {
                cpb.setMakeHtmlFile(true);
            }

            int toolKitId = -1;

            if (StringTools.isInteger(request.getParameter("toolkit_id"))) {
                toolKitId = Integer.parseInt(request.getParameter("toolkit_id"));
            }

            if (toolKitId == -1) {
                request.setAttribute("javascript",
                        "alert(\"未指定发布工具箱\")");

                return;
            }

            cpb.setToolKitId(toolKitId);

            int[] count = cpb.execute(application, request, temp_Id);

            request.setAttribute("javascript", "alert(\"成功发布" + count[0]
                    + "个静态文件" + ((count[1] > 0) ? "，但出现" + count[1] + "个错误" : "")
                    + "\"); top.close()");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static String parsePrimaryKey(String queryString) {
        String[] para = queryString.split("&");
        String sysQueryString = para[0];
        String[] fields = sysQueryString.split("@@");
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < fields.length; i++) {
            int pos = fields[i].indexOf("=");
            sb.append(fields[i].substring(pos + 1).replaceAll("'", ""));
        }

        return sb.toString();
    }
}
