package net.zalrovia.templatedefine.manager.mysql;

/**
 * 资源文件管理(mysql)
 */
public class ResourceFileManager extends
		net.zalrovia.templatedefine.manager.ResourceFileManager {
}
