/*
 * Keeps one HTML unit's name, type, id and state, plus the node tree that ItemUnitParser builds
 * from its content; setContent only parses when the given state is non-zero, so getSimpleNode
 * stays null until then.
 */
package net.gartania.engine.control.unit;

import java.io.StringReader;

import net.gartania.engine.node.I_HtmlUnit;
import net.gartania.engine.node.el.Node;
import net.gartania.engine.node.el.SimpleNode;

public class ItemHtmlUnit implements I_HtmlUnit {
  private int state;
  private int type;
  private String unitName = null;
  private SimpleNode node = null;
  public ItemHtmlUnit() {
  }

  public void setContent(String content,String indexArea,int state) throws Exception{
    // Stored before the early return, so getState reports the state even when parsing is skipped.
    this.state = state;
    if(state == 0) //未编译
      return;
    ItemUnitParser itemParser = null;
    StringReader reader = null;
    try{
      reader = new StringReader(content);
      itemParser = new ItemUnitParser();
      // If parsing throws, the exception propagates and the previously held node is kept.
      this.node = itemParser.parse(reader);
    }catch(Exception ex){
      throw ex;
    }finally{
      reader.close();
    }
  }

  public Node getSimpleNode(){
    return this.node;
  }

  public void setUnitName(String unitName) {
    this.unitName = unitName;
  }

  public String getUnitName() {
    return this.unitName;
  }

  public int getState() {
    return this.state;
  }

  public void setType(int type) {
    this.type = type;
  }

  public int getType() {
    return this.type;
  }

  /**
   * Stays -1 until setId is called.
   */
  private int id = -1;
  public void setId(int id) {
    this.id = id;
  }
  public int getId(){
    return id;
  }
}
