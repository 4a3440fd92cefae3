/*
 * Supplies MySQL dialect SQL for the base AssistantManager: LIMIT offset,count paging and
 * IFNULL(max(...))+1 id generation. It also runs field-verification rule inserts, imports and
 * updates with prepared statements on the inherited connection. Imports read rules from another
 * AssistantManager and re-insert them here, either keeping their ids or drawing new ones from
 * getFieldVerifyMaxId.
 */
package net.zalrovia.manager.mysql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import net.zalrovia.eo.FieldVerifyBean;
import net.zalrovia.manager.SequenceManager;
import net.sylaria.common.ConnectionManager;

public class AssistantManager extends net.zalrovia.manager.AssistantManager {

    /**
     * startRow is a zero-based offset. For example, (20,10) returns rows 21 to 30.
     */
    protected String getQueryAssistantSql(int startRow,int pageSize) {
        return "select * from QueryAssisDefine_sys limit "+startRow+","+pageSize;
    }
    protected String getAddQueryAssistantSql(){

        // A positive sequence value is embedded as max(seq), e.g. "max(7)", so the aggregate
        // select still yields a single row. Otherwise the id falls back to the highest Id plus
        // one, and IFNULL makes the first Id 1 on an empty table.
        int seq = new SequenceManager("assis", conn).getNextSequence();
        String id = null;
        if (seq > 0)
            id = "max(" + seq + ")";
        else
            id = "IFNULL(max(Id),0)+1";
        // The aggregate makes the select return exactly one row, so exactly one row is inserted.
        // The two placeholders are AssisName then Description.
        String sql = "Insert Into QueryAssisDefine_sys(Id,AssisName,Description) select " +
                     id + ",?,? from QueryAssisDefine_sys";
        return sql;
    }

    protected String getaddCustomTempQuerySql(int id)
    {
        // Placeholders in order are Id, Temp_Id, TemplateField_Id, List_Id and ListField_Id. SeqId
        // is the highest SeqId across the whole table plus one, starting at 1 when empty.
        return "Insert into QueryAssisInput_sys (Id,SeqId,Temp_Id,TemplateField_Id,List_Id,ListField_Id) select ?,IfNull(max(SeqId), 0)+1,?,?,?,? from QueryAssisInput_sys";
    }

    protected  String getStringFromClobField(ResultSet rs, String fieldName) throws
        Exception
    {
      // Reads the text column directly with getString rather than through a Clob.
      return  rs.getString(fieldName);
    }
    protected String getFieldVerify(int startRow,int pageSize){
        // Lists only non-system rules (IsSystemRule=0), paged like the other LIMIT queries.
        return "select * from FieldVerifyDefine_sys where IsSystemRule=0 limit "+startRow+","+pageSize;
    }

    /**
     *
     * @param ids String
     * @param am AssistantManager
     * @param isKeepId boolean
     * @throws Exception
     */
    public  void importFieldVerify(String ids,net.zalrovia.manager.AssistantManager am,boolean isKeepId) throws Exception
    {
        // Rules are fetched from the source manager by the ids string; a null result inserts
        // nothing.
        FieldVerifyBean[] fvBeans=am.getFieldVerifyBeanByIds(ids);
        PreparedStatement pstm=null;
        String sql="Insert into FieldVerifyDefine_sys (Id,RuleName,RuleType,ErrorAlertMsg,ApplyFieldType,Expression,ParameterList,Grammar,ImportSource) values(?,?,?,?,?,?,?,?,?)";
        int id=-1;
        int i=2;
        if(fvBeans!=null)
        {
            pstm=conn.prepareStatement(sql);
            for(int x=0;x<fvBeans.length;x++){
                // Restarts at 2 for each rule because parameter 1, the Id, is bound last, once it
                // is chosen. All nine parameters are rebound each row, since a prepared statement
                // keeps earlier values until overwritten.
                i=2;
                pstm.setString(i++,fvBeans[x].getRuleName());
                pstm.setInt(i++,fvBeans[x].getRuleType());
                pstm.setString(i++,fvBeans[x].getErrorAlertMsg());
                pstm.setInt(i++,fvBeans[x].getApplyFieldType());
                pstm.setString(i++,fvBeans[x].getExpression());
                pstm.setString(i++,fvBeans[x].getParameterNames());
                pstm.setString(i++, fvBeans[x].getGrammar());
                // ImportSource is derived from the rule's id in the source manager.
                pstm.setString(i++,getImportSource(fvBeans[x].getId()));
                // Keeping ids copies the source Id. Otherwise a fresh id is drawn per row, and -1
                // aborts the import with an exception; rows already executed are not undone here.
                if(isKeepId){
                    id=fvBeans[x].getId();
                }
                else{
                     id=getFieldVerifyMaxId();
                     if(id==-1){
                         throw new Exception("获取最大Id值错误");
                     }
                }
                pstm.setInt(1,id);
                pstm.execute();
            }
        }

    }
    protected String getAddFieldVerifySql()
    {
        // Same column order as the import statement but without ImportSource, so eight
        // placeholders.
        return  "Insert into FieldVerifyDefine_sys (Id,RuleName,RuleType,ErrorAlertMsg,ApplyFieldType,Expression,ParameterList,Grammar) values(?,?,?,?,?,?,?,?)";
    }
    /**
     * Returns 0 after inserting, and -1 when no id could be drawn or on any exception, which is
     * printed. The statement is closed in either case.
     */
    public int addFieldVerify(FieldVerifyBean fvBean) {
        PreparedStatement pstm=null;
        try{
          int id=-1;
          String sql=getAddFieldVerifySql();
          pstm=conn.prepareStatement(sql);
          pstm.setString(2,fvBean.getRuleName());
          pstm.setInt(3,fvBean.getRuleType());
          pstm.setString(4,fvBean.getErrorAlertMsg());
          pstm.setInt(5,fvBean.getApplyFieldType());
          pstm.setString(6,fvBean.getExpression());
          pstm.setString(7,fvBean.getParameterNames());
          pstm.setString(8, fvBean.getGrammar());
          // The id is drawn after the other fields are bound. -1 skips the insert entirely.
          id=getFieldVerifyMaxId();
          if(id!=-1){
              pstm.setInt(1,id);
              pstm.execute();
              return 0;
          }
          else{
              return -1;
          }

        }catch(Exception ex){
            ex.printStackTrace();
        }finally{
            ConnectionManager.close(pstm);

        }
        return -1;
    }

    /**
     * Returns 0 once the update runs, even if no row has that Id, and -1 on an exception. The Id
     * is the eighth parameter, used in the WHERE clause.
     */
    public int modifyFieldVerify(FieldVerifyBean fvBean){
        PreparedStatement pstm=null;
        try{
            pstm=conn.prepareStatement("update FieldVerifyDefine_sys set RuleName=?,RuleType=?,ErrorAlertMsg=?,ApplyFieldType=?,Expression =?,ParameterList=?,Grammar=? where Id=?");
            pstm.setString(1,fvBean.getRuleName());
            pstm.setInt(2,fvBean.getRuleType());
            pstm.setString(3,fvBean.getErrorAlertMsg());
            pstm.setInt(4,fvBean.getApplyFieldType());
            pstm.setString(5,fvBean.getExpression());
            pstm.setString(6,fvBean.getParameterNames());
            pstm.setString(7, fvBean.getGrammar());
            pstm.setInt(8,fvBean.getId());
            pstm.execute();
            return 0;
        }catch(Exception ex){
            ex.printStackTrace();
        }finally{
            ConnectionManager.close(pstm);

        }
        return -1;
    }

    /**
     * The outer joins keep an input row even when its template field or list item has no match;
     * those columns then come back null.
     */
    protected String getCustomTempQuerySql(int id)
    {
        String sql="select c.Id, c.SeqId, a.Temp_Id,a.Id as tempField_Id,a.DisChinaName,b.List_Id,b.ListFieldId,b.ListItemName" +
            " from QueryAssisInput_sys c left outer join templatefielddefine_sys a" +
            " on c.Temp_ID=a.Temp_Id and c.TemplateField_Id=a.Id left outer join ListItemDefine_sys b" +
            " on c.List_Id=b.List_Id and c.ListField_Id=b.ListFieldId" +
            " where c.Id="+id;
        return sql;
    }

}
