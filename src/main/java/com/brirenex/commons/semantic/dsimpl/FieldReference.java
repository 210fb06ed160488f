/*
 * Field that stands for another field, named by its reference id, inside the data set reached
 * through its enclosing DataSetReference. It keeps its own id, availability and result set flags,
 * but takes type, display, expression, object type, join names, the calculated flag and its hash
 * code from the target field. The target is looked up lazily on first use and cached, so the
 * owning data set must be a DataSetReference before any of those getters is called.
 */
package com.brirenex.commons.semantic.dsimpl;

import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ObjectType;
import com.brirenex.commons.formula.BaseMetaElement;
import com.brirenex.commons.xml.EasyXML;

import java.util.List;

public class FieldReference extends SemanticLayerField {
    private String referenceId;
    private SemanticLayerField resolvedField;

    public FieldReference() {
    }
    
    public FieldReference(String fieldId, String referenceId, boolean fieldAvailableFromSecurity) {
        this.setId(fieldId);
        this.setReferenceId(referenceId);
        this.setAvailableField(fieldAvailableFromSecurity);
    }
    
    /**
     * The result is cached after the first successful lookup; if the lookup fails an
     * IllegalArgumentException is thrown and nothing is cached, so the next call tries again.
     */
    protected SemanticLayerField getResolvedField() {
        if (resolvedField == null) {
            DataSetReference parent = (DataSetReference)getDataSet();
            resolvedField = parent.resolveField(getReferenceId());
            if (resolvedField == null) {
                throw new IllegalArgumentException("No resource " + getReferenceId() + " for FieldReference " + getName());
            }
        }
        return resolvedField;
    }

    @EasyXML.MapToAttribute
    public String getReferenceId() {
        // Falls back to the field's own id, so a reference with id "amount" and no reference id
        // points at a field named "amount".
        return referenceId == null ? getId() : referenceId;
    }

    public void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    /**
     * Copies this reference's availability and result set flags, and the stand-in value expression
     * of an unavailable item, onto the given field.
     * @param resolvedField
     * @return the given field
     */
    public SemanticLayerField modifyResolvedField(SemanticLayerField resolvedField) {
        // Availability and result set flags are always overwritten, while the value expression is
        // copied only when set, so a null keeps the target's own expression.
        resolvedField.setAvailableField(isAvailableField());
        if (getDataSetExpression() != null) {
            resolvedField.setDataSetExpression(getDataSetExpression());
        }
        resolvedField.setInResultSet(isInResultSet());
        return resolvedField;
    }
    
    public Object clone() {
        FieldReference fr = (FieldReference)super.clone();
        copy(fr);
        return fr;
    }

    /**
     * Copies the raw reference id field rather than the getter, so a copy with no reference id
     * keeps falling back to its id.
     */
    protected void copy(FieldReference ref) {
        super.copy(ref);
        ref.setId(getId());
        ref.setReferenceId(referenceId);
        ref.setAvailableField(isAvailableField());
        ref.setInResultSet(isInResultSet());
    }
    
    /**
     * Equality uses id, effective reference id and owning data set, so id and data set must be
     * non-null on this object.
     */
    public boolean equals(Object o) {
    	if (o instanceof FieldReference) {
    		FieldReference r = (FieldReference)o;
    		return 
    			this.getId().equals(r.getId()) &&
    			this.getReferenceId().equals(r.getReferenceId()) &&
    			this.getDataSet().equals(r.getDataSet());
    	}
        return false;
    }
    
	/**
	 * The cast assumes the compared element is also a FieldReference.
	 */
	protected List<String> doDiff(BaseMetaElement dat) {
		List<String> diffList = super.doDiff(dat);
		FieldReference that = (FieldReference) dat;
		
		if (!this.getReferenceId().equals(that.getReferenceId()))
			diffList.add("reference id: this = "+this.getReferenceId()+" that = "+that.getReferenceId());
		if (!this.getDataSet().equals(that.getDataSet()))
			diffList.add("datasets are unequal");			
		return diffList;
	}

    /* (non-Javadoc)
	 * @see com.brirenex.commons.formula.FieldImpl#getObjectType()
	 */
	public ObjectType getObjectType() {
		return getResolvedField().getObjectType();
	}

	/* (non-Javadoc)
	 * @see com.brirenex.commons.formula.FieldImpl#getJoinedDataSetName()
	 */
	public String getJoinedDataSetName() {
		return getResolvedField().getJoinedDataSetName();
	}

	/* (non-Javadoc)
	 * @see com.brirenex.commons.formula.FieldImpl#getJoinedFieldName()
	 */
	public String getJoinedFieldName() {
		return getResolvedField().getJoinedFieldName();
	}

	@Override
    public String getDisplay() {
        return getResolvedField().getDisplay();
    }

    @Override
    public String getExpression() {
        return getResolvedField().getExpression();
    }

    @Override
    public Expression getFieldExpression() {
        // Unlike the other getters, this does not use the cached target; it looks the reference id
        // up in the parent's base data set on every call.
        DataSetReference parent = (DataSetReference)getDataSet();
        SemanticLayerField realField = (SemanticLayerField)parent.getBaseDataSet().getResourceObjectById(getReferenceId());
        return realField.getFieldExpression();
    }

    @Override
    public String getType() {
        return getResolvedField().getType();
    }
    
	public int hashCode() {
		
		// Computing the hash triggers resolution of the target, so it needs the same
		// DataSetReference parent as the delegating getters.
		return getResolvedField().hashCode();
	}

	/* (non-Javadoc)
	 * @see com.brirenex.commons.formula.FieldImpl#isCalculated()
	 */
	@Override
	public boolean isCalculated() {
		return getResolvedField().isCalculated();
	}
}
