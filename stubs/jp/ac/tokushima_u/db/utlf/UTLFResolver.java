// Replacement for the university's UTLFResolver.
package jp.ac.tokushima_u.db.utlf;

import java.io.IOException;

public interface UTLFResolver {
	UTLF resolve(UTLFId id) throws UTLFException, IOException;
}
