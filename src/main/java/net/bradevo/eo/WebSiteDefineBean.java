/*
 * Holds a site's publishing setup as a serializable JavaBean. It covers the FTP target details
 * (name, address, type, path, user, password), the issue flags as ints, hour and minute gaps, and
 * the home page template, file name and image path. Getters return fields directly and setters
 * assign them with no cross-field checks, so any combination of values can be stored.
 */
package net.bradevo.eo;

import java.io.Serializable;

public class WebSiteDefineBean implements Serializable{
    private int id = 0;

    private int timeIssue = 0;

    private int autoIssue = 0;

    private String ftpName = "";

    private String ftpAddress = "";

    private String ftpType = "";

    private String ftpPath = "";

    private String ftpUser = "";

    private String ftpPWD = "";

    private int houreGap = 0;
    
    private int minuteGap = 0 ;
    
    private String HomePageTemplate = "";
    
    private String HomePageFileName = "" ;
    
    private String HomePageImagePath = "" ;
    
    
    public int getAutoIssue() {
        return autoIssue;
    }

    public String getFtpAddress() {
        return ftpAddress;
    }

    public String getFtpName() {
        return ftpName;
    }

    public String getFtpPath() {
        return ftpPath;
    }
    public String getFtpPWD() {
        return ftpPWD;
    }
    public String getFtpType() {
        return ftpType;
    }
    public String getFtpUser() {
        return ftpUser;
    }
    public int getId() {
        return id;
    }
    public int getTimeIssue() {
        return timeIssue;
    }
    
    public int getHoureGap() {
        return houreGap;
    }
    public int getMinuteGap() {
		return minuteGap;
	}

	public void setAutoIssue(int autoIssue) {
        this.autoIssue = autoIssue;
    }
    public void setFtpAddress(String ftpAddress) {
        // The address, path, password, type and user setters turn null into an empty string, so
        // their getters never return null.
        this.ftpAddress = (ftpAddress==null)?"":ftpAddress;
    }
    public void setFtpName(String ftpName) {
        // Unlike the other FTP setters this one stores null as given, so getFtpName can return
        // null even though the field starts empty.
        this.ftpName = ftpName;
    }
    public void setFtpPath(String ftpPath) {
        this.ftpPath = (ftpPath==null)?"":ftpPath;
    }
    public void setFtpPWD(String ftpPWD) {
        this.ftpPWD = (ftpPWD==null)?"":ftpPWD;
    }
    public void setFtpType(String ftpType) {
        this.ftpType = (ftpType== null)?"":ftpType;
    }
    public void setFtpUser(String ftpUser) {
        this.ftpUser = (ftpUser==null)?"":ftpUser;
    }
    public void setId(int id) {
        this.id = id;
    }
    public void setTimeIssue(int timeIssue) {
        this.timeIssue = timeIssue;
    }
    public void setHoureGap(int houreGap) {
        // Both branches yield the argument, so any gap, including a negative one, is stored
        // unchanged; the same holds for setMinuteGap.
        this.houreGap = (houreGap == 0)?0:houreGap;
    }
    public void setMinuteGap(int minuteGap) {
		this.minuteGap = (minuteGap == 0)?0:minuteGap;
	}
	public String getHomePageFileName() {
		return HomePageFileName;
	}
	public String getHomePageImagePath() {
		return HomePageImagePath;
	}
	public String getHomePageTemplate() {
		return HomePageTemplate;
	}
	public void setHomePageFileName(String homePageFileName) {
		// The home page setters store null unchanged, so these three getters may return null after
		// a set.
		HomePageFileName = homePageFileName;
	}
	public void setHomePageImagePath(String homePageImagePath) {
		HomePageImagePath = homePageImagePath;
	}
	public void setHomePageTemplate(String homePageTemplate) {
		HomePageTemplate = homePageTemplate;
	}
    
    
}
