/*
 * Supplies MySQL SQL for the base code generator: alias lookups, paged code items, and inserts
 * whose ids or codes come from IFNULL(max(...),0)+1. Alias and class identifiers in the definition
 * query are quoted-escaped before being embedded.
 */
package net.zalrovia.manager.mysql;

/**
 * <p>Title: CodeManager</p>
 * <p>Description:代码生成器 </p>
 *
 */
public class CodeManager extends net.zalrovia.manager.CodeManager {

	protected String getSqlOfArr(String[] arr, String str) {
		// Needs at least four elements: source table, item-table label, alias prefix and column
		// list; otherwise null. For example, arr {"T","I","dept","a,b"} matches rows whose
		// 'dept.'+ALIAS equals str.
		if (arr != null && arr.length > 3)
			return "select  concat('" + arr[2] + ".', alias) as AssisAlias ,ID,'" + arr[1] +
					"' as itemtable," + arr[3] + " from " + arr[0] + " where concat('" + arr[2] +
					".' ,  ALIAS)='" + str + "'";
		return null;
	}

	protected String getAddNativeCodeItemSql(String tableName) {
		// The new code is one more than the highest code for the same id and deptcode, or 1 if
		// none exists. Placeholders are id, itemname, deptcode, then id and deptcode again for the
		// filter.
		return "insert into " + tableName +
				" (id,code,itemname,itemtype,pyname,deptcode) select ?,IFNULL(max(code),0)+1,?,null,null,? from " + tableName + " where id=? and deptcode=?";
	}

	protected String getAllCommCodeDefineSql(String tableName,String alias,String classGuid)
	{
	  // Without a class, a left join keeps definitions that have no class. With one, an inner join
	  // keeps only that class's definitions.
	  if(classGuid==null){
	        return "select a.*,c.ClassName,concat(b.alias,'.',a.alias) as bm  from " + tableName + " a left outer join CodeClassDefine_sys c" +
	            " on a.ClassGuid=c.Guid,assisInputRegister_sys b where a.MainAlias='" + escapeSqlLiteral(alias) +
	            "' and a.MainAlias=b.Alias";
	    }
	    else{
	       return  "select a.*,c.ClassName,concat(b.alias,'.',a.alias) as bm  from " + tableName + " a,assisInputRegister_sys b" +
	           ",CodeClassDefine_sys c where a.MainAlias='" + escapeSqlLiteral(alias) +
	           "' " + "and a.MainAlias=b.Alias and a.ClassGuid=c.Guid and c.Guid='"+escapeSqlLiteral(classGuid)+"'";
	    }
	}

	private static String escapeSqlLiteral(String value) {
		if (value == null)
			return null;
		// Doubles backslashes and single quotes. For example, a'b\ becomes a''b\\.
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	  protected String getCodeItemSql(String tableName,String id,int currentPage,int pageSize)
	  {
	      int startPos = 0;
	      // Non-positive page sizes default to 12, and pages below 1 start at offset 0. For
	      // example, page 3 of size 12 starts at offset 24.
	      if (pageSize <= 0) {
	          pageSize = 12;
	      }

	      if (currentPage >= 1) {
	          startPos = (currentPage - 1) * pageSize;
	      }

	      // Clamps a negative offset, which the multiplication above can only produce by int
	      // overflow.
	      if (startPos < 0) {
	          startPos = 0;
	      }
	      return "select * from " + tableName + " where Id=" + id + " order by code" +
	     " limit " + startPos + "," + pageSize;
	  }

	  protected String getAddMainCodeSql(String tableName)
	  {
	    // Id is the table's highest Id plus one, or 1 when empty, followed by six value
	    // placeholders.
	    return  "insert into " + tableName +
	    " (Id, CnName,CodeType,Alias,MainAlias,XmlUrl,ClassGuid) select IFNULL(max(Id),0)+1,?,?,?,?,?,? from " +
	    tableName;
	  }


}
