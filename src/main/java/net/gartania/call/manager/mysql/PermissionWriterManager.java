/*
 * MySQL variant of the permission writer that adds nothing to the inherited behavior.
 */
package net.gartania.call.manager.mysql;

public class PermissionWriterManager extends
		net.gartania.call.manager.PermissionWriterManager {

}
