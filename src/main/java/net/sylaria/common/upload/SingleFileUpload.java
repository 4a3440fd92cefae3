/*
 * Saves one uploaded file from a raw multipart request body into a fixed directory, streaming the
 * bytes to disk instead of buffering the whole request. doUpload drives the work. It reads the
 * opening boundary line with readBoundary and the part header with readFileInfo, then takes the
 * client file name and Content-Type from that header. It then picks a free name with
 * getUniqueFileName and copies the body until only the closing boundary remains. The eof flag, the
 * input stream and the totalRead counter are shared between these steps, so doUpload must run
 * before the getters return anything useful.
 */
package net.sylaria.common.upload;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

import net.gartania.engine.common.Tools;
import net.sylaria.common.exception.TemplateMessageException;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

/***
 * 文件上载工具类 负责将客户端上载的文件保存到指定的目录
 */
public class SingleFileUpload {

	/**
	 * Charset used only to decode the part header bytes into text; it defaults to the configured
	 * save encoding.
	 */
	private String encoding = Configuration.getInstance().getSaveEncoding();

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	/**
	 * Fails fast unless the path is an existing, writable directory; the stored name stays null,
	 * so the client's name is used.
	 */
	public SingleFileUpload(String path) throws Exception {
		this.path = path;
		File dir = new File(path);
		if (!dir.exists() || !dir.isDirectory()) {
			throw new Exception("指定的文件存储路径不存在");
		}
		if (!dir.canWrite()) {
			throw new Exception("指定的文件存储路径不能写入文件");
		}
	}

	/**
	 * fileName is the wanted target name; doUpload may add the client's extension to it or a
	 * numeric suffix.
	 */
	public SingleFileUpload(String path, String fileName) throws Exception {
		this.path = path;
		this.fileName = fileName;
		File dir = new File(path);
		if (!dir.exists() || !dir.isDirectory()) {
			throw new Exception("指定的文件存储目录不存在");
		}
		if (!dir.canWrite()) {
			throw new Exception("指定的文件存储目录不能写入文件");
		}
	}

	/**
	 * denyExtFile lists extensions matched case-insensitively; null or empty entries are ignored.
	 */
	public SingleFileUpload(String path, String fileName, String[] denyExtFile)
			throws Exception {
		this.path = path;
		this.fileName = fileName;
		this.denyExtFile = denyExtFile;
		File dir = new File(path);
		if (!dir.exists() || !dir.isDirectory()) {
			throw new Exception("指定的文件存储目录不存在");
		}
		if (!dir.canWrite()) {
			throw new Exception("指定的文件存储目录不能写入文件");
		}
	}

	private String path;

	private String fileName;

	private InputStream input;

	/**
	 * Set by the line readers on any read exception and by the copy loop once the trailer is
	 * reached; each loop tests it.
	 */
	private boolean eof = false;

	private String contentType = null;

	private String[] denyExtFile = null;

	/**
	 * A maximum request Content-Length in bytes; any value of zero or less disables the check.
	 */
	private long limit = -1L;

	public void setLimitLength(long len) {
		this.limit = len;
	}

	/**
	 * Inserts a comma before every third digit counted from the right, e.g. 1234567 gives
	 * 7,654,321 reversed, then reversing yields 1,234,567.
	 */
	private final static String formatNumber(long value) {
		StringBuffer bufValue = new StringBuffer();
		String strValue = new StringBuffer(String.valueOf(value)).toString();
		int m = strValue.length();
		if (strValue.length() > 3) {
			for (int i = m, n = 0; i > 0; i--, n++) {
				if (n > 0 && n % 3 == 0) {
					bufValue.append(",");
				}
				bufValue.append(strValue.substring(i - 1, i));
			}
			return bufValue.reverse().toString();
		} else {
			return strValue;
		}
	}

	/**
	 * Values under 1024 show as bytes, under 2^20 as whole kilobytes, and otherwise as whole
	 * megabytes, e.g. 1536000 / 1048576 = 1.
	 */
	private final static String convertSize(long size) {
		if (size < 1024) {
			return new StringBuffer(String.valueOf(formatNumber(size)))
					.append("字节").toString();
		} else if (size < Math.pow(2, 20)) {
			return new StringBuffer(String.valueOf(formatNumber(size / 1024)))
					.append("千字节").toString();
		} else {
			long newSize = size / ((int) Math.pow(2, 20));
			return new StringBuffer(String.valueOf(formatNumber(newSize)))
					.append("兆").toString();
		}
	}

	private String[] qValues = null;

	/**
	 * Counts every body byte consumed, including the boundary line and part header, not just the
	 * file content.
	 */
	private long totalRead = 0;

	public long getFileSize() {
		return totalRead;
	}

	/**
	 * Copies the raw request body unchanged to a fixed local file in 30000-byte chunks.
	 */
	private void testSaveContent(HttpServletRequest request) throws Exception {
		String fileName = "d:\\temp\\up.txt";
		InputStream _input = request.getInputStream();
		FileOutputStream out = new FileOutputStream(fileName, false);
		byte[] buf = new byte[30000];
		int len = 0;
		while ((len = _input.read(buf)) != -1) {
			out.write(buf, 0, len);
		}
		out.close();
	}

	public void doUpload(HttpServletRequest request) throws Exception {
		int pointer = 0;
		long mx = 0;

		String queryString = Tools.getQueryString(request);
		if (queryString != null) {
			qValues = queryString.split("&");
		}

		mx = request.getContentLength();
		// Compares the declared Content-Length before reading anything, so an oversized upload is
		// refused without consuming the body.
		if (limit > 0 && mx > limit) {
			throw new Exception(new StringBuffer("上载的内容超过指定的大小:").append(
					convertSize(limit)).toString());
		}

		input = request.getInputStream(); // 获取文件数据

		byte[] boundary = readBoundary();

		// Trailer size: CRLF before the boundary, the boundary itself (which already includes its
		// leading dashes), then "--" and CRLF. A 40-byte boundary gives 46.
		int remainLen = boundary.length + 2 + 4;

		// The boundary line plus its CRLF has already been consumed.
		totalRead = boundary.length + 2;

		int bufSize = 1024 * 1024;

		byte[] readBuffer = new byte[bufSize]; // 1M的数据缓冲

		// 读取上载文件的属性描述
		byte[] fileInfo = readFileInfo();
		// readFileInfo drops the final 4 bytes of the blank-line terminator, so they are added
		// back here.
		totalRead += fileInfo.length + 4;

		String strFileName = null;
		int pos = -1;
		strFileName = null;
		int pos2 = -1;

		String strAttributes = new String(fileInfo, encoding);

		if ((pos = strAttributes.indexOf("filename=\"")) >= 0) {
			if ((pos2 = strAttributes.indexOf("\"", pos + 10)) >= 0) {
				strFileName = strAttributes.substring(pos + 10, pos2);
			}
			// Keeps only the part after the last backslash, or the last slash if there is none, so
			// a full client path like C:\x\a.txt becomes a.txt.
			if ((pos = strFileName.lastIndexOf("\\")) == -1) {
				pos = strFileName.lastIndexOf("/");
			}
			if (pos != -1) {
				strFileName = strFileName.substring(pos + 1);
			}
			// Trailing dots and spaces are removed before the extension is taken, so "a.exe. " is
			// checked as exe.
			strFileName = strFileName.replaceAll("[. ]+$", "");
		}

		String ext = "";
		if (strFileName == null || strFileName.equals("")) {
			throw new Exception("上载内容为空");
		}

		if (strFileName.indexOf(".") != -1) {
			ext = strFileName.substring(strFileName.lastIndexOf(".") + 1);
		}
		if (denyExtFile != null && !"".equals(ext)) {
			for (int i = 0; i < denyExtFile.length; i++) {
				if (denyExtFile[i] != null
						&& !denyExtFile[i].equals("")
						&& denyExtFile[i].equalsIgnoreCase(ext)) {
					throw new TemplateMessageException(new StringBuffer(
							"非法的文件类型[").append(ext).append("]").toString());
				}
			}
		}

		if (fileName == null) {
			fileName = strFileName;
		} else {
			// A caller-supplied name without a dot inherits the client extension; a name that
			// already has one is kept as is.
			if (!"".equals(ext) && fileName.indexOf(".") == -1) {
				fileName = new StringBuffer(String.valueOf(fileName)).append(
						".").append(ext).toString();
			}
		}

		pos = strAttributes.indexOf("Content-Type: ");
		if (pos >= 0) {
			// Takes everything after the header label to the end of the header text, since the
			// header is the last line kept.
			contentType = strAttributes.substring(pos + 14);
		}

		// 当前的数据获取指针
		// 获取文件的内容
		FileOutputStream o = null;

		int readLong = -1;
		String fullPath = path;
		if (!fullPath.endsWith(File.separator)) {
			fullPath = new StringBuffer(String.valueOf(fullPath)).append(
					File.separator).toString();
		}

		// Runs after the extension is settled so the collision check sees the final name.
		fileName = SingleFileUpload.getUniqueFileName(fullPath, fileName);
		try {
			o = new FileOutputStream(new StringBuffer(String.valueOf(fullPath))
					.append(fileName).toString());
			while (!eof) {
				readLong = input.read(readBuffer, pointer, bufSize - pointer);
				if (readLong != -1) {
					totalRead += readLong;
					pointer += readLong;
					// Keeps filling the 1 MB buffer until it is at least half full, which reduces
					// small writes.
					if (pointer < bufSize / 2) {
						continue;
					}
				} else
					eof = true;
				// Uses the declared length to find the trailer. For example, with remainLen 46 and
				// 10 bytes still unread, 36 trailer bytes are already in the buffer and are cut
				// off.
				if ((mx - totalRead) <= remainLen) {
					eof = true;
					// 去掉末尾的结束分隔符
					pointer = pointer - remainLen
							+ (int) (mx - totalRead);
				}
				if (pointer > 0) {
					o.write(readBuffer, 0, pointer);
				}
				pointer = 0;
			}
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				o.close();
			} catch (Exception ex) {

			}
		}

		try {
			input.close();
		} catch (Exception e) {
		}

	}

	/**
	 * Returns the text after "name=" from the first matching query pair, without decoding; returns
	 * null before doUpload or when there is no match.
	 */
	public String getQueryString(String name) {
		if (qValues == null) {
			return null;
		}
		for (int i = 0; i < qValues.length; i++) {
			if (qValues[i].startsWith(new StringBuffer(String.valueOf(name))
					.append("=").toString()))
				return qValues[i].substring(name.length() + 1);
		}
		return null;
	}

	public String getFileName() {
		return fileName;
	}

	public String getContentType() {
		return contentType;
	}

	// 分析生成唯一的文件名字
	private static String getUniqueFileName(String path, String fileName) {
		File file = new File(new StringBuffer(String.valueOf(path)).append(
				fileName).toString());
		String ext = "";
		int pos0 = fileName.lastIndexOf(".");
		if (pos0 != -1) {
			ext = fileName.substring(pos0);
			fileName = fileName.substring(0, pos0);
		}
		int pos = fileName.lastIndexOf("_");

		if (file.exists()) {
			if (pos == -1) {
				return getUniqueFileName(path, new StringBuffer(String
						.valueOf(fileName)).append("_").append("1").append(ext)
						.toString());
			} else {
				String _index = fileName.substring(pos + 1);
				if (StringTools.isInteger(_index)) {
					return SingleFileUpload.getUniqueFileName(path,
							new StringBuffer(String.valueOf(fileName
									.substring(0, pos))).append("_").append(
									Integer.parseInt(_index) + 1).append(ext)
									.toString());
				} else {
					return getUniqueFileName(path, new StringBuffer(String
							.valueOf(fileName)).append("_").append("1").append(ext)
							.toString());
				}
			}
		} else {
			return new StringBuffer(String.valueOf(fileName)).append(ext)
					.toString();
		}
	}

	private static final byte[] CRLF = { 0x0d, 0x0a }; // 回车和换行符。用来分隔每行。

	// 获取boundary
	private byte[] readBoundary() {
		int index = 0;
		byte[] boundary = null;
		byte[] tempLineBuffer = new byte[256];

		int readByte = 0;
		try {
			while (!eof) {
				readByte = input.read();
				// Stops at LF when the previous byte is CR; the CR is stored but left out of the
				// copy below.
				if (readByte == CRLF[1] && tempLineBuffer[index - 1] == CRLF[0]) { // 如果是行结束
					break;
				}
				tempLineBuffer[index++] = (byte) readByte;
			}
		} catch (Exception ex) {
			eof = true;
		}

		if (index > 1) { // 至少有两个字节数据
			boundary = new byte[index - 1];
			System.arraycopy(tempLineBuffer, 0, boundary, 0, index - 1);
		}
		return boundary;
	}

	/**
	 * Reads up to the blank line that ends the part header; the header must fit in 1024 bytes.
	 */
	private byte[] readFileInfo() {
		int index = 0;
		byte[] fileInfo = null;
		byte[] tempLineBuffer = new byte[1024];

		int readByte = 0;
		try {
			while (!eof) {
				readByte = input.read();
				// Matches CR LF CR LF; the last LF is never stored, and the copy drops the other
				// three bytes.
				if (readByte == CRLF[1] && tempLineBuffer[index - 1] == CRLF[0]
						&& tempLineBuffer[index - 2] == CRLF[1]
						&& tempLineBuffer[index - 3] == CRLF[0]) { // 如果是空行
					break;
				}
				tempLineBuffer[index++] = (byte) readByte;
			}
		} catch (Exception ex) {
			eof = true;
		}
		if (index > 3) {
			fileInfo = new byte[index - 3]; // 丢弃3个字节
			System.arraycopy(tempLineBuffer, 0, fileInfo, 0, index - 3);
		}
		return fileInfo;
	}

	private InputStream getTestInputStream() throws Exception {
		FileInputStream in = new FileInputStream("d:\\temp\\up1.txt");

		return in;
	}

	public static void main(String[] args) throws Exception {
		SingleFileUpload sfu = new SingleFileUpload("d:\\temp");
		sfu.doUpload(null);
	}
}
