/*
 * Command-line entry point and Manager implementation. main parses options and may initialize the
 * SSL client socket factory. It builds the repository resolver and connects to EDB with a pkcs12
 * file or the default connection, optionally setting up a media grid. It then runs execute and
 * closes everything before exiting. execute opens a PgRDB cluster when -rdb-url was given, loads
 * the Unicode variant table, and hands the remaining arguments to the chosen command inside an
 * egBegin/egEnd pair.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URI;
import java.net.URL;
import java.rmi.NotBoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jp.ac.tokushima_u.db.common.PgRDB;
import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.logistics.Logistics;
import jp.ac.tokushima_u.db.media.Media;
import jp.ac.tokushima_u.db.media.grid.MediaGrid;
import jp.ac.tokushima_u.db.media.grid.MediaMachine;
import jp.ac.tokushima_u.db.rmi.impl.RMSSLClientSocketFactory;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFId;
import jp.ac.tokushima_u.db.utlf.UTLFResolver;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UPath;
import jp.ac.tokushima_u.db.utlf.content.UString;
import jp.ac.tokushima_u.edb.EDB;
import jp.ac.tokushima_u.edb.EdbEID;
import jp.ac.tokushima_u.edb.EdbFile;

public class UTLFtoEDB extends Manager {
	
	private static final double UTLFtoEDB_VERSION = 1.00D;
	private static EDB edb;
	private static String usage [] = new String[]{
			"Usage: UTLFtoEDB -version"
	};
	
	private static void usage_and_exit(int status) {
		for(String s : usage) System.err.println(s);
		System.exit(status);
	}
	
	private static boolean edb_connect() {
		edb = new EDB();
		if(!edb.connect()) {
			System.err.println("Cannot connect to EDB");
			return false;
		}
		return true;
	}
	
	private static boolean edb_connect(EdbEID uid, char[] pas) {
		edb = new EDB();
		if(!edb.connect(uid, pas)) {
			System.err.println("Cannot connect to EDB");
			return false;
		}
		return true;
	}
	
	private static boolean edb_connect(String pkcs12file, char[] pas) {
		edb = new EDB();
		if(!edb.connect(pkcs12file, pas)) {
			System.err.println("Cannot connect to EDB");
			return false;
		}
		return true;
	}
	
	private final static String REGISTRANT = "S000001";
	private final static String 
		EDB_SysID = "EDB.db.tokushima-u.ac.jp";
	static private final URI
		CREATOR = URI.create(new EdbEID(10729).createLogisticsId().toString()),
		PUBLISHER = URI.create(new UTLFId("PROGRAM=UTLFtoEDB", EDB_SysID).toString());
	private static EdbEID userEID = EdbEID.NULL;
	
	private static String pkcs12file = null;
	private static String pkcs12passFile = null;
		
	private static File storeDir = new File(".");
	
	private static boolean doRegister = false;
	
	private static MediaGrid<MediaMachine> mediaGrid;
	/**
	 * Builds a grid for the named machine set from a remote configuration. An empty grid is
	 * treated as none, and only a non-empty one is installed with Media.setMediaGrid. Errors are
	 * printed and leave mediaGrid unchanged.
	 */
	private static void setupMediaGrid(String name) {
		try {
			mediaGrid = 
				Media.createMediaGrid(
						Media.getRemoteMachineGrid(
								new URL("http://cms.example/dist/EDB/Java/lib/rmi/config/servers.utlf"),
								name)
						);
			if(mediaGrid != null) {
				if(mediaGrid.size() == 0) mediaGrid = null;
			}
			if(mediaGrid != null) Media.setMediaGrid(mediaGrid);
		} catch(UTLFException | IOException | NotBoundException ex) {
			System.err.println(ex);
		}
	}
	
	private static UTLFResolver resolver;
	
	@Override
	public UTLFResolver getResolver() {
		return resolver;
	}
	
	private static String rdbURL = null;
	private static final int RdbConnections = 8;
	
	public static void main(String[] args) throws Exception {
		System.setOut(new PrintStream(System.out, true, "UTF-8"));
		System.setErr(new PrintStream(System.err, true, "UTF-8"));
		if(args.length >= 1 && args[0].equals("-version")) {
			System.out.println(Double.toString(UTLFtoEDB_VERSION));
			System.exit(0);
		}
		
		String cmd = "";
		String gridName = null;
		
		boolean rmiSSL = false;
		Set<File> pkiCACerts = new HashSet<File>();
		Set<File> pkiCRLURLs = new HashSet<File>();
		
		ArrayList<String> rargs = new ArrayList<String>();
		for(int i = 0; i < args.length; i++) {
			switch(args[i]) {
			case "-pki-ca-crt":
				if (i + 1 < args.length) {
					pkiCACerts.add(new File(args[++i]));
				}
				break;

			case "-pki-crl-url":
				if (i + 1 < args.length) {
					pkiCRLURLs.add(new File(args[++i]));
				}
				break;

			case "-rmi-ssl":
				rmiSSL = true;
				break;

			case "-pkcs12":
				if(i + 1 < args.length) { i++; pkcs12file = args[i]; }
				break;
			case "-pass":
				if(i + 1 < args.length) { i++; pkcs12passFile = args[i]; }
				break;
			case "-grid":
				if(i + 1 < args.length) { i++; gridName = args[i]; }
				break;
			case "-rdb-url":
				if(i + 1 < args.length) { i++; rdbURL = args[i]; }
				break;
			default:
				// An argument starting with "--" loses one dash and is passed to the operator, so
				// "--renew-table" reaches Student as "-renew-table". The first plain argument is
				// the command, and later plain ones are passed on in order.
				if(args[i].startsWith("-")) {
					if(args[i].startsWith("--")) {
						rargs.add(args[i].substring(1));
					} else {
						System.err.println("Unknown option : " + args[i]);
					}
				} else if(!TextUtility.textIsValid(cmd)) {
					cmd = args[i];
				} else {
					rargs.add(args[i]);
				}
			}
		}
		
        // The SSL socket factory is initialized only when CA certificates, CRL entries, a pkcs12
        // file and a password file were all given.
        if((pkiCACerts.size() > 0)
        		&& TextUtility.textIsValid(pkcs12file)
        		&& TextUtility.textIsValid(pkcs12passFile)
        		&& (pkiCRLURLs.size() > 0)) {
            RMSSLClientSocketFactory.initialize(
        			pkiCACerts.toArray(new File[0]),
        			new File(pkcs12file),
        			new File(pkcs12passFile),
        			pkiCRLURLs.toArray(new File[0])
        			);
        }
		
		resolver = Logistics.setupDefaultResolver(Logistics.createRepositoryClient(true, false));
		
		if(TextUtility.textIsValid(pkcs12file)) {
			String s = null;
			// -pass names a file holding the pkcs12 password on its first line
			if(TextUtility.textIsValid(pkcs12passFile)) {
				BufferedReader sin = new BufferedReader(new InputStreamReader(EdbFile.openForRead(new File(pkcs12passFile))));
				s = sin.readLine();
				sin.close();
			}
			// Falls back to a prompt on standard input when no password file was given or the file
			// has no first line.
			if(s == null) {
				BufferedReader sin = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
				System.err.print("pkcs12 decryption password: ");
				s = sin.readLine();
			}

			if(!edb_connect(pkcs12file, s.toCharArray())) usage_and_exit(1);
			// Even after a successful connection, a non-staff identity ends the program with
			// status 1.
			if(!edb.isStaff()) usage_and_exit(1);
		} else if(!edb_connect()) {
			usage_and_exit(1);
		}
		
		if(TextUtility.textIsValid(gridName)) setupMediaGrid(gridName);
		
		new UTLFtoEDB().execute(cmd, rargs);
		
		edb.egClose();
		
		if(mediaGrid != null) mediaGrid.vacuum();
		
		System.exit(0);
	}
	
	UTLFtoEDB() {
	}
	
	void execute(String cmd, ArrayList<String> rargs) throws Exception {
		// Without -rdb-url no cluster is opened, and getRDBCluster returns null to the operator.
		if(TextUtility.textIsValid(rdbURL)) this.openRDBCluster(rdbURL, 60000L);
		
		edb.egBegin();
		// The variant table is loaded before any operator runs so textToVariant can use it. A load
		// failure is only printed here.
		initializeTextVariant();
		System.err.print(cmd + ":");
		switch(cmd) {
		
		case "student":
			new Student(edb).operate(this, rargs);
			break;
			
		default:
			System.err.println("Unknown command: " + cmd);
			break;
		}
		edb.egEnd();
		
		this.closeRDBCluster();
	}

	private PgRDB.Cluster<PgRDB> rdbCluster = null;
	
	/**
	 * Fills the cluster with RdbConnections separate PgRDB connections to the same URL before
	 * starting it, and passes ttp to the cluster unchanged. A null URL is reported and yields
	 * null.
	 */
	public PgRDB.Cluster<PgRDB> openRDBCluster(String rdbURL, long ttp) {
		if(rdbURL == null) {
			System.err.println("openRDBCluster: rdbURL is not defined!");
			return null;
		}
		rdbCluster = new PgRDB.Cluster<PgRDB>(ttp);
		for(int i = 0; i < RdbConnections; i++) {
			rdbCluster.add(new PgRDB(rdbURL));
		}
		rdbCluster.start();
		return rdbCluster;
	}
	
	public void closeRDBCluster() {
		if(rdbCluster != null) rdbCluster.terminate();
		rdbCluster = null;
	}
	
	@Override
	public PgRDB.Cluster<PgRDB> getRDBCluster() {
		return rdbCluster;
	}

	private static String unicodeVariant_URL = System.getProperty("unicodeVariant_URL", "http://cms.example/dist/Unicode/variant.utlf");
	/**
	 * Maps each variant code point to the canonical code point listed under the same Code entry.
	 */
	private static Map<Integer,Integer> variantMap = null;
	private static boolean variantInitialized = false;

	/**
	 * Parses "U+" followed by hex digits, so "U+4E00" gives 19968. Empty text, a missing prefix or
	 * bad digits give 0, which callers treat as "skip", so U+0000 can never be mapped.
	 */
	private static int UCodeToInt(String code) {
		if(!TextUtility.textIsValid(code)) return 0;
		if(!code.startsWith("U+")) return 0;
		try {
			return Integer.parseInt(code.substring(2), 16);
		} catch(NumberFormatException ex) {
			System.err.println(ex);
		}
		return 0;
	}

	/**
	 * Once a load succeeds, later calls return at once. A failure leaves variantInitialized false,
	 * so the next call discards the partial map and tries again. If one variant is listed under
	 * two Codes, the later entry wins.
	 */
	public static boolean initializeTextVariant() {
		if(variantInitialized) return true;
		variantMap = new HashMap<Integer, Integer>();
		try {
			UTLF u = new UTLF(new URL(unicodeVariant_URL));
			for(UDict dict : u.getObjectList(UDict.class)) {
				int code = UCodeToInt(dict.getText("Code", ""));
				if(code == 0) continue;
				for(UString uov : dict.getNodeObjectList(UString.class, new UPath("Variant"))) {
					int variant = UCodeToInt(uov.asString().getText());
					if(variant == 0) continue;
					variantMap.put(variant, code);
				}
			}
			variantInitialized = true;
		} catch(UTLFException ex) {
			System.err.println(ex);
		} catch (IOException ex) {
			System.err.println(ex);
		}
		return variantInitialized;
	}

	@Override
	public String textToVariant(CharSequence src) {
		// Returns an empty string whenever the variant table cannot be loaded.
		if(!initializeTextVariant()) return "";
		StringBuilder sb = new StringBuilder();
		// Character.toChars throws IllegalArgumentException for an invalid code point. The loop
		// then stops, and the text converted so far is returned.
		try {
			// Walks the text by code point: a high surrogate is combined with the next char before
			// the lookup, and the result is re-encoded with Character.toChars. If the table mapped
			// 0x41 to 0x61, "A" would become "a".
			int length = src.length();
			int idx = 0;
			while(idx < length) {
				char c = src.charAt(idx++);
				int code = c;
				if(Character.isHighSurrogate(c) && idx < length) code = Character.toCodePoint(c, src.charAt(idx++));
				Integer variant = variantMap.get(code);
				if(variant != null) code = variant;
				// skip combining kana voiced / semi-voiced sound marks
				if(code == 12441 || code == 12442) continue;
				for(char v : Character.toChars(code)) {
					sb.append(v);
				}
			}
		} catch(IllegalArgumentException ex) {
			System.err.println(ex);
		}
		return sb.toString();
	}
	

}
