/*
 * Holder for the fields read from a license file, each kept as a raw string with a plain getter
 * and setter and no parsing or checks here.
 */
package net.sylaria.license;

/**
 * 授权文件(license.chy)内容
 */
public class License {

	private String id;

	private String ip;

	private String expiration;

	private String auditor;

	private String password;

	private String enctype;

	private String userLimit;

	// 证书序号(授权文件中的certificate)
	private String randomNumber;

	private String signature;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getExpiration() {
		return expiration;
	}

	/**
	 * Kept as text; no date format is enforced here.
	 */
	public void setExpiration(String expiration) {
		this.expiration = expiration;
	}

	public String getAuditor() {
		return auditor;
	}

	public void setAuditor(String auditor) {
		this.auditor = auditor;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getEnctype() {
		return enctype;
	}

	public void setEnctype(String enctype) {
		this.enctype = enctype;
	}

	public String getUserLimit() {
		return userLimit;
	}

	public void setUserLimit(String userLimit) {
		this.userLimit = userLimit;
	}

	public String getRandomNumber() {
		return randomNumber;
	}

	/**
	 * To serve as a certificate index, the value must parse to an int from 0 to one less than the
	 * number of bundled certificates, or getCertificate throws.
	 */
	public void setRandomNumber(String randomNumber) {
		this.randomNumber = randomNumber;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}
}
