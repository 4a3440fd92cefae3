/*
 * Serializable holder for one permission mapping: an item id, a right bit, a mapping type and two
 * mapping keys, with plain getters and setters. The static MAPPINGTYPE codes separate templates,
 * components, list-field view and link rights, and other mappings.
 */
package net.gartania.call.eo;

import java.io.Serializable;

public class RightMappingBean implements Serializable{

    private static final long serialVersionUID = 1L;
    public static int MAPPINGTYPE_TEMPLATE = 1;
    public static int MAPPINGTYPE_COMPONENT = 11;
    public static int MAPPINGTYPE_LISTFIELD_VIEW = 21;
    public static int MAPPINGTYPE_LISTFIELD_LINK = 22;
    public static int MAPPINGTYPE_OTHERS = 100;
    
    private String guid = null;
    private String itemId = null;
    private int rightBit ;
    /**
     * -1 marks a type not yet set and matches none of the MAPPINGTYPE codes, while rightBit starts
     * at 0.
     */
    private int mappingType = -1;
    private String mappingKey ;
    private String mappingKey1 ;
    public void setGuid(String guid){
        this.guid=guid;
    }
    
    public String getGuid(){
        return this.guid;
    }
    public void setItemId(String itemId){
        this.itemId=itemId;
    }
    public String getItemId(){
        return this.itemId;
    }
    public void setRightBit(int rightBit){
        this.rightBit=rightBit;
    }
    public int getRightBit(){
        return this.rightBit;
    }
    public void setMappingType(int mappingType){
        this.mappingType=mappingType;
    }
    public int getMappingType(){
        return this.mappingType;
    }
    public void setMappingKey(String mappingKey){
        this.mappingKey=mappingKey;
    }
    public String getMappingKey(){
        return this.mappingKey;
    }
    public void setMappingKey1(String mappingKey1){
        this.mappingKey1=mappingKey1;
    }
    public String getMappingKey1(){
        return this.mappingKey1;
    }
}
