/*
 * List unit configured through setters for id, row limit, list parameters, data manager and
 * encoding; doQueryByNormal takes a values object and returns a MessageObject, and getTailHtml
 * returns a StringBuffer.
 */
package net.gartania.engine.common;

import net.gartania.engine.ListObjectPara;
import net.gartania.engine.manager.UserDataManager;
import net.sylaria.common.I_ValuesObject;

public interface I_QueryListUnit {
	public void setUnitId(int id);

	public StringBuffer getTailHtml();

	public void setLimitRows(int rows);

	public void setListObjectPara(ListObjectPara objectPara);

	public void setDataManager(UserDataManager dataManager);

	public void setEncoding(String encoding);

	public MessageObject doQueryByNormal(I_ValuesObject vObject);
}
