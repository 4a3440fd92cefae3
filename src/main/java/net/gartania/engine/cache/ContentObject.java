/*
 * Holds one cached content item: a name, an int type, content of any object type and a long cache
 * time. All are set and read through plain accessors without checks, and type and cache time start
 * at 0.
 */
package net.gartania.engine.cache;

/**
 * 页面内容缓存项(名称、类型、内容及缓存时间)
 */
public class ContentObject {

	private String name = null;

	private int type = 0;

	private Object content = null;

	private long cacheTime = 0;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public Object getContent() {
		return content;
	}

	public void setContent(Object content) {
		this.content = content;
	}

	public long getCacheTime() {
		return cacheTime;
	}

	public void setCacheTime(long cacheTime) {
		this.cacheTime = cacheTime;
	}
}
