package com.brirenex.commons.semantic.dsimpl;

import com.brirenex.commons.datarator.ColumnInfo;
import com.brirenex.commons.datarator.Join;
import com.brirenex.commons.dataset.DataSetIterator;
import com.brirenex.commons.dataset.GenericDataSet;
import com.brirenex.commons.dataset.GroupDefinition;
import com.brirenex.commons.dataset.SortColumn;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.JoinInfo;
import com.brirenex.commons.semantic.ResourceObject;
import com.brirenex.commons.xml.EasyXML;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Similar in concept to a database VIEW, this represents some manipulations of another dataset
 */
public class DataSetReference extends AbstractSemanticLayerDataSet 
{
	private static final Log log = LogFactory.getLog(DataSetReference.class);

	public static final String DATA_SET_TYPE = "dataSetRef";

	/**
	 * Loaded lazily from referenceId by getBaseDataSet; when the base is itself a reference, this
	 * field is overwritten with its resolved result.
	 */
	private AbstractSemanticLayerDataSet baseDataSet;

    private String referenceId;
	/** type of the resulting data set; when it differs from the base data set's type this is a conversion */
    private String dataSetType;
    /** default is true */
    private boolean joinFirst = true;
    /** resource grants used when resolving the filters */
    private Map resourceGrants;


    /** holds the id of the base dataset to reference */
    public String getReferenceId()
    {
        return referenceId;
    }

    /** see getReferenceId */
	public void setReferenceId(String referenceId)
	{
		this.referenceId = referenceId;
	}

    /**
     * return the field ref added so the client can specify stuff as needed
     * @param referenceId
     */
    public FieldReference addFieldReference(String fieldId, String referenceId, boolean fieldAvailableFromSecurity)
	{
		// The reference is stored as a column and is only swapped for the real field when
		// resolveReferences runs.
		FieldReference ref = new FieldReference(fieldId, referenceId, fieldAvailableFromSecurity);
		addColumnInfo(ref);
		return ref;
	}
    
    /**  a reference is never iterated directly; it must be resolved first
     */
    @Override
    public DataSetIterator getIterator()
    {
    	throw new IllegalArgumentException("getIterator() shouldn't get called on a ref");
    }


	/**  looks up the field in the base dataset and returns a clone of it
     */
    public SemanticLayerField resolveField(String id)
    {
        // getBaseDataSet() resolves a base that is itself a reference, so the lookup sees resolved
        // fields.
        ResourceObject res = getBaseDataSet().getResourceObjectById(id);
        if (res == null)
        {
            return null;
        }
        if (res instanceof SemanticLayerField)
        {
            SemanticLayerField field = (SemanticLayerField) res;
            // Cloned so that the changes below, and the inResultSet flag set later in
            // resolveReferences, never alter the base data set's own field.
            field = (SemanticLayerField) field.clone();  
			// A different id means the lookup returned a field stored under another id; only a
			// constant expression is accepted, and it is renamed to the requested id.
			if ( !field.getId().equals(id) )
            {
				// since field is a clone, it can be pointed at the base data set
				field.setDataSet(getBaseDataSet());
				// only constant expressions may be taken over under a different id
				if ( !field.isConstantExpression() )
				{
					throw new IllegalArgumentException("resolved field id '"+field.getId()+"' != '"+id + "', we probably found it at top level");
				}
				else
				{
					field.setId(id);
				}
            }
            return field;
        }
        else
        {
            // An id that names some other kind of resource object is an error, unlike an unknown
            // id, which returns null.
            throw new IllegalArgumentException("expected to get SemanticLayerField, got " + res.getClass().getName());
        }
    }

    @Override
    public AbstractSemanticLayerDataSet resolveReferencesEntry()
    {

    	// for debug
        String myDebugHeader =
    			getAlias() == null ?
    			baseDataSet instanceof JdbcTableDataSet ?
    					((JdbcTableDataSet) baseDataSet).getDatasourceTableName() : getId() 
    			:
    						getAlias();

    	if (log.isDebugEnabled()) 
    	{
    		log.debug( 
    				"\n\n\n\n\n\n==================================================================================\n" +
    				myDebugHeader + " START DSR.rrEntry()  baseDataSet='" + getBaseDataSet().getAlias() + "' !" + 
    				"\n==================================================================================\n\n\n\n");

        	log.debug(" baseDataSet joinFeatureOptions: " + printJoinFeatureOptions(getBaseDataSet()) + "\n\n");
    	}
        
    	AbstractSemanticLayerDataSet returnDataSet = resolveReferences(); 

        if (log.isDebugEnabled()) 
    	{
    		log.debug(
     				"\n\n\n" +
     				myDebugHeader + "\n   END  DSR.rrEntry" +
     				"   baseDataSet='" + getBaseDataSet().getAlias() + "'\n" +
    				"==================================================================================\n\n" + 
    				"  returned dataset class is " + returnDataSet.getClass().getName() + "@" + returnDataSet.hashCode() + "\n" + 
    				"\n  minimum join list is: \n" + Join.printListOfJoin(returnDataSet.getMinimumQueryJoins()) +
    				"\n\n");
     	}

    	return returnDataSet;
    }



    /** note that this override does not call super.
     * <ul>
     *    <li>field refs get dereferenced against the base dataset
     *    <li>join statements are taken from the base dataset's list
     *    	   plus this one's list
	 *    <li>sort/groupby statements are copied over
     *    <li>filter expressions are combined with the base dataset's filter
     * </ul>
     */
    @Override
    protected AbstractSemanticLayerDataSet resolveReferences() 
    {
    	String myAliasForDebug = getAlias() == null ? 
    			(
    			baseDataSet instanceof JdbcTableDataSet ? ((JdbcTableDataSet) baseDataSet).getDatasourceTableName() : getId() 
    			) :
    					(this.getAlias() + "  " + this.getClass().getName() + "'  ==> ");

		log.debug("\n\n\n\n\n==========================================\n" + myAliasForDebug + " start DSR.rr() !\n");
    	
        AbstractSemanticLayerDataSet copy;
        // The copy is built with the base's type, not dataSetType; a conversion to dataSetType
        // happens only after resolution finishes.
        copy = getDataSourceResolver().createDataSet(getBaseDataSet().getDataSetType());
        
        // Base query info is copied first, so the settings below override whatever it brought
        // along.
        getBaseDataSet().copyQueryInfo(copy);
        
        copy.setMaxRows(resolveMaxRows());
        if (this.getJoinList().size() > 0)
        {
            List<Join> copyJoinList = copy.getJoinList();
            // This reference's joins are used only when the base supplied none; a non-empty base
            // join list wins.
            if (copyJoinList == null || copyJoinList.size() <= 0)
            {
            	copy.setJoinList(this.getJoinList());
            }
            
        }
        
        JoinInfo resolvedJoinInfo = resolveJoinInfo();
        
    	if (resolvedJoinInfo != null)
    	{
	    	// This reference's complex-join flag overrides the resolved join info; resolveJoinInfo
	    	// returned a clone, so the source JoinInfo is unchanged.
	    	if (resolvedJoinInfo.getIsComplexJoin() != this.getHasComplexJoins())
	    		resolvedJoinInfo.setIsComplexJoin(getHasComplexJoins());
    	}
    	
        copy.setJoinInfo(resolvedJoinInfo);
        copy.setHasComplexJoins(this.getHasComplexJoins());
        copy.isSetSuppressCircularJoins = isSetSuppressCircularJoins;
        copy.setSuppressCircularJoins(this.isSuppressCircularJoins());
        copy.isSetIncludeAllDataIslandJoins = this.isSetIncludeAllDataIslandJoins;
        copy.setIncludeAllDataIslandJoins(this.isIncludeAllDataIslandJoins());
        copy.setTableRefList(this.getTableRefList());
        
        // A conversion keeps the base's joined data sets as a new list; otherwise base and own
        // lists are merged by resolveJoinList.
        if ( this.isConversion() )
        {
            copy.setJoinedDataSetList(new ArrayList<>(getBaseDataSet().getJoinedDataSetList()));
        }
        else
        {
            copy.setJoinedDataSetList(resolveJoinList());
        }
		if (log.isDebugEnabled())
		{
			log.debug(" ");  //  dump out the joined data set getJoinedDataSetList()
			log.debug("DSR.rr '" + myAliasForDebug + "'==> Resolved JoinedDataSetList");
			for (Iterator it = copy.getJoinedDataSetList().iterator(); it.hasNext(); ) 
			{
				GenericDataSet gds = (GenericDataSet) it.next();
				if (gds.getJoinInfo() != null)
				{
					log.debug(gds.getJoinInfo().getAlias() + " - " + gds.getJoinInfo().getToDataSetId());
				}
			}
			log.debug(" ");
		}
        for (ColumnInfo c : this.getFieldList())
        {
			SemanticLayerField f = (SemanticLayerField) c;
        	if (f instanceof FieldReference)
        	{
        	    FieldReference fref = (FieldReference) f;
				// Field references are looked up in the base by their referenceId; one unknown id
				// fails the whole resolution.
				f = resolveField(fref.getReferenceId());
				if (f == null)
				{
				    throw new IllegalArgumentException("unable to resolve field ref for Id: " + fref.getReferenceId());
				}
				f = fref.modifyResolvedField(f);
        	}
        	else
        	{
        		f = (SemanticLayerField) f.clone();  // plain fields are cloned as well
        	}
        	copy.addColumnInfo(f);
        }
        copy.setFilter(resolveFilter());
        copy.setGroupList(resolveGroupList());
        copy.setSortColumns(resolveSortColumns());
        
		AbstractSemanticLayerDataSet resolvedCopy = copy;

		// resolve repeatedly until every referenced field is present in the copy
		resolvedCopyLoop:
		do 
		{
			// Each pass resolves the copy again, including any hidden fields added to it in the
			// previous pass.
			resolvedCopy = copy.resolveReferencesEntry();
        	// With simple joins the join reference is rebuilt; otherwise the join info is always
        	// forced to complex, whatever it said before.
        	if (resolvedCopy.useSimpleJoins())
        	{
        		resolvedCopy.reconstructJoinReference();
        	}
        	else
        	{
        		if (!(resolvedCopy.getJoinInfo().getIsComplexJoin()))
        		{
        			log.debug("DSR.rr '" + myAliasForDebug + "'==> !!!!!!!!!!!!!!!!   WARNING !  detected incorrect isComplexJoin on JoinInfo for resolved copy " +
        					resolvedCopy.getId() + "' will force value to '" + true + "'");
        		}
        		resolvedCopy.getJoinInfo().setIsComplexJoin(true);
        	}

        	
	        // A reference counts as resolved when it names a column of the resolved copy or a
	        // parameter value.
	        Set<String> unresolvedFieldRefs = resolvedCopy.getFieldReferences();
	        
	        unresolvedFieldRefs.removeAll(resolvedCopy.getColumnNames());
	        unresolvedFieldRefs.removeAll(getParameterValues().keySet());
	        
	        // The only way out of the loop: no unresolved references remain.
	        if (unresolvedFieldRefs.size() <= 0)
	          break resolvedCopyLoop;
	        
	        for (String f : unresolvedFieldRefs)
	        {
	            SemanticLayerField newField = resolveField(f);
	            if (newField == null)
	            {
	                throw new IllegalArgumentException("unable to resolve field ref for Id: " + f);
	            }
	            newField.setInResultSet(false); // make sure this guy isn't included in output
	        	// Added to copy rather than resolvedCopy, because the next pass resolves copy
	        	// again.
	        	copy.addColumnInfo(newField);
	        }
	        
        	// The minimum joins from this pass are kept on copy so the next pass starts from them.
        	List<Join> minimumQueryJoins = resolvedCopy.getMinimumQueryJoins();
            if (minimumQueryJoins != null)
            {
                copy.setMinimumQueryJoins(minimumQueryJoins);
            }
		} while (true);

		copy = resolvedCopy;

		// For a conversion the resolved copy becomes the source of a new data set of dataSetType;
		// the minimum joins must be carried over because the new data set starts empty.
		if (isConversion())
        {
            List<Join> minimumQueryJoins = copy.getMinimumQueryJoins();

            AbstractSemanticLayerDataSet source = copy;
            copy = getDataSourceResolver().createDataSet(dataSetType);
            copy.setSource(source);
            
        	if (minimumQueryJoins != null)
            {
                copy.setMinimumQueryJoins(minimumQueryJoins);
            }
            // remember source, the original query's data set
            source.copyGenericInfo(copy);
 			// The converted data set gets this reference's own joined list, not the merged one.
 			copy.setJoinedDataSetList(getJoinedDataSetList());
        }
	
	    if (log.isDebugEnabled())
		{
			List<Join> mqj = copy.getMinimumQueryJoins();
			log.debug("\n\n" + myAliasForDebug + " ******* return from DSR.rr()  \nDSR copy.getAlias()='" + copy.getAlias() + "'.getMinimumQueryJoins is \n" +
					Join.printListOfJoin(mqj));
			log.debug("   columnInfo List = \n" + ColumnInfo.printColumnInfoList(copy.getColumnInfoList()));
			log.debug("  ");
		}
        return copy;
    }
    
	private List<SortColumn> resolveSortColumns() {
		return this.getSortList();
	}
	private List<GroupDefinition> resolveGroupList() {
		return this.getGroupList();
	}
	private JoinInfo resolveJoinInfo() {
		JoinInfo ji = this.getJoinInfo();
		if(ji == null){
			ji = this.getBaseDataSet().getJoinInfo();
		}
		// Cloned so the complex-join flag change in resolveReferences never touches this or the
		// base's JoinInfo.
		return ji == null? null: (JoinInfo) ji.clone();
	}
	private List<GenericDataSet> resolveJoinList() {
		// Order of the result: base entries, then the resolved form of each of this reference's
		// entries.
		List<GenericDataSet> baseList = getBaseDataSet().getJoinedDataSetList();
		List<GenericDataSet> thisList = this.getJoinedDataSetList();
		List<GenericDataSet> newList = new ArrayList<GenericDataSet>();

		if (baseList != null && baseList.size() > 0) 
		{
			newList.addAll(baseList);
		}

		if (thisList != null && thisList.size() > 0) 
		{
			int debugCount = 0;
			for (GenericDataSet ds : thisList) 
			{
				// Every data set in this reference's joined list must be an
				// AbstractSemanticLayerDataSet, or the cast throws ClassCastException.
				AbstractSemanticLayerDataSet resolvedDataSet = ((AbstractSemanticLayerDataSet)ds).resolveReferences();
				newList.add(resolvedDataSet);
			}
		}
		return newList;
	}
	private int resolveMaxRows() {
		// The tighter limit wins; a base of 1000 and a reference of 200 give 200.
		return Math.min(getBaseDataSet().getMaxRows(), super.getMaxRows()); 
	}

	/** utility method that combines this filter with the base data set's filter using an "AND" operator.   handy
	 * when either is null!
	 * 
	 * @return	@see #getFilter(Map)
	 */
    private Expression resolveFilter() 
    {
        // Both filters are built with the same resource grants.
        Expression baseFilter = getBaseDataSet().getFilter(getResourceGrants());
        Expression superFilter = super.getFilter(getResourceGrants());

        if (baseFilter == null)
        {
            return superFilter;  // may be null, but it's the superFilter all the same.
        }
        if (superFilter == null)
        {
            return baseFilter;
        }

        // This reference's filter comes first, then the base's.
        return getExpressionEvaluator().getOperator("and", new Expression[] {superFilter, baseFilter});
    }

	/** returns the base data set, resolving it if it is a reference itself
	 */
    public AbstractSemanticLayerDataSet getBaseDataSet() 
    {
        return getBaseDataSet(true);
    }

	/** looks up the base data set by reference id if needed; a base that is a reference itself is resolved unless resolveReferences is false
	 */
    public AbstractSemanticLayerDataSet getBaseDataSet(boolean resolveReferences) 
    {
        // The lookup by referenceId happens once; later calls reuse the result.
        if (baseDataSet == null)
        {
        	baseDataSet = (AbstractSemanticLayerDataSet) this.getResourceResolver().getResourceObjectById(referenceId);
        }
        // With false, the base is returned unresolved, and it may still be a DataSetReference.
        if (!resolveReferences)
        {
        	return baseDataSet;
        }
        // The resolved result replaces the field, so later calls do not resolve the base again.
        if (baseDataSet instanceof DataSetReference)
        {
        	DataSetReference dataSetReferenceBaseDataSet = (DataSetReference)baseDataSet;
        	baseDataSet = dataSetReferenceBaseDataSet.resolveReferencesEntry();
        }
        return baseDataSet;
    }

    /** sets both base data set and the ref id
     * 
     * @param baseDataSet
     */
    public void setBaseDataSet(AbstractSemanticLayerDataSet baseDataSet) 
    {
        this.baseDataSet = baseDataSet;
        // baseDataSet must be non-null; the join flags, including their isSet markers, are
        // inherited from it.
        this.referenceId = baseDataSet.getId();
        this.isSetIncludeAllDataIslandJoins = baseDataSet.isSetIncludeAllDataIslandJoins;
        this.setIncludeAllDataIslandJoins(baseDataSet.isIncludeAllDataIslandJoins());
        this.isSetSuppressCircularJoins = baseDataSet.isSetSuppressCircularJoins;
        this.setSuppressCircularJoins(baseDataSet.isSuppressCircularJoins());
    }


    /** no validation is performed */
    @Override
    public List validate()
    {
        return null;
    }

    @Override
    @EasyXML.MapToAttribute
	public String getDataSetType()
	{
		return dataSetType;
	}

	public void setDataSetType(String dataSetType)
	{
		this.dataSetType = dataSetType;
	}

	/** returns true if the data set (view) type is different than the source data set
	 */
	public boolean isConversion()
	{
		// A null dataSetType means the same type as the base. The call may trigger the base lookup
		// and resolution.
		return this.dataSetType != null && !dataSetType.equals(getBaseDataSet().getDataSetType());
	}

	public boolean isJoinFirst()
	{
		return joinFirst;
	}

	public void setJoinFirst(boolean joinFirst)
	{
		this.joinFirst = joinFirst;
	}

	public Map getResourceGrants()
	{
		return resourceGrants;
	}

	public void setResourceGrants(Map resourceGrants)
	{
		this.resourceGrants = resourceGrants;
	}

	
}
