package net.gartania.call.eo;

import net.zalrovia.eo.Resource;

/**
 * 资源信息(与net.zalrovia.eo.Resource相同)
 */
public class ResourceBean extends Resource {
}
