/*
 * Keeps integer-keyed string options in a database table whose table and column names come from
 * subclasses, with an in-memory cache in front and writes deferred to one background thread.
 * setOption puts a value into both valueCache and valuesToWrite under lock and signals waitObj.
 * The save thread, started by the constructor, runs doSave and then waits on waitObj again, so
 * pending values are flushed in one batch. getOption answers from the cache or queries the table,
 * and typed getters and setters convert to and from strings. waitForFinish ends the save loop.
 */
package org.op.tools.db.options;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import org.op.tools.app.IContext;
import org.op.tools.db.DbContextOwner;

public abstract class OptionsStoreWaitNotify extends DbContextOwner {

	/**
	 * Joins array elements into one stored string, so an element that itself contains "###" comes
	 * back split into several.
	 */
	private static final String ARRAYSEP = "###";

	public static final String YES = "yes";

	public static final String NO = "no";

	public static final String ASK = "ask";

	/**
	 * With the 100 ms sleep step in waitForFinish, the limit of four times this value allows four
	 * polls.
	 */
	private static final int WAITSAVEMS = 100;

	/**
	 * Cache option value
	 */
	private final HashMap<Integer, String> valueCache = new HashMap<Integer, String>();

	/**
	 * options map
	 */
	private final HashMap<Integer, String> valuesToWrite = new HashMap<Integer, String>();

	/**
	 * Guards valueCache and valuesToWrite; each map access is made under this lock, except the
	 * size checks in waitForFinish's polling loop.
	 */
	Object lock = new Object();

	/**
	 * Volatile so the save thread sees waitForFinish clearing it.
	 */
	private volatile boolean running = true;

	/**
	 * Monitor the save thread waits on; setOption and doSave pass it to threadTools.notifyAll.
	 */
	Object waitObj = new Object();

	/**
	 * Serializes incrementIntOption callers only; a plain setOption can still land between its
	 * read and its write.
	 */
	private final Object incrementLock = new Object();

	/**
	 * Constructor, starts the background save thread
	 */
	protected OptionsStoreWaitNotify(IContext ctx) {
		super(ctx);
		startThread();
	}

	/**
	 * saves all changed options to the database
	 */
	private void doSave() {
		// Runs on the save thread, and also from the lock held here; a second call finds the map
		// empty and returns at once.
		synchronized (lock) {
			if (valuesToWrite.size() == 0) {
				return;
			}
			// With no connection the values stay pending and are retried on the next signal.
			Connection conn = dbt.getConnection();
			if (conn == null) {
				return;
			}
			Statement stmt = null;
			try {
				stmt = conn.createStatement();
				for (Integer option : valuesToWrite.keySet()) {
					String val = valuesToWrite.get(option);
					if (val == null) {
						continue;
					}
					// Doubles single quotes for the SQL string literal, so a stored it's becomes
					// it''s in the statement.
					val = val.replace("'", "''");
					String sql = "INSERT OR REPLACE INTO " + getTableName()
							+ " ( " + getIdColName() + ", "
							+ getValColName() + ") VALUES (" + option + ",'"
							+ val + "')";
					stmt.addBatch(sql);
				}
				stmt.executeBatch();
				// Cleared only after the batch succeeds; on an exception the values stay pending
				// for the next save.
				valuesToWrite.clear();
			} catch (Exception ex) {
				log(ex);
			} finally {
				dbt.close(stmt);
			}
		}
		getContext().getTools().threadTools.notifyAll(waitObj);
	}

	/**
	 * Reads a value stored as dd.MM.yyyy, as saveNowAsDefaultDateString writes it, and shifts it
	 * by daysToAdd. Calendar add rolls over into later months and years. A missing or unparseable
	 * value gives null.
	 */
	public Date getDateFromDateString(int option, int daysToAdd) {
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
		String lastUpdate = getOption(option);
		try {
			Date d = sdf.parse(lastUpdate);
			GregorianCalendar gc = new GregorianCalendar();
			gc.setTime(d);
			gc.add(GregorianCalendar.DAY_OF_YEAR, daysToAdd);
			return gc.getTime();
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Reads milliseconds since the epoch, as saveNowAsLongString writes them; a missing or
	 * non-numeric value yields the current time, not null.
	 */
	public Date getDateFromLongString(int option) {
		try {
			String val = getOption(option);
			Long l = Long.parseLong(val);
			Date d = new Date(l);
			d.setTime(l);
			return d;
		} catch (Exception ex) {
			return new Date();
		}
	}

	protected abstract String getIdColName();

	/**
	 * Get Option for Option id
	 * 
	 * @param option
	 * @return Options value or null
	 */
	public String getOption(int option) {
		synchronized (lock) {
			// A null column value is cached, but it fails this test, so such an option is queried
			// again on each call.
			if (valueCache.get(option) != null) {
				return valueCache.get(option);
			}
			Connection conn = dbt.getConnection();
			if (conn == null) {
				return null;
			}
			try {
				Statement stmt = conn.createStatement();
				ResultSet rs = null;

				try {
					String sql = "SELECT " + getValColName() + " FROM "
							+ getTableName() + " WHERE " + getIdColName() + " = "
							+ option;
					rs = stmt.executeQuery(sql);
					if (rs.next()) {
						String val = rs.getString(1);
						valueCache.put(option, val);
						return val;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					dbt.close(rs);
					dbt.close(stmt);
				}

			} catch (Exception e) {
			}
			// No row, or a failed query, leaves nothing cached for this id.
			valueCache.remove(option);
			return null;
		}
	}

	public String[] getOptionAsArray(int option) {
		String str = getOption(option);
		if (str != null) {
			// String.split drops trailing empty strings; a stored empty string still gives one
			// empty element.
			return str.split(ARRAYSEP);
		}
		return null;
	}

	/**
	 * Get Option for Option id as double
	 * 
	 * @param id
	 * @return Options value or 0
	 */
	public double getOptionAsDouble(int id) {

		return getOptionAsDouble(id, 0);
	}

	public double getOptionAsDouble(int id, double defaultVal) {
		try {
			String val = getOption(id);
			// A missing option gives null, which makes the parse throw, so defaultVal is returned.
			return Double.parseDouble(val);
		} catch (Exception ex) {
			return defaultVal;
		}
	}

	/**
	 * Get Option for Option id as int
	 * 
	 * @param id
	 * @return Options value or 0
	 */
	public int getOptionAsInt(int id) {

		try {
			String val = getOption(id);
			// Missing or non-numeric values fall through to 0.
			return Integer.parseInt(val);
		} catch (Exception ex) {
			return 0;
		}
	}

	public List<String> getOptionAsList(int option) {
		String[] arr = getOptionAsArray(option);
		List<String> lst = new ArrayList<String>();
		if (arr != null) {
			for (int i = 0; i < arr.length; i++) {
				lst.add(arr[i]);
			}
		}
		return lst;
	}

	/**
	 * Get Option for Option id as boolean
	 * 
	 * @param option
	 * @return true if the value is YES
	 */
	public boolean getOptionBool(int option) {
		String strval = getOption(option);
		// Only the exact string "yes" counts; "no", "ask" and anything else give false.
		if (strval != null && strval.equals(YES)) {
			return true;
		}
		return false;
	}

	protected abstract String getTableName();

	protected abstract String getValColName();

	/**
	 * Direct Read int value, increases it by i and writes it back
	 * 
	 * @param option
	 * @param i
	 */
	public void incrementIntOption(int option, int i) {
		try {
			synchronized (incrementLock) {
				// setOption updates the cache at once, so the next increment reads the new value
				// even before it is saved.
				int val = getOptionAsInt(option);
				val += i;
				setOption(option, val);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * saves the current date as dd.MM.yyyy string
	 * 
	 * @param option
	 */
	public void saveNowAsDefaultDateString(int option) {
		String update = (new SimpleDateFormat("dd.MM.yyyy")).format(new Date());
		setOption(option, update);
	}

	public void saveNowAsLongString(int option) {
		setOption(option, "" + new Date().getTime());
	}

	/**
	 * Set Option for Option id
	 * 
	 * @param option
	 * @param val
	 */

	public void setOption(int option, boolean val) {
		if (val) {
			setOption(option, YES);
		} else {
			setOption(option, NO);
		}
	}

	public void setOption(int option, double val) {
		setOption(option, String.valueOf(val));
	}

	public void setOption(int option, int val) {
		setOption(option, String.valueOf(val));
	}

	public void setOption(int option, List<String> stringlist) {
		String[] stringarr = new String[stringlist.size()];
		stringlist.toArray(stringarr);
		setOption(option, stringarr);
	}

	/**
	 * Set Option for Option id
	 * 
	 * @param option
	 * @param val
	 */

	public void setOption(int option, String val) {

		synchronized (lock) {
			if (val == null) {
				// Null is stored as an empty string, so valuesToWrite never holds null.
				val = "";
			}
			// A second set of the same id before a save overwrites the first, and only the last
			// value is written.
			valuesToWrite.put(option, val);
			valueCache.put(option, val);
		}
		getContext().getTools().threadTools.notifyAll(waitObj);
	}

	public void setOption(int option, String[] stringarr) {
		String val = "";
		for (String s : stringarr) {
			val += s + ARRAYSEP;
		}
		if (val.lastIndexOf(ARRAYSEP) >= 0) {
			// Removes only the trailing separator: {"a","b"} builds "a###b###" and is stored as
			// "a###b"; an empty array stores "".
			val = val.substring(0, val.lastIndexOf(ARRAYSEP));
		}
		setOption(option, val);
	}

	private void startThread() {
		String classname = this.getClass().getName();
		// Single-thread executor keyed by the concrete class name.
		getContext().getTools().threadPool.getExecutor(classname, 1).execute(
				new Runnable() {
					@Override
					public void run() {
						while (running) {
							synchronized (waitObj) {
								doSave();
								try {
									// Checked again before waiting, so a stop that happens while
									// doSave is running does not leave the thread blocked. Any
									// wakeup just triggers another doSave.
									if (running) {
										waitObj.wait();
									}
								} catch (Exception ex) {
								}
							}
						}
					}
				});
	}

	public void waitForFinish() {
		if (running) {
			// Polls every 100 ms for up to 400 ms while values are pending. It then drops whatever
			// is still unsaved, clears running and wakes the save thread so it can leave its loop.
			int maxwait = WAITSAVEMS * 4;
			int step = 100;
			for (int wait = 0; valuesToWrite.size() > 0 && wait < maxwait; wait += step) {
				getContext().getTools().threadTools.sleep(step);
			}
			synchronized (lock) {
				if (valuesToWrite.size() > 0) {
					valuesToWrite.clear();
				}
			}
			running = false;
			getContext().getTools().threadTools.notifyAll(waitObj);
		}
	}
}
