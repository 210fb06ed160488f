/*
 * Parses a join string into join info and takes the join's target data set id as this reference's
 * reference id. Parsing is lazy: getBaseDataSet, getJoinInfo and equals call init only while the
 * reference id or join info is still null, so a join string changed after that is not parsed
 * again. init needs a joining data set, so these calls fail unless the reference sits in a joined
 * data set list.
 */
package com.brirenex.commons.semantic.dsimpl;

import com.brirenex.commons.dataset.expr.JoinInfo;
import com.brirenex.commons.xml.EasyXML;

import org.antlr.v4.runtime.RecognitionException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JoinedDataSetReference extends DataSetReference {
	private static final Log log = LogFactory.getLog(JoinedDataSetReference.class);
	private String joinString;

	/*
	 * Parses the join string and sets the reference id and join info from it.
	 */
	private void init() {
		AbstractSemanticLayerDataSet joining = (AbstractSemanticLayerDataSet)getJoiningDataSet(); 
		if (joining == null) 
			throw new IllegalArgumentException("JoinedDataSetReference can only be used in <joinedDataSetList>");
		JoinInfo ji;
		// Grammar recognition errors pass through as they are, while any other failure is wrapped
		// with the failing join string in its message.
		try {
			ji = getExpressionEvaluator().parseJoinString(joinString);
		} catch(RecognitionException re) {
			// re-throw unchanged
			throw re;
		} catch (Exception e) {
			throw new IllegalArgumentException("exception parsing join string '"+joinString+"'", e);
		}
		// set the complex join appropriately
		ji.setIsComplexJoin(getHasComplexJoins());
		
		// Because init sets this reference id, a non-null id is what later calls treat as already
		// initialised.
		setReferenceId(ji.getToDataSetId());
		setJoinInfo(ji);
		
		if (log.isDebugEnabled())
			log.debug(">>>>>>>>   init() <joinedDataSetRef> toDataSetId()='"+ji.getToDataSetId()+"' joinString='"+joinString
					+"', for baseClass DataSetReference with  id='"+this.getId()
					+"', JoinInfo.isComplexJoin="+ji.getIsComplexJoin());
	}

	public AbstractSemanticLayerDataSet getBaseDataSet() {
		// A null reference id means init has not run yet.
		if (super.getReferenceId() == null) init();
		return super.getBaseDataSet();
	}

	@EasyXML.MapToNone
	public JoinInfo getJoinInfo() {
		if (super.getJoinInfo() == null) init();
		return super.getJoinInfo();
	}

	@EasyXML.MapToElement
	public String getJoinString() {
		return joinString;
	}
	public void setJoinString(String joinString) {
		this.joinString = joinString;
	}

	/* (non-Javadoc)
	 * @see com.brirenex.commons.semantic.dsimpl.DataSetReference#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof JoinedDataSetReference))
			return false;
		JoinedDataSetReference jdsr = (JoinedDataSetReference) o;
		log.debug(" ================  JoinedDataSetReference "+this.getId()+" equals called on target "+jdsr.getId());
		// Either object may run init here, so comparing can throw when its joining data set is
		// missing or its join string does not parse.
		if (jdsr.getReferenceId() == null) jdsr.init();
		if (this.getReferenceId() == null) init();
		if (!jdsr.getReferenceId().equals(this.getReferenceId()))
			return false;

		// Only this object's complex-join flag chooses the test: complex joins compare the parsed
		// join expression strings, others compare the raw join strings.
		if (this.getHasComplexJoins()) {
			if (jdsr.getJoinInfo().getJoinExpressionString()
					.equals(this.getJoinInfo().getJoinExpressionString()))
				return true;
		} else if (jdsr.getJoinString().equals(this.joinString))
			return true;
		return false;
	}
	
	public String getDetailString() {
		// Uses the super getter so that building this string never triggers init.
		return "JoinedDataSetReference.  joiningDataSet='"+this.getJoiningDataSet()+"',  joinInfo='"+super.getJoinInfo()+"'";
	}
	

}
