// Replacement for the university's PgRDB: PostgreSQL through the JDBC driver.
package jp.ac.tokushima_u.db.common;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class PgRDB {

	public static class Table {
		final String name;
		public Table(String name) { this.name = name; }
	}

	public static class Column {
		final Table table;
		final String name, sqlType;
		public Column(Table table, String name) { this(table, name, "text"); }
		public Column(Table table, String name, String sqlType) {
			this.table = table;
			this.name = name;
			this.sqlType = sqlType;
		}
		public Value eq(Object value) { return new Value(this, value); }
		public Value createValue(String value) { return new Value(this, value); }
		public Value createValue(int value) { return new Value(this, value); }
	}

	public static class Value {
		final Column column;
		final Object value;
		Value(Column column, Object value) {
			this.column = column;
			this.value = value;
		}
	}

	public static class Where {
		final Value cond;
		public Where(Value cond) { this.cond = cond; }
	}

	public static class Fields {
		final Column[] columns;
		public Fields(Column... columns) { this.columns = columns; }
	}

	public static class From {
		final Table table;
		public From(Table table) { this.table = table; }
	}

	interface Job<T> {
		T run(Connection conn) throws SQLException;
	}

	private final String url;
	private Connection conn = null;

	public PgRDB(String url) {
		this.url = url;
	}

	synchronized <T> T run(Job<T> job) throws SQLException {
		if(conn == null) conn = DriverManager.getConnection(url);
		return job.run(conn);
	}

	synchronized void close() {
		try {
			if(conn != null) conn.close();
		} catch(SQLException ex) {
			System.err.println(ex);
		}
		conn = null;
	}

	private static PreparedStatement prepare(Connection conn, String sql, Object... params) throws SQLException {
		PreparedStatement ps = conn.prepareStatement(sql);
		for(int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
		return ps;
	}

	private int update(String sql, Object... params) throws SQLException {
		return run(conn -> {
			try(PreparedStatement ps = prepare(conn, sql, params)) {
				return ps.executeUpdate();
			}
		});
	}

	@SuppressWarnings("unchecked")
	private <T> List<T> query(String sql, Object... params) throws SQLException {
		return run(conn -> {
			List<T> list = new ArrayList<>();
			try(PreparedStatement ps = prepare(conn, sql, params); ResultSet rs = ps.executeQuery()) {
				while(rs.next()) list.add((T)rs.getObject(1));
			}
			return list;
		});
	}

	public boolean exists(Table table) throws SQLException {
		return this.<Boolean>query("SELECT to_regclass(?) IS NOT NULL", table.name).get(0);
	}

	public void dropTable(Table table) throws SQLException {
		update("DROP TABLE IF EXISTS " + table.name);
	}

	public void createTable(Table table, Column... columns) throws SQLException {
		List<String> defs = new ArrayList<>();
		for(Column c : columns) defs.add(c.name + " " + c.sqlType);
		update("CREATE TABLE " + table.name + " (" + String.join(", ", defs) + ")");
	}

	public void createIndex(Table table, Column column, boolean unique) throws SQLException {
		update("CREATE " + (unique ? "UNIQUE " : "") + "INDEX ON " + table.name + " (" + column.name + ")");
	}

	public void deleteAndInsert(Table table, Where where, Value... values) throws SQLException {
		List<String> names = new ArrayList<>(), marks = new ArrayList<>();
		List<Object> params = new ArrayList<>();
		for(Value v : values) {
			if(v == null) continue;
			names.add(v.column.name);
			marks.add("?");
			params.add(v.value);
		}
		run(conn -> {
			conn.setAutoCommit(false);
			try {
				delete(conn, table, where);
				try(PreparedStatement ps = prepare(conn, "INSERT INTO " + table.name + " (" + String.join(", ", names)
						+ ") VALUES (" + String.join(", ", marks) + ")", params.toArray())) {
					ps.executeUpdate();
				}
				conn.commit();
			} catch(SQLException ex) {
				conn.rollback();
				throw ex;
			} finally {
				conn.setAutoCommit(true);
			}
			return null;
		});
	}

	public <T> List<T> select1(Fields fields, From from) throws SQLException {
		List<String> names = new ArrayList<>();
		for(Column c : fields.columns) names.add(c.name);
		return query("SELECT " + String.join(", ", names) + " FROM " + from.table.name);
	}

	private static void delete(Connection conn, Table table, Where where) throws SQLException {
		try(PreparedStatement ps = prepare(conn, "DELETE FROM " + table.name + " WHERE " + where.cond.column.name + " = ?", where.cond.value)) {
			ps.executeUpdate();
		}
	}

	public void deleteFrom(Table table, Where where) throws SQLException {
		run(conn -> {
			delete(conn, table, where);
			return null;
		});
	}

	public long count(Table table) throws SQLException {
		return this.<Long>query("SELECT count(*) FROM " + table.name).get(0);
	}

	// runs each call on a free member, waiting at most ttp milliseconds for one
	public static class Cluster<R extends PgRDB> extends PgRDB {
		private final long ttp;
		private final List<R> members = new ArrayList<>();
		private final LinkedBlockingQueue<R> free = new LinkedBlockingQueue<>();

		public Cluster(long ttp) {
			super(null);
			this.ttp = ttp;
		}

		public void add(R rdb) { members.add(rdb); }

		public void start() { free.addAll(members); }

		public void terminate() {
			free.clear();
			for(R rdb : members) rdb.close();
		}

		@Override
		<T> T run(Job<T> job) throws SQLException {
			R rdb;
			try {
				rdb = free.poll(ttp, TimeUnit.MILLISECONDS);
			} catch(InterruptedException ex) {
				throw new SQLException(ex);
			}
			if(rdb == null) throw new SQLException("No free connection in " + ttp + " ms");
			try {
				return rdb.run(job);
			} finally {
				free.add(rdb);
			}
		}
	}
}
