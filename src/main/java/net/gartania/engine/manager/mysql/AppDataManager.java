/*
 * Supplies MySQL SQL and Blob writing for attachment rows in the inherited storageTable over conn.
 * addFileContentToBlob updates Content only in rows already present, matched by Id, TableId and
 * Url, and skips attachments whose FileName or Url is blank.
 */
package net.gartania.engine.manager.mysql;

import java.io.InputStream;
import java.sql.PreparedStatement;

import net.gartania.engine.eo.Attachment;
import net.sylaria.util.StringTools;

public class AppDataManager extends net.gartania.engine.manager.AppDataManager{
	
	
	protected String getAddAttachmentSql(){
		// An aggregate select without group by returns one row even when nothing matches, so
		// IfNull turns the null max into 0 and the first attachment of an Id and tableId gets
		// SeqId 1. The statement has nine placeholders.
		return new StringBuffer("insert into ").append(storageTable).append("(Id,tableId,SeqId,FileName,Url,ContentType," ).append("FSize,Redact,SubmitTime) select ?,?,IfNull(max(SeqId),0)+1,?,?,?,?,?,SysDate() from ").
			append(storageTable).append(" where Id=? and tableId=?").toString();
	}
	
	/**
	 * 将附件文件的内容写入存储表的 Content 字段。
	 * */
	protected void addFileContentToBlob(Attachment[] atta, String fileDir)throws Exception {
		String sql=new StringBuffer("update ").append(storageTable).append(" set Content=? where Id=? and TableId=? and Url=?").toString();
		PreparedStatement ps=null;
		InputStream file=null;
		try{
		ps=conn.prepareStatement(sql);
		for(int i=0;i<atta.length;i++){
			if(StringTools.isBlankStr(atta[i].getFileName())||StringTools.isBlankStr(atta[i].getUrl())) continue;
			file=getContent(atta[i], fileDir);
			if(file!=null){
				ps.setBinaryStream(1, file,file.available());
				ps.setInt(2, atta[i].getId());
				ps.setInt(3, atta[i].getTableId());
				ps.setString(4, atta[i].getUrl());
				ps.execute();
				if(file!=null)file.close();
			}
		}	
		}finally{
			if(ps!=null)ps.close();
		}
	}


}
