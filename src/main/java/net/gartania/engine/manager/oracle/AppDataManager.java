/*
 * Supplies Oracle SQL and Blob writing for attachment rows in the inherited storageTable over
 * conn. The insert from getAddAttachmentSql numbers each new row one past the highest SeqId for
 * its Id and tableId. addFileContentToBlob then fills Content only in rows already present,
 * matched by Id, TableId and Url.
 */
package net.gartania.engine.manager.oracle;

import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import net.gartania.engine.eo.Attachment;
import net.sylaria.common.ConnectionManager;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;
import net.sylaria.util.Tools;

public class AppDataManager extends net.gartania.engine.manager.AppDataManager{
	/**
	 * Read once at class load and passed unchanged to Tools.saveOracleBlob.
	 */
	private static int oraConnState=Configuration.getInstance().getDataBaseConnType();
	
	protected String getAddAttachmentSql(){
		// An aggregate select without group by returns one row even when nothing matches, so Nvl
		// turns the null max into 0 and the first attachment gets SeqId 1.
		return new StringBuffer("insert into ").append(storageTable).append("(Id,tableId,SeqId,FileName,Url,ContentType," ).
			append("FSize,Redact,SubmitTime) select ?,?,Nvl(max(SeqId),0)+1,?,?,?,?,?,SysDate from ").
			append(storageTable).append(" where Id=? and tableId=?").toString();
	}
	
	/**
	 * 将附件文件的内容写入存储表的 Content 字段：先置为空 Blob，再通过可更新结果集写入。
	 * */
	protected void addFileContentToBlob(Attachment[] atta, String fileDir)throws Exception{	
		String sql=new StringBuffer("select Content from ").append(storageTable).append(" where Id=? and TableId=? and Url=?").toString();
		PreparedStatement clear=null;
		PreparedStatement smt=null;
		ResultSet rs=null;
		InputStream file=null;
		
		try{
		// Content is reset to Empty_Blob() before the select, so the row holds a Blob to write
		// into rather than NULL.
		clear=conn.prepareStatement(new StringBuffer("update ").append(storageTable).append(" set Content=Empty_Blob() ").
			append("where Id=? and TableId=? and Url=?").toString());
		smt=conn.prepareStatement(sql,ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_UPDATABLE);
		for(int i=0;i<atta.length;i++){
			if(StringTools.isBlankStr(atta[i].getFileName()) || StringTools.isBlankStr(atta[i].getUrl())) continue;		    
			file=getContent(atta[i], fileDir);	
			if(file!=null ){				
				clear.setInt(1, atta[i].getId());
				clear.setInt(2, atta[i].getTableId());
				clear.setString(3, atta[i].getUrl());
				clear.execute();
				smt.setInt(1, atta[i].getId());
				smt.setInt(2, atta[i].getTableId());
				smt.setString(3, atta[i].getUrl());
				rs=smt.executeQuery();			
				if(rs.next()){
					Tools.saveOracleBlob(rs,"Content",file,oraConnState);
				}
				// Each result set is closed before the next attachment runs the select again.
				ConnectionManager.close(rs);
				if(file!=null)file.close();
			}
		}
		}finally{
			if(clear!=null)clear.close();
			if(smt!=null)smt.close();
		}
	}


}
