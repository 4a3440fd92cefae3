/*
 * Keeps a marker file for each machine and database under rootPath/syctable, named by a digest of
 * the local IP, database URL and user, that records the last-seen maximum table id and field id.
 * doSynchronize reads the marker, asks TableManager for the current maxima, synchronizes any id
 * range that grew, and then rewrites the marker. doWithFiles either creates the syctable directory
 * and prunes other keys' markers, or deletes the directory.
 */
package net.zalrovia.common;

import java.io.File;
import java.net.InetAddress;
import java.sql.Connection;
import java.util.HashMap;

import net.zalrovia.manager.TableManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.util.Configuration;
import net.sylaria.util.MD5;
import net.sylaria.util.StringTools;
import net.sylaria.util.Tools;

/**
 * 同步系统表和相关的字段
 */
public class SynchronizeTableField {
	private String keyFile = null;
	private String rootPath = null;

	public SynchronizeTableField(String rootPath) {
		try {
			String ip = InetAddress.getLocalHost().getHostAddress();
			String url = Configuration.getInstance().getDB_Url();
			String user = Configuration.getInstance().getDb_User();
			String key = new MD5().getMD5ofStr(new StringBuffer(String
					.valueOf(ip)).append(url).append(user).toString());
			// If any lookup above throws, keyFile stays null and doSynchronize later returns
			// without doing anything.
			this.keyFile = key;
		} catch (Exception ex) {
		}
		this.rootPath = rootPath;
		// Ensures later appends of "syctable" form a subdirectory path, e.g. "/data" becomes
		// "/data/" on Unix.
		if (!rootPath.endsWith(File.separator)) {
			this.rootPath = new StringBuffer(String.valueOf(this.rootPath))
					.append(File.separator).toString();
		}
	}

	public void doSynchronize() {
		int maxTableId = 0, maxFieldId = 0;
		int maxTableId1 = 0, maxFieldId1 = 0;

		if (this.keyFile == null) {
			return;
		}
		Connection cn = null;
		try {
			int[] temp = readIdsFromFile();
			cn = ConnectionManager.getInstance().getConnection();
			TableManager tm = TableManager.getInstance();
			tm.setConnection(cn);
			// The table maximum is taken one below getMaxTableId before it is compared with the
			// stored value.
			maxTableId1 = tm.getMaxTableId() - 1;
			maxFieldId1 = tm.getMaxTableFieldId();
			// With no readable marker, the current values are only recorded as a baseline, with no
			// synchronization.
			if (temp == null) {
				Tools.writerTextFile(new StringBuffer(String
						.valueOf(this.rootPath)).append("syctable").append(
						File.separator).append(this.keyFile).toString(),
						new StringBuffer(String.valueOf(maxTableId1)).append(
								"\r\n").append(maxFieldId1).toString());
			} else {
				maxTableId = temp[0];
				maxFieldId = temp[1];
				// Example: stored 10/200 and current 12/205 syncs tables over 10..12 and fields
				// over 200..205, then stores 12 and 205. If only fields grew, tables is passed as
				// null. Lower values skip syncing but are still written.
				if (maxTableId1 != maxTableId || maxFieldId1 != maxFieldId) {
					HashMap tables = null;
					if (maxTableId1 > maxTableId) {
						tables = tm.synchronizeTable(maxTableId, maxTableId1);
					}
					if (maxFieldId1 > maxFieldId) {
						tm.synchronizeTableField(maxFieldId, maxFieldId1,
								tables);
					}
					Tools.writerTextFile(new StringBuffer(String
							.valueOf(this.rootPath)).append("syctable").append(
							File.separator).append(this.keyFile).toString(),
							new StringBuffer(String.valueOf(maxTableId1))
									.append("\r\n").append(maxFieldId1)
									.toString());
				}
			}
		} catch (Exception ex) {
			// An exception before the write leaves the old marker, so the next run covers the same
			// range again.
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(cn);
		}
	}

	/**
	 * 读取上次记录的最大表ID和最大字段ID
	 * 
	 * @return int[]
	 */
	private int[] readIdsFromFile() {
		File file = new File(new StringBuffer(String.valueOf(this.rootPath))
				.append("syctable").append(File.separator).append(
						this.keyFile).toString());
		if (!file.exists()) {
			return null;
		}
		try {
			String values = Tools.readTextFile(new StringBuffer(String
					.valueOf(this.rootPath)).append("syctable").append(
					File.separator).append(this.keyFile).toString());
			// Expects two CRLF-separated integers; a missing line throws and is swallowed, and
			// non-integer text falls through, both yielding null.
			String[] temp = values.split("\r\n");
			if (StringTools.isInteger(temp[0]) && StringTools.isInteger(temp[1])) {
				return new int[] { Integer.parseInt(temp[0]),
						Integer.parseInt(temp[1]) };
			}
		} catch (Exception ex) {
		}
		return null;
	}

	public void doWithFiles(boolean isCreate) {
		File file = new File(new StringBuffer(String.valueOf(this.rootPath))
				.append("syctable").toString());
		// When isCreate is false, the directory's files are removed first, then the directory
		// itself.
		if (!isCreate) {
			if (!file.exists()) {
				return;
			}

			File[] files = file.listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				files[i].delete();
			}
			file.delete();
			return;
		}
		if (!file.exists()) {
			file.mkdir();
		}
		// Only this key's marker survives, so markers for other machines or databases are
		// discarded.
		File[] files = file.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			if (!files[i].getName().equals(this.keyFile)) {
				files[i].delete();
			}
		}
	}
}
