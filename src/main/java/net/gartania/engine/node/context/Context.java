/*
 * Contract for a keyed store of node extension values plus a per-context text encoding;
 * CommonContext implements it over a HashMap.
 */
package net.gartania.engine.node.context;

/**
 * <p>文件名：Context.java</p>
 * <p>功能说明：目录节点内容扩展对象</p>
 */
public interface Context {

	public Object put(String key, Object value);

	public Object get(String key) throws Exception;
	
	public boolean containsKey(Object key);
	
	public Object[] getKeys();
	
	public void remove(Object key);
    
    public void setEncoding(String encoding);
	
	public String getEnconding();
	
}
