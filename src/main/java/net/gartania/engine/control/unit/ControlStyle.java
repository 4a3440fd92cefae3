/*
 * Holds how one list field is rendered and checked: its control type, code item, style, required
 * flag and verification rule, plus system and sequence flags set from outside. createControlStyle
 * fills an instance from a comma-separated attribute string. setCodeItem recomputes the two
 * code-item flags each time the code item changes, so the flags stay consistent only if the code
 * item is set through that setter.
 */
package net.gartania.engine.control.unit;

import net.sylaria.util.StringTools;

public class ControlStyle {
	private int listFieldId;
	/**
	 * Default control type, kept when the attribute string gives no value or a non-integer one.
	 */
	private int controlType=4;
	private String codeItem;
	private String style;
	private boolean systemField=false;
	private boolean sequenceField=false;
	private boolean _codeItem=false;
	private boolean _SystemCodeItem=false;
	private String verify=null;
	private boolean isMustInput=false;
	public boolean isSystemCodeItem(){
		return  _SystemCodeItem;
	}
	public boolean isCodeItem(){
		return _codeItem;
	}

	public int getListFieldId() {
		return listFieldId;
	}

	public void setListFieldId(int listFieldId) {
		this.listFieldId = listFieldId;
	}

	public int getControlType() {
		return controlType;
	}

	public void setControlType(int controlType) {
		this.controlType = controlType;
	}

	public String getCodeItem() {
		return codeItem;
	}

	public void setCodeItem(String codeItem) {
		this.codeItem = codeItem;
		// A code item counts only if it is non-null and contains a dot: "dept.name" gives true,
		// "dept" gives false. A "$sys." prefix also marks it as a system code item, so "$sys.user"
		// sets both flags.
		_codeItem=codeItem!=null&&!codeItem.equals("")&&codeItem.indexOf(".")!=-1;
		_SystemCodeItem=(codeItem!=null)&&(codeItem.startsWith("$sys."));
	}

	public String getStyle() {
		return style;
	}

	public void setStyle(String style) {
		this.style = style;
	}
	public static ControlStyle createControlStyle(String attr,int listFieldId){
		ControlStyle cs=new ControlStyle();
		cs.setListFieldId(listFieldId);
		// A null attribute leaves every field at its default, with only the id set.
		if(attr==null)return cs;
		// Index 0 is skipped; indexes 1 to 5 feed control type, code item, style, required flag
		// and verification rule, and later elements are ignored. For example, "x,2,a.b" sets type
		// 2 and code item a.b.
		String[] cts=attr.split(",");
		for (int i = 1; i < cts.length; i++) {
			switch(i){
				case 1:
					if(StringTools.isInteger(cts[i])){
						cs.setControlType(Integer.parseInt(cts[i],10));
					}
					break;
				case 2:
					cs.setCodeItem(cts[i]);
					break;
				case 3:
					cs.setStyle(cts[i]);
				case 4:
					// A value ending in an asterisk, such as "name*", marks the field as required.
					cs.setMustInput(cts[i].endsWith("*"));
					break;
				case 5:
					cs.setVerify(cts[i]);
					break;
			}
		}
		return cs;
	}

	public boolean isSystemField() {
		return systemField;
	}

	public void setSystemField(boolean systemField) {
		this.systemField = systemField;
	}

	public boolean isSequenceField() {
		return sequenceField;
	}

	public void setSequenceField(boolean sequenceField) {
		this.sequenceField = sequenceField;
	}

	public void setVerify(String verify) {
		this.verify = verify;
	}

	public String getVerify() {
		return verify;
	}

	public void setMustInput(boolean isMustInput) {
		this.isMustInput = isMustInput;
	}

	public boolean isMustInput() {
		return isMustInput;
	}
}
