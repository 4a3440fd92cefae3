/*
 * Produces the MD5 hex digest of a string through MD5. It also reads the X.509 certificates
 * bundled next to this class and returns the public key of one of them as Base64 text.
 */
package net.sylaria.license;

import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Base64;

import net.sylaria.util.MD5;

/**
 * 授权签名：签名 = MD5(授权内容 + 证书)，证书按授权文件中的序号从授权证书库中选取。
 * 授权证书库为与本类同目录的资源license.cer(X.509证书，可含多个)，由授权方随产品提供；
 * 证书库不存在、序号无效时抛出异常，授权检查因此不能通过。
 */
public class GenerateSignature {

	private static final String CERTIFICATE_STORE = "license.cer";

	/**
	 * 生成签名(32位大写十六进制MD5)
	 */
	public static String generateSignature(String content) {
		return new MD5().getMD5ofStr(content);
	}

	/**
	 * 取指定序号的证书(其公钥的base64编码)
	 * @param index 证书序号，从0开始
	 */
	public static String getCertificate(int index) throws Exception {
		// The resource is resolved relative to this class's package, and a missing resource
		// throws.
		InputStream in = GenerateSignature.class.getResourceAsStream(CERTIFICATE_STORE);
		if (in == null) {
			throw new Exception("授权证书库" + CERTIFICATE_STORE + "不存在");
		}
		ArrayList certificates = null;
		try {
			certificates = new ArrayList(CertificateFactory.getInstance("X.509").generateCertificates(in));
		} finally {
			in.close();
		}
		if (index < 0 || index >= certificates.size()) {
			throw new Exception("无效的授权证书序号" + index);
		}
		Certificate certificate = (Certificate) certificates.get(index);
		// Returns the key's encoded bytes, not the whole certificate.
		return Base64.getEncoder().encodeToString(certificate.getPublicKey().getEncoded());
	}
}
