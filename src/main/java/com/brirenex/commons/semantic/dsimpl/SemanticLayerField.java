/*
 * A field of a semantic-layer data set that adds an optional database name, an availability flag
 * and an expression string to the column data of ColumnInfo. The owning data set's evaluator
 * parses the expression string on first use, and the result is cached until the string is
 * replaced. clone and copyFrom carry these three properties, and doDiff compares them. The owning
 * data set serves as parent: it supplies the path prefix and resolves the object type. A field has
 * no child resources.
 */
package com.brirenex.commons.semantic.dsimpl;

import com.brirenex.commons.datarator.AbstractGenericDataSet;
import com.brirenex.commons.datarator.ColumnInfo;
import com.brirenex.commons.dataset.expr.AbstractOperator;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.ObjectType;
import com.brirenex.commons.formula.BaseMetaElement;
import com.brirenex.commons.semantic.DataSetResource;
import com.brirenex.commons.semantic.FieldResource;
import com.brirenex.commons.semantic.ResourceObject;
import com.brirenex.commons.semantic.SemanticObject;
import com.brirenex.commons.xml.EasyXML;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.sf.ehcache.pool.sizeof.annotations.IgnoreSizeOf;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Basic implementation formula/field in a layer.
 */
public class SemanticLayerField extends ColumnInfo implements FieldResource {
    private static final Log log = LogFactory.getLog(SemanticLayerField.class);

    //Optional dbname of field in the dataset
    private String fieldDbName;

    //Expression used to calculate the field's value
    private String dataSetExpression;

    //Flag to determine whether field is hidden (false) or not (true)
    private boolean availableField = true;

    /**
     * Parsed form of dataSetExpression. It is transient, skipped by Ehcache size estimation and
     * rebuilt on demand by getFieldExpression.
     */
    @IgnoreSizeOf
    private transient Expression expression;



    public SemanticLayerField() {
    }

    public SemanticLayerField(String id, String type) {
        super(id, type);
    }

    @Override
    public ResourceObject getParent() {
        // The owning data set must also be a ResourceObject, otherwise this cast throws
        // ClassCastException.
        return (ResourceObject) getDataSet();
    }


    /**
     * The id is the column name. It is written as the first XML attribute, while getName is mapped
     * to nothing so the value is not written twice.
     */
    @EasyXML.MapToAttribute
	@EasyXML.Order(1)
    @Override
    public String getId() {
        return getName();
    }

    @EasyXML.MapToNone
    @Override
    public String getName() {
        return super.getName();
    }

    @Override
    public void setId(String id) {
        setName(id);
    }

    @Override
    public ResourceObject getResourceObjectById(String id) {
        return null;
    }

    @Override
    public List getResources() {
        return Collections.EMPTY_LIST;
    }

    @Override
    public String getPath() {
        // For example, field "amount" under a data set with path "sales" gives "sales.amount".
        // With no parent, the path is just the id.
        if (getParent() == null) return getId();
        return getParent().getPath() + "." + getId();
    }

    /**
     * Follows parent links to the outermost data set, and every parent must be a DataSetResource.
     * A field with no parent throws NullPointerException on the first check.
     */
    public DataSetResource getTopLevelDataSet() {
        DataSetResource top = (DataSetResource) getParent();
        while (top.getParent() != null) {
            top = (DataSetResource) top.getParent();
        }
        return top;
    }

    @EasyXML.MapToAttribute
    public String getFieldDBName() {
        return fieldDbName;
    }

    public void setFieldDBName(String name) {
        fieldDbName = name;
    }

    public boolean isAvailableField() {
        return availableField;
    }

    public void setAvailableField(boolean availableField) {
        this.availableField = availableField;
    }

    @Override
    public Map getProperties() {
        return getPropertyMap();
    }

    /**
     * Ignored, because getObjectType derives the type from the field's declared type through the
     * data set's resolver.
     */
    @Override
    public void setObjectType(ObjectType type) {
    }

    @Override
    public ObjectType getObjectType() {
        // The owning data set must be an AbstractSemanticLayerDataSet.
        return ((AbstractSemanticLayerDataSet) getDataSet()).getResourceResolver().getObjectType(getType());
    }

    @Override
    public void setResources(List resources) {
    }

    public List validate() {
        return null;
    }

    /**
     * Copies values into this field by having obj write into it. Objects of any other kind are
     * ignored.
     */
    @Override
    public void copyFrom(SemanticObject obj) {
        if (obj instanceof SemanticLayerField) {
            ((SemanticLayerField) obj).copy(this);
        }
    }

    @Override
    public Object clone() {
        // copy sets the expression string through its setter, which clears the clone's cached
        // parse, so the clone parses again on first use.
        SemanticLayerField f = (SemanticLayerField) super.clone();
        copy(f);
        return f;
    }

    protected void copy(SemanticLayerField f) {
        super.copy(f);
        f.setFieldDBName(getFieldDBName());
        f.setAvailableField(isAvailableField());
        f.setDataSetExpression(getDataSetExpression());
    }

    @Override
    public String getExpression() {
        return getDataSetExpression();
    }

    /**
     * The expression cannot be set under this name; setDataSetExpression is used instead.
     */
    public void setExpression(String expression) {
        throw new UnsupportedOperationException();
    }

	@EasyXML.MapToAttribute
	@EasyXML.Order(2)
    public String getDataSetExpression() {
        return dataSetExpression;
    }

    public void setDataSetExpression(String dataSetExpression) {
        this.dataSetExpression = dataSetExpression;
        // Clearing the cache makes the next getFieldExpression parse the new string.
        expression = null;
    }

    
    /**
     * Returns null when no expression string is set, and otherwise parses the string once with the
     * data set's evaluator. When the result is an operator, the field's declared type becomes its
     * external Java type. A parse failure is rethrown as IllegalArgumentException naming the
     * string. Nothing is cached on failure, so the next call parses again.
     */
    public Expression getFieldExpression() {
        if (dataSetExpression == null) return null;
        if (expression == null) {
            try {
                log.debug("dataSetExpression String: '"+dataSetExpression+"'");
                expression = ((AbstractGenericDataSet) getDataSet()).getExpressionEvaluator().parseExpression(dataSetExpression);
                if (expression instanceof AbstractOperator) {
                    AbstractOperator op = (AbstractOperator)expression;
                    op.setExternalJavaType(getType());
                    if (log.isDebugEnabled()) {
		                log.debug("  Operator '"+op.getName()+"' externalJavaType set to '" + op.getExternalJavaType()+"'");
		                // The Throwable is logged only to record the calling stack at debug level.
		                log.debug("SLF getExpression", new Throwable());
    	            }
                }
            } catch (Exception e) {
                throw new IllegalArgumentException("exception parsing field expression string '" + dataSetExpression+"'", e);
            }
        }
        return expression;
    }

    @Override
    public com.brirenex.commons.dataset.expr.Expression getExpressionObject() {
        return getFieldExpression();
    }

    public boolean isConstantExpression() {
        // This parses the expression if needed, so a bad expression string throws here too.
        return ExpressionEvaluator.isConstantExpression( getFieldExpression());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SemanticLayerField)) return false;
        if (!super.equals(o)) return false;

        SemanticLayerField that = (SemanticLayerField) o;

        // Compares the parsed expressions, which parses both sides, and does not compare
        // fieldDbName.
        return isAvailableField() == that.isAvailableField() && Objects.equals(getFieldExpression(), that.getFieldExpression());
    }

    @Override
    public int hashCode() {
        // Leaves out the expression, which stays consistent with equals because equal objects
        // still hash alike.
        return Objects.hash(super.hashCode(), isAvailableField());
    }

    @Override
    protected List<String> doDiff(BaseMetaElement dat) {
        List<String> diffList = super.doDiff(dat);
        // dat must be a SemanticLayerField. Unlike equals, this compares the raw expression
        // strings and also fieldDbName, adding one message per difference.
        SemanticLayerField that = (SemanticLayerField) dat;
        if (isAvailableField() != that.isAvailableField()) {
            diffList.add("isAvailable property of this is " + isAvailableField() +" but that is " + that.isAvailableField());
        }
        if (!Objects.equals(fieldDbName, that.fieldDbName )) {
            diffList.add("fieldDbName property of this is " + fieldDbName + " but that is '" + that.fieldDbName+"'");
        }
        if (!Objects.equals(getDataSetExpression(),that.getDataSetExpression()) ) {
            diffList.add("dataSetExpression property of this is " +getDataSetExpression()+" but that is '"+that.getDataSetExpression()+"'" );
        }
        return diffList;
    }


}
