/*
 * Stores integer-keyed string options in a table named by the subclass, with a cache in front of
 * it. setOption updates the cache and a pending-write map under one lock and then notifies
 * observers. A loop started by the constructor calls doSave every WAITSAVEMS to write that map as
 * a batch. getOption answers from the cache or queries the table, and the typed helpers convert
 * values to and from strings.
 */
package org.op.tools.db.options;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import org.op.tools.app.IContext;
import org.op.tools.db.DbContextOwner;
import org.op.tools.observers.Delegs;

public abstract class OptionsStore extends DbContextOwner {
	/**
	 * Joins list and array values, so ["a","b"] is stored as "a###b"; an element that itself
	 * contains ### reads back as several elements.
	 */
	private static final String ARRAYSEP = "###";
	public static final String YES = "yes";
	public static final String NO = "no";
	public static final String ASK = "ask";
	private static final int WAITSAVEMS = 100;

	private final HashMap<Integer, List<Delegs.VoidObserver>> observers = new HashMap<Integer, List<Delegs.VoidObserver>>();
	/**
	 * Pending values are also put into valueCache, so getOption sees them before the save loop
	 * writes them.
	 */
	private final HashMap<Integer, String> valueCache = new HashMap<Integer, String>();
	private final HashMap<Integer, String> valuesToWrite = new HashMap<Integer, String>();

	Object lock = new Object();

	private volatile boolean running = true;

	protected OptionsStore(IContext ctx) {
		super(ctx);
		startThread();
	}

	public void addObserver(Integer option, Delegs.VoidObserver obs) {
		if (observers.get(option) == null) {
			observers.put(option, new ArrayList<Delegs.VoidObserver>());
		}
		observers.get(option).add(obs);
	}

	/**
	 * Quotes are doubled for SQL, so it's is written as 'it''s'. The queue is cleared only after
	 * executeBatch succeeds; with no connection, or on an exception, the values stay queued for
	 * the next pass.
	 */
	private void doSave() {
		synchronized (lock) {
			if (valuesToWrite.size() == 0) {
				return;
			}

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
					val = val.replace("'", "''");
					String sql = "INSERT OR REPLACE INTO " + getTableName() + //
							" ( " + getIdColName() + //
							", " + getValColName() + //
							") VALUES (" + //
							option + "," + "'" + val + "'" + //
							")";

					stmt.addBatch(sql);
				}
				stmt.executeBatch();

				valuesToWrite.clear();

			} catch (Exception ex) {
				log(ex);
				return;

			} finally {
				dbt.close(stmt);
			}
		}
	}

	/**
	 * Returns null when the value is unset or not in dd.MM.yyyy form; otherwise returns the parsed
	 * day plus daysToAdd, so 7 gives the day a week later.
	 */
	public Date getDateFromDateString(int option, int daysToAdd) {
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
		String lastUpdate = this.getOption(option);
		try {
			Date d = sdf.parse(lastUpdate);
			GregorianCalendar gc = new GregorianCalendar();
			gc.setTime(d);
			gc.add(Calendar.DAY_OF_YEAR, daysToAdd);
			return gc.getTime();
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Unlike getDateFromDateString, a missing or unparsable value yields the current time, not
	 * null.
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
	 * The table is queried outside the lock, and only a found row is cached; with no row or a
	 * failed query, later calls query the table again.
	 */
	public String getOption(int option) {
		synchronized (lock) {
			if (valueCache.get(option) != null) {
				return valueCache.get(option);
			}
		}
		Connection conn = dbt.getConnection();
		if (conn == null) {
			return null;
		}
		try {
			Statement stmt = conn.createStatement();
			ResultSet rs = null;
			try {
				String sql = "SELECT " + getValColName() //
						+ " FROM " + getTableName() //
						+ " WHERE " + getIdColName() + " = " + option;

				rs = stmt.executeQuery(sql);
				if (rs.next()) {
					String val = rs.getString(1);
					synchronized (lock) {
						valueCache.put(option, val);
					}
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
		synchronized (lock) {
			valueCache.remove(option);
		}
		return null;
	}

	/**
	 * An empty stored string gives a one-element array holding "", because String.split keeps that
	 * single element.
	 */
	public String[] getOptionAsArray(int option) {
		String str = getOption(option);
		if (str != null) {
			return str.split(ARRAYSEP);
		}
		return null;
	}

	public double getOptionAsDouble(int id) {
		return getOptionAsDouble(id, 0);
	}

	public double getOptionAsDouble(int id, double defaultVal) {
		try {
			String val = getOption(id);
			return Double.parseDouble(val);
		} catch (Exception ex) {
			return defaultVal;
		}
	}

	/**
	 * Unset or non-integer text, such as 3.5, yields 0.
	 */
	public int getOptionAsInt(int id) {
		try {
			String val = getOption(id);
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
	 * Only the exact string yes is true; Yes and ask are false.
	 */
	public boolean getOptionBool(int option) {
		String strval = getOption(option);
		if (strval != null && strval.equals(YES)) {
			return true;
		}
		return false;
	}

	protected abstract String getTableName();

	protected abstract String getValColName();

	/**
	 * Holding lock across the read and the write stops another setOption from landing in between,
	 * and the lock is reentrant, so the nested calls do not block. A stored 5 with i of 2 becomes
	 * 7, and an unset option becomes i.
	 */
	public void incrementIntOption(int option, int i) {
		try {
			synchronized (lock) {
				int val = getOptionAsInt(option);
				val = val + i;
				setOption(option, val);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void saveNowAsDefaultDateString(int option) {
		String update = (new SimpleDateFormat("dd.MM.yyyy")).format(new Date());
		setOption(option, update);
	}

	public void saveNowAsLongString(int option) {
		setOption(option, "" + (new Date()).getTime());
	}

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
	 * Null is stored as an empty string, and observers run on the caller's thread while lock is
	 * held.
	 */
	public void setOption(int option, String val) {
		synchronized (lock) {
			if (val == null) {
				val = "";
			}

			// queued here, written to the database by the background thread
			valuesToWrite.put(option, val);
			valueCache.put(option, val);

			triggerObservers(option);
		}
	}

	/**
	 * Appends ### after every element and then strips the last one; an empty array stays ""
	 * because lastIndexOf returns -1.
	 */
	public void setOption(int option, String[] stringarr) {
		String val = "";
		for (String s : stringarr) {
			val += s + ARRAYSEP;
		}
		if (val.lastIndexOf(ARRAYSEP) >= 0) {
			val = val.substring(0, val.lastIndexOf(ARRAYSEP));
		}
		setOption(option, val);
	}

	private void startThread() {
		// a single-thread executor per class, so pending values are saved one batch at a time
		String classname = getClass().getName();
		getContext().getTools().threadPool.getExecutor(classname, 1).execute(new Runnable() {
			@Override
			public void run() {
				while (running) {
					doSave();
					getContext().getTools().threadTools.sleep(WAITSAVEMS);
				}
			}
		});
	}

	protected void triggerObservers(Integer option) {
		List<Delegs.VoidObserver> obslist = observers.get(option);
		if (obslist != null) {
			for (Delegs.VoidObserver vo : obslist) {
				if (vo != null) {
					vo.invoke();
				}
			}
		}
	}

	/**
	 * Polls for up to 400 ms, in 100 ms steps, for the queue to empty. It then drops any unsaved
	 * values, which remain only in valueCache, and ends the save loop.
	 */
	public void waitForFinish() {
		if (running) {
			int maxwait = 400;
			int step = 100;
			int wait = 0;

			while (valuesToWrite.size() > 0 && wait < maxwait) {
				getContext().getTools().threadTools.sleep(step);
				wait += step;
			}

			synchronized (lock) {
				if (valuesToWrite.size() > 0) {
					valuesToWrite.clear();
				}
			}

			running = false;
		}
	}
}
