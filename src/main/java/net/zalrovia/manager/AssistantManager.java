/*
 * Reads and writes query-assistant definitions, their input items and field-verification rules
 * through the inherited JDBC connection conn. A concrete subclass is picked per database type by
 * reflection, and each abstract method supplies the SQL that differs between databases (paging,
 * inserts, CLOB reads). Paged reads fill a PageObjectBean with a total count and an array of
 * beans, and leave the array null when the page is empty. Most assistant methods catch their own
 * errors and return 0/-1, a null or a default bean, while most field-verification methods let
 * exceptions reach the caller.
 */
package net.zalrovia.manager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import net.zalrovia.eo.CustomTempQueryBean;
import net.zalrovia.eo.FieldVerifyBean;
import net.zalrovia.eo.QueryAssisBean;
import net.sylaria.common.A_DbManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.PageObjectBean;
import net.sylaria.util.StringTools;

/**
 * <p>Description: 用来处理查询助手(QueryAssisDefine_sys,QueryAssisInput_sys)及字段检验(FieldVerifyDefine_sys)的操作</p>
 */
public abstract class AssistantManager extends A_DbManager {
	
	public static AssistantManager getInstance(){
		return getInstance(null);
	}
	
	/**
	 * Builds the class name from the database type, so "sample" loads
	 * net.zalrovia.manager.sample.AssistantManager. A null type falls back to DEFAULT_DATABASE. If
	 * the class is missing or cannot be instantiated, the error is printed and null is returned,
	 * so callers must check for null.
	 */
	public static AssistantManager getInstance(String db_Type){
		AssistantManager am = null;
		String pkName = db_Type;
		try{
			if (pkName == null)
				pkName = DEFAULT_DATABASE;
			am = (AssistantManager)Class.forName(new StringBuffer("net.zalrovia.manager.").append(pkName).append(".AssistantManager").toString()).newInstance();
		}catch (Exception ex){
			ex.printStackTrace();
		}
		return am;
	}
	
	public PageObjectBean getQueryAssistant(int pageNum){
		return getQueryAssistant(pageNum,12);
	}
	
	/**
	 * Works out a zero-based row offset, e.g. pageNum 3 with pageSize 12 gives startPos 24. A
	 * pageNum below 1 reads from offset 0, but the raw pageNum is still stored as the current
	 * page.
	 */
	public PageObjectBean getQueryAssistant(int pageNum,int pageSize) {
		QueryAssisBean qabs[] = null;
		PageObjectBean pob = new PageObjectBean();

		String sql = null;
		String sqlCount = "select count(*) from QueryAssisDefine_sys";

		int startPos = 0;

		Statement smt = null;
		ResultSet rs = null;
		ArrayList list = new ArrayList();

		if (pageSize <= 0)
			pageSize = 12;
		if (pageNum >= 1)
			startPos = (pageNum - 1) * pageSize;
		if (startPos < 0)
			startPos = 0;

		pob.setCurrentPage(pageNum);
		pob.setPageSize(pageSize);
		// One Statement runs the count query and then the page query, and the second execute
		// closes the first ResultSet. Any error is printed and leaves whatever was filled in so
		// far, possibly a count with no rows.
		try {
			smt = conn.createStatement();
			//得到总记录数
			rs = smt.executeQuery(sqlCount);
			if (rs.next())
				pob.setTotalRecordCount(rs.getInt(1));
			//执行获取结果的SQL语句
			sql = getQueryAssistantSql(startPos,pageSize);
			rs = smt.executeQuery(sql);
			while (rs.next())
				list.add(getQueryAssistantFromResultSet(rs));
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}

		// An empty page leaves qabs null rather than a zero-length array.
		if (list.size() > 0) {
			qabs = new QueryAssisBean[list.size()];
			qabs = (QueryAssisBean[]) list.toArray(qabs);
		}
		pob.setListObject(qabs);
		return pob;
	}

	/**
	 * <p>Description:删除查询助手</p>
	 * 
	 * @param isAll true时同时删除查询助手定义,false时只删除该查询助手的输入项
	 */
	public int deleteQueryAssistant(int id, boolean isAll) {
		Statement smt = null;
		int stateCode = 0;
		
		String sql = new StringBuffer("delete from QueryAssisDefine_sys where Id=").append(id).toString();
		String sql1 = new StringBuffer("delete from QueryAssisInput_sys where Id=").append(id).toString();
		// With isAll the definition delete is queued ahead of the input-row delete, and both run
		// in one batch; without it only the assistant's input rows go. Returns 0 on success and -1
		// on any failure.
		try {
			smt = conn.createStatement();
			if(isAll)smt.addBatch(sql);
			smt.addBatch(sql1);
			smt.executeBatch();
		} catch (Exception ex) {
			ex.printStackTrace();
			stateCode = -1;
		} finally {
			ConnectionManager.close(smt);
		}
		return stateCode;
	}


	/**
	 * Each id is handled in turn: its definition row is deleted first, then its input rows.
	 * Nothing wraps the loop in a transaction, so when a later id fails to parse or delete, rows
	 * removed for earlier ids stay removed and -1 is returned.
	 */
	public int deleteQueryAssistant(String[] ids){
		PreparedStatement ps = null;
		PreparedStatement ps1 = null;
		int stateCode = 0;
		String sql = "delete from QueryAssisDefine_sys where Id=?";
		String sql1 = "delete from QueryAssisInput_sys where Id=?";
		try {
			ps = conn.prepareStatement(sql);
			ps1 = conn.prepareStatement(sql1);
			for(int i=0;i<ids.length;i++){
				ps.setInt(1,Integer.parseInt(ids[i]));
				ps.execute();
				ps1.setInt(1,Integer.parseInt(ids[i]));
				ps1.execute();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			stateCode = -1;
		} finally {
			ConnectionManager.close(ps);
		}
		return stateCode;
	}

	/**
	 * <p>Description:修改查询助手</p>
	 */
	public int modifyQueryAssistant(QueryAssisBean qab) {
		PreparedStatement ps = null;
		int stateCode = 0;
		
		String sql = "Update QueryAssisDefine_sys set AssisName=?,Description=? where Id=?";
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, qab.getAssisName());
			ps.setString(2, qab.getDescription());
			ps.setInt(3, qab.getId());
			ps.execute();
		} catch (Exception ex) {
			ex.printStackTrace();
			stateCode = -1;
		} finally {
			ConnectionManager.close(ps);
		}
		return stateCode;
	}

	/**
	 * <p>Description:添加查询助手</p>
	 * 默认的数据库结构中,查询助手中的Id(查询助手Id)是自增长的主键,所以在插入的时候,不需要指定,
	 */
	public int addQueryAssistant(QueryAssisBean qab) {
		PreparedStatement ps = null;
		int stateCode = 0;
		
		String sql = getAddQueryAssistantSql();
		
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, qab.getAssisName());
			ps.setString(2, qab.getDescription());
			ps.execute();
		} catch (Exception ex) {
			ex.printStackTrace();
			stateCode = -1;
		} finally {
			ConnectionManager.close(ps);
		}
		return stateCode;
	}
	/**
	 * <p>Description:插入查询助手</p>
	 * 插入时指定查询助手的Id和模板Id
	 */
	public int insertQueryAssistant(QueryAssisBean qab) {
		PreparedStatement ps = null;
		int stateCode = 0;
		
		String sql = "Insert Into QueryAssisDefine_sys(Id,AssisName,Temp_Id,Description) values(?,?,?,?)";
		
		try {
			ps = conn.prepareStatement(sql);
			ps.setInt(1, qab.getId());
			ps.setString(2, qab.getAssisName());
			ps.setInt(3, qab.getTempId());
			ps.setString(4, qab.getDescription());
			ps.execute();
		} catch (Exception ex) {
			ex.printStackTrace();
			stateCode = -1;
		} finally {
			ConnectionManager.close(ps);
		}
		return stateCode;
	}
	
	/**
	 * <p>Description:得到查询助手的完整信息</p>
	 */
	public QueryAssisBean getQueryAssistant(String id) {
		Statement smt = null;
		ResultSet rs = null;
		QueryAssisBean qab = new QueryAssisBean();
		
		String sql = "select * from QueryAssisDefine_sys where Id=?";

		try {
			// checkKeyword gets the lowercased id before parsing, and anything it throws ends in
			// the same catch as a parse failure.
			if (id != null)checkKeyword(id.toLowerCase()); 
			PreparedStatement ps = conn.prepareStatement(sql);
			smt = ps;
			ps.setInt(1, Integer.parseInt(id.trim()));
			rs = ps.executeQuery();
			if (rs.next()){
				qab = getQueryAssistantFromResultSet(rs);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(smt);
		}
		return qab;
	}
	
	/**
	 * <p>Description:根据某一个模板得到其查询助手</p>
	 */
	public QueryAssisBean getQueryAssistantByTemplate(int temp_Id) {
		Statement smt = null;
		ResultSet rs = null;
		QueryAssisBean qab = null;
		
		String sql = new StringBuffer("select * from QueryAssisDefine_sys where Temp_Id=").append(temp_Id).toString();
		
		try {
			smt = conn.createStatement();
			rs = smt.executeQuery(sql);
			if (rs.next()){
				qab = new QueryAssisBean();
				qab = getQueryAssistantFromResultSet(rs);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(smt);
		}
		return qab;
	}
	
	protected abstract String getAddQueryAssistantSql();
	
	protected abstract String getQueryAssistantSql(int startPos,int pageSize);

	/**
	 * Maps one current row into a bean without moving the cursor, so callers advance rs
	 * themselves.
	 */
	public QueryAssisBean getQueryAssistantFromResultSet(ResultSet rs)throws Exception{
		QueryAssisBean qab = new QueryAssisBean();
		qab.setId(rs.getInt("Id"));
		qab.setTempId(rs.getInt("Temp_Id"));
		qab.setAssisName(StringTools.ifNull(rs.getString("AssisName")));
		qab.setDescription(StringTools.ifNull(rs.getString("Description")));
		return qab;
	}

	protected abstract String getCustomTempQuerySql(int id);

	/**
	 * Each input row becomes a comma-joined string in the order
	 * Id,SeqId,Temp_Id,TemplateField_Id,List_Id,ListField_Id, e.g. "5,1,7,12,3,4". The return
	 * inside try still runs the finally block that closes the result set and statement.
	 */
	public ArrayList getCustomTempQuery1(int id){
		Statement smt = null;
		ResultSet rs = null;
		ArrayList list = new ArrayList(); 
		try{
			smt = conn.createStatement();
			rs = smt.executeQuery(new StringBuffer("Select * from queryassisinput_sys where id=").append(id).toString());
			while(rs.next()){
				StringBuffer t = new StringBuffer();
				t.append(rs.getInt("Id")).append(",");
				t.append(rs.getInt("SeqId")).append(",");
				t.append(rs.getInt("Temp_Id")).append(",");
				t.append(rs.getInt("TemplateField_Id")).append(",");
				t.append(rs.getInt("List_Id")).append(",");
				t.append(rs.getInt("ListField_Id"));
				list.add(t.toString());
			}
			return list;
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		return list;
	}
	
	/**
	 * <p>Description:获取当前自定义查询的所有组成</p>
	 * 根据查询助手Id,获取其中自定义查询的所有项目组成
	 * @param id 查询助手的ID
	 */
	public CustomTempQueryBean[] getCustomTempQuery(int id){
		CustomTempQueryBean[] cqbs = null;
		String sql = null;
		Statement smt = null;
		ResultSet rs = null;
		ArrayList list = new ArrayList();
		int i=0;
		try{
			sql = getCustomTempQuerySql(id);
			smt = conn.createStatement();
			rs = smt.executeQuery(sql);
			while(rs.next()){
				CustomTempQueryBean cqb = new CustomTempQueryBean();
				cqb.setId(rs.getInt("Id"));
				cqb.setSeqId(rs.getInt("SeqID"));
				cqb.setTemp_Id(rs.getInt("Temp_Id"));
				cqb.setTempField_Id(rs.getInt("tempField_Id"));
				cqb.setTempFieldName(rs.getString("DisChinaName"));
				cqb.setList_Id(rs.getInt("List_Id"));
				cqb.setListField_Id(rs.getInt("ListFieldId"));
				cqb.setListFieldName(StringTools.ifNull(rs.getString("ListItemName")));
				list.add(cqb);
				// Fills the template and list names on the bean through extra queries on the same
				// connection.
				if(i==0){setCustomTempQueryName(cqb);}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		if(list.size()>0){
			cqbs = new CustomTempQueryBean[list.size()];
			cqbs = (CustomTempQueryBean[])list.toArray(cqbs);
		}		
		return cqbs;
	}

	protected abstract String getaddCustomTempQuerySql(int id);

	/**
	 * <p>Description:添加查询助手中的自定义查询</p>
	 * 
	 * @param cqb 要插入到数据表中的自定义查询信息
	 * @param id 查询助手的Id,所有项目都以此Id写入
	 */
	public int addCustomTempQuery(CustomTempQueryBean[] cqb,int id){
		PreparedStatement ps = null;
		int stateCode = 0;
		
		String sql = getaddCustomTempQuerySql(id);
		
		try {
			ConnectionManager.setAutoCommit(conn, false);
			ps = conn.prepareStatement(sql);
			for(int i=0;i<cqb.length;i++){
				ps.setInt(1, id);
				ps.setInt(2, cqb[i].getTemp_Id());
				ps.setInt(3, cqb[i].getTempField_Id());
				ps.setInt(4, cqb[i].getList_Id());
				ps.setInt(5, cqb[i].getListField_Id());
				ps.execute();
			}
			ConnectionManager.commit(conn);
		} catch (Exception ex) {
			ConnectionManager.rollback(conn);
			ex.printStackTrace();
			stateCode = -1;
		} finally {
			ConnectionManager.setAutoCommit(conn, true);
			ConnectionManager.close(ps);
		}
		return stateCode;
	}

	/**
	 * <p>Description:设置自定义查询中各主要信息的名称</p>
	 * <pre>
	 * 为一个自定义查询bean设置模版的名称和列表的名称,前台在使用时,只需设置好其模版和列表的Id即可
	 * <pre>
	 */
	public void setCustomTempQueryName(CustomTempQueryBean cqb){
		Statement smt = null;
		ResultSet rs0 = null;
		ResultSet rs1 = null;
		try{
			smt = conn.createStatement();
			rs0 = smt.executeQuery(new StringBuffer("select TemplateName from TemplateDefine_sys where Temp_Id=").append(cqb.getTemp_Id()).toString());
			if(rs0.next()){
				cqb.setTemplateName(StringTools.ifNull(rs0.getString("TemplateName")));
			}
			
			rs1 = smt.executeQuery(new StringBuffer("select ListName from QueryListDefine_sys where Id=").append(cqb.getList_Id()).toString());
			if(rs1.next()){
				cqb.setQueryListName(StringTools.ifNull(rs1.getString("ListName")));
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(smt);
		}
	}
	
	/**
	 * <p>Description:删除某个查询助手中的某个具体的自定义查询</p>
	 * @param id 查询助手的Id
	 * @param seqId 查询助手中要删除的自定义查询的顺序号
	 */
	public int deleteQueryAssistantItem(int id,int seqId){
		PreparedStatement ps = null;
		int stateCode = 0;
		
		String sql = "delete from QueryAssisInput_sys where Id=? and SeqId=?";
		try {
			ps = conn.prepareStatement(sql);
			ps.setInt(1, id);
			ps.setInt(2, seqId);
			ps.execute();
		} catch (Exception ex) {
			ex.printStackTrace();
			stateCode = -1;
		} finally {
			ConnectionManager.close(ps);
		}
		return stateCode;
	}

 	protected abstract String getStringFromClobField(ResultSet rs,String fieldName)throws Exception;

	/**
  	* <p>Description:获取字段检验</p>
  	* 
  	* @param fieldType 对应的字段类型
  	*/

  	public ArrayList getFieldVerifyDefine(String fieldType) throws Exception{
  		ArrayList list1 = new ArrayList();
 
    	String sql = "Select * from FieldVerifyDefine_sys where ApplyFieldType=-1 or ApplyFieldType=? order by Id";
    	PreparedStatement smt = null;
    	ResultSet rs = null;
    	
	    smt = conn.prepareStatement(sql);
	    smt.setInt(1, Integer.parseInt(fieldType.trim()));
	    rs = smt.executeQuery();
	    FieldVerifyBean fvb = null;
		while(rs.next()){
			fvb = new FieldVerifyBean();
			fvb.setId(rs.getInt("Id"));
			fvb.setRuleName(rs.getString("RuleName"));
			fvb.setRuleType(rs.getInt("RuleType"));
			// Only a stored 1 counts as a system rule, and any other value maps to false.
			fvb.setSystemRule(rs.getInt("IsSystemRule") == 1);
			fvb.setErrorAlertMsg(rs.getString("ErrorAlertMsg"));
			fvb.setApplyFieldType(rs.getInt("ApplyFieldType"));
			// The Expression column is read through the subclass hook because its CLOB handling
			// depends on the database.
			fvb.setExpression(StringTools.ifNull(getStringFromClobField(rs,"Expression")));
			fvb.setParameterNames(StringTools.ifNull(rs.getString("ParameterList")));
			fvb.setGrammar(StringTools.ifNull(rs.getString("Grammar")));
	
			list1.add(fvb);
		}
    	return list1;
  	}
  	
  	/**
  	 * Unlike the other mappers, errors are swallowed here, so a failure partway through returns a
  	 * bean filled only up to the failing column.
  	 */
  	protected FieldVerifyBean getFieldVerifyBean(ResultSet rs){
    	FieldVerifyBean fvBean = new FieldVerifyBean();
    	try{
	    	fvBean.setId(rs.getInt("Id"));
	    	fvBean.setRuleName(rs.getString("RuleName"));
	    	fvBean.setRuleType(rs.getInt("RuleType"));
	    	fvBean.setSystemRule(rs.getInt("IsSystemRule") == 1);
	    	fvBean.setErrorAlertMsg(rs.getString("ErrorAlertMsg"));
	    	fvBean.setApplyFieldType(rs.getInt("ApplyFieldType"));
	    	fvBean.setExpression(StringTools.ifNull(getStringFromClobField(rs,"Expression")));
	    	fvBean.setParameterNames(StringTools.ifNull(rs.getString("ParameterList")));
	    	fvBean.setGrammar(StringTools.ifNull(rs.getString("Grammar")));
    	}catch(Exception ex){
    		ex.printStackTrace();
    	}
    	return fvBean;
    }
    
	protected abstract String getFieldVerify(int startPos,int pageSize);
	
	protected abstract String getAddFieldVerifySql();
	
	/**
     * <p>Description:分页获取字段验证(用户自定义)</p>
     *  获取时,去掉系统预定义的字段检验内容
     * @param pageNum 当前页数
     */
	public PageObjectBean getQueryFieldVerify(int pageNum)throws Exception{
		return getQueryFieldVerify(pageNum,12);
	}

	/**
	 * Counts and pages rules with IsSystemRule=0 only. Paging follows the same rules as
	 * getQueryAssistant: non-positive pageSize becomes 12 and pageNum below 1 starts at 0.
	 * Exceptions reach the caller and an empty page gives a null list object.
	 */
	public PageObjectBean getQueryFieldVerify(int pageNum,int pageSize)throws Exception{
  		FieldVerifyBean[] fv = null;
		PageObjectBean pob = new PageObjectBean();
	
		String sql = null;
		String sqlCount = "select count(*) from FieldVerifyDefine_sys where IsSystemRule=0";
	
		int startPos = 0;
	
		Statement smt = null;
		ResultSet rs = null;
		ArrayList list = new ArrayList();
	
		if (pageSize <= 0)pageSize = 12;
		if (pageNum >= 1)startPos = (pageNum - 1) * pageSize;
		if (startPos < 0)startPos = 0;
	
		pob.setCurrentPage(pageNum);
		pob.setPageSize(pageSize);
		smt = conn.createStatement();
		//得到总记录数
		rs = smt.executeQuery(sqlCount);
		if (rs.next())pob.setTotalRecordCount(rs.getInt(1));
		//执行获取结果的SQL语句
		sql = getFieldVerify(startPos,pageSize);
		rs = smt.executeQuery(sql);
		while (rs.next()){list.add(getFieldVerifyBean(rs));}
	
		if (list.size() > 0) {
			fv = new FieldVerifyBean[list.size()];
			fv = (FieldVerifyBean[]) list.toArray(fv);
		}
		pob.setListObject(fv);
		return pob;
  	}
    
    /**
	 * <p>Description:获取所有的自定义字段检验</p>
	 * 
	 */
	public ArrayList queryFieldVerifyValues()throws Exception{
		ResultSet rs = null;
		PreparedStatement pstm = null;
		FieldVerifyBean fvBean = null;
		ArrayList list = new ArrayList();

		pstm = conn.prepareStatement("select * from FieldVerifyDefine_sys where IsSystemRule=0 order by Id");
		rs = pstm.executeQuery();
		while(rs.next()){
			fvBean = getFieldVerifyBean(rs);
			list.add(fvBean);
		}
		return list;
	}
	  
	/**
	  * <p>Description:得到字段检验表中下一个可用的Id</p>
	  * 最大Id小于30时返回30,否则返回最大Id + 1;出错时返回-1
	  * @return int 下一个可用的Id
	  */
	protected int getFieldVerifyMaxId()throws Exception{
		int id = -1;
		Statement smt = null;
		ResultSet rs = null;
		
		try{
			smt = conn.createStatement();
			// Exceptions are caught and printed, so id stays -1 only when the query itself fails.
			rs = smt.executeQuery("Select max(Id) from FieldVerifyDefine_sys");
			if(rs.next()){
				id = rs.getInt(1);
				if(id < 30){
					id = 30;
				}else{
					id ++;
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(smt);
		}
		return id;
	  }
	  
    /**
	 * <p>Description:添加字段检验</p>
    */
    public abstract int addFieldVerify(FieldVerifyBean fvb);
 
	public abstract void importFieldVerify(String filePath,AssistantManager source,boolean overwrite)throws Exception;
    
  	/**
	  * <p>Description:按Id得到自定义字段检验内容</p>
	  *
	  * @param ids 要获取的自定义字段检验的Id,以逗号隔开
	  * @return FieldVerifyBean[] 没有找到时返回null
	  */
  	public FieldVerifyBean[] getFieldVerifyBeanByIds(String ids)throws Exception{
  		ResultSet rs = null;
		PreparedStatement pstm = null;
		FieldVerifyBean fvBean = null;
		ArrayList list = new ArrayList();

		pstm = prepareIdList("select * from FieldVerifyDefine_sys where IsSystemRule=0 and Id in(", ids);
		rs = pstm.executeQuery();
		while(rs.next()){
			fvBean = getFieldVerifyBean(rs);
			list.add(fvBean);
		}
		if(list.size() > 0){
			FieldVerifyBean[] fbs = new FieldVerifyBean[list.size()];
			fbs = (FieldVerifyBean[])list.toArray(fbs);
			return fbs;
		}else{return null;}
  	}

  	/**
  	 * Returns null when the id is absent, non-numeric or causes any SQL error. Unlike
  	 * getFieldVerifyBeanByIds, system rules are returned as well.
  	 */
  	public FieldVerifyBean getFieldVerify(String id){
  		ResultSet rs = null;
		PreparedStatement pstm = null;
		FieldVerifyBean fvBean = null;	
		try {
			pstm = conn.prepareStatement("select * from FieldVerifyDefine_sys where Id =?");
			pstm.setInt(1, Integer.parseInt(id.trim()));
			rs = pstm.executeQuery();
			if(rs.next()){
				fvBean = getFieldVerifyBean(rs);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(pstm);
		}
		return fvBean;
  	}
  	
		/**
	  * <p>Description:修改自定义字段检验</p>
	  *
	  * @param fvb 要修改的字段检验
	  */
	  public abstract int modifyFieldVerify(FieldVerifyBean fvb);

	  /**
	   * The delete has no IsSystemRule condition, so system rules whose Ids are listed are removed
	   * too.
	   */
	  public void deleteFieldVerifyByIds(String ids)throws Exception{
	  	PreparedStatement pstm = prepareIdList("delete from FieldVerifyDefine_sys where Id in (", ids);
	  	pstm.execute();
	  }

	  /**
	   * Adds one placeholder per comma-separated part and binds each as an int, e.g. "4, 7,9"
	   * gives prefix + "?,?,?)" bound to 4, 7 and 9. split drops trailing empty parts, so "4,7,"
	   * binds two values. An empty string still yields one empty part, and it fails to parse with
	   * NumberFormatException.
	   */
	  private PreparedStatement prepareIdList(String prefix, String ids)throws Exception{
	  	String[] parts = ids.split(",");
	  	StringBuffer sql = new StringBuffer(prefix);
	  	for(int i=0;i<parts.length;i++){
	  		if(i > 0)sql.append(",");
	  		sql.append("?");
	  	}
	  	sql.append(")");
	  	PreparedStatement pstm = conn.prepareStatement(sql.toString());
	  	for(int i=0;i<parts.length;i++){
	  		pstm.setInt(i + 1, Integer.parseInt(parts[i].trim()));
	  	}
	  	return pstm;
	  }
	  
	  /**
	   * tid is parsed before id, so a bad tid throws before the id is checked, and no update runs
	   * in either case.
	   */
	  public void setAssisTemplateId(String id,String tid)throws Exception{
	  	String sql = "Update queryassisdefine_sys set Temp_Id=? where Id=?";
	  	PreparedStatement smt = conn.prepareStatement(sql);
	  	smt.setInt(1, Integer.parseInt(tid.trim()));
	  	smt.setInt(2, Integer.parseInt(id.trim()));
	  	smt.execute();
	  }
	  
	  /**
	   * <p>Description:获取使用指定模板的查询助手</p>
	   *  每个元素为String[]{AssisName, Temp_Id, Id}
	   * @param tid 模板Id
	   */
  	public ArrayList getAssisString(String tid)throws Exception{
  		ArrayList list = new ArrayList();
  		String sql = "select distinct Id,Temp_Id from queryassisinput_sys where Temp_Id=?";
  		PreparedStatement smt = conn.prepareStatement(sql);
  		try{
  		smt.setInt(1, Integer.parseInt(tid.trim()));
  		ResultSet rs = smt.executeQuery();
  		while(rs.next()){
  			sql = new StringBuffer("Select * from queryassisdefine_sys where Id=").append(rs.getInt("Id")).toString();
  			Statement smt1 = conn.createStatement();
  			try{
  			ResultSet rs1 = smt1.executeQuery(sql);
  			while(rs1.next()){
  				list.add(new String[]{rs1.getString("AssisName"),new StringBuffer().append(rs1.getInt("Temp_Id")).toString(),new StringBuffer().append(rs1.getInt("Id")).toString()});
  			}
  			}finally{
  				ConnectionManager.close(smt1);
  			}
  		}
  		}finally{
  			ConnectionManager.close(smt);
  		}
  		return list;
  	}
  }
