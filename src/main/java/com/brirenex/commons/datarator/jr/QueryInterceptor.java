/*
 * Hook that receives a dataset and running parameters, then is called before its query runs.
 */
package com.brirenex.commons.datarator.jr;

import java.util.Map;

import net.sf.jasperreports.engine.JRDataset;

public interface QueryInterceptor extends Cloneable{
	void setDataset(JRDataset dataset);
	void setParams(Map<String,Object> runningParams);
	void beforeQuery();
	Object clone();
}
