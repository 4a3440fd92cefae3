/*
 * Manages site resources in two ways. File-system helpers list, delete, rename and create resource
 * directories and files, hiding reserved names at the root level. JDBC operations work on the
 * IncludeUrlDefine_sys table through the inherited conn. getInstance loads a database-specific
 * subclass by reflection, and getDirectory numbers directories depth-first through the
 * per-instance dirId counter, which keeps its value between calls. getSysResource flattens
 * category and resource rows into one tree list of {id, parentId, name, url} arrays.
 */
package net.zalrovia.templatedefine.manager;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

import net.zalrovia.templatedefine.eo.ResourceFile;
import net.sylaria.common.A_DbManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.util.StringTools;

public class ResourceFileManager extends A_DbManager {

	/**
	 * Next-id counter for getDirectory; -1 means unset, so the first call seeds it from rootIndex
	 * and later calls continue from the last id issued.
	 */
	private int dirId = -1;

	/**
	 * 保留的目录标识
	 */
	private static final String[] SYSTEM_DIRECTORY = { "scss", "simg", "sinc", "assistance", "cvs", "fckeditor" };

	/**
	 * 保留的文件
	 */
	private static final String[] SYSTEM_FILE = { "blank.htm", "framecontent.htm", "getresult.jsp", "getresultforadd.jsp", "gettemplate.jsp", "message.jsp", "postdata.jsp", "procedure.jsp", "deletelinedata.jsp", "deletebyquery.jsp", "removeuploadfile.jsp", "showbinarycontent.jsp", "showblobfield.jsp", "showfilecontent.jsp", "uploadfile.jsp", "systemquery.jsp", "showpdffile.jsp", "showbinarycontent0.jsp", "showbinarycontent0.jsp", "publishlist.jsp" };

	/**
	 * 根目录索引
	 */
	public static final int ROOT_DIRECTORY_INDEX = 0;

	/**
	 * 得到 ResourceFileManager 的实例
	 * 
	 * @return
	 */
	public static ResourceFileManager getInstance() {
		return getInstance(null);
	}

	/**
	 * 得到ResourceFileManager 的实例
	 * 
	 * @param db_Type String
	 * @return ResourceFileManager
	 */
	public static ResourceFileManager getInstance(String db_Type) {
		ResourceFileManager rfm = null;
		String pkName = db_Type;
		try {
			if (pkName == null) {
				pkName = A_DbManager.DEFAULT_DATABASE;
			}
			// Example: db_Type "oracle" loads
			// net.zalrovia.templatedefine.manager.oracle.ResourceFileManager. Any failure is
			// printed and null is returned, including a missing class or one that is not a
			// ResourceFileManager.
			rfm = (ResourceFileManager) Class.forName(new StringBuffer("net.zalrovia.templatedefine.manager.").append(pkName).append(".ResourceFileManager").toString()).newInstance();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return rfm;
	}

	/**
	 * 根据资源目录名称判断是否为系统保留目录
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isReserveDir(String str) {
		for (int i = 0; i < SYSTEM_DIRECTORY.length; i++) {
			// Only the argument is lower-cased, so SYSTEM_DIRECTORY entries must be lower case to
			// match; a null name throws NullPointerException.
			if (str.toLowerCase().equals(SYSTEM_DIRECTORY[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 根据资源文件名称判断是否为系统保留文件
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isReserveFile(String str) {
		for (int i = 0; i < SYSTEM_FILE.length; i++) {
			if (str.equalsIgnoreCase(SYSTEM_FILE[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 根据父节点ID和根目录得到非系统保留的目录数组
	 * 
	 * @param aFile File
	 * @param rootIndex int
	 * @return ResourceFile[]
	 */
	public ResourceFile[] getDirectory(File aFile, int rootIndex) {
		ArrayList dirList = new ArrayList();
		int currentIndex = 0;
		ResourceFile[] allDirs = null;
		File dir = new File(aFile, "");
		// aFile must be an existing readable directory, since listFiles returns null otherwise and
		// the loop below then throws.
		File[] dirs = dir.listFiles();
		if (dirId == -1) {
			dirId = rootIndex;
		}
		for (int i = 0; i < dirs.length; i++) {
			if (dirs[i].isDirectory()) {
				// Reserved directories are hidden only directly under the root (index 0); deeper
				// levels list them.
				if (rootIndex == ROOT_DIRECTORY_INDEX && isReserveDir(dirs[i].getName())) {
					continue;
				}
				ResourceFile rf = new ResourceFile();
				// Ids follow pre-order recursion. If root 0 holds a (which holds b) and c, and
				// listFiles returns a before c, then a gets 1, b gets 2 with parent 1, and c gets
				// 3 with parent 0. listFiles order is not specified.
				currentIndex = ++dirId;
				rf.setId(currentIndex);
				rf.setParentId(rootIndex);
				rf.setFile(dirs[i]);
				dirList.add(rf);
				ResourceFile[] tempFiles = getDirectory(dirs[i], currentIndex);
				if (tempFiles != null) {
					for (int j = 0; j < tempFiles.length; j++) {
						dirList.add(tempFiles[j]);
					}
				}
			}
		}
		// An empty result is returned as null, not as a zero-length array.
		if (dirList.size() > 0) {
			allDirs = new ResourceFile[dirList.size()];
			allDirs = (ResourceFile[]) dirList.toArray(allDirs);
		}
		return allDirs;
	}

	/**
	 * 根据文件目录获得此目录下的子文件资源数组
	 * 
	 * @param subDir File
	 * @param rootIndex int
	 * @return ResourceFile[]
	 */
	public ResourceFile[] getFiles(File subDir, int rootIndex) {
		ArrayList dirList = new ArrayList();
		ResourceFile[] allFiles = null;

		File[] dirs = subDir.listFiles();
		for (int i = 0; i < dirs.length; i++) {
			if (dirs[i].isFile()) {
				if (rootIndex == ROOT_DIRECTORY_INDEX && isReserveFile(dirs[i].getName())) {
					continue;
				}
				ResourceFile rf = new ResourceFile();
				// The id is the entry's index in listFiles, directories included, so ids can have
				// gaps; e.g. [images, a.htm] gives a.htm id 1.
				rf.setId(i);
				rf.setParentId(rootIndex);
				rf.setFile(dirs[i]);
				dirList.add(rf);
			}
		}
		if (dirList.size() > 0) {
			allFiles = new ResourceFile[dirList.size()];
			allFiles = (ResourceFile[]) dirList.toArray(allFiles);
		}
		return allFiles;
	}

	/**
	 * 删除目录或者文件
	 * 
	 * @param aFile File
	 */
	public void deleteResource(File aFile) {
		if (aFile == null) {
			return;
		}
		// Children are removed first because File.delete fails on a non-empty directory; the
		// delete results are not checked.
		if (aFile.isDirectory()) {
			File[] dirs = aFile.listFiles();
			for (int i = 0; i < dirs.length; i++) {
				if (dirs[i].isFile()) {
					dirs[i].delete();
				} else if (dirs[i].isDirectory()) {
					deleteResource(dirs[i]);
				}
			}
		}
		// 删除该文件或目录
		aFile.delete();
	}

	/**
	 * 文件或者目录重命名
	 * 
	 * @param oldFile File
	 * @param newFile File
	 */
	public static void renResource(File oldFile, File newFile) {
		oldFile.renameTo(newFile);
	}

	/**
	 * 添加资源目录
	 * 
	 * @param parent File
	 * @param child String
	 */
	public static void addResource(File parent, String child) {
		File newFile = new File(parent, child);
		// Creates only one level, and only when parent is an existing directory.
		if (parent.exists() && parent.isDirectory()) {
			newFile.mkdir();
		}
	}

	/* ==========================================================
	 *     以下函数则是对系统资源URL的操作
	 * ========================================================== */

	/**
	 * 得到系统资源
	 * 
	 * @return ArrayList
	 * @throws Exception
	 */
	public ArrayList getSysResource() throws Exception {
		Statement smt = null;
		ResultSet rs = null;
		String sql = "select distinct(ClassName) as Class from IncludeUrlDefine_sys";
		HashMap classMap = new HashMap();
		int classId = 1;
		ArrayList treeList = new ArrayList();

		try {
			smt = conn.createStatement();
			rs = smt.executeQuery(sql);
			// First pass: each distinct non-blank category becomes a root node "c1", "c2", and so
			// on, in the order the query returns them, and classMap maps its name to that id.
			while (rs.next()) {
				String className = rs.getString("Class");
				if (!StringTools.isBlankStr(className)) {
					treeList.add(new String[] { new StringBuffer("c").append(classId).toString(), // 类别ID
							"0", // 类别父ID
							className, // 类别名称
							"" // 类别URL
					});

					String[] temp = { new StringBuffer("c").append(classId++).toString(), className };
					classMap.put(rs.getString("Class"), temp);
				}
			}
			rs.close();

			// 获取系统资源
			if (classMap.size() > 0) {
				sql = "select Inc_Id,UrlName,ClassName,Url from IncludeUrlDefine_sys order by ClassName";
				rs = smt.executeQuery(sql);
				while (rs.next()) {
					String className = rs.getString("ClassName");
					String[] temp = (String[]) classMap.get(className);
					treeList.add(new String[] { new StringBuffer().append(rs.getInt("Inc_Id")).toString(), // 资源ID
							temp == null ? "0" : temp[0], // 资源父ID(类别ID), 无类别的资源位于根下
							rs.getString("UrlName"), // 资源名称
							rs.getString("Url").replaceAll("\"", "") // 资源URL
					});
				}
			}
		} catch (Exception ex) {
			// Any error makes the whole result null rather than a partial list.
			ex.printStackTrace();
			treeList = null;
		} finally {
			// Both queries share this statement, and closing it also closes any result set left
			// open when an error skipped rs.close.
			ConnectionManager.close(smt);
		}
		return treeList;
	}

	public String[] getSysResDetail(String id) throws Exception {
		PreparedStatement smt = null;
		ResultSet rs = null;
		String sql = "select Inc_Id,UrlName,ClassName,Url from IncludeUrlDefine_sys where Inc_Id=?";
		String[] values = null;

		try {
			smt = conn.prepareStatement(sql);
			smt.setString(1, id);
			rs = smt.executeQuery();
			// Returns {id, name, class, url}, or null when no row matches. Errors here are printed
			// and also yield null, unlike the write methods, which rethrow.
			if (rs.next()) {
				values = new String[] { new StringBuffer().append(rs.getInt("Inc_Id")).toString(), // 资源ID
						rs.getString("UrlName"), // 资源名称
						rs.getString("ClassName"), // 资源类别
						rs.getString("Url") // 资源URL
				};
			}
			rs.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(smt);
		}
		return values;
	}

	/**
	 * 添加系统资源
	 * 
	 * @param values String[]
	 * @throws Exception
	 */
	public void addSysResource(String[] values) throws Exception {
		PreparedStatement smt = null;
		getAddSql();
		int i = 0;

		try {
			// values must hold at least three entries: UrlName, ClassName and Url, in that order.
			smt = conn.prepareStatement(getAddSql());

			// Java evaluates i + 1 before values[i++]. With i starting at 0, parameter 1 gets
			// values[0], parameter 2 gets values[1] and parameter 3 gets values[2].
			smt.setString(i + 1, StringTools.ifNull(values[i++]));
			smt.setString(i + 1, StringTools.ifNull(values[i++]));
			smt.setString(i + 1, StringTools.ifNull(values[i++]));
			smt.execute();
		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		} finally {
			ConnectionManager.close(smt);
		}
	}

	/**
	 * 更新系统资源
	 * 
	 * @param id String
	 * @param values String[]
	 * @throws Exception
	 */
	public void updateSysResource(String id, String[] values) throws Exception {
		PreparedStatement smt = null;
		String sql = "update IncludeUrlDefine_sys set UrlName=?,ClassName=?,Url=? where Inc_Id=?";
		int i = 0;

		try {
			smt = conn.prepareStatement(sql);

			smt.setString(i + 1, StringTools.ifNull(values[i++]));
			smt.setString(i + 1, StringTools.ifNull(values[i++]));
			smt.setString(i + 1, StringTools.ifNull(values[i++]));
			// After three increments i is 3, so id binds to parameter 4, the Inc_Id in the where
			// clause.
			smt.setString(i + 1, id);

			smt.execute();
		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		} finally {
			ConnectionManager.close(smt);
		}
	}

	/**
	 * 删除系统资源
	 * 
	 * @param id String
	 * @throws Exception
	 */
	public void deleteSysResource(String id) throws Exception {
		PreparedStatement smt = null;
		String sql = "delete from IncludeUrlDefine_sys where Inc_Id=?";
		int i = 1;

		try {
			smt = conn.prepareStatement(sql);
			smt.setString(1, id);
			smt.execute();
		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		} finally {
			ConnectionManager.close(smt);
		}
	}

	private String getAddSql() {
		String dbType = A_DbManager.DEFAULT_DATABASE;
		// The new Inc_Id is one above the current maximum; on an empty table the null max becomes
		// 0, giving 1.
		String sql = "insert into IncludeUrlDefine_sys (Inc_Id,UrlName,ClassName,Url) select ifNull(max(Inc_Id),0)+1,?,?,? from IncludeUrlDefine_sys";//mysql

		// The Oracle form swaps ifNull for NVL, chosen from DEFAULT_DATABASE.
		if (dbType.equals("oracle")) {
			sql = "insert into IncludeUrlDefine_sys (Inc_Id,UrlName,ClassName,Url) select NVL(max(Inc_Id),0)+1,?,?,? from IncludeUrlDefine_sys";
		}

		return sql;
	}
	/**
	 * 得到系统资源的类别
	 * @return ArrayList
	 * @throws Exception
	 */
	public ArrayList getSysResourceClass() throws Exception {
		Statement smt = null;
		ResultSet rs = null;
		String sql = "select distinct(ClassName) as Class from IncludeUrlDefine_sys";
		HashMap classMap = new HashMap();
		int classId = 1;
		ArrayList treeList = new ArrayList();

		try {
			smt = conn.createStatement();
			rs = smt.executeQuery(sql);
			while (rs.next()) {
				String className = rs.getString("Class");
				// Returns the distinct non-blank category names, or null on any error.
				if (!StringTools.isBlankStr(className)) {
					treeList.add(className);
				}
			}
			rs.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			treeList = null;
		} finally {
			ConnectionManager.close(smt);
		}
		return treeList;
	}
}
