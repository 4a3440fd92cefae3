/*
 * Carries the outcome of a file upload or delete (code, message, calling window, component name)
 * and turns the uploaded file list into Attachment records. Database work goes through
 * AppDataManager.getInstance(). Each method first gives that manager the connection and, when
 * storageTable is non-blank, the table name. The request-driven delete methods report problems by
 * setting code to -1 with a message instead of throwing, and leave code unchanged on success. The
 * int-argument variants let exceptions propagate.
 */
package net.gartania.engine.eo;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import net.gartania.engine.manager.AppDataManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.util.StringTools;

public class UpLoadResult
{
	private String fileList;
	private String message;
	private int code;
	private String callWindow;
	private String componentName;
	/**
	 * Stays null until setTableName receives a non-blank value; while it is null, this class does
	 * not set the manager's table name.
	 */
	private String storageTable = null;

	private int saveMethod = 1;

	private static final String DEFAULT_COMPONENT_NAME = "com";

	public String getFileList()
	{
		return (this.fileList == null) ? "" : this.fileList;
	}

	public void setTableName(String storageTab)
	{
		if (!StringTools.isBlankStr(storageTab))
			this.storageTable = storageTab;
	}

	public void setFileList(String fileList)
	{
		this.fileList = fileList;
	}

	public void setSaveMethod(int saveMethod)
	{
		this.saveMethod = saveMethod;
	}

	public int getSaveMethod()
	{
		return this.saveMethod;
	}

	public String getMessage()
	{
		return this.message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	public int getCode()
	{
		return this.code;
	}

	public void setCode(int code)
	{
		this.code = code;
	}

	public String getCallWindow()
	{
		// A blank window yields the text "null", not a Java null.
		return StringTools.isBlankStr(this.callWindow) ? "null" : this.callWindow;
	}

	public void setCallWindow(String callWindow)
	{
		this.callWindow = callWindow;
	}

	public Attachment[] getAttachment(int id, int tableId, Connection conn) throws Exception
	{
		AppDataManager adm = AppDataManager.getInstance();
		adm.setConnection(conn);
		if (!StringTools.isBlankStr(this.storageTable))
			adm.setTableName(this.storageTable);
		return adm.getAttachment(id, tableId);
	}

	public void addAttachement(int id, int tableId, int limitCount, String fileDir, Connection conn)
			throws Exception
	{
		AppDataManager adm = AppDataManager.getInstance();
		int remainCount = limitCount;
		try
		{
			adm.setConnection(conn);
			if (!StringTools.isBlankStr(this.storageTable))
				adm.setTableName(this.storageTable);
			int currentCount = adm.getAttachmentCount(id, tableId);

			// -1 means no limit on the number of attachments
			if (remainCount == -1)
			{
				remainCount = 999999;
			} else
			{
				// Only the free slots are filled: a limit of 5 with 3 stored gives 2, and a count
				// already above the limit gives 0, so nothing is added.
				remainCount = limitCount - currentCount;
				if (remainCount < 0) remainCount = 0;

			}

			// Parses fileList into at most remainCount records and hands them to the manager
			// together with the target directory and saveMethod.
			Attachment[] attas = getAttachment(id, tableId, remainCount);
			adm.addAttachment(attas, fileDir, this.saveMethod);
		} catch (Exception ex)
		{
			throw ex;
		}
	}

	public void deleteAttachment(ServletContext application, HttpServletRequest request)
	{
		String newPath = request.getParameter("upFileURLdefine");
		String _fileName = request.getParameter("fileName");

		// This is set before validation, so the component name is recorded even when the delete is
		// rejected.
		setComponentName(request.getParameter("componentName"));

		if (StringTools.isBlankStr(_fileName))
		{
			setCode(-1);
			setMessage("要删除的文件名为空");
			return;
		}

		if (StringTools.isBlankStr(newPath))
		{
			setCode(-1);
			setMessage("文件上载目录配置错误");
			return;
		}

		newPath = application.getRealPath(newPath);

		if (newPath == null)
		{
			setCode(-1);
			setMessage("文件存储目录不存在");
			return;
		}

		if (!(newPath.endsWith(File.separator)))
		{
			newPath = newPath + File.separator;
		}

		try
		{
			// Stored files carry the "smartcms_" prefix, which is joined to the requested name. A
			// name whose canonical path leaves the upload directory is rejected with code -1, and
			// nothing is deleted. Exceptions, such as an I/O failure while resolving paths, are
			// only printed and leave code unchanged.
			File deleteFile = new File(newPath + "smartcms" + "_" + _fileName);
			if (!isInsideDir(new File(newPath), deleteFile))
			{
				setCode(-1);
				setMessage("要删除的文件名无效");
				return;
			}
			if (deleteFile.exists())
				deleteFile.delete();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	private static boolean isInsideDir(File dir, File file) throws java.io.IOException
	{
		// The trailing separator stops a sibling directory from matching as a prefix; for example,
		// "/up/filesX/a" does not start with "/up/files/".
		String basePath = dir.getCanonicalPath();
		if (!basePath.endsWith(File.separator))
			basePath = basePath + File.separator;
		return file.getCanonicalPath().startsWith(basePath);
	}

	public void deleteAttachFromDb(ServletContext application, HttpServletRequest request)
	{
		Connection conn = null;
		try
		{
			// Opens its own connection and closes it in finally; the component name is set only
			// when the delegate returns without throwing.
			conn = ConnectionManager.getInstance().getConnection();
			deleteAttachFromDb(application, request, conn);
			setComponentName(request.getParameter("componentName"));
		} catch (Exception ex)
		{
			ex.printStackTrace();
		} finally
		{
			ConnectionManager.close(conn);
		}
	}

	public void deleteAttachFromDb(ServletContext application, HttpServletRequest request, Connection conn)
	{
		AppDataManager adm = null;
		String fileDir = request.getParameter("upFileURLdefine");
		int id = -1;
		int tableId = -1;

		String seqIds = request.getParameter("seqIds");

		if (StringTools.isBlankStr(fileDir))
		{
			setCode(-1);
			setMessage("文件上载目录配置错误");
			return;
		}

		// Both id and tableId must pass StringTools.isInteger before being parsed in base 10;
		// otherwise code is -1 and nothing is deleted.
		if (!(StringTools.isInteger(request.getParameter("id"))) || !(StringTools.isInteger(request.getParameter("tableId"))))
		{
			setCode(-1);
			setMessage("模板参数传递错误");
			return;
		}

		tableId = Integer.parseInt(request.getParameter("tableId"), 10);
		id = Integer.parseInt(request.getParameter("id"), 10);

		adm = AppDataManager.getInstance();
		if (!StringTools.isBlankStr(this.storageTable))
		{
			adm.setTableName(this.storageTable);
		}
		// The mapped directory and seqIds go to the manager as given; a failure there sets code -1
		// and is printed, not rethrown.
		fileDir = application.getRealPath(fileDir);

		try
		{
			adm.setConnection(conn);
			adm.deleteAttachment(id, tableId, seqIds, fileDir);
		} catch (Exception ex)
		{
			setCode(-1);
			setMessage("文件删除失败");
			ex.printStackTrace();
		}
	}

	public void deleteAttachFromDb(int id, int tableId, String seqIds, String fileDir, Connection conn)
			throws Exception
	{
		// Here fileDir is used as given rather than mapped through the servlet context, and any
		// exception reaches the caller.
		AppDataManager adm = null;

		adm = AppDataManager.getInstance();
		try
		{
			adm.setConnection(conn);
			if (!StringTools.isBlankStr(this.storageTable))
				adm.setTableName(this.storageTable);
			adm.deleteAttachment(id, tableId, seqIds, fileDir);
		} catch (Exception ex)
		{
			throw ex;
		}
	}

	private Attachment[] getAttachment(int id, int tableId, int limitCount)
	{
		String[] allFile = null;
		ArrayList list = new ArrayList();
		Attachment atta = null;
		Attachment[] attas = null;
		int count = limitCount;
		int pos = -1;

		// entries are separated by a blank line; each entry is "fileName\r\nurl,size,contentType,redact"
		if (!StringTools.isBlankStr(this.fileList))
		{
			// Blank entries, and entries lacking the "\r\n" between name and details, are skipped
			// without using up the limit. The loop stops once count reaches zero, so a limit of 1
			// over two valid entries keeps only the first. The result is null, not an empty array,
			// when nothing qualifies.
			allFile = this.fileList.split("\r\n\r\n");
			for (int i = 0; i < allFile.length; ++i)
			{
				atta = null;
				if (!StringTools.isBlankStr(allFile[i]))
				{
					if (count <= 0) break;
					pos = allFile[i].indexOf("\r\n");
					if (pos == -1) continue;
					atta = new Attachment();
					atta.setId(id);
					atta.setTableId(tableId);
					atta.setFileName(allFile[i].substring(0, pos));
					setAttaValue(allFile[i].substring(pos + 2), atta);
					list.add(atta);
					--count;
				}
			}
		}

		if (list.size() > 0)
		{
			attas = new Attachment[list.size()];
			attas = (Attachment[])list.toArray(attas);
		}
		return attas;
	}

	private void setAttaValue(String value, Attachment atta)
	{
		// The split limit of 4 keeps any further commas inside the fourth field. An entry needs at
		// least four fields or the indexing throws, and a non-integer size is stored as -1.
		String[] temp = value.split(",", 4);
		atta.setUrl(temp[0]);
		if (StringTools.isInteger(temp[1]))
			atta.setSize(Integer.parseInt(temp[1], 10));
		else
			atta.setSize(-1);
		atta.setContentType(temp[2]);
		atta.setRedact(temp[3]);
	}

	public String getComponentName()
	{
		// Defaults to "com" on the first read when no name was set.
		if (this.componentName == null)
			this.componentName = "com";
		return this.componentName;
	}

	public void setComponentName(String componentName)
	{
		this.componentName = componentName;
	}
}
