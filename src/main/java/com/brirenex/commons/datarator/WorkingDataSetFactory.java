/*
 * Builds working and dimension data sets from beans fetched by name from a Spring BeanFactory.
 * Each lookup links the bean back to this factory, and the public creators then call init on it
 * with either a query result and execution query or an existing working data set. setBeanFactory
 * must have run before any create call, since every lookup goes through the stored factory, and
 * the bean names come from the setters.
 */
package com.brirenex.commons.datarator;

import com.brirenex.commons.dataset.ColumnGenerator;
import com.brirenex.commons.dataset.DataSet;
import com.brirenex.commons.dataset.DataSetException;
import com.brirenex.commons.dimengine.DimensionDataSet;
import com.brirenex.commons.query.Query;

import java.util.List;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;

public class WorkingDataSetFactory implements BeanFactoryAware
{

	private BeanFactory beanFactory;
	private String workingDataSetBean;
	private String dimensionDataSetBean;
	
	private String columnGeneratorBean;
	
	public String getWorkingDataSetBean() {
		return workingDataSetBean;
	}

	public void setWorkingDataSetBean(String workingDataSetBean) {
		this.workingDataSetBean = workingDataSetBean;
	}

	public void setDimensionDataSetBean(String dimensionDataSetBean) {
		this.dimensionDataSetBean = dimensionDataSetBean;
	}
	
	public String getDimensionDataSetBean() {
		return dimensionDataSetBean;
	}
	
	public void setColumnGeneratorBean(String defaultColumnFactoryBean)
	{
		this.columnGeneratorBean=defaultColumnFactoryBean;
	}
	
	public String getColumnGeneratorBean()
	{
		return this.columnGeneratorBean;
	}
	
	private WorkingDataSet getWorkingDataSet(String beanName) 
	{
		WorkingDataSet wds;
			wds = (WorkingDataSet)beanFactory.getBean(beanName);

		// Done on every bean fetched here, before any of the public creators calls init on it.
		wds.setWorkingDataSetFactory(this);
		return wds;
	}

	ColumnGenerator getColumnGenerator(String beanName)
	{
		// A null name falls back to the configured default generator bean.
		if (beanName == null)
			beanName = columnGeneratorBean;
		return (ColumnGenerator)beanFactory.getBean(beanName);
	}
	/**
	 * Create a working data set from a new query (not like the drilldown)
	 * @param cachedData
	 * @param ds
	 * @param executionQuery
	 * @return
	 * @throws DataSetException
	 */
	public WorkingDataSet getWorkingDataSet(com.brirenex.commons.dataset.ColumnDataSet cachedData, DataSet ds, Query executionQuery) throws DataSetException {
		// Whether this is a new instance or a shared one depends on the scope Spring gives the
		// named bean.
		WorkingDataSet wds = getWorkingDataSet(workingDataSetBean);
		wds.init(cachedData, ds, executionQuery);
		return wds;
	}

	public WorkingDataSet getWorkingDataSet(WorkingDataSet orig, List<ColumnInfo> columnInfoList, List<DataColumn> dataColumnList)
	{
		WorkingDataSet wds = getWorkingDataSet(workingDataSetBean);
		wds.init(orig, columnInfoList, dataColumnList);
		return wds;
	}
	/**
	 * Create a dimension data set based on the given working data set
	 * @param orig
	 * @return
	 */

	public DimensionDataSet getDimensionDataSet(WorkingDataSet orig)
	{
		// The named bean must be both a WorkingDataSet and a DimensionDataSet, since the lookup
		// casts to the first and this line to the second; otherwise a ClassCastException is
		// thrown.
		DimensionDataSet dds = (DimensionDataSet)getWorkingDataSet(dimensionDataSetBean);
		dds.init(orig, null, null);  // DimensionDataSet does not use ColumnInfos or DataColumns
		return dds;
	}
	/**
	 * @param beanFactory
	 * @throws BeansException
	 */
	public void setBeanFactory(BeanFactory beanFactory) throws BeansException 
	{
		// Spring calls this on a BeanFactoryAware bean when it creates the bean, which supplies
		// the factory used by every lookup above.
		this.beanFactory = beanFactory;
	}
	
}
