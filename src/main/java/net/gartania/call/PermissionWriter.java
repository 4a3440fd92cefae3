/*
 * Saves permission expressions for list fields and templates through PermissionWriterManager,
 * using the connection given to setConnection. Each result is reported as a boolean.
 */
package net.gartania.call;

import java.io.Serializable;
import java.sql.Connection;

import net.gartania.call.manager.PermissionWriterManager;

public class PermissionWriter implements Serializable{

    private static final long serialVersionUID = 1L;
    
    /**
     * Stays null until setConnection is called. It is handed to the manager as is, and this class
     * never opens or closes it.
     */
    private Connection conn = null;
    
    public void setConnection(Connection conn){
        this.conn = conn;
    }
    public boolean writeListFieldPermission(int listId, int listField, int type,String expression){
        PermissionWriterManager pwm = PermissionWriterManager.getInstance();
        // The connection is set on the manager before each save, because the save calls take no
        // connection argument.
        pwm.setConnection(conn);
        try{
            pwm.saveListFieldPermission(listId, listField,type, expression );
            return true;
        }catch(Exception ex){
            ex.printStackTrace();
            return false;
        }
    }

    public boolean writeTemplatePermission(int tempId, String expression){
        PermissionWriterManager pwm = PermissionWriterManager.getInstance();
        // Same sequence as the list-field write: set the connection, save, then return true, or
        // false on exception.
        pwm.setConnection(conn);
        try{
            pwm.saveTemplatePermission(tempId, expression );
            return true;
        }catch(Exception ex){
            ex.printStackTrace();
            return false;
        }
    }

    public boolean writeComponentPermission(int tempId, String expression){

        return false;
    }
}
