/*
 * Fills a column-based data set from a source DataSet once and tracks its lifecycle in a state
 * that moves from New through WaitingForResults and FetchingResults to Complete, Canceled, Error
 * or Expired, telling registered listeners of each change. fetchData copies the column metadata
 * and then copies rows up to the max row count. cancel, called from another thread, changes the
 * state so that the row loop stops. The usage counters and timings are kept for callers to read.
 */
package com.brirenex.commons.datarator;

import com.brirenex.commons.dataset.DataSet;
import com.brirenex.commons.dataset.DataSetException;
import com.brirenex.commons.dataset.DataSetIterator;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The rows of one data set, held column by column in the Ehcache based cache. fetchData reads the
 * source once; later calls wait for that read and then return, so every user of the entry shares
 * the one copy.
 */
public class EhCachedData extends ColumnDataSetImpl implements CachedData {
	private static final long serialVersionUID = 1L;
	private static final Log log = LogFactory.getLog(EhCachedData.class);

	private transient DataSet base;
	/**
	 * Volatile because cancel does not take the lock, yet it must see the iterator that the
	 * fetching thread sets.
	 */
	private transient volatile DataSetIterator iterator;
	/**
	 * Written both under the lock and by cancel, and read by the unsynchronized is* checks, so
	 * every thread needs to see the latest value.
	 */
	private volatile State state = State.New;
	private Object cacheKey;
	private DataStage dataStage;
	private final List<StateListener> listeners = new CopyOnWriteArrayList<StateListener>();
	private final long createdTime = System.currentTimeMillis();
	private long lastUsedTime = createdTime;
	private long timesUsed;
	private long queryTime;
	private long fetchTime;
	private Throwable throwable;

	public EhCachedData(DataSet base, String id, DataColumnFactory columnFactory) {
		super(columnFactory);
		this.base = base;
		setId(id);
		setMaxRows(base.getMaxRows());
	}

	/**
	 * Runs the query on the first call. A call made while another thread fetches waits for it;
	 * a call on complete data only counts a use.
	 */
	public synchronized void fetchData() throws DataSetException {
		// Any state other than New means an earlier call, cancel or invalidate has already acted.
		// Error and Canceled rethrow, while Complete, Expired and the running states only count a
		// use.
		if (state != State.New) {
			if (state == State.Error || state == State.Canceled) {
				throw new DataSetException("cached data " + getId() + " is " + state, throwable);
			}
			touch();
			return;
		}
		long start = System.currentTimeMillis();
		try {
			List<ColumnInfo> columns = base.getResultSetColumnList();
			for (ColumnInfo ci : columns) {
				// Copies of each ColumnInfo are added, so this set does not hold the source's own
				// objects.
				addColumnInfo((ColumnInfo) ci.clone());
			}
			setState(State.WaitingForResults);
			iterator = base.getIterator();
			int row = 0;
			// The row limit is tested before next(), so with maxRows 3 rows 0 to 2 are read and a
			// fourth next() is never called, and with maxRows 0 the source is never advanced.
			boolean hasRow = row < getMaxRows() && iterator.next();
			// Measures only the time up to the first row, while fetchTime covers the whole copy.
			queryTime = System.currentTimeMillis() - start;
			// cancel may already have set Canceled during getIterator or the first next(), and
			// that state must not be overwritten.
			if (state == State.WaitingForResults) {
				setState(State.FetchingResults);
			}
			// The state is checked on every row so that a concurrent cancel stops the copy at the
			// next row.
			while (hasRow && state == State.FetchingResults) {
				for (int c = 0; c < columns.size(); c++) {
					setObject(row, c, iterator.getObject(columns.get(c).getName()));
				}
				row++;
				hasRow = row < getMaxRows() && iterator.next();
			}
			iterator.close();
			if (state == State.Canceled) {
				throw new DataSetException("query for cached data " + getId() + " was canceled");
			}
			fetchTime = System.currentTimeMillis() - start;
			// The source is dropped only after a full read, since later calls never read it again.
			base = null;
			if (state == State.FetchingResults) {
				setState(State.Complete);
			}
		} catch (DataSetException | RuntimeException e) {
			// The failure is recorded before the exception leaves, so waiting callers then see
			// Error. Checked exceptions of other types are wrapped in a DataSetException.
			fail(e);
			throw e;
		} catch (Exception e) {
			fail(e);
			throw new DataSetException("exception fetching cached data " + getId(), e);
		}
	}

	/**
	 * A failure while closing is only logged at debug level, so the original exception is the one
	 * thrown. A Canceled state is kept rather than replaced by Error, and throwable then stays
	 * null.
	 */
	private void fail(Exception e) {
		DataSetIterator it = iterator;
		if (it != null) {
			try {
				it.close();
			} catch (Exception ce) {
				if (log.isDebugEnabled()) log.debug("closing iterator of " + getId() + " failed", ce);
			}
		}
		if (state != State.Canceled) {
			throwable = e;
			setState(State.Error);
		}
		if (log.isDebugEnabled()) log.debug("fetching " + getId() + " ended in " + state, e);
	}

	/**
	 * Each listener is told the state just entered.
	 */
	private void setState(State newState) {
		state = newState;
		for (StateListener listener : listeners) {
			listener.stateChanged(this, newState);
		}
	}

	public State getState() {
		return state;
	}

	/**
	 * Acts only while the query runs: the iterator is told to cancel and the fetch stops.
	 */
	public void cancel() {
		// This method is not synchronized, so it runs while fetchData holds the lock, and it acts
		// only in the two running states.
		if (state == State.WaitingForResults || state == State.FetchingResults) {
			setState(State.Canceled);
			DataSetIterator it = iterator;
			if (it != null) {
				it.cancel();
			}
		}
	}

	public boolean isComplete() {
		return state == State.Complete;
	}

	public boolean isDone() {
		return state == State.Complete || state == State.Canceled || state == State.Error || state == State.Expired;
	}

	public boolean isExpired() {
		return state == State.Expired;
	}

	public void invalidate() {
		// Applies from any state. After it, fetchData only counts a use.
		setState(State.Expired);
	}

	public void touch() {
		lastUsedTime = System.currentTimeMillis();
		timesUsed++;
	}

	public void setTimesUsed(long timesUsed) {
		this.timesUsed = timesUsed;
	}

	public long getTimesUsed() {
		return timesUsed;
	}

	public long getLastUsedTime() {
		return lastUsedTime;
	}

	public void setLastUsedTime(long lastUsedTime) {
		this.lastUsedTime = lastUsedTime;
	}

	public long getCreatedTime() {
		return createdTime;
	}

	public long getFetchTime() {
		return fetchTime;
	}

	public long getQueryTime() {
		return queryTime;
	}

	@Override
	public Object getCacheKey() {
		return cacheKey;
	}

	public void setCacheKey(Object cacheKey) {
		this.cacheKey = cacheKey;
	}

	public void setDataStage(DataStage dataStage) {
		this.dataStage = dataStage;
	}

	public void addListener(StateListener listener) {
		listeners.add(listener);
	}

	/**
	 * Adds up the column sizes only, without this object's own fields.
	 */
	public long getBytesUsed() {
		long bytes = 0;
		for (int c = 0; c < getColumnCount(); c++) {
			bytes += getColumn(c).getBytesUsed();
		}
		return bytes;
	}

	public Throwable getThrowable() {
		return throwable;
	}
}
