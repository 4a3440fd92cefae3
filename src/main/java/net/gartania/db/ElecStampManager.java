/*
 * Writes and pages rows of the ElectronicStamp_sys table through the inherited conn connection,
 * mapping each row to an ElecStamp bean. addElecStamp fills in a fresh guid and the current time
 * on the bean before inserting. updateElecStamp refreshes the time and matches the row on guid.
 * searchElecStamp runs a count query and then a limited page query, both with the same optional
 * owner filter. Statements and result sets are closed in finally blocks, while the connection
 * itself is left open.
 */
package net.gartania.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

import net.gartania.db.eo.ElecStamp;
import net.sylaria.common.A_DbManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.PageObjectBean;
import net.sylaria.util.GUID;
import net.sylaria.util.StringTools;

/**
 * 电子印章(表ElectronicStamp_sys)的新增、修改和分页查询
 */
public class ElecStampManager extends A_DbManager {

    /**
     * Returns a new manager on every call, so callers share no state through this method.
     */
    public static ElecStampManager getInstance() {
        return new ElecStampManager();
    }

    /**
     * 新增电子印章，生成新的guid，提交时间为当前时间
     * @param es ElecStamp
     * @throws Exception
     */
    public void addElecStamp(ElecStamp es) throws Exception {
        PreparedStatement ps = null;
        // Status is fixed to 1 in the SQL text, so it is never taken from the bean.
        String sql = "Insert into ElectronicStamp_sys(Guid,StampName,Creator,Owner,SubmitTime,FileContent,Status) values(?,?,?,?,?,?,1)";
        // The guid and submit time are written back into the caller's bean, so after the call the
        // bean holds the values stored in the row.
        es.setGuid(new GUID().toString());
        es.setSubmitTime(new Timestamp(System.currentTimeMillis()));
        int i = 1;
        try {
            ps = conn.prepareStatement(sql);
            ps.setString(i++, es.getGuid());
            ps.setString(i++, es.getStampName());
            ps.setString(i++, es.getCreator());
            ps.setString(i++, es.getOwner());
            ps.setTimestamp(i++, es.getSubmitTime());
            ps.setBytes(i++, es.getFileContent());
            ps.execute();
        } finally {
            ConnectionManager.close(ps);
        }
    }

    /**
     * 修改电子印章的名称、拥有者和印章文件，提交时间为当前时间
     * @param es ElecStamp
     * @throws Exception
     */
    public void updateElecStamp(ElecStamp es) throws Exception {
        PreparedStatement ps = null;
        // Creator and Status are not in the SET list, so they keep their values from the insert. A
        // guid that matches no row updates nothing and raises no error.
        String sql = "Update ElectronicStamp_sys set StampName=?,Owner=?,SubmitTime=?,FileContent=? where Guid=?";
        es.setSubmitTime(new Timestamp(System.currentTimeMillis()));
        int i = 1;
        try {
            ps = conn.prepareStatement(sql);
            ps.setString(i++, es.getStampName());
            ps.setString(i++, es.getOwner());
            ps.setTimestamp(i++, es.getSubmitTime());
            ps.setBytes(i++, es.getFileContent());
            ps.setString(i++, es.getGuid());
            ps.execute();
        } finally {
            ConnectionManager.close(ps);
        }
    }

    /**
     * 分页查询电子印章(不含印章文件内容)
     * @param owner 印章拥有者，为空时查询所有印章
     * @param pageNum 第几页
     * @param pageSize 每页的记录数量
     * @return PageObjectBean，列表对象为ElecStamp[]
     * @throws Exception
     */
    public PageObjectBean searchElecStamp(String owner, int pageNum, int pageSize) throws Exception {
        PageObjectBean pob = new PageObjectBean();
        ArrayList list = new ArrayList();
        PreparedStatement smt = null;
        ResultSet rs = null;
        int startPos = 0;

        // A non-positive page size falls back to 12 rows, and a page number below 1 keeps startPos
        // at 0, yet the raw pageNum is still stored as the current page. Example: pageNum 3 and
        // pageSize 10 give startPos 20 and "limit 20,10".
        if (pageSize <= 0) {
            pageSize = 12;
        }
        if (pageNum >= 1) {
            startPos = (pageNum - 1) * pageSize;
        }
        pob.setCurrentPage(pageNum);
        pob.setPageSize(pageSize);
        // Both queries use the same condition, so the single placeholder is bound to owner at
        // index 1 only when owner is not blank.
        boolean isByOwner = !StringTools.isBlankStr(owner);
        String condition = isByOwner ? " where Owner=?" : "";
        try {
            smt = conn.prepareStatement("Select count(*) from ElectronicStamp_sys" + condition);
            if (isByOwner) {
                smt.setString(1, owner);
            }
            rs = smt.executeQuery();
            if (rs.next()) {
                pob.setTotalRecordCount(rs.getInt(1));
            }
            // The count statement is closed here because smt and rs are reassigned next; the
            // finally block then closes whichever pair is current.
            ConnectionManager.close(rs);
            ConnectionManager.close(smt);
            // FileContent is not selected, so the returned beans have null file content, and the
            // newest submissions come first.
            smt = conn.prepareStatement(new StringBuffer(
                    "Select Guid,StampName,Creator,Owner,SubmitTime from ElectronicStamp_sys")
                    .append(condition).append(" order by SubmitTime desc limit ")
                    .append(startPos).append(",").append(pageSize).toString());
            if (isByOwner) {
                smt.setString(1, owner);
            }
            rs = smt.executeQuery();
            while (rs.next()) {
                ElecStamp es = new ElecStamp();
                es.setGuid(rs.getString("Guid"));
                es.setStampName(rs.getString("StampName"));
                es.setCreator(rs.getString("Creator"));
                es.setOwner(rs.getString("Owner"));
                es.setSubmitTime(rs.getTimestamp("SubmitTime"));
                list.add(es);
            }
        } finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(smt);
        }
        // An empty page yields an empty ElecStamp array rather than null.
        pob.setListObject(list.toArray(new ElecStamp[list.size()]));
        return pob;
    }
}
