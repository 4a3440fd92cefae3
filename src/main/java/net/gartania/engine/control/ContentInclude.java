/*
 * Includes an external resource in a template component's output. doInitAttribute reads the
 * includeUrl, appendPara and contentFilter attributes and trims slashes from the configured
 * application directory. doView first checks access, then calls init, which resolves the address
 * and sorts it into a resource type using regular expressions. Depending on that type, doView
 * reads a local file through the servlet context, fetches an address over a URL connection
 * (internet addresses, or local .jsp pages requested through localhost), or writes an img tag. The
 * url and incResType fields are shared state that init and doView rewrite in place.
 */
package net.gartania.engine.control;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.common.BaseComponent;
import net.gartania.engine.common.TemplateContext;
import net.sylaria.common.I_ValuesObject;
import net.sylaria.common.MapObject;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;
import net.sylaria.util.Tools;

/**
 * <p>Title: net.gartania.engine.control.ContentInclude.java</p>
 *
 * Configuration节点属性
 * includeUrl，包含的资源地址
 * appendPara，为0时把请求参数附加到地址
 * contentFilter，内容过滤选项
 */
public class ContentInclude
    extends BaseComponent {
  /**
   * 声明对象缓存对象
   */
  ObjectCache cache = ObjectCache.getInstance();
  /**
   * Resource type codes stored in incResType; RESOURCE_ERROR remains only when includeUrl is null,
   * and doView then throws.
   */
  private final static int RESOURCE_ERROR = -1;
  private final static int RESOURCE_INTERNET = 0;
  private final static int RESOURCE_LOCAL_TXT = 1;
  private final static int RESOURCE_LOCAL_PRG = 2;
  private final static int RESOURCE_URL_IMAGE = 3;
  /**
   * Holds the includeUrl attribute at first; init and doView later rewrite it into the final
   * address.
   */
  private String url = null;
  private String appendPara = null;
  /**
   * 声明互联网URL正则表达式
   */
  private final static String REG_URL_INTERNET = "https?://([A-Za-z0-9_]+\\.*)+:*[0-9]*((/.*)+)*";
  /**
   * Local static page: optional leading slashes, path segments, then a name ending in htm or html;
   * matched against the lowercased address.
   */
  private final static String REG_URL_LOCAL_HTM =
      "/*([A-Za-z0-9_\\.\\-]+/)*[A-Za-z0-9_\\.]+(.htm|(html))";
  /**
   * Local program page ending in .jsp, optionally followed by a query string.
   */
  private final static String REG_URL_LOCAL_PRG =
      "/*([A-Za-z0-9_\\.\\-]+/)*[A-Za-z0-9_\\.]+(.jsp)(\\?.+)*";
  /**
   * Any address ending in one of the listed image extensions.
   */
  private final static String REG_URL_IMAGE = ".+((.bmp)|(.gif)|(.jpg)|(.png))$";
  /**
   * Application directory used to resolve relative addresses; doInitAttribute strips one leading
   * and one trailing slash, so "/app/" becomes "app".
   */
  private String confDir = Configuration.getInstance().getAppUrl();
  private int incResType = RESOURCE_ERROR;
  /**
   * True only when appendPara is exactly "0".
   */
  private boolean isAppendPara = false;
  /**
   * Either a literal suffix, or a "form." / "session." reference that init replaces with the
   * request or session value.
   */
  private String contentFilter = null;

  /**
   * 初始化组件属性对象
   *
   * @param attrs String
   * @throws Exception
   */
  protected void doInitAttribute(String attrs) throws Exception {
    url = getAttribute("includeUrl");
    appendPara = getAttribute("appendPara");
    contentFilter = getAttribute("contentFilter");

    // Trimming both ends lets later code join the parts as confDir + "/" + url without doubled
    // slashes.
    if (confDir.startsWith("/")) {
      confDir = confDir.substring(1);
    }
    if (confDir.endsWith("/")) {
      confDir = confDir.substring(0, confDir.length() - 1);
    }
  }

  /**
   * 组件初始化
   */
  private void init() {
    int pos = -1;
    String lg = null;

    // A leading "$" marks a cache resource key. A trailing "#" also requests a language-specific
    // file: if "$help#" resolves to "doc/help.htm" and the language is "en", the result is
    // "doc/helpen.htm". The resolved address must contain a dot.
    if (url != null && url.startsWith("$")) {
      if (url.endsWith("#")) {
        pos = -1;
        lg = Tools.getUserLanguage(templatePara.getContext().getRequest());

        // 由于增加国际化支持，因此对于包含的文件需要动态加载，关键是文件名后面增加Locale对象
        url = cache.getResourceUrl(url.substring(1, url.length() - 1));
        pos = url.lastIndexOf(".");
        url = new StringBuffer(url.substring(0, pos))
            .append(lg).append(url.substring(pos)).toString();

      }
      else {
        // Plain key lookup, with no language suffix.
        url = cache.getResourceUrl(url.substring(1));
      }
    }
    //增加内容过滤选项,同时增加表单选项的支持
    if (!StringTools.isBlankStr(contentFilter)) {
      TemplateContext context = this.getTemplatePara().getContext();
      if (context != null) {
        // A form value is kept only if it consists of letters, digits, underscore, dot or hyphen;
        // otherwise it is set to null and no suffix is added.
        if (contentFilter.startsWith("form.")) {
          contentFilter = StringTools.getFormValue(context.getRequest(),
              this.contentFilter);
          if (contentFilter != null &&
              !Pattern.matches("[A-Za-z0-9_.\\-]*", contentFilter)) {
            contentFilter = null;
          }
        }
        else if (contentFilter.startsWith("session.")) {
          contentFilter = StringTools.getSessionValue(context.getRequest(),
              this.contentFilter);
        }
        // The filter is inserted before the last dot, so "news.htm" with "sport" becomes
        // "newssport.htm". Without a dot it is appended at the end. The url must be non-null at
        // this point.
        if (!StringTools.isBlankStr(contentFilter)) {
          pos = -1;
          pos = url.lastIndexOf(".");
          if (pos != -1) {
            url = new StringBuffer(url.substring(0, pos))
                .append(contentFilter).append(url.substring(pos)).toString();
          }
          else {
            url = new StringBuffer(url).append(contentFilter).toString();
          }
        }
      }
    }

    if (url != null) { // 分析资源类型
      // 去除空格
      url = url.trim();

      // 资源类型为网络路径
      if (Pattern.matches(REG_URL_INTERNET, url.toLowerCase())) {
        incResType = RESOURCE_INTERNET;
      }
      // 资源类型为本地重文件
      else if (Pattern.matches(REG_URL_LOCAL_HTM, url.toLowerCase())) {
        incResType = RESOURCE_LOCAL_TXT;
      }
      // 本地程序文件
      else if (Pattern.matches(REG_URL_LOCAL_PRG, url.toLowerCase())) {
        incResType = RESOURCE_LOCAL_PRG;
      }
      // 图片文件
      else if (Pattern.matches(REG_URL_IMAGE, url.toLowerCase())) {
        incResType = RESOURCE_URL_IMAGE;
      }
      else {
        // 默认当成HTML文件处理
        incResType = RESOURCE_LOCAL_TXT;
      }
    }
    else {
      // incResType stays RESOURCE_ERROR here, so doView throws after init.
      url = "";
    }

    if (!StringTools.isBlankStr(appendPara)) {
      if (appendPara.equals("0")) {
        isAppendPara = true;
      }
    }
  }

  /**
   * 执行Post请求
   *
   * @throws Exception 当初始化异常时候抛出
   */
  public void doPost(ServletContext application, HttpServletRequest request,
                     HttpServletResponse response) throws Exception {
  }

  public String doView(ServletContext application, HttpServletRequest request,
                       HttpServletResponse response) throws Exception {
    // When no request is passed, parameterValues is wrapped in a MapObject that supplies the
    // request and servlet context. If that request is null, or getPermitAccess returns 0, the
    // method returns null without calling init.
    I_ValuesObject values = null;
    HttpServletRequest _request = null;
    ServletContext _application = null;

    if (request == null) {
      values = new MapObject(parameterValues);
      _request = ( (MapObject) values).getServletRequest();
      _application = ( (MapObject) values).getServletContext();
    }
    else {
      _request = request;
      _application = application;
    }

    // 1. 进行读取权限验证，0表示无访问权限
    if (_request != null && this.getPermitAccess(_request) != 0) {

      // 2. 进行类参数的初始化
      init();

      // 3. 分析包含内容的类型
      if (incResType == RESOURCE_ERROR) {
        throw new Exception("不正确的资源包含：" + url);
      }
      // 如果是本地文件，增加参数
      // ==解决包含难以利用参数的问题==
      if (isAppendPara) {
        // The current request's query string is joined with "&" if the address already has a "?",
        // and with "?" otherwise; this applies to every resource type.
        String queryString = net.gartania.engine.common.Tools.getQueryString(
            _request);
        if (queryString.length() > 0) {
          if (url.indexOf("?") != -1) {
            url = new StringBuffer(url).append("&").append(queryString).toString();
          }
          else {
            url = new StringBuffer(url).append("?").append(queryString).toString();
          }
        }
      }

      // 4. 分析包含内容的类型
      if (incResType == RESOURCE_LOCAL_TXT) {
        // Local text is read from disk and passed through cutHtmlContent before it is returned.
        return StringTools.cutHtmlContent(getLocalPlanText(_application));
      }
      // 如果是图片，那么直接用IMG语法包含
      else if (incResType == RESOURCE_URL_IMAGE) {
        // The address is escaped with toHtmlElementValue before it is placed in the src attribute.
        return new StringBuffer("<img src=\"").append(StringTools.toHtmlElementValue(url)).append(
            "\" border=\"0\">").toString();
      }
      else {
        // 本地接口文件或者互联网文件
        return StringTools.cutHtmlContent(getHtmlByWebConn(_application,
                                                           _request));
      }
    }
    // 如果权限不够则直接忽略存在
    return null;
  }

  /**
   * 利用文件协议对文件进行读操作
   *
   * @throws Exception 当初始化异常时候抛出
   */
  private String getLocalPlanText(ServletContext application) throws Exception {
    String content = null;
    // A relative address is prefixed with confDir, so "doc/a.htm" under "app" becomes
    // "app/doc/a.htm". An address starting with "/" is used as it is.
    String newUrl = confDir;
    String fileFullPath = null;
    FileInputStream file = null;

    // 根据URL组成全路径
    if (!url.startsWith("/")) {
      // 相对路径
      newUrl = new StringBuffer(newUrl).append(url.startsWith("/") ? "" : "/").
          append(url).toString();
    }
    else {
      // 绝对路径
      newUrl = url;
    }

    fileFullPath = null;
    try {
      // Exceptions from getRealPath are ignored; a null path is reported as a missing resource.
      fileFullPath = application.getRealPath(newUrl);
    }
    catch (Exception ex) {}
    if (fileFullPath == null) {
      throw new Exception("包含的资源[" + url + "]不存在");
    }

    try {
      file = new FileInputStream(fileFullPath);
    }
    catch (Exception ex) {
      throw new Exception("包含的资源[" + url + "]不存在");
    }
    // 读取内容
    content = readContent(file);
    file.close();
    return content;
  }

  /**
   * 通过Web连接读取HTML
   *
   * @param application ServletContext
   * @param request HttpServletRequest
   * @return String
   */
  private String getHtmlByWebConn(ServletContext application,
                                  HttpServletRequest request) throws Exception {
    String content = null;
    URL netUrl = null;
    InputStream stream = null;
    String newUrl = null;

    // 对互连网的URL
    if (incResType == RESOURCE_INTERNET) {
      netUrl = new URL(url);
    }
    else if (incResType == RESOURCE_LOCAL_PRG) {
      // 非绝对路径
      // 把传递到服务器地址一起提交上去，保证某些页面需要参数的上传
      // 本地路径，需要把请求头信息同时传递过去
      newUrl = new StringBuffer(request.getScheme()).append("://localhost").
          append(request.getServerPort() == 80 ? "" :
                 new StringBuffer(":").append(request.getServerPort()).toString()).
          append(request.getContextPath()).
          append( (request.getContextPath().endsWith("/") ? "" : "/"))
          .toString();

      // 说明是绝对地址
      if (url.startsWith("/")) {
        // An absolute "/a.jsp" gives ".../shop/a.jsp"; a relative "a.jsp" with confDir "app" gives
        // ".../shop/app/a.jsp".
        newUrl = new StringBuffer(newUrl).append(url.substring(1)).toString();
      }
      else {
        newUrl = new StringBuffer(newUrl).append(confDir).append("/")
            .append(url).toString();
      }

      //在URL本地的情况下进行参数传递
      String queryString = net.gartania.engine.common.Tools.getQueryString(
          request, true);
      // This query string is added on top of any parameters that doView already appended to url.
      if (!StringTools.isBlankStr(queryString)) {
        if (newUrl.indexOf("?") != -1) {
          newUrl = new StringBuffer(newUrl).append("&").append(
              queryString).toString();
        }
        else {
          newUrl = new StringBuffer(newUrl).append("?").append(
              queryString).toString();
        }
      }

      // Logs the localhost address only when the component's isDebug flag is set.
      if (isDebug) {
        System.out.println("Log: [内容包含部件:" + name + "]请求的资源 " +
                           newUrl);
      }
      netUrl = new URL(newUrl);
    }

    try {
      // Any failure while opening or reading is printed and rethrown as a missing-resource
      // exception that names the original url.
      stream = netUrl.openStream();
      // 读取内容
      content = readContent(stream);
      stream.close();
      return content;
    }
    catch (Exception ex) {
      ex.printStackTrace();
      throw new Exception("包含的资源[" + url + "]不存在");
    }
  }

  /**
   * 从输入流获取内球内容
   *
   * @param input  InputStream
   * @throws Exception
   * @return String
   */
  private String readContent(InputStream input) throws Exception {
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    // Copies the whole stream into memory in chunks of up to 50000 bytes until read returns -1.
    byte[] readBuffer = new byte[50000];
    int readBytes = 0;

    while ( (readBytes = input.read(readBuffer)) != -1) {
      stream.write(readBuffer, 0, readBytes);
    }
    // 使用模板定义的编码，未定义时使用系统配置的内容编码
    String encoding = templatePara.getTemplate().getVariable("encoding");
    if ( encoding == null ) {
      encoding = Configuration.getInstance().getContentEncoding();
    }
    return stream.toString(encoding);
  }
}
