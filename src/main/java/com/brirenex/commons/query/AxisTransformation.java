package com.brirenex.commons.query;

import com.brirenex.commons.formula.FieldUser;
import com.brirenex.jasperserver.api.metadata.common.domain.ReferenceDescriptor;

/**
 * A transformation is attached to one query axis. setAxis sets that back-link, and
 * BaseQueryAxis.setTransform calls it for each transform it is given.
 */
public interface AxisTransformation extends FieldUser, ReferenceDescriptor {
	
	/**
	 * transformations can be combined
	 * 
	 * @param otherTransform
	 * @return combined transform
	 */
	public AxisTransformation merge(AxisTransformation otherTransform);
	
	/**
	 *  Every transformation must know to which Axis they belong
	 *  
	 * @param queryAxis
	 */
	public void setAxis(QueryAxis queryAxis);
	
	/**
	 * Returns the axis last passed to setAxis.
	 */
	public QueryAxis getAxis();
	
	 /**
     *
     * Used to override the existing path in the transformation with another one during parse
     *
     * @param oldPath the old path
     * @param newPath the new path
     * @throws Exception
     */
    void updateTransformationPath(String oldPath, String newPath) throws Exception;

}
