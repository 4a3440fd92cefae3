package net.sylaria.interfaces;

/**
 * 系统提供的功能服务接口
 *
 */
public interface I_Service {


	/**
	 * 获取功能权限服务标识
	 * @return 功能服务标识
	 */
	public int getId();

	/**
	 * 获取功能权限父服务标识
	 * @return 父功能服务标识
	 */
	public int getParentId();

	/**
	 * 获取服务名称
	 * @return 服务中文名称
	 */
	public String getName();


	/**
	 * 获取服务URL
	 * @return 服务URL
	 */
	public String getUrl();

	/**
	 * 获取服务URL1
	 * @return 服务URL
	 */
	public String getUrl1();


	/**
	 * 获取服务url打开浏览器窗口
	 * @return 打开目标
	 */
	public String getTarget();


	/**
	 * 获取服务图标
	 * @return 图标路径
	 */
	public String getResourceIcon();

	/**
	 * 服务体系
	 * @return 层次体系
	 */
	public String getHierarchy();

	/**
	 * 服务体系
	 * @return 层次体系名称
	 */
	public String getHierarchyName();

	/**
	 * 展示顺序
	 * @return 顺序
	 */
	public String getDisplayOrder();


	/**
	 * 层次体系长度
	 * @return 层次体系长度
	 */
	public int getHierarchyLen();


	/**
	 * 基本服务权限
	 * @return 位值代码
	 */
	public int getRightBit();



	/**
	 * 采用继承
	 * @return 是否采用继承
	 */
	public boolean isInherit();

}
