/*
 * Renders and saves file attachments tied to one database record, in one of two modes chosen by
 * the "method" attribute: a read-only list of download links, or an edit panel with a list, remove
 * and upload buttons, and a group of file inputs. doInitAttribute reads the tag attributes into
 * fields first, and every later step depends on them. When the page is rendered, doView works out
 * the record key (rec_Id) from the template query string or the template's retrieval query, and
 * builds HTML through UpLoadResult lookups. The edit panel also fills the topHtml, script and
 * validScript buffers, which the page collects afterwards through getTopHtml, getTailHtml and
 * getValidScriptCode. Those scripts add hidden fields txt_, id_ and oriSeqIds_ (each followed by
 * the component name) to the page's edit form, and doPost later reads these fields to delete and
 * add attachments for the same key.
 */
package net.gartania.engine.control;

import java.util.Vector;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.gartania.engine.TableField;
import net.gartania.engine.common.BaseComponent;
import net.gartania.engine.eo.Attachment;
import net.gartania.engine.eo.UpLoadResult;
import net.gartania.engine.manager.UserDataManager;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

import java.util.Base64;

public class AttachmentComponent extends BaseComponent
{
  private static final int BUTTON_WIDTH = 15;
  private static final String UPLOAD_SUBMIT_PROGRAM = "uploadfile.jsp";
  private static final String REMOVE_UPLOAD_FILE_PROGRAM = "removeuploadfile.jsp";
  private static final String UNIQUE_INCLUDE_JS = "unique_include_js";
  /**
   * Set once when the class loads. Configuration's getWebServer() must return a non-null value
   * here, because equals is called on it.
   */
  private static final boolean isWeblogic = Configuration.getInstance().getWebServer()
      .equals("weblogic");
  /**
   * Taken from the action_Type request parameter in doPost. The value 2 deletes every attachment
   * of the record, while 0 and 1 delete the chosen seq ids and then add the new files.
   */
  private int actionType = 0;
  private String relation;
  private String method;
  private String prefixUrl;
  private String attachUrl;
  private String style;
  private String showSize;
  /**
   * The value -1 means no record key has been found yet. The view returns empty output in that
   * case, and the edit panel leaves out the hidden id_ field.
   */
  private int rec_Id = -1;
  private int intWidth = 400;
  private int tableId = 1;
  private String width = "400";
  private int eachUploadCount = 4;
  /**
   * The configured value plus one, or -1, which turns off the client-side count check. The default
   * of 5 is used as it stands, without the extra one.
   */
  private int limitCount = 5;
  /**
   * topHtml, script and validScript are appended to on each edit render. The page reads them
   * afterwards through the public getters.
   */
  private StringBuffer topHtml = new StringBuffer();
  private StringBuffer script = new StringBuffer();
  private StringBuffer validScript = new StringBuffer();
  private String storageTableName = null;
  /**
   * A mode flag, not a count. Bit 2 (value 2) switches download links from prefixUrl plus the
   * stored URL to the blob servlet URL.
   */
  private int saveMethod = 1;

  /**
   * Only integer attributes override the numeric defaults. A width such as "90%" still sets the
   * HTML width string, but intWidth keeps its default of 400, and that value is what sizes the
   * select box.
   */
  protected void doInitAttribute(String attrs)
    throws Exception
  {
    String _tableId = getAttribute("tableId");
    String _width = getAttribute("width");
    String _limitCount = getAttribute("limitCount");
    String _eachCount = getAttribute("eachCount");
    String _saveMethod = null;

    this.relation = getAttribute("relation");
    this.storageTableName = getAttribute("attachmentTable");
    this.method = getAttribute("method");
    this.attachUrl = getAttribute("attachUrl");
    _saveMethod = getAttribute("saveMethod");

    this.prefixUrl = getAttribute("prefixUrl");

    this.showSize = getAttribute("showSize");
    this.style = getAttribute("style");

    if (this.prefixUrl == null) {
      this.prefixUrl = "";
    }
    if (!StringTools.isBlankStr(_width)) {
      this.width = _width;
    }
    if (StringTools.isInteger(_tableId)) {
      this.tableId = Integer.parseInt(_tableId, 10);
    }
    if (StringTools.isInteger(_width)) {
      this.intWidth = Integer.parseInt(_width, 10);
    }
    if (StringTools.isInteger(_limitCount)) {
      // For example, limitCount="3" becomes 4 here. A configured 9 becomes 10, which is over the
      // threshold, so it is turned into -1.
      this.limitCount = (Integer.parseInt(_limitCount, 10) + 1);
      if (this.limitCount > 9) {
        this.limitCount = -1;
      }
    }
    if (StringTools.isInteger(_eachCount)) {
      this.eachUploadCount = (Integer.parseInt(_eachCount, 10) + 1);
    }
    if (StringTools.isInteger(_saveMethod)) {
      this.saveMethod = Integer.parseInt(_saveMethod, 10);

      // map the configured mode onto bit flags; bit 2 selects the blob download url
      if (this.saveMethod == 0)
        this.saveMethod = 1;
      else if (this.saveMethod == 1)
        this.saveMethod = 2;
      else if (this.saveMethod == 2)
        this.saveMethod = 3;
    }
  }

  /**
   * Both action_Type and a valid attachUrl are required, and either one missing ends in an
   * exception. Deletions always run before additions, so that the attachments removed in the form
   * are gone before the new file list is stored under the same rec_Id and tableId.
   */
  public void doPost(ServletContext application, HttpServletRequest request, HttpServletResponse response)
    throws Exception
  {
    UpLoadResult ur = null;
    String strFileList = request.getParameter("txt_" + this.name);
    String fileDir = null;
    String delSeqIds = request.getParameter("oriSeqIds_" + this.name);

    // attachUrl must look like "/name" or "/name/". validUrl rejects nested paths such as "/a/b".
    if (!validUrl(this.attachUrl)) {
      throw new Exception("附件存储URL格式设置非法");
    }

    // getRealPath returns null when the servlet context cannot map the URL onto a filesystem path.
    // The directory is then treated as missing.
    fileDir = application.getRealPath(this.attachUrl);
    if (fileDir == null) {
      throw new Exception("定义的附件存储目录不存在！");
    }
    ur = new UpLoadResult();
    if (!StringTools.isBlankStr(this.storageTableName)) {
      ur.setTableName(this.storageTableName);
    }
    ur.setFileList(strFileList);
    ur.setSaveMethod(this.saveMethod);
    try {
      // If the parameter is missing or not a number, parseInt throws. That becomes the
      // data-edit-mode error.
      this.actionType = Integer.parseInt(request.getParameter("action_Type"), 10);
    }
    catch (Exception e)
    {
      throw new Exception("系统数据编辑模式定义错误！");
    }

    if (this.actionType == 0) {
      String id = null;
      // Nothing to add and nothing to delete means the record key is not needed, so the method
      // returns before setIdValue could throw on a missing key.
      if ((StringTools.isBlankStr(ur.getFileList())) && (StringTools.isBlankStr(delSeqIds))) {
        return;
      }

      // The key is looked up in the saved page data first, matched on relation. Only when that
      // yields nothing do the posted fields get used.
      id = getTableValue((Vector)request.getAttribute("page_data"));
      if (StringTools.isBlankStr(id)) {
        id = getIdFromPost(request);
      }
      setIdValue(id);
      if (!StringTools.isBlankStr(delSeqIds)) {
        ur.deleteAttachFromDb(this.rec_Id, this.tableId, delSeqIds, fileDir, this.conn);
      }

      if (!StringTools.isBlankStr(ur.getFileList()))
        ur.addAttachement(this.rec_Id, this.tableId, this.limitCount, fileDir, this.conn); 
    }
    else if (this.actionType == 1) {
      String id = null;
      if ((StringTools.isBlankStr(ur.getFileList())) && (StringTools.isBlankStr(delSeqIds))) {
        return;
      }
      id = getTableValue((Vector)request.getAttribute("page_data"));
      if (StringTools.isBlankStr(id)) {
        id = getIdFromPost(request);
      }
      setIdValue(id);
      if (!StringTools.isBlankStr(delSeqIds)) {
        ur.deleteAttachFromDb(this.rec_Id, this.tableId, delSeqIds, fileDir, this.conn);
      }

      if (!StringTools.isBlankStr(ur.getFileList()))
        ur.addAttachement(this.rec_Id, this.tableId, this.limitCount, fileDir, this.conn); 
    }
    else if (this.actionType == 2) {
      // Delete mode needs no file list. Passing null as the seq ids to deleteAttachFromDb is how
      // every attachment of the record is targeted here.
      String id = getTableValue((Vector)request.getAttribute("page_data"));

      if (StringTools.isBlankStr(id)) {
        id = getIdFromPost(request);
      }
      setIdValue(id);
      ur.deleteAttachFromDb(this.rec_Id, this.tableId, null, fileDir, this.conn);
    }
  }

  /**
   * Matches each field's "alias.fieldName" against relation, ignoring case. For example, relation
   * "T.ID" matches alias "t" with field "id". The value of the first match is returned, and an
   * empty string comes back when nothing matches or the vector is null or empty.
   */
  private String getTableValue(Vector vec)
  {
    String value = null;
    TableField theField = null;
    String fullFieldName = null;

    if ((vec == null) || (vec.size() == 0)) {
      return "";
    }
    for (int i = 0; i < vec.size(); i++) {
      theField = (TableField)vec.get(i);
      fullFieldName = theField.getTableObject().getAlias() + "." + theField.getFieldName();

      if (fullFieldName.equalsIgnoreCase(this.relation)) {
        value = theField.getFieldValue();
        break;
      }
    }

    if (value == null) {
      value = "";
    }
    return value;
  }

  /**
   * method "0" gives the read-only link list and "1" gives the edit panel. Any other value throws.
   */
  public String doView(ServletContext application, HttpServletRequest request, HttpServletResponse response)
    throws Exception
  {
    if (this.method.equals("0"))
      return showAttachmentForView(application, request, response);
    if (this.method.equals("1")) {
      return showAttachmentForEdit(application, request, response);
    }
    throw new Exception("使用模式设置错误");
  }

  private String getIdFromPost(HttpServletRequest request)
    throws Exception
  {
    String id = null;
    // The relation "t.id" becomes the request parameter "t_id", with only the first dot replaced.
    // If that is blank, the hidden id_<name> field written by the edit view's script is used
    // instead.
    id = request.getParameter(this.relation.replaceFirst("\\.", "_"));
    if (StringTools.isBlankStr(id)) {
      id = request.getParameter("id_" + this.name);
    }
    return id;
  }

  /**
   * Only a non-blank integer string is accepted. Anything else throws instead of leaving rec_Id at
   * -1.
   */
  private void setIdValue(String id)
    throws Exception
  {
    if (StringTools.isBlankStr(id)) {
      throw new Exception("返回系统主键值错误！");
    }
    if (!StringTools.isInteger(id)) {
      throw new Exception("返回系统主键值错误，为非整型数据！");
    }

    this.rec_Id = Integer.parseInt(id, 10);
  }

  /**
   * Sets rec_Id in two stages. It first looks for a "relation=value" entry in the template query
   * string. If none gives an integer, it runs a select on relation over the template's own
   * retrieval rule. A rec_Id that is already set is never overwritten.
   */
  private void setIdFromQueryString(HttpServletRequest request)
  {
    String queryString = this.templatePara.getQueryString();
    String[] attr = null;

    if (StringTools.isBlankStr(queryString)) {
      return;
    }

    // Entries are separated by "@@", and the match is a case-insensitive prefix "relation=". For
    // example, "t.id=42@@x=1" gives 42. queryString is reused: it ends up holding the value of the
    // last matching entry, or the whole query string if no entry matched, and that string is what
    // getSelValues receives below.
    attr = queryString.split("@@");
    for (int x = 0; x < attr.length; x++) {
      if (attr[x].toLowerCase().startsWith(new StringBuffer(String.valueOf(this.relation.toLowerCase())).append("=").toString())) 
      {
        queryString = attr[x].substring(attr[x].indexOf("=") + 1);

        // Only the first integer match is kept, because rec_Id stops being -1 once it is set.
        if ((this.rec_Id == -1) && (StringTools.isInteger(queryString))) {
          this.rec_Id = Integer.parseInt(queryString, 10);
        }
      }
    }
    if (this.rec_Id == -1)
    {
      UserDataManager udm = null;
      String value = null;
      int pos = -1;

      // look the key up through the template's own data retrieval query
      String sql = this.templatePara.getDataRetrRule();
      if (!StringTools.isBlankStr(sql)) {
        // The rule must contain " from " (in any case). Its position is used to cut off the
        // original select list, and the rest of the query, with its where clause, is kept.
        pos = sql.toLowerCase().indexOf(" from ");
        // For example, relation "t.id" with rule "select * from tab t where ..." becomes "select
        // t.id as t_id from tab t where ...".
        sql = new StringBuffer("select ").append(this.relation).append(" as ").append(this.relation.replace('.', '_')).append(sql.substring(pos)).toString();

        udm = UserDataManager.getInstance();
        udm.setConnection(this.conn);
        // The result map is read with the lowercased alias, so "T.ID" is looked up as "t_id". A
        // missing or non-integer value leaves rec_Id at -1.
        value = (String)udm.getSelValues(sql, queryString).get(this.relation.replace('.', '_').toLowerCase());
        if (StringTools.isInteger(value))
          this.rec_Id = Integer.parseInt(value, 10);
      }
    }
  }

  /**
   * Returns an empty string when no record key can be found, and returns no table when
   * getAttachment gives null.
   */
  private String showAttachmentForView(ServletContext application, HttpServletRequest request, HttpServletResponse response)
    throws Exception
  {
    Attachment[] attas = null;
    UpLoadResult ur = null;
    StringBuffer content = new StringBuffer();

    setIdFromQueryString(request);

    if (this.rec_Id == -1) {
      return "";
    }
    ur = new UpLoadResult();
    ur.setSaveMethod(this.saveMethod);
    if (!StringTools.isBlankStr(this.storageTableName)) {
      ur.setTableName(this.storageTableName);
    }
    attas = ur.getAttachment(this.rec_Id, this.tableId, this.conn);
    if (attas != null) {
      content.append(new StringBuffer("<table width=\"").append(this.width).append("\" cellpadding=\"0\" cellspacing=\"0\"").append(getCommomCssStyle(this.style)).append(">\r\n").toString());
      for (int m = 0; m < attas.length; m++) {
        // Numbers 1 to 9 get an extra &nbsp; so that their link text lines up with the two-digit
        // numbers that follow. The size suffix only appears when showSize is "0".
        content.append(new StringBuffer("<tr><td>附件").append(m + 1).append(":").append(m < 9 ? "&nbsp;" : "").append("<a href=\"").append(showAttachment(attas[m])).append("\" target=\"_blank\" class=\"download\">").append(StringTools.toHtmlElementValue(attas[m].getFileName())).append("</a>").append(getSize(attas[m].getSize())).append("</td></tr>").toString());
      }

      content.append("</table>");
    }
    return content.toString();
  }

  /**
   * Chooses one of three link forms. Without bit 2 in saveMethod, the link is prefixUrl plus the
   * stored URL. With bit 2, it is the blob servlet URL built from id, tid and seq. A tab parameter
   * is added only when a storage table other than attachment_user (in any case) is set.
   */
  private String showAttachment(Attachment atta) throws Exception {
    if ((this.saveMethod & 0x2) != 2)
    {
      return new StringBuffer(String.valueOf(this.prefixUrl)).append(atta.getUrl()).toString();
    }if (StringTools.isBlankStr(this.storageTableName) || this.storageTableName.toLowerCase().equals("attachment_user"))
    {
      return new StringBuffer(String.valueOf(getBlobContentUrl())).append("?id=").append(atta.getId()).append("&tid=").append(atta.getTableId()).append("&seq=").append(atta.getSeqId()).toString();
    }

    // The table name is Base64-encoded from its bytes in the configured content encoding. This
    // keeps it URL-friendly. The servlet has to decode it with the same encoding.
    return new StringBuffer(String.valueOf(getBlobContentUrl())).append("?id=").append(atta.getId()).append("&tid=").append(atta.getTableId()).append("&seq=").append(atta.getSeqId()).append("&tab=").append(Base64.getEncoder().encodeToString(this.storageTableName.getBytes(Configuration.getInstance().getContentEncoding()))).toString();
  }

  /**
   * The servlet path depends on the isWeblogic flag read once when the class loads. WebLogic gets
   * the .show mapping, and other servers get the JSP.
   */
  private String getBlobContentUrl()
  {
    if (isWeblogic) {
      return "showblofield.show";
    }
    return "showblobfield.jsp";
  }

  /**
   * Size is shown only when showSize is exactly "0". A null or any other value gives an empty
   * string.
   */
  private String getSize(int size)
  {
    if ((this.showSize != null) && (this.showSize.equals("0"))) {
      return new StringBuffer("(").append(convertSize(size)).append(")").toString();
    }
    return "";
  }

  /**
   * Builds the option elements for the edit list and appends each seq id to seqIds, separated by
   * commas. Callers pass an empty buffer and read the ids afterwards. Each option value is
   * "id,tableId,seqId,fileName", where fileName is the part of the stored URL after its last
   * slash, or "unknow" when the URL has no slash.
   */
  private String getExistAttachment(StringBuffer seqIds)
    throws Exception
  {
    UpLoadResult ur = new UpLoadResult();
    if (!StringTools.isBlankStr(this.storageTableName)) {
      ur.setTableName(this.storageTableName);
    }
    Attachment[] attas = ur.getAttachment(this.rec_Id, this.tableId, this.conn);
    StringBuffer options = new StringBuffer();
    int pos = -1;
    if (attas != null) {
      options.append("\r\n");
      for (int i = 0; i < attas.length; i++) {
        String _url = StringTools.ifNull(attas[i].getUrl());
        pos = _url.lastIndexOf("/");
        if (pos == -1)
          _url = "unknow";
        else
          _url = _url.substring(pos + 1);
        if (seqIds.length() > 0) {
          seqIds.append(",");
        }
        seqIds.append(attas[i].getSeqId());
        options.append(new StringBuffer("    <option value=\"").append(attas[i].getId())
            .append(",").append(attas[i].getTableId()).append(",")
            .append(attas[i].getSeqId()).append(",").append(_url)
            .append("\">").append(StringTools.toHtmlElementValue(attas[i].getFileName())).append("</option>\r\n").toString());
      }
    }

    return options.toString();
  }

  /**
   * Builds the edit panel, and as side effects fills topHtml, script and validScript. The script
   * adds hidden fields to the form frm_Edit_<temp_Id>, and doPost reads those fields when the page
   * is submitted.
   */
  private String showAttachmentForEdit(ServletContext application, HttpServletRequest request, HttpServletResponse response)
    throws Exception
  {
    StringBuffer editInterface = new StringBuffer();
    String submitTarget = new StringBuffer("frm_").append(this.name).append("_Submit").toString();
    String delForm = new StringBuffer("frm_Del_").append(this.name).toString();

    String temp_Id = request.getParameter("temp_Id");
    if (temp_Id != null) {
      // temp_Id is placed in the generated JavaScript as part of a form name. Stripping it down to
      // letters, digits and underscores keeps it a plain identifier.
      temp_Id = temp_Id.replaceAll("[^A-Za-z0-9_]", "");
    }
    StringBuffer oriSeqIds = new StringBuffer();

    // The number of file inputs never exceeds the limit. For example, a configured eachCount of 6
    // becomes 7, and with limitCount 4 it is cut back to 4.
    if ((this.limitCount != -1) && (this.eachUploadCount > this.limitCount)) {
      this.eachUploadCount = this.limitCount;
    }
    setIdFromQueryString(request);
    if (Configuration.getInstance().isDebug())
      System.out.println(new StringBuffer("Log: 附件管理部件[").append(this.name).append(this.rec_Id).append("]的rec_Id 是 ").append(this.rec_Id).toString());

    editInterface.append(new StringBuffer("<table width=\"").append(this.width).append("\" cellpadding=\"0\" cellspacing=\"0\">\r\n").toString());

    editInterface.append("<tr><td>");
    editInterface.append(new StringBuffer(" <table width=\"").append(this.width).append("\" cellpadding=\"0\" cellspacing=\"0\">\r\n").toString());
    editInterface.append("  <tr><td>\r\n");
    // The select is narrowed by 15px to leave room for the 15px button column beside it.
    // getExistAttachment also fills oriSeqIds at this point, which validScript uses further down.
    editInterface.append(new StringBuffer("<select style=\"width:").append(this.intWidth - 15).append("px\" size=\"5\" id=\"").append(this.name).append("_attachmentList\">").append(getExistAttachment(oriSeqIds)).append("</select>\r\n").toString());

    editInterface.append("</td>\r\n");

    editInterface.append("<td width=\"15\">\r\n");

    editInterface.append(new StringBuffer("<input type=\"button\" class=\"btnUp\" value=\"移除\" onclick=\"removeFile(document.all['").append(this.name).append("_attachmentList'], document.").append(delForm).append(",'").append(this.name).append("')\">").toString());

    editInterface.append(new StringBuffer("<br><input type=\"button\" class=\"btnUp\" value=\"上载\" onclick=\"document.frm_Attachment_").append(this.name).append(".submit()\">\r\n").toString());
    editInterface.append("</td>\r\n");
    editInterface.append("</tr>\r\n");
    editInterface.append("</table>\r\n");
    editInterface.append("</td></tr>");

    editInterface.append("<tr>");
    // The onsubmit check is attached only when a limit exists. With limitCount -1, uploads are not
    // counted on the client.
    editInterface.append(new StringBuffer("<form enctype=\"multipart/form-data\" method=\"post\" name=\"frm_Attachment_").append(this.name).append("\" target=\"").append(submitTarget).append("\" action=\"").append("uploadfile.jsp").append("\"").append(this.limitCount != -1 ? new StringBuffer(" onsubmit=\"return valid_").append(this.name).append("_count()\"").toString() : "").append(">\r\n").toString());

    editInterface.append("<td>");
    editInterface.append(new StringBuffer("<input type=\"hidden\" name=\"upFileURLdefine\" value=\"").append(this.attachUrl).append("\">\r\n").toString());
    editInterface.append("<input type=\"hidden\" name=\"clallwin\" value=\"parent\">");
    editInterface.append(new StringBuffer("<input type=\"hidden\" name=\"limitCount\" value=\"").append(this.limitCount).append("\">").toString());
    editInterface.append(new StringBuffer("<input type=\"hidden\" name=\"componentName\" value=\"").append(this.name).append("\">").toString());
    editInterface.append("<input type=\"hidden\" name=\"remainCount\" value=\"\">");

    // Inputs are named file_<i>_<name>, with i starting at 0. Labels are numbered from 1 and get
    // the same &nbsp; padding for 1 to 9 as the view list.
    for (int i = 0; i < this.eachUploadCount; i++) {
      editInterface.append(new StringBuffer("<font").append(getCommomCssStyle(this.style)).append(">附件").append(i + 1).append(":").append(i < 9 ? "&nbsp;" : "").append("</font>").append("<input class=\"btnUp\" type=\"file\" name=\"file_").append(i).append("_").append(this.name).append("\"><br>").toString());
    }

    editInterface.append("</td></form></tr>\r\n");

    // This hidden delete form and the upload form both post into the hidden iframe named
    // frm_<name>_Submit, so the page itself does not navigate.
    editInterface.append(new StringBuffer("<form style=\"display:none\" name=\"frm_Del_").append(this.name).append("\" method=\"post\" target=\"frm_").append(this.name).append("_Submit\" action=\"").append("removeuploadfile.jsp").append("\">\r\n").toString());
    editInterface.append(new StringBuffer("<input type=\"hidden\" name=\"upFileURLdefine\" value=\"").append(this.attachUrl).append("\">\r\n").toString());
    editInterface.append("<input type=\"hidden\" name=\"fileName\" value=\"\">\r\n");
    editInterface.append("<input type=\"hidden\" name=\"id\" value=\"\">\r\n");
    editInterface.append("<input type=\"hidden\" name=\"tableId\" value=\"\">\r\n");
    editInterface.append("<input type=\"hidden\" name=\"seqIds\" value=\"\">\r\n");
    editInterface.append(new StringBuffer("<input type=\"hidden\" name=\"componentName\" value=\"").append(this.name).append("\">").toString());
    editInterface.append("<input type=\"hidden\" name=\"clallwin\" value=\"parent\"></form>");

    editInterface.append(new StringBuffer("<iframe name=\"").append(submitTarget).append("\" src=\"blank.htm\" style=\"display:none\"></iframe>").toString());

    editInterface.append("</table>\r\n");

    // The request attribute marks upload.js as already included. When several attachment
    // components appear on one page, the script tag is emitted only once per request.
    if (request.getAttribute("unique_include_js") == null) {
      this.topHtml.append("<script language=\"javascript\" src=\"sinc/upload.js\"></script>\r\n");
      request.setAttribute("unique_include_js", "used");
    }

    // Adds the hidden txt_<name> textarea. doPost reads the file list to add from it.
    this.script.append(new StringBuffer("  document.frm_Edit_").append(temp_Id).append(".insertAdjacentHTML(\"beforeEnd\",").append("\"<textarea name='txt_").append(this.name).append("' id='txt_").append(this.name).append("' style='display:none'></textarea>\\r\\n\");\r\n").toString());

    // The id_<name> field is written only when a key is known. It is the fallback source that
    // getIdFromPost uses.
    if (this.rec_Id != -1) {
      this.script.append(new StringBuffer("  document.frm_Edit_").append(temp_Id).append(".insertAdjacentHTML(\"beforeEnd\",").append("\"<input type='hidden' name='id_").append(this.name).append("' id='id_").append(this.name).append("' value='").append(this.rec_Id).append("'>\\r\\n\");\r\n").toString());
    }

    this.script.append(new StringBuffer("\r\n  document.frm_Edit_").append(temp_Id).append(".insertAdjacentHTML(\"beforeEnd\",").append("\"<input type='hidden' name='oriSeqIds_").append(this.name).append("' id='oriSeqIds_").append(this.name).append("'>\\r\\n\");\r\n").toString());

    // Passes the seq ids that were listed when the page was rendered. The page can then work out
    // which of them were removed and put them into oriSeqIds_<name>, which doPost deletes.
    this.validScript.append(new StringBuffer("    setDeleteSeqIds(\"oriSeqIds_").append(this.name).append("\", \"").append(this.name).append("_attachmentList\",\"").append(oriSeqIds.toString()).append("\");").toString());

    // valid_<name>_count stores limitCount minus the number of listed files in remainCount. It
    // blocks the upload when the list already holds limitCount or more entries; for example, with
    // a limit of 4 and 4 files listed, submit returns false.
    if (this.limitCount != -1) {
      this.script.append(new StringBuffer("\r\n  function valid_").append(this.name).append("_count()\r\n  {").toString());

      this.script.append(new StringBuffer("\r\n      document.frm_Attachment_").append(this.name).append(".remainCount.value=").append(this.limitCount).append("-document.all['").append(this.name).append("_attachmentList").append("'].options.length;").toString());

      this.script.append(new StringBuffer("\r\n      if(document.all['").append(this.name).append("_attachmentList").append("'].options.length>=").append(this.limitCount).append(") return false;\r\n").toString());

      this.script.append("      return true;");
      this.script.append("  \r\n  }\r\n");
    }
    return editInterface.toString();
  }

  /**
   * Holds content only after an edit render. It is empty for the view mode.
   */
  public String getValidScriptCode()
  {
    return this.validScript.toString();
  }

  public String getTopHtml() {
    return this.topHtml.toString();
  }

  /**
   * Wraps the accumulated script in a script tag with HTML comment markers. When no edit render
   * added anything, an empty string is returned.
   */
  public String getTailHtml()
  {
    if (this.script.length() > 0) {
      return new StringBuffer("\r\n<script language=\"JavaScript\">\r\n<!--\r\n").append(this.script.toString()).append("\r\n//-->\r\n</script>\r\n").toString();
    }

    return "";
  }

  /**
   * Uses binary units and truncating division. For example, 512 gives "512Bytes", 1500 gives "1K"
   * because 1500/1024 is 1, and 5000000 gives "4M".
   */
  public static String convertSize(long size)
  {
    if (size < 1024L) {
      return new StringBuffer(String.valueOf(formatNumber(size))).append("Bytes").toString();
    }

    if (size < Math.pow(2.0D, 20.0D)) {
      return new StringBuffer(String.valueOf(formatNumber(size / 1024L))).append("K").toString();
    }

    // Above one megabyte the result stays in M, even for very large sizes. For example, 3 GB is
    // shown as "3,072M".
    long newSize = size / (int)Math.pow(2.0D, 20.0D);
    return new StringBuffer(String.valueOf(formatNumber(newSize))).append("M").toString();
  }

  // inserts a comma every three digits, working from the right
  private static String formatNumber(long value)
  {
    StringBuffer bufValue = new StringBuffer();
    String strValue = new StringBuffer(String.valueOf(value)).toString();
    int m = strValue.length();
    if (strValue.length() > 3) {
      // The digits are read from right to left, with a comma before every fourth digit, and the
      // buffer is then reversed. For 1234567 the buffer becomes "765,432,1" and is returned as
      // "1,234,567".
      int i = m; for (int n = 0; i > 0; i--) {
        if ((n > 0) && (n % 3 == 0)) {
          bufValue.append(",");
        }
        bufValue.append(strValue.substring(i - 1, i));
        n++;
      }
      return bufValue.reverse().toString();
    }
    return strValue;
  }

  private boolean validUrl(String url)
  {
    if (StringTools.isBlankStr(url)) {
      return false;
    }
    // Only a single segment is allowed after the leading slash, made of letters, digits,
    // underscore or dot, with optional trailing slashes. "/files/" matches, while "files" and
    // "/files/sub" do not.
    return Pattern.matches("^\\/([A-Za-z0-9_\\.]+\\/*)$", url);
  }
}
