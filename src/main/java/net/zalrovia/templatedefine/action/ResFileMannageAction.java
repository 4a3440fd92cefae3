/*
 * Serves the resource-file admin pages by managing files and folders under the configured
 * application URL inside the servlet context. perform refuses a logged-in operator who is not a
 * super admin, then sends the request by action name to one private handler. Handlers build a
 * context-relative path by making the configured root start and end with "/", appending the
 * requested sub directory, and mapping it with ServletContext.getRealPath. Before touching disk,
 * handlers that change files screen names with some of REGEX_FILENAME, isDenyAccess and
 * hasParentSegment. Results and messages go into request attributes, and the returned string names
 * the view to render.
 */
package net.zalrovia.templatedefine.action;

import java.io.File;
import java.io.FileOutputStream;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.zalrovia.templatedefine.eo.ResourceFile;
import net.zalrovia.templatedefine.manager.ResourceFileManager;
import net.sylaria.common.Operator;
import net.sylaria.common.upload.FileUpLoad;
import net.sylaria.common.upload.UpFiles;
import net.sylaria.core.Action;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

/**
 * 资源文件管理Action类
 */
public class ResFileMannageAction extends Action {
	/**
	 * Label of the root node that getDirListJs writes first, with id 0 and parent -1.
	 */
	private static final String rootClassName = "目录列表";

	// 文件命名规则为, 只能以下列字符开头[A-Za-z0-9_\u4e00-\u9fa5](中文,大小写字母,数字,下滑线),
	// 后续字符可以是[A-Za-z0-9.\s_\u4e00-\u9fa5]
	private static final String REGEX_FILENAME = "[A-Za-z0-9_\u4e00-\u9fa5][A-Za-z0-9.\\s_\u4e00-\u9fa5]*$";

	/**
	 * 根据请求的动作名称分派处理
	 * @see net.sylaria.core.Action#perform(javax.servlet.ServletContext, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	public String perform(ServletContext application, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Stays null when no action name below matches, so an unknown action returns null.
		String next = null;

		String actionName = this.getName();

		//获取session对象
		HttpSession session = request.getSession();
		//获取用户的session对象,用于判断是否拥有权限
		Operator opt = (Operator) session.getAttribute("user_Info");

		// Only a present operator who is not a super admin is refused; when the session has no
		// "user_Info" attribute, opt is null and dispatch goes ahead.
		if (opt != null && !opt.isSuperAdminUser()) {
			next = "Message.view";
			request.setAttribute("message", "当前用户没有操作权限");
			return next;
		}
		// Action names are compared ignoring case; ListResourceFile and RefreshFileList both end
		// in listResFiles.
		if (actionName.equalsIgnoreCase("ListResFileMain.pfm")) {
			return listResFileMain(application, request);
		} else if (actionName.equalsIgnoreCase("ListResourceFile.pfm")) {
			return listResFiles(application, request);
		} else if (actionName.equalsIgnoreCase("AddResourceFile.pfm")) {
			return uploadFile(application, request);
		} else if (actionName.equalsIgnoreCase("RefreshFileList.pfm")) {
			return listResFiles(application, request);
		} else if (actionName.equalsIgnoreCase("RenameResFile.pfm")) {
			return renameFile(application, request);
		} else if (actionName.equalsIgnoreCase("DeleteResourceFile.pfm")) {
			return deleteFile(application, request);
		} else if (actionName.equalsIgnoreCase("CreateDirectory.pfm")) {
			return createDir(application, request);
		} else if (actionName.equalsIgnoreCase("RenameDirectory.pfm")) {
			return renameDir(application, request);
		} else if (actionName.equalsIgnoreCase("DeleteDirectory.pfm")) {
			return deleteDir(application, request);
		}

		return next;
	}

	/**
	 * 判断文件或者目录是系统程序文件或者目录
	 * 
	 * @param str 目录或者文件名字
	 * @param subDirectory 相对路径,为空表示位于根目录
	 * @param type 0 表示目录 ,1表示文件
	 * @return boolean 位于根目录且为系统保留的文件或者目录时返回true
	 */
	private boolean isDenyAccess(String str, String subDirectory, int type) {
		// A null or all-blank subDirectory counts as the root, and reserved names are checked only
		// there. For example, with subDirectory "img" the method returns false whatever str is.
		int rootIndex = 1;
		if (subDirectory == null || subDirectory.trim().equals("")) {
			rootIndex = 0;
		}

		if (rootIndex == 0) { //表示为根目录
			if (type == 0) {
				return ResourceFileManager.isReserveDir(str);
			} else {
				return ResourceFileManager.isReserveFile(str);
			}
		}
		return false;

	}

	/**
	 * 判断相对路径中是否含有上级目录
	 */
	private boolean hasParentSegment(String path) {
		// Matches ".." only as a whole segment bounded by the string's start or end or by either
		// slash. "a/../b" and "..\\x" match, while "a..b" and "..." do not.
		return path != null && Pattern.compile("(^|[/\\\\])\\.\\.([/\\\\]|$)").matcher(path).find();
	}

	/**
	 * 获取实际路径
	 * 
	 * @param application
	 * @param strDir 相对路径
	 * @return
	 */
	private String getRealPath(ServletContext application, String strDir) {
		// A null path yields an empty string rather than a real path; any other path gets a
		// leading "/" because ServletContext.getRealPath takes context-relative paths that start
		// with one.
		String strdirName = null;

		if (strDir == null) {
			return "";
		}
		strdirName = strDir.trim();

		if (!strdirName.startsWith("/")) {
			strdirName = new StringBuffer("/").append(strdirName).toString();
		}

		return application.getRealPath(strdirName);
	}

	/**
	 * Builds the directory tree as a JavaScript array literal, for example
	 * [[0,-1,"目录列表"],[3,"0","css"]]. Each directory from getDirectory adds [id,"parentId","name"],
	 * with the parent id quoted, unlike the root row's -1. Any exception puts its message in the
	 * request and returns null.
	 */
	private StringBuffer getDirListJs(ServletContext application, HttpServletRequest request) {
		StringBuffer bufQlcJsTree = new StringBuffer();
		String rootPath = Configuration.getInstance().getAppUrl();

		ResourceFileManager rfm = null;
		ResourceFile[] arrFiles = null;

		if (rootPath == null || rootPath.trim().equals("")) {
			rootPath = "/";
		}

		rootPath = rootPath.trim();
		if (!rootPath.startsWith("/")) {
			rootPath = new StringBuffer("/").append(rootPath).toString();
		}

		try {
			File selectRoot = new File(application.getRealPath(rootPath));
			if (selectRoot == null || !selectRoot.exists()) {
				throw new Exception("当前目录不存在");
			}
			rfm = new ResourceFileManager();

			arrFiles = rfm.getDirectory(selectRoot, 0);
			bufQlcJsTree.append("[");
			bufQlcJsTree.append("0,");
			bufQlcJsTree.append("-1,");
			bufQlcJsTree.append("\"" + rootClassName + "\"");
			bufQlcJsTree.append("]");
			if (arrFiles != null && arrFiles.length > 0) {
				for (int i = 0; i < arrFiles.length; i++) {
					// The root row is already in the buffer, so this is true on every pass and a
					// comma comes before each directory row.
					if (bufQlcJsTree.length() > 0) {
						bufQlcJsTree.append(",");
					}
					bufQlcJsTree.append("[");
					bufQlcJsTree.append(new StringBuffer(String.valueOf(arrFiles[i].getId())).append(",").toString());
					bufQlcJsTree.append(new StringBuffer("\"").append(arrFiles[i].getParentId()).append("\",").toString());

					bufQlcJsTree.append(new StringBuffer("\"").append(arrFiles[i].getName()).append("\"").toString());
					bufQlcJsTree.append("]");
				}
			}
			// Wraps all rows in the outer brackets, so the result is one array of rows.
			if (bufQlcJsTree.length() > 0) {
				bufQlcJsTree.insert(0, "[").append("]");
			}
		} catch (Exception ex) {
			request.setAttribute("message", ex.getMessage());
			// Null tells the view there is no tree; the reason is in the "message" attribute.
			bufQlcJsTree = null;
		}
		return bufQlcJsTree;
	}

	/**
	 * 展示目录的主界面
	 */
	private String listResFileMain(ServletContext application, HttpServletRequest request) {
		String next = "ListResFileMain.view";

		// fileTree is null when getDirListJs failed, and "message" is then set.
		request.setAttribute("fileTree", getDirListJs(application, request));

		return next;
	}

	/**
	 * 列出相关的文件目录
	 * 
	 * @param application
	 * @param request
	 * @return
	 */
	private String listResFiles(ServletContext application, HttpServletRequest request) {
		String next = "ListResourceFile.view";
		String rootPath = Configuration.getInstance().getAppUrl();
		// Path relative to the configured root; null is treated as the root itself.
		String subDir = request.getParameter("selectedDir");
		String orderField = request.getParameter("orderField");

		ResourceFileManager rfm = null;
		ResourceFile[] arrFiles = null;

		if (subDir == null) {
			subDir = "";
		}

		if (rootPath == null || rootPath.trim().equals("")) {
			rootPath = "/";
		}

		rootPath = rootPath.trim();
		if (!rootPath.startsWith("/")) {
			rootPath = new StringBuffer("/").append(rootPath).toString();
		}
		// Ensures exactly one "/" before subDir; for example, an app URL of "site" with subDir
		// "img" becomes "/site/img".
		if (!rootPath.endsWith("/")) {
			rootPath = new StringBuffer(String.valueOf(rootPath)).append("/").toString();
		}

		rootPath = new StringBuffer(String.valueOf(rootPath)).append(subDir).toString();

		try {
			File selectRoot = new File(application.getRealPath(rootPath));
			if (selectRoot == null || !selectRoot.exists()) {
				next = "Message.view";
				request.setAttribute("message", new StringBuffer("当前目录[").append(subDir).append("]不存在").toString());
				return next;
			}
			rfm = new ResourceFileManager();
			// The second argument to getFiles is 0 for the root and 1 for any sub directory.
			if (subDir.equals("")) {
				arrFiles = rfm.getFiles(selectRoot, 0);
			} else {
				arrFiles = rfm.getFiles(selectRoot, 1);
			}
			request.setAttribute("files", arrFiles);
			// subDir is echoed back so the listing page keeps the selected folder.
			request.setAttribute("subDir", subDir);
		} catch (Exception ex) {
			// Any read failure is shown through the message view, and the trace is printed.
			request.setAttribute("message", "读取文件目录不成功");
			next = "Message.view";
			ex.printStackTrace();
		}

		return next;
	}

	private String renameFile(ServletContext application, HttpServletRequest request) throws Exception {
		String rootPath = Configuration.getInstance().getAppUrl();
		String dirPath = null;
		String subDir = request.getParameter("selectedDir");
		String fileName = request.getParameter("selectedFile");
		String newFileName = request.getParameter("newFileName");

		String msg = null;

		// These checks run one after another, and each failing check overwrites msg, so the last
		// failing rule decides the message shown.
		if (StringTools.isBlankStr(newFileName)) {
			msg = "未输入新文件名";
		}
		if (!Pattern.matches(REGEX_FILENAME, newFileName)) {
			msg = "非法的文件名";
		}
		// Reserved file names are refused only when renaming inside the root.
		if (isDenyAccess(newFileName, subDir, 1)) {
			msg = "不能命名为系统程序文件";
		}
		// Both the folder and the old name are rejected if they hold a ".." segment, so the rename
		// cannot reach outside the selected folder.
		if (isDenyAccess(fileName, subDir, 1) || hasParentSegment(subDir) || hasParentSegment(fileName)) {
			msg = "非法的文件名";
		}

		if (msg != null) {
			request.setAttribute("message", msg);
			return "Message.view";
		}
		//去除末尾的点号和空白
		newFileName = newFileName.replaceAll("\\.+$", "");
		// Trailing dots are stripped before trailing whitespace, so "a b.." becomes "a b", while
		// "a. " ends as "a.".
		newFileName = newFileName.replaceAll("\\s+$", "");

		if (subDir == null) {
			subDir = "";
		}

		if (rootPath == null || rootPath.trim().equals("")) {
			rootPath = "/";
		}
		rootPath = rootPath.trim();
		if (!rootPath.startsWith("/")) {
			rootPath = new StringBuffer("/").append(rootPath).toString();
		}
		if (!rootPath.endsWith("/")) {
			rootPath = new StringBuffer(String.valueOf(rootPath)).append("/").toString();
		}
		rootPath = new StringBuffer(String.valueOf(rootPath)).append(subDir).toString();

		//获取文件所在目录的实际路径
		dirPath = application.getRealPath(rootPath);
		//加入系统分隔符路径
		if (!dirPath.endsWith(File.separator)) {
			// A trailing separator lets the file name be appended directly to form the child path.
			dirPath = new StringBuffer(String.valueOf(dirPath)).append(File.separator).toString();
		}
		File oldFile = new File(new StringBuffer(String.valueOf(dirPath)).append(fileName).toString());
		// A missing source file is reported here and never reaches renResource.
		if (!oldFile.exists()) {
			request.setAttribute("message", new StringBuffer("文件[").append(fileName).append("]不存在").toString());
			return "Message.view";
		}

		File newFile = new File(new StringBuffer(String.valueOf(dirPath)).append(newFileName).toString());
		ResourceFileManager.renResource(oldFile, newFile);

		// Re-lists the same folder, because listResFiles reads the same selectedDir parameter.
		return listResFiles(application, request);
	}

	/**
	 * 重命名目录
	 * 
	 * @param application
	 * @param request
	 * @return
	 * @throws Exception
	 */
	private String renameDir(ServletContext application, HttpServletRequest request) throws Exception {
		// Directory handlers answer with the refresh view on every path; "message" or "isRename"
		// tells that view what happened.
		String next = "RefreshResMain.view";
		String rootPath = Configuration.getInstance().getAppUrl();
		String dirPath = null;
		String newDirPath = null;
		String oldSubDir = request.getParameter("selectedDir");
		String newSubDir = request.getParameter("newSubDir");
		String id = request.getParameter("selectId");

		String msg = null;
		int index = 0;
		//以程序作为返回链接
		request.setAttribute("back_url", "ListResFileMain.pfm");

		// Each later check runs only while msg is still null, so here the first failing rule wins.
		if (StringTools.isBlankStr(oldSubDir)) {
			msg = "不能对根目录进行修改";
		}
		if (msg == null && StringTools.isBlankStr(newSubDir)) {
			msg = "未输入新目录名";
		}
		if (msg == null && !Pattern.matches(REGEX_FILENAME, newSubDir)) {
			msg = "非法的目录名";
		}
		// oldSubDir is passed as a root-level name with an empty parent, so a nested path such as
		// "a/b" is compared as one whole name.
		if (msg == null && (hasParentSegment(oldSubDir) || isDenyAccess(oldSubDir, "", 0))) {
			msg = new StringBuffer("不能修改系统目录[").append(oldSubDir).append("]").toString();
		}
		if (msg != null) {
			request.setAttribute("message", msg);
			return next;
		}
		newSubDir = newSubDir.replaceAll("\\.+$", "");
		newSubDir = newSubDir.replaceAll("\\s+$", "");

		if (rootPath == null || rootPath.trim().equals("")) {
			rootPath = "/";
		}
		rootPath = rootPath.trim();
		if (!rootPath.startsWith("/")) {
			rootPath = new StringBuffer("/").append(rootPath).toString();
		}
		if (!rootPath.endsWith("/")) {
			rootPath = new StringBuffer(String.valueOf(rootPath)).append("/").toString();
		}
		rootPath = new StringBuffer(String.valueOf(rootPath)).append(oldSubDir).toString();

		dirPath = application.getRealPath(rootPath);

		// Finds the last separator before the final segment. For "/srv/app/img/old", the prefix
		// "/srv/app/img/" plus "new" gives "/srv/app/img/new". Starting one character earlier
		// skips a trailing separator, so "/srv/app/img/old/" gives the same result.
		if (dirPath.endsWith(File.separator)) {
			index = dirPath.length() - 2;
		} else {
			index = dirPath.length() - 1;
		}
		index = dirPath.lastIndexOf(File.separator, index);

		newDirPath = new StringBuffer(String.valueOf(dirPath.substring(0, index + 1))).append(newSubDir).toString();

		// The separator is added only after newDirPath is derived, so it does not affect the
		// parent computation above.
		if (!dirPath.endsWith(File.separator)) {
			dirPath = new StringBuffer(String.valueOf(dirPath)).append(File.separator).toString();
		}

		File oldFile = new File(dirPath);
		if (!oldFile.exists()) {
			request.setAttribute("message", new StringBuffer("目录[").append(oldSubDir).append("]不存在").toString());
			return next;
		}

		File newFile = new File(newDirPath);
		ResourceFileManager.renResource(oldFile, newFile);

		// Tells the refresh view that a rename, rather than a failure message, took place.
		request.setAttribute("isRename", new Boolean(true));

		return next;
	}

	private String createDir(ServletContext application, HttpServletRequest request) throws Exception {
		String next = "RefreshResMain.view";
		String rootPath = Configuration.getInstance().getAppUrl();
		String dirPath = null;
		String oldSubDir = request.getParameter("selectedDir");
		String subDir = request.getParameter("subDir");
		String id = request.getParameter("selectId");

		String msg = null;

		//以程序内容为返回连接
		request.setAttribute("back_url", "ListResFileMain.pfm");

		// 目录名称进行校验
		if (oldSubDir == null) {
			// A missing selectedDir means the new folder is created under the root.
			oldSubDir = "";
		}
		// A null name fails here before being passed to Pattern.matches.
		if (subDir == null || !Pattern.matches(REGEX_FILENAME, subDir)) {
			msg = "非法的目录名";
		}
		// Reserved directory names are blocked only when creating at the root; a failure here
		// replaces the message above.
		if (isDenyAccess(subDir, oldSubDir, 0)) {
			msg = new StringBuffer("[").append(subDir).append("]为系统目录").toString();
		}
		if (msg != null) {
			request.setAttribute("message", msg);
			return next;
		}

		if (rootPath == null || rootPath.trim().equals("")) {
			rootPath = "/";
		}
		rootPath = rootPath.trim();
		if (!rootPath.startsWith("/")) {
			rootPath = new StringBuffer("/").append(rootPath).toString();
		}
		if (!rootPath.endsWith("/")) {
			rootPath = new StringBuffer(String.valueOf(rootPath)).append("/").toString();
		}

		rootPath = new StringBuffer(String.valueOf(rootPath)).append(oldSubDir).toString();

		dirPath = application.getRealPath(rootPath);
		if (!dirPath.endsWith(File.separator)) {
			dirPath = new StringBuffer(String.valueOf(dirPath)).append(File.separator).toString();
		}

		File oldFile = new File(dirPath);
		if (!oldFile.exists()) {
			request.setAttribute("message", new StringBuffer("目录[").append(oldSubDir).append("]不存在").toString());
			return next;
		}

		ResourceFileManager rfm = new ResourceFileManager();
		// addResource receives the existing parent folder and the bare new name.
		rfm.addResource(oldFile, subDir);

		// The tree is rebuilt so the refreshed page shows the new folder.
		request.setAttribute("fileTree", getDirListJs(application, request));

		return next;
	}

	private String deleteDir(ServletContext application, HttpServletRequest request) throws Exception {
		String next = "RefreshResMain.view";
		String rootPath = Configuration.getInstance().getAppUrl();
		String dirPath = null;
		String oldSubDir = request.getParameter("selectedDir");
		String id = request.getParameter("selectId");
		String msg = null;

		// 以程序内容为返回链接
		request.setAttribute("back_url", "ListResFileMain.pfm");

		// 以根目录为基点的相对地址, 不能对根目录进行删除
		if (StringTools.isBlankStr(oldSubDir)) {
			// A later failing check below replaces this message, but either way the request stops
			// before any path is built.
			msg = "不能对根目录进行删除";
		}
		// An empty parent makes isDenyAccess compare the whole selected path against the reserved
		// root names.
		if (hasParentSegment(oldSubDir) || isDenyAccess(oldSubDir, "", 0)) {
			msg = new StringBuffer("不能删除系统目录[").append(oldSubDir).append("]").toString();
		}
		if (msg != null) {
			request.setAttribute("message", msg);
			return next;
		}

		if (rootPath == null || rootPath.trim().equals("")) {
			rootPath = "/";
		}
		rootPath = rootPath.trim();
		if (!rootPath.startsWith("/")) {
			rootPath = new StringBuffer("/").append(rootPath).toString();
		}
		if (!rootPath.endsWith("/")) {
			rootPath = new StringBuffer(String.valueOf(rootPath)).append("/").toString();
		}

		rootPath = new StringBuffer(String.valueOf(rootPath)).append(oldSubDir).toString();

		dirPath = application.getRealPath(rootPath);
		if (!dirPath.endsWith(File.separator)) {
			dirPath = new StringBuffer(String.valueOf(dirPath)).append(File.separator).toString();
		}

		File oldFile = new File(dirPath);
		if (!oldFile.exists()) {
			request.setAttribute("message", new StringBuffer("目录[").append(oldSubDir).append("]不存在").toString());
			return next;
		}

		ResourceFileManager rfm = new ResourceFileManager();
		// The existing folder is handed to deleteResource, and the tree is rebuilt afterwards so
		// the view reflects the result.
		rfm.deleteResource(oldFile);

		request.setAttribute("fileTree", getDirListJs(application, request));

		return next;
	}

	private String deleteFile(ServletContext application, HttpServletRequest request) throws Exception {
		String rootPath = Configuration.getInstance().getAppUrl();
		String dirPath = null;
		String subDir = request.getParameter("selectedDir");
		String fileName = request.getParameter("selectedFile");

		// Reserved root files and any path with a ".." segment in the folder or file name are
		// refused before the real path is built.
		if (isDenyAccess(fileName, subDir, 1) || hasParentSegment(subDir) || hasParentSegment(fileName)) {
			request.setAttribute("message", "不能删除系统保留文件");
			return "Message.view";
		}
		if (subDir == null) {
			subDir = "";
		}

		if (rootPath == null || rootPath.trim().equals("")) {
			rootPath = "/";
		}
		rootPath = rootPath.trim();
		if (!rootPath.startsWith("/")) {
			rootPath = new StringBuffer("/").append(rootPath).toString();
		}
		if (!rootPath.endsWith("/")) {
			rootPath = new StringBuffer(String.valueOf(rootPath)).append("/").toString();
		}
		rootPath = new StringBuffer(String.valueOf(rootPath)).append(subDir).toString();

		//获取需要删除的文件所在目录的实际路径
		dirPath = application.getRealPath(rootPath);
		//加入系统分隔符路径
		if (!dirPath.endsWith(File.separator)) {
			dirPath = new StringBuffer(String.valueOf(dirPath)).append(File.separator).toString();
		}
		File fileDelete = new File(new StringBuffer(String.valueOf(dirPath)).append(fileName).toString());
		if (!fileDelete.exists()) {
			request.setAttribute("message", new StringBuffer("文件[").append(fileName).append("]不存在").toString());
			return "Message.view";
		}
		// The listing that follows shows whether the file is actually gone.
		fileDelete.delete();

		return listResFiles(application, request);
	}

	/**
	 * 文件上传的方法
	 * @param application 上下文
	 * @param request 请求
	 * @return jsp配置文件中的映射名称
	 * @throws Exception
	 */
	private String uploadFile(ServletContext application, HttpServletRequest request) throws Exception {
		// Every exit, including failures, returns this view; "message" marks the failures.
		String next = "RefreshUpLoad.view";

		String rootPath = Configuration.getInstance().getAppUrl();
		String dirPath = null;
		// fUp holds the parsed upload and is closed in the finally block on every exit, including
		// the early return.
		FileUpLoad fUp = new FileUpLoad(request); //获取文件上传对象
		String subDir = fUp.getRequest().getParameter("subDir"); //获取文件上传需要保存的相对目录
		UpFiles files = fUp.getFiles(); //上传的文件集合

		if (subDir == null) {
			subDir = "";
		}

		if (rootPath == null || rootPath.trim().equals("")) {
			rootPath = "/";
		}
		rootPath = rootPath.trim();
		if (!rootPath.startsWith("/")) {
			rootPath = new StringBuffer("/").append(rootPath).toString();
		}
		if (!rootPath.endsWith("/")) {
			rootPath = new StringBuffer(String.valueOf(rootPath)).append("/").toString();
		}
		rootPath = new StringBuffer(String.valueOf(rootPath)).append(subDir).toString();

		try {
			dirPath = application.getRealPath(rootPath);
			File selectRoot = new File(dirPath);

			// A subDir with a ".." segment is reported the same way as a missing directory.
			if (hasParentSegment(subDir) || selectRoot == null || !selectRoot.exists()) {
				request.setAttribute("message", new StringBuffer("当前目录[").append(subDir).append("]不存在").toString());
				return next;
			}

			if (!dirPath.endsWith(File.separator)) {
				dirPath = new StringBuffer(String.valueOf(dirPath)).append(File.separator).toString();
			}
			// Indexes files by position up to fUp.fileCount(), so both objects must describe the
			// same upload.
			for (int i = 0; i < fUp.fileCount(); i++) {

				//跳过系统保留程序文件,防止覆盖系统程序文件
				if (isDenyAccess(files.getUpFile(i).getFileName(), subDir, 1)) {
					continue;
				}
				// Empty uploads are skipped, so no zero-byte file is ever created.
				if (files.getUpFile(i).getBytes().length == 0) {
					continue;
				}
				// The file is written under its uploaded name, and FileOutputStream replaces any
				// existing file with that name in the folder.
				FileOutputStream _file = new FileOutputStream(new StringBuffer(String.valueOf(dirPath)).append(files.getUpFile(i).getFileName()).toString());
				_file.write(files.getUpFile(i).getBytes());
				_file.close();
			}
			// Set only after every file is written; an exception skips this and sets the failure
			// message instead.
			request.setAttribute("subDir", subDir);

		} catch (Exception ex) {
			request.setAttribute("message", "文件上载失败");
			ex.printStackTrace();
		} finally {
			//fUp在使用完成后需要释放
			fUp.close();
		}

		return next;
	}

}
