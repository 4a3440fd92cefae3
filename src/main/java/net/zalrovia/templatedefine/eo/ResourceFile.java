/*
 * Pairs a file with an id and a parent id and shows its name and last-modified time, both "" when
 * no file is set.
 */
package net.zalrovia.templatedefine.eo;

import java.io.File;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ResourceFile implements Serializable {
	
	private File file;
	
	private int id;
	
	private int parentId;
	
	public int getId() {
		return id;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public File getFile() {
		return file;
	}
	
	public void setFile(File file) {
		this.file = file;
	}
	
	public String getName() {
		if(file==null)
			return "";
		return file.getName();
	}
	
	public String getDateTime() {
		if(file==null)
			return "";
		else {
			// File.lastModified returns 0 for a missing file, which formats as the epoch in local
			// time.
			return dateToString(new Date(file.lastModified()));
		} 	
	}

	public int getParentId() {
		return parentId;
	}

	public void setParentId(int parentId) {
		this.parentId = parentId;
	}
	
	private String dateToString(Date date) {
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm"); 
		if (date != null) {
			try {
				return df.format(date);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return "";
	}
}
