package net.sylaria.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/**
 * 以FTP(二进制、被动方式)上传发布的文件
 */
public class FtpUpfile {

	/**
	 * 上传文件
	 * @param files 元素为String[]{本地文件全路径, 远程文件路径(相对于ftpPath)}
	 * @param ftpAddress FTP服务器地址，可带端口(host:port)
	 * @param ftpPath 远程根目录
	 * @param user 用户
	 * @param password 密码
	 * @throws Exception 连接、登录失败，或有文件上传失败(列出失败的文件)
	 */
	public static void ftpFiles(ArrayList files, String ftpAddress, String ftpPath, String user, String password)
			throws Exception {
		if (files == null || files.size() == 0)
			return;

		// Only digits after the last colon are taken as the port, e.g. "host:2121" gives 2121.
		// Otherwise the whole text is the host and the default FTP port is used.
		String host = ftpAddress == null ? "" : ftpAddress.trim();
		int port = FTP.DEFAULT_PORT;
		int pos = host.lastIndexOf(":");
		if (pos != -1 && StringTools.isInteger(host.substring(pos + 1))) {
			port = Integer.parseInt(host.substring(pos + 1));
			host = host.substring(0, pos);
		}

		// Backslashes become slashes and trailing slashes are dropped, so each later join adds
		// exactly one separator.
		String basePath = ftpPath == null ? "" : ftpPath.trim().replace('\\', '/');
		while (basePath.endsWith("/"))
			basePath = basePath.substring(0, basePath.length() - 1);

		FTPClient ftp = new FTPClient();
		StringBuffer failed = new StringBuffer();
		try {
			ftp.connect(host, port);
			// A refusal comes back as a reply code, not as an exception from connect, so it has to
			// be checked here.
			if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
				throw new Exception(new StringBuffer("FTP服务器[").append(ftpAddress).append("]拒绝连接：")
						.append(ftp.getReplyString()).toString());
			}
			if (!ftp.login(user, password)) {
				throw new Exception(new StringBuffer("FTP服务器[").append(ftpAddress).append("]登录失败：")
						.append(ftp.getReplyString()).toString());
			}
			// Passive mode takes effect for the data transfers that follow, so it is set before
			// any upload.
			ftp.enterLocalPassiveMode();
			// 相对路径以登录后的目录为起点
			if (!basePath.startsWith("/")) {
				String home = ftp.printWorkingDirectory();
				// Treating a root home as empty avoids a doubled slash in the joined path.
				if (home == null || home.equals("/"))
					home = "";
				basePath = basePath.length() == 0 ? home : new StringBuffer(home).append("/").append(basePath).toString();
			}
			// Binary type sends file bytes unchanged; ASCII mode can change line endings.
			if (!ftp.setFileType(FTP.BINARY_FILE_TYPE)) {
				throw new Exception(new StringBuffer("FTP服务器[").append(ftpAddress).append("]不能设置二进制传输：")
						.append(ftp.getReplyString()).toString());
			}

			for (int i = 0; i < files.size(); i++) {
				String[] file = (String[]) files.get(i);
				String remote = file[1].replace('\\', '/');
				remote = new StringBuffer(basePath).append(remote.startsWith("/") ? "" : "/").append(remote).toString();
				// A failure of one file is recorded and the loop goes on, so the remaining files
				// are still uploaded. The collected list is thrown after disconnecting.
				try {
					uploadFile(ftp, file[0], remote);
				} catch (IOException ex) {
					if (failed.length() > 0)
						failed.append(", ");
					failed.append(remote).append("(").append(ex.getMessage()).append(")");
				}
			}
			ftp.logout();
		} finally {
			// Errors from disconnect are ignored so they do not hide an exception already in
			// flight.
			if (ftp.isConnected()) {
				try {
					ftp.disconnect();
				} catch (IOException ex) {
				}
			}
		}
		if (failed.length() > 0) {
			throw new Exception(new StringBuffer("以下文件上传失败：").append(failed.toString()).toString());
		}
	}

	/**
	 * 逐级进入(必要时创建)远程目录(绝对路径)，然后上传文件
	 */
	private static void uploadFile(FTPClient ftp, String localFile, String remoteFile) throws IOException {
		// The join in ftpFiles always puts a slash into remoteFile, so pos is never -1. A file at
		// the root gives an empty dir.
		int pos = remoteFile.lastIndexOf("/");
		String dir = remoteFile.substring(0, pos);
		String name = remoteFile.substring(pos + 1);

		// The full directory is tried first. Only when that fails is the path walked from the
		// root, creating each missing level.
		if (!ftp.changeWorkingDirectory(dir.length() == 0 ? "/" : dir)) {
			ftp.changeWorkingDirectory("/");
			String[] parts = dir.split("/");
			for (int i = 0; i < parts.length; i++) {
				if (parts[i].length() == 0)
					continue;
				if (!ftp.changeWorkingDirectory(parts[i])) {
					if (!ftp.makeDirectory(parts[i]) || !ftp.changeWorkingDirectory(parts[i])) {
						throw new IOException(new StringBuffer("不能创建目录").append(parts[i]).append("：")
								.append(ftp.getReplyString()).toString());
					}
				}
			}
		}

		// A missing local file throws FileNotFoundException, which is an IOException, so it is
		// counted as that file's failure.
		InputStream in = new FileInputStream(localFile);
		try {
			if (!ftp.storeFile(name, in)) {
				throw new IOException(ftp.getReplyString());
			}
		} finally {
			in.close();
		}
	}
}
