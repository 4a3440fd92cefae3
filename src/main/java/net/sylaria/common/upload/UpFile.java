/*
 * Holds one uploaded file's bytes together with its form field name, client path, extension and
 * content type, all filled in through package-level setters, and writes the bytes into an existing
 * directory. setFileName keeps the full client name and strips its directory part, while saveAs
 * replaces the stored name before saving.
 */
package net.sylaria.common.upload;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * 实现上载文件
 */
public class UpFile {

	private byte[] btFile; // 上载的文件内容

	private String strOriginalName = ""; // 客户端的原文件名

	private String ext;

	private String contentType;

	private String fileName = null;

	private String name = null; // 文件的表单名字

	private boolean _isEmpty = true;

	UpFile() {
	}

	UpFile(byte[] bt) {
		btFile = bt;
		// A null or zero-length array marks the file as empty.
		_isEmpty = (bt == null || bt.length == 0);
	}

	public boolean isEmpty() {
		return _isEmpty;
	}

	void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	void setFileName(String name) throws Exception { // 修改名字
		if (name != null && !name.equals("")) {
			strOriginalName = name;
		} else {
			throw new Exception("文件名不能为空");
		}
		int pos = 0;
		// Both separators are checked, so "C:\dir\b.txt" and "/dir/b.txt" both yield "b.txt"; a
		// plain name stays unchanged.
		pos = Math.max(name.lastIndexOf("\\"), name.lastIndexOf("/"));
		if (pos != -1) { // 长文件名
			fileName = name.substring(pos + 1);
		} else { // 短文件名
			fileName = name;
		}
	}

	void setFileName0(String name) throws Exception { // 修改名字
		if (name != null && !name.equals("")) {
			fileName = name;
		} else {
			throw new Exception("文件名不能为空");
		}
	}

	public String getFullFileName() {
		return strOriginalName; // 上载时的客户端全名
	}

	public void changeFileName(String fileName){
		this.fileName=fileName;
	}
	public String getFileName() {
		return fileName;
	}

	void setFileExtName(String fileExt) {
		ext = fileExt;
	}

	public String getFileExtName() {
		// Never returns null; an unset extension gives "".
		return ext == null ? "" : ext;
	}

	/**
	 * 是否服务器端页面(jsp等)，此类文件存入web目录后会被执行
	 */
	public boolean isServerPage() {
		// The match is case-insensitive and covers the whole extension: jsp, jspf, jspx or xsp.
		return getFileExtName().toLowerCase().matches("jsp[fx]?|xsp");
	}

	void setFileContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getContentType() {
		return contentType;
	}

	public void save(String pathName) throws Exception {
		byte[] tempBt = new byte[100000];

		File f1 = new File(pathName);
		String fullFileName;
		if (!f1.exists()) {
			throw new Exception("指定的文件路径不存在");
		}
		if (!f1.isDirectory()) {
			throw new Exception("文件路径设置错误");
		}
		ByteArrayInputStream in = new ByteArrayInputStream(btFile);
		// A separator is added only when the path lacks a trailing one, so "/up" and "b.txt" give
		// "/up/b.txt".
		fullFileName = new StringBuffer(String.valueOf(pathName)).append(
				pathName.endsWith(File.separator) ? "" : File.separator)
				.append(fileName).toString();
		FileOutputStream out = new FileOutputStream(fullFileName);
		int intRead = in.read(tempBt);
		// Copies in chunks of up to 100000 bytes until read returns -1 at the end of the array.
		while (intRead > 0) {
			out.write(tempBt, 0, intRead);
			intRead = in.read(tempBt);
		}
		out.close();
		in.close();
	}

	public void saveAs(String pathName, String name) throws Exception {
		// Only fileName changes here, so getFullFileName still returns the client name; a null or
		// empty name throws before anything is written.
		setFileName0(name);
		save(pathName);
	}

	public byte[] getBytes() {
		return btFile;
	}

}
