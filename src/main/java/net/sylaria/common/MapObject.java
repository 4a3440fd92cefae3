/*
 * Adapts a HashMap to the I_ValuesObject interface. Parameters are read straight from the map by
 * name, while attributes live in the same map under keys prefixed with "$map_", keeping them apart
 * from plain parameters. A servlet context and request can travel inside the map under two
 * reserved keys. The constructors read those keys once and cache the values, and the two getters
 * return the cached references.
 */
package net.sylaria.common;

import java.util.HashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

public class MapObject implements I_ValuesObject {

	public static final String ATTRI_PREFIX = "$map_";
	
	/**
	 * This key starts with ATTRI_PREFIX, so the same entry is also reachable as
	 * getAttribute("servletcontect").
	 */
	public static final String SERVLETCONTEXT = "$map_servletcontect";
	
	public static final String SERVLETREQUEST = "$map_servletrequest";

	private HashMap maps = null;

	private String queryString = null;
	
	private ServletContext context = null;
	
	private HttpServletRequest servletRequest= null;

	public MapObject(HashMap maps, String queryString) {
		super();
		this.maps = maps;
		this.queryString = queryString;
		// A null query string is stored as "", so getQueryString never returns null.
		if (this.queryString == null) {
			this.queryString = "";
		}
		// A null map is accepted; the context and request then stay null.
		if (this.maps != null){
			// The context and request are read only here, so replacing either entry later through
			// setAttribute leaves the cached fields unchanged.
			if (this.maps.containsKey(SERVLETCONTEXT)){
				context = (ServletContext)this.maps.get(SERVLETCONTEXT);
			}
			if (this.maps.containsKey(SERVLETREQUEST)){
				servletRequest = (HttpServletRequest)this.maps.get(SERVLETREQUEST);
			}
		}
	}

	public MapObject(HashMap maps) {
		super();
		this.maps = maps;
		this.queryString = "";
		if (this.maps != null){
			if (this.maps.containsKey(SERVLETCONTEXT)){
				context = (ServletContext)this.maps.get(SERVLETCONTEXT);
			}
			if (this.maps.containsKey(SERVLETREQUEST)){
				servletRequest = (HttpServletRequest)this.maps.get(SERVLETREQUEST);
			}
		}
	}

	
	public HttpServletRequest getServletRequest(){
		return this.servletRequest;
	}
	
	public ServletContext getServletContext(){
		return this.context;
	}
	
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see net.sylaria.common.I_ValuesObject#getParameter(java.lang.String)
	 */
	public String getParameter(String name) {
		// Gives null for a null map or a missing key. A non-String value stored under the name
		// throws a ClassCastException at this cast.
		if (maps != null)
			return (String) maps.get(name);
		else
			return null;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see net.sylaria.common.I_ValuesObject#getAttribute(java.lang.String)
	 */
	public Object getAttribute(String name) {
		// Reads the prefixed key: for example, name "user" reads "$map_user". The map must be
		// non-null here.
		return maps.get(new StringBuffer().append(ATTRI_PREFIX).append(name)
				.toString());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see net.sylaria.common.I_ValuesObject#setAttribute(java.lang.String,
	 *      java.lang.Object)
	 */
	public void setAttribute(String name, Object value) {
		// Writes into the caller's own map, so the new entry is visible to anyone else holding
		// that map.
		maps.put(new StringBuffer().append(ATTRI_PREFIX).append(name)
				.toString(), value);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see net.sylaria.common.I_ValuesObject#getQueryString()
	 */
	public String getQueryString() {

		return queryString;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see net.sylaria.common.I_ValuesObject#getValueObject()
	 */
	public Object getValueObject() {
		// Returns the backing map itself, including the prefixed attribute entries and the
		// reserved context and request keys.
		return maps;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see net.sylaria.common.I_ValuesObject#getType()
	 */
	public int getType() {
		return I_ValuesObject.TYPE_MAP;
	}
	
    /**
     * Always gives null; this class does not keep multiple values per name.
     */
    public String[] getParameterValues(String name){
    	return null;
    }

}
