package net.gartania.engine.manager.mysql;

public class AddRuleManager extends  net.gartania.engine.manager.AddRuleManager{
	
	
	/**
	 * 只支持 单表操作规则
	 * oracle  新增记录：update App8.SAPurchase set PurchaseId=(select NVL(max(PurchaseId),0)+1 from App8.SAPurchase)
	 * mysql  新增记录应修改为：update App8.SAPurchase set PurchaseId=(select  IFNULL(max(PurchaseId),0)+1 from App8.SAPurchase)
	 * */
	protected String getAddOneSql(int pos,int pos2,String sql,String FieldName ){
		return  new StringBuffer(sql.substring(0,pos)).append("IFNULL(max("). append(FieldName).append("),0)+1").append(sql.substring(pos2)).toString();
	}


}
