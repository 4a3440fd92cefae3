/*
 * Serializable holder for four values (a guid, an alias, a class name and a display order), each
 * read and written through a plain getter and setter pair with no checks or conversion.
 */
package net.zalrovia.eo;

import java.io.Serializable;

public class CodeClassBean implements Serializable{

	private static final long serialVersionUID = 1L;

	/**
	 * The string fields stay null until set, and displayOrder starts at 0.
	 */
	private String guid = null ;

	private String alias = null ;

	private String className = null ;

	private int displayOrder = 0 ;

	public void setGuid(String guid){

		this.guid = guid ;

	}

	public String getGuid(){

		return this.guid ;

	}

	public void setAlias(String alias){

		this.alias = alias ;

	}

	public String getAlias(){

		return this.alias ;

	}

	public void setClassName(String className){

		this.className = className ;

	}

	public String getClassName(){

		return this.className ;

	}

	public void setDisplayOrder(int displayOrder){

		this.displayOrder = displayOrder ;

	}

	public int getDisplayOrder(){

		return this.displayOrder ;

	}

}
