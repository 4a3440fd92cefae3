/*
 * Holds one result row as an ordered list of FieldDataObject entries, tagged with the row index
 * given at construction.
 */
package net.gartania.call.eo;

import java.io.Serializable;
import java.util.ArrayList;

public class DataLineObject implements Serializable{

    private static final long serialVersionUID = 1L;
    
    private ArrayList fields = new ArrayList(); 
    private int rowIndex = -1;
    public DataLineObject(int rowIndex){
        this.rowIndex = rowIndex;
    }
    public int getRowIndex(){
        return this.rowIndex;
    }
    /**
     * Links the field back to this row, so a field added to a second row then reports that row as
     * its parent.
     */
    public void add(FieldDataObject field){
        fields.add(field);
        field.parent =  this; 
    }
    /**
     * Indexes follow insertion order. An out-of-range index throws from ArrayList.
     */
    public FieldDataObject get(int index){
        return (FieldDataObject)fields.get(index);
    }
    public int length(){
        return fields.size();
    }
}
