/*
 * Reads and maintains code dictionaries listed in the register table AssisInputRegister_sys, where
 * each register row maps an alias to a definition table and an item table. Methods query those
 * tables to build definition and item arrays, page through items, render a dictionary as XML, and
 * insert, update or delete definitions, items and code classes in CodeClassDefine_sys. Subclasses
 * supply dialect-specific SQL through the abstract methods, and getInstance loads one of them by
 * name. Every statement runs on the inherited conn, and the static tableAlias cache, filled lazily
 * from the register, serves generateXML and writeUrlToField. Many readers catch and print
 * exceptions and return null or partial results, while writers return -1 or rethrow.
 */
package net.zalrovia.manager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import net.zalrovia.eo.AssInputRegister;
import net.zalrovia.eo.CodeClassBean;
import net.zalrovia.eo.CodeDefine;
import net.zalrovia.eo.CodeItem;
import net.sylaria.common.A_DbManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.PageObjectBean;
import net.sylaria.util.Configuration;
import net.sylaria.util.GUID;
import net.sylaria.util.StringTools;

public abstract class CodeManager extends A_DbManager {
	
    /**
     * Read once when the class loads and placed in the XML declaration that generateXML writes.
     */
    private static String saveEncoding = Configuration.getInstance().getSaveEncoding();
    
	/**
	 * Shared by every instance of every subclass. It maps a register Alias to
	 * "TableName\r\nItemTableName". Once it holds entries, setTableAlias does not reload it.
	 */
	private static Hashtable tableAlias = null;

	/**
	 * Creates the map on first use and fills it only while it is empty. If the register yields no
	 * row with all three columns set, the map stays empty and each later call queries again.
	 */
	private void setTableAlias()
	{
		if(tableAlias==null)
		{
			tableAlias = new Hashtable();
		}
		if(tableAlias.size() == 0)
		{
			initAssisAlias();
		}
	}

	/**
	 * Passing null makes the overload fall back to A_DbManager.DEFAULT_DATABASE.
	 */
	public static CodeManager getInstance ()
	{
		return getInstance(null);
	}
	/**
	 * Returns a Vector with two entries. Index 0 holds one Vector per register row flagged
	 * isDeptRelative 1, containing [AssInputRegister, CodeDefine[]]. Index 1 holds the
	 * AssInputRegister of every other row. For example, register A is flagged 1 with two
	 * definitions and register B is flagged 0, giving [[[A, CodeDefine[2]]], [B]]. Both entries
	 * are added only after the loop, so an exception leaves the result empty.
	 */
	public Vector getAllCodeDefineHierarchy()
	{
		String sql = "select * from AssisInputRegister_sys";
		Vector allVec = new Vector();
        Vector nativeVec = new Vector();
        Vector tempVec = null;
        Vector commonVec = new Vector();
		AssInputRegister assInput = null;
		CodeDefine[] codeDefine = null;
		Statement stmt = null;
		ResultSet rs = null;
        try
        {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			while(rs.next() )
			{
				assInput = getAssInputRegisterFromResultSet(rs);
                if(assInput.getIsDeptRelative()==1)
                {
					tempVec = new Vector();
					tempVec.add(assInput);
                    // Runs a second query on the same conn while rs is still being read. It uses
                    // its own Statement, so rs stays open.
                    codeDefine = getTableCodeDefine(assInput.getTableName(),assInput.getAlias());
					// getTableCodeDefine returns null when there are no definitions, so such an
					// inner Vector has one element instead of two.
					if(codeDefine!=null)
					{
						tempVec.add(codeDefine);
					}
					nativeVec.add(tempVec);
                }else
                {
                    commonVec.add(assInput);
                }
			}
            allVec.add(nativeVec);
            allVec.add(commonVec);
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}finally
		{
			ConnectionManager.close(stmt);
			ConnectionManager.close(rs);
		}
        return allVec;

	}

	/**
	 * Returns every row of tableName whose MainAlias equals alias, mapped by
	 * getCodeDefineFromResultSet. It returns null, not an empty array, when no row matches or any
	 * step throws.
	 */
	public CodeDefine[] getTableCodeDefine(String tableName,String alias)
	{
		CodeDefine[] codes = null;
		Vector vec = new Vector();
		Statement stmt = null;
		ResultSet rs = null;
		// The SQL is built before checkKeyword runs. A null alias is appended as the text null
		// inside the quotes.
		String sql = new StringBuffer("select * from ").append(tableName).append(" where MainAlias='").append(alias).append("'").toString();
		try
		{
			if(alias!=null)
				checkKeyword(alias.toLowerCase());
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			while(rs.next())
			{
				vec.add(getCodeDefineFromResultSet(rs));
			}
			if(vec.size()>0)
			{
				codes = new CodeDefine[vec.size()];
				// toArray fills the pre-sized array and returns it. The same pattern converts the
				// Vectors in the other readers.
				codes = (CodeDefine[])vec.toArray(codes);
			}
			return codes;
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}finally
		{
			ConnectionManager.close(stmt);
			ConnectionManager.close(rs);
		}
		return codes;
	}
	/**
	 * Builds the class name net.zalrovia.manager.<db_Type>.CodeManager. For example, "mydb" gives
	 * net.zalrovia.manager.mydb.CodeManager. That class needs a public no-argument constructor.
	 * Each call creates a new instance, and any failure (missing class, failed cast) is printed
	 * and yields null.
	 */
	public static CodeManager getInstance (String db_Type)
	{
		CodeManager cm = null;
		String pkName = db_Type;
		try
		{
			if (pkName == null)
				pkName = A_DbManager.DEFAULT_DATABASE;
			cm = (CodeManager) Class.forName (new StringBuffer("net.zalrovia.manager.").append(pkName).append(".CodeManager").toString()).newInstance();
		}catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return cm;
	}
    /**
     * Synchronized on the instance. It adds an entry only for rows whose Alias, TableName and
     * ItemTableName are all non-null. When an Alias repeats, the later row overwrites the earlier
     * one.
     */
    private synchronized void initAssisAlias()
	{
		Statement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = conn.createStatement();
			rs = stmt.executeQuery("select Alias,TableName,ItemTableName from assisInputRegister_sys");
			while (rs.next())
			{
				String alias = rs.getString("Alias");
				String tableName = rs.getString("TableName");
				String itemTableName = rs.getString("ItemTableName");
				if(alias!=null&&tableName!=null&&itemTableName!=null)
					tableAlias.put(alias,new StringBuffer(tableName).append("\r\n").append(itemTableName).toString());
			}
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}finally
		{
			ConnectionManager.close(stmt);
			ConnectionManager.close(rs);
		}
	}

    /**
     * Reads the commonCodeItem_sys rows whose id equals codeType. Flag 0 skips the deptCode
     * column. Returns null when no row is found.
     */
    public CodeItem[] getOneTypeCode(String codeType)
	{
		String sql = "";
		Statement stmt = null;
		ResultSet rs = null;
		CodeItem[] cis = null;
		Vector vec = new Vector();
		try
		{
			checkKeyword(codeType);
			// codeType is appended without quotes, so it is compared as a numeric id.
			sql = new StringBuffer("select * from commonCodeItem_sys where id=").append(codeType).toString();
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			while(rs.next())
			{
				vec.add(getCodeItemFromResultSet(rs,0));
			}
			if(vec.size()>0)
			{
				cis = new CodeItem[vec.size()];
				cis = (CodeItem[])vec.toArray(cis);
			}
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}finally
		{
			ConnectionManager.close(stmt);
			ConnectionManager.close(rs);
		}
		return cis;
	}
    /**
     * Returns the items of tableName that match both id and deptCode. Both values are appended
     * without quotes, after the SQL is built at the top. Flag 1 also reads the deptCode column.
     * Returns null when no row is found or a step fails.
     */
    public CodeItem[] getNativeCodeItems(String tableName,String id,String deptCode)
	{
		String sql = new StringBuffer("select * from ").append(tableName).append(" where id =").append(id).
			append(" and deptCode =").append(deptCode).toString();
		CodeItem[] codes = null;
		Statement stmt = null;
		ResultSet rs = null;
		Vector vt = new Vector();
		try
		{
			checkKeyword(id);
			if(deptCode!=null)
				checkKeyword(deptCode.toLowerCase());
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			while(rs.next())
			{
				vt.add(getCodeItemFromResultSet(rs,1));
			}
			if(vt.size()>0)
			{
				codes = new CodeItem[vt.size()];
				codes = (CodeItem[])vt.toArray(codes);
			}
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}finally
		{
			ConnectionManager.close(stmt);
			ConnectionManager.close(rs);
		}
		return codes;
	}

    /**
     * id is inlined into the SQL, while deptCode and code are bound as parameters. Only the first
     * matching row is mapped, and null is returned when there is none or a step fails.
     */
    public CodeItem getNativeCodeItem(String tableName,String id,String deptCode,String code)
	{
		String sql = new StringBuffer("select * from ").append(tableName).append(" where id =").append(id).
			append(" and deptCode =? and code=?").toString();
		CodeItem item = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			checkKeyword(id);
			stmt = conn.prepareStatement(sql);
			stmt.setString(1,deptCode);
			stmt.setString(2,code);
			rs = stmt.executeQuery();
			if(rs.next())
			{
				item = getCodeItemFromResultSet(rs,1);
			}
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}finally
		{
			ConnectionManager.close(stmt);
			ConnectionManager.close(rs);
		}
		return item;
	}

	/**
	 * The returned insert statement must declare five placeholders, bound in this order: id,
	 * itemName, deptCode, id, deptCode.
	 */
	protected abstract String getAddNativeCodeItemSql(String tableName);

	/**
	 * Returns 0 when the statement runs and -1 when anything throws. The item's code is not bound
	 * here.
	 */
	public int addNativeCodeItem(CodeItem item,String tableName)
	{
		int stateCode = 0;
		PreparedStatement ps = null;
		String sql = getAddNativeCodeItemSql(tableName);
		try
		{

			ps = conn.prepareStatement(sql);
			ps.setInt(1,item.getId());
			ps.setString(2,item.getItemName());
			ps.setString(3,item.getDeptCode());
			ps.setInt(4,item.getId());
			ps.setString(5,item.getDeptCode());
			ps.execute();
		}catch(Exception ex)
		{
			stateCode = -1;
			ex.printStackTrace();
		}finally
		{
			ConnectionManager.close(ps);
		}
		return stateCode;
	}

	/**
	 * Matches the row by id, code and deptCode. The update count is ignored, so a call that
	 * matches no row still returns 0. Any exception returns -1.
	 */
	public int updateNativeCodeItem(CodeItem item,String tableName)
	{
		PreparedStatement ps = null;
		int stateCode = 0;
		String sql = new StringBuffer("update ").append(tableName).
			append(" set itemname=? where id=? and code=? and deptcode=?").toString();
		try
		{
			ps = conn.prepareStatement(sql);
			ps.setString(1,item.getItemName());
			ps.setInt(2,item.getId());
			ps.setString(3,item.getCode());
			ps.setString(4,item.getDeptCode());
			ps.execute();
		}catch(Exception ex)
		{
			stateCode = -1;
			ex.printStackTrace();
		}finally
		{
			ConnectionManager.close(ps);
		}
		return stateCode;
	}

		
	/**
	 * Expects alias as "Main.Define". Main selects the cached table pair, and Define selects the
	 * definition row by a.alias. Returns an XML document whose root element is named Define, with
	 * one Element per item. When the definition's codeType is above 10, items are also grouped
	 * into Node elements by code prefix.
	 */
	public String generateXML (String alias,String deptCode) throws Exception
	{
		try
		{
			this.setTableAlias();
			StringBuffer strXMLContent = new StringBuffer("");
			String certainTitle = new StringBuffer("<?xml version='1.0' encoding='").append(saveEncoding).append("'?>").toString();
			String definetablename = null;
			String strFilterDeptCode = "";
			boolean isLevel=false;
			int intLevel = 0;
			String strLevel="";
			String strClass=null;
			String strOldClass=null;

			ResultSet rs = null;
			ResultSet rs0 = null;
			Statement stmt = null;

			// When the cache is still empty after loading, an HTML message is returned in place of
			// XML.
			if (tableAlias==null||tableAlias.size()==0)
				return new StringBuffer("<html>").append(alias).append("辅助输入登记表未初始化</html>").toString();
			// An alias without "." makes indexOf return -1, so substring throws and the exception
			// propagates to the caller.
			definetablename = alias.substring(0,alias.indexOf("."));
			definetablename = (String)tableAlias.get(definetablename);
			if(definetablename==null)
			{
				return new StringBuffer("<html>").append(alias).append("没有对应的字典存放数据库表</html>").toString();
			}
			try
			{
				if (definetablename==null || definetablename.equals(""))
					return "";
				String defineAlias = alias.substring(alias.indexOf(".")+1,alias.length());
				// Single quotes in deptCode are doubled before it is embedded in the filter.
				if(deptCode!=null && !deptCode.trim().equals(""))
				{
					strFilterDeptCode = new StringBuffer(" and b.deptcode='").append(deptCode.replaceAll("'", "''")).append("'").toString();
				}
				// Replacing the separator turns "Def\r\nItem" into "Def a,Item", which yields
				// "from Def a,Item b". Ordering by code keeps codes with the same prefix adjacent,
				// which the grouping below depends on.
				String sql = new StringBuffer("select b.Itemname,b.Code ,b.ItemType from ").append(definetablename.replaceAll("\r\n",	" a,")).append(" b").
					append(" where a.id=b.id and a.alias ='").append(defineAlias.trim()).append("'").
					append(strFilterDeptCode).
					append(" order by code").toString();
				stmt = conn.createStatement();

				// a codeType above 10 means hierarchical codes; its digits after the first give the class prefix length
				rs0 = stmt.executeQuery(new StringBuffer("select codeType from ").append(definetablename.substring(0,definetablename.indexOf("\r\n"))).append(" where alias='").append(defineAlias.trim()).append("'").toString());
				// When no definition row exists, intLevel stays 0 and the flat branch is used.
				if(rs0.next())
				{
					intLevel = rs0.getInt(1);
					if(intLevel>10)
					{

						isLevel=true;
						strLevel=new StringBuffer(" levelLen=\"").append(new StringBuffer(String.valueOf(intLevel)).toString().substring(1)).append("\"").toString();

						// Drops the first digit. For example, codeType 14 gives levelLen="4" and a
						// 4-character prefix, and codeType 125 gives 25.
						intLevel = Integer.parseInt(new StringBuffer(String.valueOf(intLevel)).toString().substring(1),10);
					}
				}

				// Re-executing stmt closes rs0 under the JDBC rule for statements, so only rs is
				// read from here on.
				rs = stmt.executeQuery(sql);

				// The declaration is written only after both queries succeed.
				strXMLContent.append(certainTitle);

				if (isLevel) {
					strXMLContent.append(new StringBuffer("<").append(defineAlias).append(strLevel).append(">").toString());
					while(rs.next())
					{
						// Example with prefix length 4: codes 0101, 010101 and 0201 give groups
						// 0101, 0101 and 0201, so two Nodes are written. A code shorter than
						// intLevel makes substring throw, and that exception propagates.
						strClass = StringTools.ifNull(rs.getString("code")).substring(0,intLevel);
						// A new prefix closes the previous Node, if any, then opens a Node
						// carrying the current row's attributes. That row still gets its own
						// Element below.
						if(strOldClass==null || !strOldClass.equals(strClass) ){
							if(strOldClass!=null){
								strXMLContent.append("</Node>");
							}

							strOldClass=strClass;
							strXMLContent.append(new StringBuffer("<Node code =\"").append(
								StringTools.toXmlString(StringTools.ifNull(rs.getString("code")))).append("\" itemType=\"").
								append(StringTools.toXmlString(StringTools.ifNull(rs.getString("itemType")))).append("\" itemName=\"").
								append(StringTools.toXmlString(StringTools.ifNull(rs.getString("itemname")))).
								append("\">").toString());
							}
						strXMLContent.append(new StringBuffer("<Element code =\"").append(
							StringTools.toXmlString(StringTools.ifNull(rs.getString("code")))).append("\" itemType=\"").
							append(StringTools.toXmlString(StringTools.ifNull(rs.getString("itemType")))).append("\">").
							append(StringTools.toXmlString(StringTools.ifNull(rs.getString("itemname")))).
							append("</Element>").toString());
					}
					// The last group is closed only if at least one row produced a Node.
					if(strOldClass!=null)
						strXMLContent.append("</Node>");
				}else {
					// defineAlias becomes the element name as written, without escaping.
					strXMLContent.append(new StringBuffer("<").append(defineAlias).append(">").toString());
					while(rs.next())
					{
						strXMLContent.append(new StringBuffer("<Element code =\"").append(
							StringTools.toXmlString(StringTools.ifNull(rs.getString("code")))).append("\" itemType=\"").
							append(StringTools.toXmlString(StringTools.ifNull(rs.getString("itemType")))).append("\">").
							append(StringTools.toXmlString(StringTools.ifNull(rs.getString("itemname")))).
							append("</Element>").toString());
					}
				}
				strXMLContent.append(new StringBuffer("</").append(defineAlias).append(">").toString());

			}catch(Exception ex)
			{
				throw ex;
			}finally
			{
				// Closed in the finally block so the result sets and statement are released
				// whether the XML was built or an exception is being rethrown.
				ConnectionManager.close(rs);
				ConnectionManager.close(rs0);
				ConnectionManager.close(stmt);
			}
			return strXMLContent.toString();
		}catch(Throwable localThrowable)
		{
			throw localThrowable;
		}
	}

	/**
	 * Sets XMLURL on the row whose alias equals the part after the dot, using the cached value
	 * stored for the main alias. Exceptions from substring or the update propagate to the caller.
	 */
	public void writeUrlToField(String alias,String strXMLUrl) throws Exception
	{
		this.setTableAlias();
		String sql = "";
		PreparedStatement ps = null;
		String definetablename = alias.substring(0,alias.indexOf("."));
		String inputAlias = alias.substring(alias.indexOf(".")+1);
		definetablename = (String)tableAlias.get(definetablename);
		sql = new StringBuffer("Update ").append(definetablename).
								append(" set XMLURL=? WHERE alias=?").toString();
		try
		{
			ps = conn.prepareStatement(sql);
			ps.setString(1,strXMLUrl);
			ps.setString(2,inputAlias);
			ps.execute();
		}catch(Exception ex)
		{
			throw ex;
		}
		finally
		{
			ConnectionManager.close(ps);
		}
	}


	/**
	 * Returns 0 on success and -1 on failure. The code string is placed verbatim inside the IN
	 * list, so several codes can be passed as one comma-separated list, quoted as the column type
	 * needs. The SQL is built before checkKeyword runs on it.
	 */
	public int deleteNativeCodeItem(CodeItem item,String tableName)
	{
		String sql = "";
		PreparedStatement ps = null;
		int stateCode = 0;
		sql = new StringBuffer("DELETE FROM ").append(tableName).append(" WHERE id=? and code in(").append(item.getCode()).
			append(") and deptcode=?").
			toString();

		try
		{

			if(item.getCode()!=null)
				checkKeyword(item.getCode().toLowerCase());
			ps = conn.prepareStatement(sql);
			ps.setInt(1,item.getId());
			ps.setString(2,item.getDeptCode());
			ps.execute();
		}catch(Exception ex)
		{
			stateCode = -1;
			ex.printStackTrace();
		}finally
		{
			ConnectionManager.close(ps);
		}
		return stateCode;
	}

	/**
	 * Fills only CnTableName, Alias and TableName. All other fields of each AssInputRegister keep
	 * their defaults. Returns null when the register is empty or the query fails.
	 */
	public AssInputRegister[] getAllAssInputRegister()
	{
		AssInputRegister[] assInputRegisters = null;
		AssInputRegister assInputRegister = null;
		Vector vt = new Vector();
		Statement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = conn.createStatement();
			String sql = "select cntablename,alias,tablename from assisInputRegister_sys";
			rs = stmt.executeQuery(sql);
			while(rs.next() )
				{
					assInputRegister = new AssInputRegister();
					assInputRegister.setCnTableName(StringTools.ifNull(rs.getString("CNTABLENAME")));
					assInputRegister.setAlias(StringTools.ifNull(rs.getString("ALIAS")));
					assInputRegister.setTableName(StringTools.ifNull(rs.getString("TABLENAME")));
					vt.add(assInputRegister);
				}
			if(vt.size()>0)
			{
				assInputRegisters = new AssInputRegister[vt.size()];
				assInputRegisters = (AssInputRegister[])vt.toArray(assInputRegisters);
			}
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}finally
		{
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);
		}
		return assInputRegisters;
	}

    /**
     * Lists CnName, Alias and Id from a definition table. When the name contains
     * nativecodedefine_sys in any case, only rows with type 1 are listed. A null tableName throws
     * inside the try, so it is printed and null is returned.
     */
    public AssInputRegister[] getCertainDefine(String tableName)
    {
    	AssInputRegister[] assInputRegisters = null;
        AssInputRegister assInputRegister = null;
        Vector vt = new Vector();
        String sql = "";
        Statement stmt = null;
		ResultSet rs = null;
        try
		{
			stmt = conn.createStatement();
            if(tableName.toLowerCase().indexOf("nativecodedefine_sys")!= -1)
            {
            	sql = new StringBuffer("select cnname,alias,id from ").append(tableName).append(" where type = 1").toString();
            }else
            {
            	sql = new StringBuffer("select cnname,alias,id from ").append(tableName).toString();
            }
			rs = stmt.executeQuery(sql);
			while(rs.next() )
				{
					assInputRegister = new AssInputRegister();
					assInputRegister.setCnName(StringTools.ifNull(rs.getString("CNNAME")));
					assInputRegister.setAlias(StringTools.ifNull(rs.getString("ALIAS")));
                    assInputRegister.setId(StringTools.ifNull(rs.getString("ID")));
					vt.add(assInputRegister);
				}
			if(vt.size()>0)
			{
				assInputRegisters = new AssInputRegister[vt.size()];
				assInputRegisters = (AssInputRegister[])vt.toArray(assInputRegisters);
			}
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}finally
		{
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);
		}
		return assInputRegisters;

    }
	/**
	 * The returned query must yield one page of rows with the columns Id, Code, ItemName, ItemType
	 * and PyName.
	 */
	protected abstract String getCodeItemSql(String tableName,String id,int currentPage,int pageSize) ;

	/**
	 * Every new item is stored with ItemType 1. Failures propagate to the caller.
	 */
	public void addCodeItem(String tableName,CodeItem item) throws Exception
	{
		String sql = new StringBuffer("Insert into ").append(tableName).append("(Id,Code,ItemName,ItemType) ").append("values(?,?,?,1)").toString();
		PreparedStatement ps = null;
		try
		{
			ps = conn.prepareStatement(sql);
			ps.setInt(1,item.getId());
			ps.setString(2,item.getCode());
			ps.setString(3,item.getItemName());
			ps.execute();
		}catch(Exception ex)
		{
			throw ex;
		}finally
		{
			ConnectionManager.close(ps);
		}
	}
	/**
	 * Can change the code itself, because oldCode locates the row and item.getCode() is the new
	 * value. checkKeyword runs before the try, so its exceptions also reach the caller.
	 */
	public void modifyCodeItem(String tableName,CodeItem item,String oldCode) throws Exception
	{
		checkKeyword(oldCode);
		String sql = new StringBuffer("update ").append(tableName).append(" set Code=?,ItemName=? ").append("where Id=? and code=?").toString();
		PreparedStatement ps = null;
		try
		{
			ps = conn.prepareStatement(sql);
			ps.setString(1,item.getCode());
			ps.setString(2,item.getItemName());
			ps.setInt(3,item.getId());
			ps.setString(4, oldCode);
			ps.execute();
		}catch(Exception ex)
		{
			throw ex;
		}finally
		{
			ConnectionManager.close(ps);
		}

	}
	public void deleteCodeItem(String tableName,int id,String code) throws Exception
	{
		// Runs on the whole string before it is split.
		checkKeyword(code);
		String sql = new StringBuffer("delete from ").append(tableName).append(" where Id=? and code=?").toString();
		PreparedStatement ps = null;
		/**
		 * @变量：	arrCode
		 * @用途：	批量删除码项，码项代码以\r\n分割
		 */
		String[] arrCode = code.split("\r\n");

		// For example, code "01\r\n02" runs two deletes in one transaction. Any failure rolls both
		// back and rethrows. The finally block always returns conn to auto-commit.
		try
		{
			ConnectionManager.setAutoCommit(conn, false);
			ps = conn.prepareStatement(sql);
			for(int i=0;i<arrCode.length;i++)
			{
				ps.setInt(1,id);
				ps.setString(2,arrCode[i]);
				ps.execute();
			}
			ConnectionManager.commit(conn);
			ConnectionManager.setAutoCommit(conn, false);
		}catch(Exception ex)
		{
			ConnectionManager.rollback(conn);
			throw ex;
		}finally
		{
			ConnectionManager.setAutoCommit(conn, true);
			ConnectionManager.close(ps);
		}
	}
	/**
	 * Fills a PageObjectBean with the total row count for id and the items of the requested page.
	 * A pageSize of 0 or less becomes 12 before it is stored and passed to getCodeItemSql.
	 * getCodeItemSql is called outside the try, so its exceptions propagate, while query errors
	 * are recorded through setMessage(-1, ...). listObject is null when no rows were read.
	 */
	public PageObjectBean getCodeItem(String tableName,String id,int currentPage,int pageSize)
	{
		CodeItem[] codeItems = null;
		PageObjectBean pob = new PageObjectBean();
		String sqlCount = new StringBuffer("select count(*) from ").append(tableName).append(" where id=").append(id).toString();
		Statement smt = null;
		ResultSet rs = null;
		ArrayList codeList = new ArrayList();
		String sql = null;
		if (pageSize<=0) pageSize =  12;
		pob.setCurrentPage(currentPage);
		pob.setPageSize(pageSize);
		sql = getCodeItemSql(tableName, id, currentPage, pageSize);

		try
		{
			checkKeyword(id);
			smt = conn.createStatement();
			rs = smt.executeQuery(sqlCount);
			if(rs.next())
			{
				pob.setTotalRecordCount(rs.getInt(1));
			}
			// The count result set is closed explicitly before smt is reused for the page query.
			rs.close();
			rs = smt.executeQuery(sql);
			while(rs.next())
			{
				CodeItem item = new CodeItem();
				item.setId(rs.getInt("Id"));
				item.setCode(rs.getString("Code"));
				item.setItemname(rs.getString("ItemName"));
				item.setItemType(rs.getInt("ItemType"));
				item.setPyName(rs.getString("PyName"));
				codeList.add(item);
			}
		}catch(Exception ex)
		{
			pob.setMessage(-1,ex.getMessage());
			ex.printStackTrace();
		}finally
		{
			ConnectionManager.close(smt);
		}
		if(codeList.size()>0)
		{
			codeItems = new CodeItem[codeList.size()];
			codeItems = (CodeItem[])codeList.toArray(codeItems);
		}
		pob.setListObject(codeItems);
		return pob;
	}

	/**
	 * Receives a register entry split on commas as [TableName, ItemTableName followed by a space,
	 * Alias, ISDEPTRELATIVE], plus the full "Main.Define" alias. It must return a query whose
	 * column 1 is the key and whose columns 2 to 4 are the values, or null to skip that alias.
	 */
	protected abstract String getSqlOfArr(String[] tableInfo,String assisAlias);

	/**
	 * <P>将码值定义信息缓存在内存中</p>
	 * @param assisAlias
	 * @return Hashtable
	 */
	public Hashtable getInfoByAssisAlias(String[] assisAlias)
	{
		Hashtable allTables = new Hashtable();
		Hashtable assisAliasInfo = new Hashtable();
		String sql = "select tablename,itemtablename, alias,ISDEPTRELATIVE from assisInputRegister_sys";
		StringBuffer sqlBuf = new StringBuffer();
		Statement stmt = null;
		ResultSet rs= null;
		String tempParam = null;
		String[] tempArr = null;
		String str = "";
		String[] tempStrArr = null;
		try
		{
			stmt = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY);
			/**
			 * 1:get all assisinputregister informations
			 */
			rs = stmt.executeQuery(sql);
			// Each value has the form "DefTab,ItemTab ,Main,1". String.valueOf turns a null table
			// name into the text null.
			while(rs.next())
			{
				allTables.put(rs.getString("alias"),new StringBuffer(String.valueOf(rs.getString("tablename"))).append(",").
					append(rs.getString("itemtablename")).append(" ,").append(rs.getString("alias")).append(",").
					append(rs.getInt("ISDEPTRELATIVE")).toString());
			}
			/**
			 * 2:get the certain id alias information
			 */
			for(int i=0;i<assisAlias.length;i++)
			{
				// A main alias missing from the register makes tempParam null. split then throws,
				// and the method returns the still-empty result.
				tempParam = (String)allTables.get(assisAlias[i].substring(0,assisAlias[i].indexOf(".")));
				tempArr = tempParam.split(",");
				str = getSqlOfArr(tempArr,assisAlias[i]);
				if(str!=null)
				{
					if(sqlBuf.length()>0)
					{
						// The per-alias queries are joined with union, so they must return
						// matching column counts and types.
						sqlBuf.append(" union ");
					}
					sqlBuf.append(str);
				}
			}
			if(sqlBuf.length()!=0)
			{
				rs=stmt.executeQuery(sqlBuf.toString());
				while(rs.next())
				{
					tempStrArr = new String[3];
					tempStrArr[0] = rs.getString(2);
					tempStrArr[1] = rs.getString(3);
					tempStrArr[2] = rs.getString(4);


					// A repeated key keeps the values from the last row read.
					assisAliasInfo.put(rs.getString(1),tempStrArr);
				}
			}
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}finally
		{
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);
		}

		return assisAliasInfo;
	}

	/**
	 * Joins the class through its Alias to the register row and returns [TableName, ItemTableName,
	 * ClassName]. Returns null when the guid is unknown or the query fails.
	 */
	public String[] getTableNameByClassGuid(String guid)
	{
		String sql = "Select a.TableName,a.ItemTableName,b.ClassName from AssisInputRegister_sys a,codeclassdefine_sys b where a.Alias=b.Alias and b.Guid=?";
		try{
			PreparedStatement ps = this.conn.prepareStatement(sql);
			ps.setString(1,guid);
			ResultSet rs = ps.executeQuery();
			if(rs.next())
			{
				return new String[]{rs.getString("TableName"),rs.getString("ItemTableName"),rs.getString("ClassName")};
			}
		}catch(Exception ex){ex.printStackTrace();}
		return null;
	}
	/**
	 * Returns MainAlias and Alias of the first row with that id, joined by a dot. For example,
	 * Main and Sex give "Main.Sex". Returns null when there is no row or an error occurs.
	 */
	public String getFullAliasById(String tableName,String id)
	{
		String sql = new StringBuffer("select * from ").append(tableName).append(" where id=").append(id).toString();
		try{
			checkKeyword(id);
			ResultSet rs = this.conn.createStatement().executeQuery(sql);
			if(rs.next())
			{
				return new StringBuffer(String.valueOf(rs.getString("MainAlias"))).append(".").append(rs.getString("Alias")).toString();
			}
		}catch(Exception ex){ex.printStackTrace();}
		return null;
	}
    /**
     * 取得所有共用字典
     * @return String[] 共用字典
     */
	public String[] getAllCommonTables()
	{
		Vector vt = new Vector();
		String[] AllCommonTables = null;
		String sql = "";
		Statement stmt = null;
		ResultSet rs = null;
		try
		{
			String arrPara = "";
			stmt = conn.createStatement();
			// Only rows with isDeptRelative 0 are listed. Each entry joins CnTableName and
			// TableName with \r\n.
			sql = "select CNTABLENAME,TABLENAME from assisInputRegister_sys where isDeptRelative =0";
			rs = stmt.executeQuery(sql);
			while(rs.next() )
				{
					arrPara = new StringBuffer(StringTools.ifNull(rs.getString("CNTABLENAME"))).append("\r\n").
						append(StringTools.ifNull(rs.getString("TABLENAME"))).toString();
					vt.add(arrPara);
				}
			if(vt.size()>0)
			{
				AllCommonTables = new String[vt.size()];
				AllCommonTables = (String[])vt.toArray(AllCommonTables);
			}
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}finally
		{
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);
		}
		return AllCommonTables;

	}
	/**
	 * The returned query must yield the columns Id, bm, CNNAME, MODISTATUS, XMLURL and ClassName.
	 */
	protected abstract String getAllCommCodeDefineSql(String tableName,String alias,String classGuid);
	public CodeDefine[] getAllCommCodeDefine(String tableName,String alias,String classGuid)
	{
		CodeDefine[] codeDefines = null;
		CodeDefine codeDefine = null;
		Vector vt = new Vector();
		String sql = "";
		Statement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
			sql = getAllCommCodeDefineSql(tableName,alias,classGuid);
			rs = stmt.executeQuery(sql);
			while(rs.next() )
				{
					codeDefine = new CodeDefine();
					codeDefine.setId(rs.getInt("Id"));
					// The definition's alias is read from the bm column that the subclass query
					// supplies.
					codeDefine.setAlias(StringTools.ifNull(rs.getString("bm")));

                    codeDefine.setCnName(StringTools.ifNull(rs.getString("CNNAME")));
					codeDefine.setModiStatus(rs.getInt("MODISTATUS"));

					codeDefine.setXmlUrl(StringTools.ifNull(rs.getString("XMLURL")));
                    codeDefine.setClassName(StringTools.ifNull(rs.getString("ClassName")));
					vt.add(codeDefine);
				}
			if(vt.size()>0)
			{
				codeDefines = new CodeDefine[vt.size()];
				codeDefines = (CodeDefine[])vt.toArray(codeDefines);
			}
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}finally
		{
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);
		}
		return codeDefines;

    }

    /**
     * Flag 1 also reads deptCode, so tables without that column can be read with any other flag.
     * Every other text column is passed through StringTools.ifNull.
     */
    protected CodeItem getCodeItemFromResultSet(ResultSet rs,int flag) throws Exception
	{
		CodeItem aCodeItem = new CodeItem();
		aCodeItem.setCode(StringTools.ifNull(rs.getString("code")));
        if(flag==1)
	        aCodeItem.setDeptCode(StringTools.ifNull(rs.getString("deptCode")));
		aCodeItem.setId(rs.getInt("id"));
		aCodeItem.setItemname(StringTools.ifNull(rs.getString("itemName")));
		aCodeItem.setItemType(rs.getInt("itemType"));
		aCodeItem.setPyName(StringTools.ifNull(rs.getString("pyName")));
		return aCodeItem;
	}

    /**
     * Returns every item of tableName whose Id equals the given int, or null when there is none.
     * Failures propagate to the caller.
     */
    public CodeItem[] getCodeItemByTabAndId(String tableName,int Id) throws Exception
    {
    	CodeItem[] items = null;

    	String sql = new StringBuffer("Select * from ").append(tableName).append(" where Id=").append(Id).toString();
    	Statement smt = null;
        ArrayList list = new ArrayList();
		try
		{
			smt = conn.createStatement();
	        ResultSet rs = smt.executeQuery(sql);
	        while(rs.next())
	        {
	        	list.add(getCodeItemFromResultSet(rs,0));
	        }
		}catch(Exception ex)
		{
			throw ex;
		}
		finally
		{
			ConnectionManager.close(smt);
		}
		if(list.size()>0)
		{
			items = new CodeItem[list.size()];
			items = (CodeItem[])list.toArray(items);
		}
    	return items;
    }


    protected CodeDefine getCodeDefineFromResultSet(ResultSet rs) throws Exception
	{
		CodeDefine aCodeDefine = new CodeDefine();
		aCodeDefine.setAlias(StringTools.ifNull(rs.getString("Alias")));
		aCodeDefine.setMainAlias(StringTools.ifNull(rs.getString("MainAlias")));
		aCodeDefine.setCnName(StringTools.ifNull(rs.getString("CnName")));
		aCodeDefine.setId(rs.getInt("Id"));
		// ClassGuid is the only text field read without ifNull.
		aCodeDefine.setClassGuid(rs.getString("ClassGuid"));
		aCodeDefine.setModiStatus(rs.getInt("ModiStatus"));
		aCodeDefine.setXmlUrl(StringTools.ifNull(rs.getString("XmlUrl")));
		return aCodeDefine;
	}

	protected AssInputRegister getAssInputRegisterFromResultSet(ResultSet rs)throws Exception
	{
		AssInputRegister aAssInputRegister = new AssInputRegister();
		aAssInputRegister.setAlias(StringTools.ifNull(rs.getString("alias")));
		aAssInputRegister.setTableName(StringTools.ifNull(rs.getString("tableName")));
		aAssInputRegister.setItemTableName(StringTools.ifNull(rs.getString("itemTableName")));
		aAssInputRegister.setIsDeptRelative(rs.getInt("isDeptRelative"));
		aAssInputRegister.setCnTableName(StringTools.ifNull(rs.getString("cnTableName")));
		return aAssInputRegister;
	}
	/**
	 * The returned insert statement must declare six placeholders, bound as CnName, CodeType,
	 * Alias, MainAlias, XmlUrl and ClassGuid.
	 */
	protected abstract String getAddMainCodeSql(String tableName);

	/**
	 * Returns null only when no row shares both Alias and MainAlias. Otherwise it returns a
	 * message naming the alias, or the exception message on failure, so callers treat any non-null
	 * result as a refusal.
	 */
	public String isExistCode(String tableName,CodeDefine code)
	{
		PreparedStatement ps = null;
		try
		{
			String sql = new StringBuffer("Select * from ").append(tableName).append(" where Alias=? and MainAlias=?").toString();
			ps = conn.prepareStatement(sql);
			ps.setString(1,code.getAlias());
			ps.setString(2,code.getMainAlias());
			ResultSet rs = ps.executeQuery();
			if(rs.next())
			{
				return new StringBuffer("存在相同别名[").append(code.getAlias()).append("]").toString();
			}else
				return null;
		}catch(Exception ex)
		{
			ex.printStackTrace();
			return ex.getMessage();
		}finally
		{
			ConnectionManager.close(ps);
		}
	}
	/**
	 * Errors are printed but not reported back, so the caller cannot tell whether the row was
	 * added.
	 */
	public void addMainCode(String tableName,CodeDefine code)
	{
		PreparedStatement ps = null;
		try
		{
			ps = conn.prepareStatement(getAddMainCodeSql(tableName));
			ps.setString(1,code.getCnName());
			ps.setInt(2,code.getCodeType());
			ps.setString(3,code.getAlias());
			ps.setString(4,code.getMainAlias());
			ps.setString(5,StringTools.ifNull(code.getXmlUrl()));
			ps.setString(6, code.getClassGuid());
			ps.execute();
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}finally
		{
			ConnectionManager.close(ps);
		}

	}
	/**
	 * Returns an empty CodeDefine, never null, when the id is not found or the query fails.
	 * getMainCodeByAlias returns null in the same cases.
	 */
	public CodeDefine getMainCode(String tableName, String id)
	{
		String sql = new StringBuffer("select * from ").append(tableName).append(" where Id=").append(id).toString();
		Statement smt = null;
		ResultSet rs = null;
		CodeDefine cd = new CodeDefine();
		try
		{
			checkKeyword(id);
			smt = conn.createStatement();
			rs = smt.executeQuery(sql);
			if(rs.next())
			{
				cd = getCodeDefineFromResultSet(rs);
			}
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return cd;
	}
	/**
	 * Matches on Alias alone and maps the first row found.
	 */
	public CodeDefine getMainCodeByAlias(String tableName,String alias)
	{
		String sql = new StringBuffer("select * from ").append(tableName).append(" where Alias=?").toString();
		PreparedStatement smt = null;
		ResultSet rs = null;
		CodeDefine cd = null;
		try
		{
			smt = conn.prepareStatement(sql);
			smt.setString(1,alias);
			rs = smt.executeQuery();
			if(rs.next())
			{
				cd = getCodeDefineFromResultSet(rs);
			}
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return cd;
	}
	public void modifyMainCode(String tableName,CodeDefine code)
	{
		PreparedStatement ps = null;
		String sql = new StringBuffer("update ").append(tableName).append(" set CnName=?,ClassGuid=? where Id=?").toString();
		try
		{
			ps = conn.prepareStatement(sql);
			ps.setString(1,code.getCnName());
			// A null or empty guid is stored as SQL NULL. That is the state the "ClassGuid is not
			// null" filter of getCodeDefineIncClassByAlias leaves out.
			if(code.getClassGuid()==null||code.getClassGuid().equals(""))
				ps.setNull(2,Types.CHAR);
			else
				ps.setString(2,code.getClassGuid());
			ps.setInt(3,code.getId());
			ps.execute();
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}finally
		{
			ConnectionManager.close(ps);
		}

	}
	/**
	 * Looks up both tables by the definition's MainAlias and throws when either is missing. It
	 * then deletes the definition row and every item with the same Id in one transaction, rolling
	 * back and rethrowing on failure.
	 */
	public void deleteMainCode(CodeDefine code)throws Exception
	{
		String[] temp=null;
		Statement smt = null;
		String delSql = null;
		String delItemSql=null;

		temp = this.getTablesByMainAlias(code.getMainAlias());
		if(temp==null ||temp.length==0 ||temp[0]==null ||temp[1] ==null)
			throw new Exception("返回代码主表和码表错误");
		delSql = new StringBuffer("delete from ").append(temp[0]).append(" where Id=").append(code.getId()).toString();
		//2.delete code items;
		delItemSql= new StringBuffer("delete from ").append(temp[1]).append(" where Id=").append(code.getId()).toString();
		try
		{
			ConnectionManager.setAutoCommit(conn, false);
			smt = this.conn.createStatement();
			smt.execute(delSql);
			smt.execute(delItemSql);

			ConnectionManager.commit(conn);
			ConnectionManager.setAutoCommit(conn, true);
		}catch(Exception ex)
		{
			ConnectionManager.rollback(conn);
			ConnectionManager.setAutoCommit(conn, true);
			throw ex;
		}
		finally
		{
			ConnectionManager.close(smt);
		}
	}
	/**
	 * For every register row, collects the definitions in its TableName whose MainAlias equals the
	 * register Alias and whose ClassGuid is set.
	 */
	public CodeDefine[] getCodeDefineIncClassByAlias()
	{
		CodeDefine[] codes = null;
		ArrayList list = new ArrayList();
		Statement stmt = null;
		try
		{
			stmt = conn.createStatement();
			String sql0 = "select * from AssisInputRegister_sys";
			// rs0 gets its own Statement, because running the inner query on stmt would close any
			// result set open on that same statement.
			ResultSet rs0 = conn.createStatement().executeQuery(sql0);
			while(rs0.next())
			{
				String sql = new StringBuffer("select * from ").append(rs0.getString("TableName")).
					append(" where MainAlias='").append(rs0.getString("Alias")).append("' and ClassGuid is not null").toString();
				ResultSet rs = stmt.executeQuery(sql);
				while(rs.next())
				{
					list.add(this.getCodeDefineFromResultSet(rs));
				}
			}
			if(list.size()>0)
			{
				codes = new CodeDefine[list.size()];
				codes = (CodeDefine[])list.toArray(codes);
			}
			return codes;
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}finally
		{
			ConnectionManager.close(stmt);
		}
		return codes;
	}
	/**
	 * Rows are ordered by DisplayOrder descending, matching the numbering that sortCodeClass
	 * assigns. Returns null when the alias has no classes.
	 */
	public CodeClassBean[] getCodeClassByAlias(String alias)
	{
		String sql = "Select * from CodeClassDefine_sys where Alias=? order by DisplayOrder desc";
		CodeClassBean[] beans = null;
		ArrayList list = new ArrayList();
		CodeClassBean bean=null;
		try{
			PreparedStatement ps = this.conn.prepareStatement(sql);
			ps.setString(1,alias);
			ResultSet rs = ps.executeQuery();
			while(rs.next())
			{
				bean = new CodeClassBean();
				bean.setGuid(rs.getString("Guid"));
				bean.setAlias(rs.getString("Alias"));
				bean.setClassName(rs.getString("ClassName"));
				bean.setDisplayOrder(rs.getInt("DisplayOrder"));
				list.add(bean);
			}
			if(list.size()>0)
			{
				beans = new CodeClassBean[list.size()];
				beans = (CodeClassBean[])list.toArray(beans);
			}
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return beans;
	}
	/**
	 * Builds a map from Alias to an ArrayList of its classes. Grouping relies on the ORDER BY
	 * Alias keeping equal aliases adjacent. For example, rows A, A, B give {A=[a1, a2], B=[b1]}.
	 * DisplayOrder is not set on these beans.
	 */
	public HashMap getAllCodeClass()
	{
		String currentAlias = null;
		String sql = "Select * from CodeClassDefine_sys order by Alias,DisplayOrder desc";
		CodeClassBean bean = null;
		ArrayList list = null;
		HashMap maps = new HashMap();
		try
		{
			ResultSet rs = this.conn.createStatement().executeQuery(sql);
			while(rs.next())
			{
				bean = new CodeClassBean();
				bean.setGuid(rs.getString("Guid"));
				bean.setAlias(rs.getString("Alias"));
				bean.setClassName(rs.getString("ClassName"));
				if(currentAlias!=null &&currentAlias.equals(bean.getAlias()))
				{
					list = (ArrayList)maps.get(currentAlias);
					list.add(bean);
				}else
				{
					currentAlias = bean.getAlias();
					list = new ArrayList();
					list.add(bean);
					maps.put(currentAlias,list);
				}
			}
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return maps;
	}
	public CodeClassBean getCodeClassByGuid(String guid)
	{
		String sql = "Select * from CodeClassDefine_sys where Guid=?";
		CodeClassBean bean = null;
		try{
			PreparedStatement ps = this.conn.prepareStatement(sql);
			ps.setString(1,guid);
			ResultSet rs = ps.executeQuery();
			if(rs.next())
			{
				bean = new CodeClassBean();
				bean.setGuid(rs.getString("Guid"));
				bean.setAlias(rs.getString("Alias"));
				bean.setClassName(rs.getString("ClassName"));
				bean.setDisplayOrder(rs.getInt("DisplayOrder"));
			}
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return bean;
	}
	public void sortCodeClass(String[] guids)
	{
		try
		{
			PreparedStatement ps = this.conn.prepareStatement("Update CodeClassDefine_sys set DisplayOrder=? where Guid=?");
			for(int i=0;i<guids.length;i++)
			{
				// The first guid gets the highest value. For three guids that is 3, 2 and 1, so
				// reading by DisplayOrder descending returns the array's order. Updates run one by
				// one with no transaction of their own.
				ps.setInt(1,guids.length-i);
				ps.setString(2,guids[i]);
				ps.execute();
			}
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	public void addCodeClass(CodeClassBean codeClass)throws Exception
	{
		PreparedStatement ps = this.conn.prepareStatement("Insert into CodeClassDefine_sys(Guid,Alias,ClassName,DisplayOrder) values(?,?,?,?)");
		// A new GUID is generated only when the bean carries none.
		String guid = codeClass.getGuid()==null?new GUID().toString():codeClass.getGuid();
		ps.setString(1,guid);
		ps.setString(2,codeClass.getAlias());
		ps.setString(3,codeClass.getClassName());
		ps.setInt(4,codeClass.getDisplayOrder());
		ps.execute();
	}
	public void updateCodeClass(CodeClassBean codeClass)throws Exception
	{
		// i tracks the next placeholder. With DisplayOrder 5 the guid binds at 3, and with 0 or
		// less DisplayOrder is left unchanged and the guid binds at 2.
		int i = 1;
		PreparedStatement ps = this.conn.prepareStatement(new StringBuffer("Update CodeClassDefine_sys set ClassName=?").
			append(codeClass.getDisplayOrder()>0?",DisplayOrder=?":"").append(" where Guid=?").toString());
		ps.setString(i++,codeClass.getClassName());
		if(codeClass.getDisplayOrder()>0)
			ps.setInt(i++,codeClass.getDisplayOrder());
		ps.setString(i,codeClass.getGuid());
		ps.execute();
	}
	public void deleteCodeClass(String guid)throws Exception
	{
		PreparedStatement ps = this.conn.prepareStatement("Delete from CodeClassDefine_sys where Guid=?");
		ps.setString(1, guid);
		ps.execute();
	}

	/**
	 * Returns the Url column of the register row with this alias, or null when there is no row or
	 * an error occurs.
	 */
	public String getCodeItemtype(String alias){

		try{
			String sql = "select Url from AssisInputRegister_sys where alias=?";
			PreparedStatement ps = this.conn.prepareStatement(sql);
			ps.setString(1,alias);
			ResultSet rs = ps.executeQuery();
			if(rs.next())
			{
				return rs.getString(1);
			}
		}catch(Exception ex){ex.printStackTrace();}
		return null;

		}
	/**
	 * Returns [TableName, ItemTableName] for the register row, or null when the alias is absent.
	 * Query errors propagate to the caller.
	 */
	public String[] getTablesByMainAlias(String alias)throws Exception
	{
		String sql = "select TableName, ItemTableName from AssisInputRegister_sys where Alias=?";
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String[] temp = null;
		try
		{
			stmt = conn.prepareStatement(sql);
			stmt.setString(1,alias);
			rs = stmt.executeQuery();
			if(rs.next())
			{
				temp = new String[2];
				temp[0] = rs.getString("TableName");
				temp[1] = rs.getString("ItemTableName");
			}
		}catch(Exception ex)
		{
			throw ex;
		}finally
		{
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);
		}
		return temp;
	}
	/**
	 * Updates ItemName, ItemType and PyName for each item, matched by Id and Code. One prepared
	 * statement is reused. An exception stops the loop and propagates, and the loop does not undo
	 * rows already updated.
	 */
	public void updateCodeItems(String tableName,ArrayList items)throws Exception
	{
		PreparedStatement ps=null;
		try{
			ps=this.conn.prepareStatement(new StringBuffer("Update ").append(tableName)
										  .append(" set ItemName=?,ItemType=?,PyName=? where Id=? and Code=?").toString());
			for(int i=0;i<items.size();i++)
			{
				CodeItem item = (CodeItem)items.get(i);
				ps.setString(1,item.getItemName());
				ps.setInt(2,item.getItemType());
				ps.setString(3,item.getPyName());
				ps.setInt(4,item.getId());
				ps.setString(5,item.getCode());
				ps.execute();
			}
		}catch(Exception ex){
			throw ex;
		}finally
		{
			ConnectionManager.close(ps);
		}
	}

	/**
	 * Deletes each item by Id and Code with one reused statement. A failure stops the loop and
	 * propagates without undoing earlier deletes.
	 */
	public void deleteCodeItems(String tableName,ArrayList items)throws Exception
	{
		PreparedStatement ps=null;
		try{
			ps=this.conn.prepareStatement(new StringBuffer("Delete from ").append(tableName)
										  .append(" where Id=? and Code=?").toString());
			for(int i=0;i<items.size();i++)
			{
				CodeItem item = (CodeItem)items.get(i);
				ps.setInt(1,item.getId());
				ps.setString(2,item.getCode());
				ps.execute();
			}
		}catch(Exception ex){
			throw ex;
		}finally
		{
			ConnectionManager.close(ps);
		}
	}
}
