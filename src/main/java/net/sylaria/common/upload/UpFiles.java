/*
 * Keeps two separate lists of UpFile: one filled by add and read by index or name, and one filled
 * by addByNull and walked with a cursor. The cursor curIndex is shared by haveNext,
 * nextFileIncNull and next, and nothing resets it.
 */
package net.sylaria.common.upload;

import java.util.ArrayList;

/**
 * 上载的文件集合
 */
public class UpFiles {

	ArrayList files = new ArrayList();

	ArrayList _files = new ArrayList(); //包含为空项目

	public void addByNull(UpFile upfile){
		_files.add(upfile);
	}

	public int getAllFileIncNull(){
		return _files.size();
	}

	public int length() {
		return files.size();
	}

	public UpFile getUpFileIncNull(int index){
		return (UpFile)_files.get(index);
	}

	private int curIndex = 0;

	public boolean haveNext(){
		if(_files!=null && _files.size()>curIndex){
			return true;
		}
		return false;
	}

	public UpFile nextFileIncNull(){
		return (UpFile)_files.get(curIndex++);
	}

	public void next(){
		curIndex++;
	}

	public void add(UpFile upfile) {
		files.add(upfile);
	}

	public UpFile getUpFile(int index) {
		return (UpFile) files.get(index);
	}

	/**
	 * Returns the first entry whose name equals the argument exactly, or null when the name is
	 * blank or nothing matches.
	 */
	public UpFile getUpFile(String name) {
		UpFile file = null;
		if (name == null || name.trim().length() == 0)
			return null;
		for (int i = 0; i < files.size(); i++) {
			UpFile file1 = (UpFile) files.get(i);
			if (file1.getName().equals(name)) {
				file = file1;
				break;
			}
		}
		return file;
	}

}
