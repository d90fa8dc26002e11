/*
 * Gives each Operator a resolver, a PgRDB cluster and variant text conversion; operators receive
 * it along with their argument list.
 */
import java.util.List;

import jp.ac.tokushima_u.db.common.PgRDB;
import jp.ac.tokushima_u.db.utlf.UTLFResolver;

abstract class Manager {
	
	abstract UTLFResolver getResolver();

	abstract PgRDB.Cluster<PgRDB> getRDBCluster();
	
	abstract String textToVariant(CharSequence src);
	
	interface Operator {
		
		void operate(Manager mgr, List<String> args) throws Exception;
			
	}
}
