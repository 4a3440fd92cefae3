/*
 * Plain bean for one electronic stamp row, holding guid, name, creator, owner, submit time and the
 * stamp file bytes, with no checks in any setter.
 */
package net.gartania.db.eo;

import java.sql.Timestamp;

/**
 * 电子印章(表ElectronicStamp_sys的一行)
 */
public class ElecStamp {
    /** 印章的guid **/
    private String guid;
    /** 印章名称 **/
    private String stampName;
    /** 创建人 **/
    private String creator;
    /** 印章拥有者 **/
    private String owner;
    /** 提交时间 **/
    private Timestamp submitTime;
    /** 印章图片内容 **/
    private byte[] fileContent;

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getStampName() {
        return stampName;
    }

    public void setStampName(String stampName) {
        this.stampName = stampName;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public Timestamp getSubmitTime() {
        return submitTime;
    }

    /**
     * ElecStampManager overwrites this with the current time on both insert and update, so a value
     * set beforehand is not stored.
     */
    public void setSubmitTime(Timestamp submitTime) {
        this.submitTime = submitTime;
    }

    /**
     * Returns the held array itself; beans filled by searchElecStamp leave it null because that
     * query skips FileContent.
     */
    public byte[] getFileContent() {
        return fileContent;
    }

    public void setFileContent(byte[] fileContent) {
        this.fileContent = fileContent;
    }
}
