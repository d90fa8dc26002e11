// Stand-in for the EDB server's sign-in and transaction groups.
package jp.ac.tokushima_u.edb;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

public class EDB {
	private boolean staff = false;

	public boolean connect() {
		return true;
	}

	// there is no user directory here
	public boolean connect(EdbEID uid, char[] password) {
		return false;
	}

	// signs in where the file opens as a PKCS#12 key store with this password
	public boolean connect(String pkcs12file, char[] password) {
		try(InputStream in = new FileInputStream(pkcs12file)) {
			KeyStore.getInstance("PKCS12").load(in, password);
			staff = true;
		} catch(IOException | GeneralSecurityException ex) {
			System.err.println(ex);
		}
		return staff;
	}

	public boolean isStaff() { return staff; }

	public void egBegin() {}

	public void egEnd() {}

	public void egClose() {}
}
