// Stand-in for RMI over SSL: keeps the certificates; this program opens no RMI connection.
package jp.ac.tokushima_u.db.rmi.impl;

import java.io.File;

public class RMSSLClientSocketFactory {
	private static File[] caCerts, crls;
	private static File pkcs12, passFile;

	public static void initialize(File[] caCerts, File pkcs12, File passFile, File[] crls) {
		RMSSLClientSocketFactory.caCerts = caCerts;
		RMSSLClientSocketFactory.pkcs12 = pkcs12;
		RMSSLClientSocketFactory.passFile = passFile;
		RMSSLClientSocketFactory.crls = crls;
	}
}
