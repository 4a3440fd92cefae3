/*
 * Oracle variant of the base permission writer manager, adding no behavior.
 */
package net.gartania.call.manager.oracle;

public class PermissionWriterManager extends net.gartania.call.manager.PermissionWriterManager{
    public PermissionWriterManager(){
    }
}
