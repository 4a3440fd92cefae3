/*
 * Collects the form fields of an upload request in one Hashtable, keyed by field name, where each
 * value is an array of strings decoded with the current encoding. Repeated names add to that
 * array. Attributes share the table under prefixed keys. Query-string lookups use a separate array
 * split on "&". The protected setters fill the request before readers use it.
 */
package net.sylaria.common.upload;

import java.util.Enumeration;
import java.util.Hashtable;

import net.sylaria.common.I_ValuesObject;
import net.sylaria.util.Configuration;

public class UpRequest implements I_ValuesObject{

  private Hashtable strTable;

  private static final String ATTRI_PREFIX="$map_";

  private String[] qValues = null;

  /**
   * The encoding is read from Configuration at construction, and setCharacterEncoding changes it
   * only for values decoded afterwards.
   */
  private String encoding = Configuration.getInstance().getSaveEncoding();

  public void setCharacterEncoding(String encoding) {
    this.encoding=encoding;
  }

  protected UpRequest() {
    strTable = new Hashtable();
  }

  protected void setQuerystring(String queryString) {
    if (queryString != null) {
      qValues = queryString.split("&");
    }
  }

  protected void setRequestItem(String name, byte[] value) {
    String[] strValue;
    String[] arrStrValue = null;
    int i = 0;

    // A repeated name copies the old values into an array one longer and appends the new decoded
    // value, so two stored values become three.
    if (strTable.containsKey(name)) { // 已经存在值
      try {
        Object objectValue = strTable.get(name);
        strValue = (String[])objectValue;
        arrStrValue = new String[strValue.length + 1];
        for (i = 0; i < strValue.length; i++) {
          arrStrValue[i] = strValue[i];
        }
        arrStrValue[strValue.length] = new String(value,encoding);
        if (arrStrValue != null)
          strTable.put(name, arrStrValue);
      }
      catch (Exception e) {
        // If decoding fails, the field keeps its earlier values.
        e.printStackTrace();
      }
    }
    else {
      // A null value fails this test and is stored as a one-element array holding null.
      if (value instanceof byte[]) {
        try{
          strTable.put(name,new String[]{new String(value, encoding)});
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      else {
        strTable.put(name,new Object[]{value});
      }
    }
  }

  /**
   * 返回值
   * @param name 值名称
   * @return String
   */
  public String getParameter(String name) {
    Object[] strArrValue = null;
    if (strTable.containsKey(name)) {
      strArrValue = (Object[])strTable.get(name);
    }
    if (strArrValue == null || strArrValue.length < 1) {
      return null;
    }
    else {
      // Only the first value is returned, and a byte array there is decoded and written back into
      // the stored array, or set to null if decoding fails.
      if (strArrValue[0] instanceof byte[]) {
        try {
          strArrValue[0] = new String( (byte[])strArrValue[0], encoding);
        }
        catch (Exception ex) {
          strArrValue[0] = null;
        }
      }
      return (String) strArrValue[0];
    }
  }

  public Enumeration getParameterNames() {
    return strTable.keys();
  }

  public String[] getParameterValues(String name){
    String[] values= null;
    if(strTable.containsKey(name)){
      values= (String[])strTable.get(name);
    }
    return values;
  }

  /**
   * The prefix keeps attributes apart from field names, but getParameterNames still lists the
   * prefixed keys.
   */
  public Object getAttribute(String name){
    return strTable.get(new StringBuffer(ATTRI_PREFIX).append(name).toString());
  }

  public void setAttribute(String name,Object value){
    strTable.put(new StringBuffer(ATTRI_PREFIX).append(name).toString(),value);
  }

  public String getQueryString(){
    // This returns the empty string whatever setQuerystring received.
    return "";
  }

  /**
   * This returns the text after the first "name=" segment, so "a=1&b=2" with name "b" gives "2".
   */
  public String getQueryString(String name){
    if (qValues == null) {
      return null;
    } else {
      for (int i = 0; i < qValues.length; i++) {
        if (qValues[i].startsWith(new StringBuffer(String.valueOf(name)).append(
            "=").toString())) {
          return qValues[i].substring(name.length() + 1);
        }
      }
    }
    return null;
  }

  public Object getValueObject() {
    return this;
  }

  public int getType(){
    return 3;
  }

}
