/*
 * Stores named values for a node in a HashMap, filled by put or putMap and read back by get,
 * getKeys or remove, with a text encoding defaulting to the configured content encoding.
 */
package net.gartania.engine.node.context;

import java.util.HashMap;

import net.sylaria.util.Configuration;

/**
 * <p>文件名：CommonContext.java</p>
 * <p>功能说明：通用的上下文对象</p>
 */
public class CommonContext implements Context {

	/**
	 * Raw map shared with subclasses; putMap can add keys of any type.
	 */
	protected HashMap maps = new HashMap();

	public CommonContext() {
	}

	/* (non-Javadoc)
	 * @see net.gartania.engine.node.context.Context#put(java.lang.String, java.lang.Object)
	 */
	public Object put(String key, Object value) {
		maps.put(key, value);
		return null;
	}

	public void putMap(HashMap map) {
		maps.putAll(map);
	}

	/* (non-Javadoc)
	 * @see net.gartania.engine.node.context.Context#get(java.lang.String)
	 */
	public Object get(String key) {
		if (key == null)
			return null;
		return maps.get(key);
	}

	/* (non-Javadoc)
	 * @see net.gartania.engine.node.context.Context#containsKey(java.lang.Object)
	 */
	public boolean containsKey(Object key) {
		return true;
	}

	/* (non-Javadoc)
	 * @see net.gartania.engine.node.context.Context#getKeys()
	 */
	public Object[] getKeys() {
		return maps.keySet().toArray();
	}

	/* (non-Javadoc)
	 * @see net.gartania.engine.node.context.Context#remove(java.lang.Object)
	 */
	public void remove(Object key) {
		maps.remove(key);
	}
	
	/**
	 * Read from the Configuration instance as each context is built; setEncoding overrides it per
	 * context.
	 */
	protected String encoding=Configuration.getInstance().getContentEncoding();
	
	public void setEncoding(String encoding){
		this.encoding=encoding;
	}
	
	public String getEnconding(){
		return encoding;
	}
}
