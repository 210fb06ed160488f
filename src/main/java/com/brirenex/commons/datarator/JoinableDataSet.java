package com.brirenex.commons.datarator;

import com.brirenex.commons.dataset.DataSet;
import com.brirenex.commons.dataset.expr.JoinInfo;

import java.util.List;

/**
 * This interface allows a DataSet to participate in joins.
 * 
 */
public interface JoinableDataSet {
	
	/**
	 * This returns the base DataSet underlying the JoinableDataSet.
	 */
	public DataSet getBaseDataSet();
	
	/**
	 * This adds a join to the list of joins in the JoinableDataSet.
	 */
	public void addJoin(JoinInfo join);
	
	/**
	 * This returns the list of joins in the JoinableDataSet
	 */
	public List getJoinList();
	
	/**
	 * This resets the list of joins in the JoinableDataSet.
	 */
	public void setJoinList(List joinList);
}
