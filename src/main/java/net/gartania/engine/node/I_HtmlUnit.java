package net.gartania.engine.node;

public interface I_HtmlUnit {

	public void setId(int id);

	public int getId();
	
	/**
	 * 设置内容
	 * @param content String
	 * @param indexArea String
	 * @param state int
	 * @throws Exception
	 */
	public void setContent(String content, String indexArea, int state) throws
			Exception;

	/**
	 * 取得状态
	 * @return int
	 */
	public int getState();

	/**
	 * 设置类型
	 * @param type int
	 */
	public void setType(int type);

	/**
	 * 取得类型
	 * @return int
	 */
	public int getType();

	/**
	 * 设置单元名称
	 * @param unitName String
	 */
	public void setUnitName(String unitName);

	/**
	 * 取得单元名称
	 * @return String
	 */
	public String getUnitName();
}
