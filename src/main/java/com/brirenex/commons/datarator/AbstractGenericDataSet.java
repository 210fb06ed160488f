/*
 * Holds the state shared by datasets that can be filtered and joined to other datasets: a filter
 * kept as text and parsed lazily into an expression, join metadata, and the child datasets joined
 * under this one. joinDataSet builds the join tree: it links each child back to this parent,
 * passes complex-join mode and join options down to it, and records it in an ordered list and in a
 * map keyed by alias. The map is transient and is rebuilt from the list by accessors that find it
 * null. Filter and join strings are parsed through getExpressionEvaluator, which throws here, so
 * subclasses must supply an evaluator before any string is parsed. The inner JoinFinder walks a
 * join expression to find which aliases a given alias is compared against.
 */
package com.brirenex.commons.datarator;

import com.brirenex.commons.dataset.GenericDataSet;
import com.brirenex.commons.dataset.expr.ComparisonOperator;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.ExpressionWalker;
import com.brirenex.commons.dataset.expr.JoinInfo;
import com.brirenex.commons.dataset.expr.Operator;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.commons.xml.EasyXML;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class stubs implementations of GenericDataSet methods which are common to
 * many kinds of datasets.
 * 
 *
 */
public abstract class AbstractGenericDataSet extends AbstractSortableDataSet implements GenericDataSet {
	private static final long serialVersionUID = 1670046471450075853L;
	private static final Log log = LogFactory.getLog(AbstractGenericDataSet.class);
	
	/**
	 * Parsed cache of filterString; filterString is what is kept, and every setter nulls this so
	 * the next getFilter parses the text again.
	 */
	private transient Expression filter;
    private boolean hasComplexJoins = false;
    /**
     * True only after setHasComplexJoins, so joinDataSet can tell an explicit enable from the
     * value setJoinList derives, which leaves this flag untouched.
     */
    private boolean isSetHasComplexJoins = false;
	private List<Join> joinList; 
	private List<TableRef> tableRefList;
	
	// joinedDataSetMap provides direct key access by alias; joinedDataSetList provides order
	private transient Map<String, GenericDataSet> joinedDataSetMap = new LinkedHashMap<String, GenericDataSet>();
	/**
	 * Not transient, so this list is the form that survives serialization and the source
	 * rebuildJoinedDataSetMap reads aliases from.
	 */
	private List<GenericDataSet> joinedDataSetList  = new ArrayList<GenericDataSet>();
	/**
	 * Parent that joined this dataset, set by the parent's joinDataSet; getConnectedDatasets
	 * climbs these links to the root.
	 */
	private GenericDataSet joiningDataSet;
	private JoinInfo joinInfo;
	private GenericDataSet sourceDataSet;
	private String filterString;
	// parameter values held by the dataset itself
	protected transient Map<String, Object> parameterValues = new LinkedHashMap<String, Object>();
    private JoinOptions joinOptions;
    /**
     * Created lazily and only as a fallback when joinOptions is null at the time one of the two
     * flags below is first read.
     */
    private JoinOptions defaultJoinOptions;
    
	private List<TableRef> alwaysIncludeTableRefList;
	private List<Join> minimumQueryJoins;

	protected AbstractGenericDataSet() {
		super();
	}
    @Override
    public boolean getHasComplexJoins() {
        return hasComplexJoins;
    }
    @Override
    public void setHasComplexJoins(boolean b) {
        this.hasComplexJoins = b;
        this.isSetHasComplexJoins = true;
    }
    public boolean isSetHasComplexJoins() {
        return isSetHasComplexJoins;
    }
    
    // These two booleans are written as only-as-needed patterns.   They should
    // be read from their joinOptions member if there, if not we read the 
    // default.   But, if neither are available we set the default once
    // (so that we don't have state where the default is keeping getting overridden).
    public boolean isSetIncludeAllDataIslandJoins = false;
    private boolean includeAllDataIslandJoins;
    public boolean isSetSuppressCircularJoins = false;
    private boolean suppressCircularJoins;
    
    /**
     * Resolves once, in this order: an explicit set value, then joinOptions, then the defaults,
     * and caches the result. For example, a first call with joinOptions null caches the default,
     * and a later setJoinOptions does not change what this returns.
     */
    public boolean isIncludeAllDataIslandJoins() {
        if (isSetIncludeAllDataIslandJoins) {
            // return what we read or set already
            return includeAllDataIslandJoins; 
        }
        // Not set, so let's see if we have joinOptions
        if (joinOptions != null) {
            // we do!  So, let's see if we have a value        
            boolean b = joinOptions.getIncludeAllDataIslandJoins();
            includeAllDataIslandJoins = b; // stash it away
            isSetIncludeAllDataIslandJoins = true;  // so we don't read this again
            return includeAllDataIslandJoins; 
        }
        // ...  neither set nor do we have joinOptions, so use defaults
        if (defaultJoinOptions == null) {
            defaultJoinOptions = JoinOptions.newDefaultJoinOptions();
        }
        includeAllDataIslandJoins = defaultJoinOptions.getIncludeAllDataIslandJoins();
        isSetIncludeAllDataIslandJoins = true;
        return includeAllDataIslandJoins;
    }
    
    public void setIncludeAllDataIslandJoins(boolean b) {
        this.includeAllDataIslandJoins = b;
        isSetIncludeAllDataIslandJoins = true;
    }

    /**
     * Same once-only resolution as isIncludeAllDataIslandJoins: explicit value, then joinOptions,
     * then defaults, with the first answer cached.
     */
    public boolean isSuppressCircularJoins() {
        if (isSetSuppressCircularJoins) {
            // return what we read or set already
            return suppressCircularJoins; 
        }
        // Not set, so let's see if we have joinOptions
        if (joinOptions != null) {
            // we do!  So, let's see if we have a value        
            boolean b = joinOptions.getSuppressCircularJoins();
            suppressCircularJoins = b; // stash it away
            isSetSuppressCircularJoins = true;  // so we don't read this again
            return suppressCircularJoins; 
        }
        // ...  neither set nor do we have joinOptions, so use defaults
        if (defaultJoinOptions == null) {
            defaultJoinOptions = JoinOptions.newDefaultJoinOptions();
        }
        suppressCircularJoins = defaultJoinOptions.getSuppressCircularJoins();
        isSetSuppressCircularJoins = true;
        return suppressCircularJoins;
    }
    
    public void setSuppressCircularJoins(boolean b) {
        this.suppressCircularJoins = b;
        isSetSuppressCircularJoins = true;
    }

	@Override
	public void clearJoinedDataSetRefs() {
		// Fresh collections are assigned rather than cleared, so a list earlier returned by
		// getJoinedDataSetList keeps its contents; children keep their joiningDataSet link.
		this.joinedDataSetList  = new ArrayList<GenericDataSet>();
		this.joinedDataSetMap = new LinkedHashMap<String, GenericDataSet>();
	}
	
	@EasyXML.MapToElement
	public String getFilterString() {
		return filterString;
	}
	public void setFilterString(String filterString) {
		this.filter = null;
		this.filterString = filterString;
	}
	
	
	// ---------------------------------------------------------------
	//  Query
	// ---------------------------------------------------------------
	@Override
	public void setFilter(Expression newFilter) {
		filter = null;  // the cached expression is re-parsed from filterString by getFilter()
		if (newFilter == null) {
			this.filterString = null;
		} else {
			// The expression is kept only as text, so its toString must parse back through the
			// evaluator for getFilter to return an equivalent filter.
			this.filterString = newFilter.toString();
		}
	}
	
	@Override
	public void addFilter(Expression newFilter) {
		// parenthesize the new operator so it binds tighter when and-ed with the existing filter
		if (newFilter instanceof Operator) {
			((Operator)newFilter).setParen(true);
		}
		// The combined expression goes through setFilter, so it is stored as a string and parsed
		// again on the next getFilter.
		setFilter(getExpressionEvaluator().and(getFilter(),   newFilter));
	}

	public void addFilter(String newFilterString) {
        try {
            // Parse errors and anything thrown by addFilter(Expression), including the
            // UnsupportedOperationException from the default evaluator, reach the caller as
            // IllegalArgumentException carrying the input text.
            Expression newFilter = getExpressionEvaluator().parseExpression(newFilterString);
            addFilter(newFilter);
        } catch (Exception e) {
            throw new IllegalArgumentException("exception parsing filter string '" + newFilterString + "'",  e);
        }
	 
	}

	@Override
	public Expression getFilter() {
		// Parses only when text exists and nothing is cached; with no filterString the result is
		// null, because every setter nulls the cache.
		if (filterString != null && filter == null) {
			log.debug("Query Filter expression : " + filterString);
			try {
				filter = getExpressionEvaluator().parseExpression(filterString);
			} catch (Exception e) {
				throw new IllegalArgumentException("exception parsing filter string '" + filterString + "'",  e);
			}
		}
		return filter;
	}


	@Override
	public ExpressionEvaluator getExpressionEvaluator() {
		// Default for datasets without expression support; any filter or join string parsed on
		// such a dataset fails here.
		throw new UnsupportedOperationException("this implementation doesn't have an expression evaluator");
	}
	
	@Override
	public void clearFilter() {
		setFilter(null);
	}
	@Override
	public GenericDataSet getJoiningDataSet() {
		return joiningDataSet;
	}
	@Override
	public void setJoiningDataSet(GenericDataSet parentDataset) {
    	joiningDataSet = parentDataset;
    }
    @Override
    @EasyXML.MapToElement
    public JoinOptions getJoinOptions () {
        return joinOptions;
    }
    @Override
    public void setJoinOptions(JoinOptions j) {
        joinOptions = j;
    }
	
	@Override
	@EasyXML.MapToElement
    public JoinInfo getJoinInfo() {
    	if (joinInfo != null) {
	    	// The join expression is parsed from its string once and stored back on the JoinInfo
	    	// object, so later calls, and anyone holding that object, skip parsing.
	    	if (joinInfo.getJoinExpression() == null && joinInfo.getJoinExpressionString() != null) {
	    		try {
	    			joinInfo.setJoinExpression(getExpressionEvaluator().parseExpression(joinInfo.getJoinExpressionString()));
	    		} catch (Exception e) {
	    			throw new IllegalArgumentException("problems parsing join string '" + joinInfo.getJoinExpressionString(), e);
	    		}
	    	}
    	}
    	return joinInfo;
    }

	@Override
	public void setJoinInfo(JoinInfo joinInfo) {
		this.joinInfo = joinInfo;
	}
	
	protected String printMapKeyList(Map m){
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		// Lists the keys of this dataset's alias map, each followed by a comma and a space, e.g.
		// "[a, b, ]".
		for (String s : joinedDataSetMap.keySet()) {
			sb.append(s + ", ");
		}
		sb.append("]");
		return sb.toString();
	}
	
	@Override
    public void joinDataSet(GenericDataSet joinedDataset) {
		// The map is transient and is null after deserialization until rebuilt from the list.
		if (joinedDataSetMap == null) {
			rebuildJoinedDataSetMap();
		}
		 boolean joinedDataSetHasComplexJoins = joinedDataset.getHasComplexJoins();
        // A child is switched to complex joins only when this parent's flag was explicitly set to
        // true, not when setJoinList derived it.
        if (!joinedDataSetHasComplexJoins  && this.isSetHasComplexJoins() && this.hasComplexJoins) {
            // we pre-existed the complex join stuff but have been enabled for it.
            joinedDataSetHasComplexJoins = true;
            joinedDataset.setHasComplexJoins(joinedDataSetHasComplexJoins);
        }
		// The back link lets the child reach the root, which getConnectedDatasets relies on.
		joinedDataset.setJoiningDataSet(this);
		JoinInfo joinInfo = joinedDataset.getJoinInfo();
		if (joinInfo == null) {
			// Join info is required because the child's alias, its key in the map, comes from it.
			throw new IllegalArgumentException("no join info in joinDataSet()");
			}
		if (!joinInfo.getIsComplexJoin()  && this.isSetHasComplexJoins() && this.hasComplexJoins) {
		    joinInfo.setIsComplexJoin(true);
		}
		String alias = joinInfo.getAlias();
		
		// With complex joins the same alias may be joined more than once,
		// so a second dataset for an alias is only an error without them.
		GenericDataSet alreadyThere = joinedDataSetMap.get(alias);
		if (alreadyThere != null) {
		   // Under complex joins a repeated alias is allowed: the map entry is replaced by the
		   // newer dataset while the list keeps both, so lookups by alias return the last one
		   // joined.
		   if (!joinedDataSetHasComplexJoins) {
		        if (log.isDebugEnabled()) {
		            StringBuilder sb = new StringBuilder();
		            sb.append("already found GenericDataSet entry for alias='" + alias + ", in map ");
		            sb.append(printMapKeyList(joinedDataSetMap)); 
		            log.debug(sb.toString());
		        }
		        throw new IllegalArgumentException("AGDS.joinDataSet ==> trying to add a second dataset with alias " + alias);

		   } else {
		       log.debug("-------------  for complexJoins  we ALLOW multiple joinedDataSet for joined alias='" + alias + "'");
		   }
		}
        JoinOptions joinOptions = getJoinOptions();
        // Parent options replace the child's only when the parent has some; a child whose join
        // flags were already read keeps its cached values.
        if (joinOptions != null) {
            joinedDataset.setJoinOptions(joinOptions);
        }

		joinedDataSetMap.put(alias,  joinedDataset); 
		if (this.joinedDataSetList == null) {
			this.joinedDataSetList = new ArrayList<GenericDataSet>();
		}
		joinedDataSetList.add(joinedDataset);
	    String exprString = joinedDataset.getJoinInfo().getJoinExpressionString();
        if (log.isDebugEnabled()) {
		    log.debug("AGDS.joinDataSet id="+this.getId() + " ==>  joinedDataset id='" + joinedDataset.getId() + "', alias='" + joinedDataset.getAlias() + "'  joinInfo.joinExpressionString='" + exprString+ "'");
		    log.debug("AGDS.joinDataSet id="+this.getId() + " ==> DONE.  We have added to our joinedDataSetList id='" + joinedDataset.getId() + "', alias='" + joinedDataset.getAlias() + "'  joinInfo.joinExpressionString='" + exprString+ "'");
        }
	}

	@Override
    @EasyXML.MapToElement
	public List<GenericDataSet> getJoinedDataSetList() {
		return joinedDataSetList;
	}
	@Override
    public void setJoinedDataSetList(List<GenericDataSet> joinedDataSets) {
	    // Rebuilds from scratch through joinDataSet, so every entry is checked and linked as if
	    // joined one by one; if an entry throws, the entries before it stay joined.
	    joinedDataSetList = new ArrayList<GenericDataSet>();
	    joinedDataSetMap = new LinkedHashMap<String, GenericDataSet>();
	    for (GenericDataSet ds : joinedDataSets) {
	        this.joinDataSet(ds);
	    }
        if (log.isDebugEnabled() && joinedDataSets != null) {
            log.debug("AGDS.setJoinedDataSetList ==>  setJoinedDataSetList with list of size=" + joinedDataSets.size());
            int count = 0;
            StringBuilder sb = new StringBuilder();
            for (GenericDataSet joined : getJoinedDataSetList()) {
                sb.append("\n" + ++count  + ": " + joined.getAlias() + " joinInfo='"); 
                JoinInfo ji = joined.getJoinInfo();
                if (ji != null) {
                    sb.append(ji.toString());
                    sb.append("',  \n");
                } else {
                    sb.append("NULL', \n");
                }
            }
            log.debug(sb.toString() + "\n");
        }
        
	}
	
	protected Map<String,GenericDataSet> getJoinedDataSetMap() {
		if (joinedDataSetMap == null) {
			rebuildJoinedDataSetMap();
		}
		return joinedDataSetMap;
	}

	// the map is transient, so it is rebuilt from the list after deserialization
	private void rebuildJoinedDataSetMap() {
		joinedDataSetMap = new LinkedHashMap<String, GenericDataSet>();
		if (joinedDataSetList != null) {
			for (GenericDataSet ds : joinedDataSetList) {
				// A later dataset with the same alias overwrites an earlier one, matching what
				// joinDataSet leaves in the map.
				joinedDataSetMap.put(ds.getAlias(), ds);
			}
		}
	}

	@EasyXML.MapToElement
	public List<Join> getJoinList() {
		// Created on demand so callers can add to the returned list directly; it is the live
		// field, not a copy.
		if (joinList == null) {
			joinList = new ArrayList<Join>();
			return joinList; 
		} else 
			return joinList;
	}
	/**
	 * hasComplexJoins follows the list size, e.g. one join makes it true and an empty list false,
	 * but isSetHasComplexJoins is not set, so joinDataSet does not pass this value to children.
	 */
	public void setJoinList(List<Join> l) {
		log.debug(getAlias() + " setJoinList with list of size=" + l.size());
	    if (l.size() > 0) {
	    	this.hasComplexJoins = true;
	    } else {
	    	this.hasComplexJoins = false;
	    }
		joinList = l;
	}
	/**
	 * With numbered true each entry is prefixed "1: ", "2: " and so on, inside a "<joinList>"
	 * wrapper.
	 */
	public String printJoinList(boolean numbered) {
		if (joinList != null && joinList.size()  > 0 ) {
			StringBuilder sb  = new StringBuilder("<joinList>     contents:");
			int number = 0;
			for (Join j : joinList) {
				sb.append("\n");
				if (numbered)
				    sb.append((++number)   + ": ");
				sb.append(j.toString());
			}
			sb.append("\n</joinList>\n");
			return sb.toString();
		} else {
			return "There is no joinList in this DataSet";
		}
	}

	public String printJoinedDataSetList(boolean numbered) {
		if (joinedDataSetList != null && joinedDataSetList.size()  > 0 ) {
			StringBuilder sb  = new StringBuilder("joinedDataSets List<GenericDataSet> start:");
            int number = 0;
            for (GenericDataSet gds : joinedDataSetList) {
                sb.append("\n");
                if (numbered)
                    sb.append((++number)   + ": ");
                sb.append("getAlias()='" + gds.getAlias() + "', joinInfo='" + gds.getJoinInfo());
            }
			sb.append("\njoinedDataSets List<GenericDataSet> end.\n");
			return sb.toString();
		} else {
			return "There are no joinedDataSets in this DataSet";
		}
	}

	
	@EasyXML.MapToElement
	public List<TableRef> getTableRefList() {
		if (tableRefList == null) {
			tableRefList = new ArrayList<TableRef>();
			return tableRefList; 
		} else 
			return tableRefList;
	}
	public void setTableRefList(List<TableRef> l) {
		tableRefList = l;
	}

	
	/**
	 * Get the AlwaysIncludeTable refs for this dataset only.  (Exclude those from joined datasets.)
	 * 
	 */
	public List<TableRef> getAlwaysIncludeTableRefList() {
	    // When the field is null, a new filtered list is built on every call without being stored;
	    // e.g. refs A (always include) and B (not) yield [A], and no refs yield an empty list.
	    if (this.alwaysIncludeTableRefList != null) {
	        return this.alwaysIncludeTableRefList;
	    } else {
	        List<TableRef> alwaysIncludeTableRefList = new ArrayList<TableRef>();
	        List<TableRef> completeList  = getTableRefList();
	        if (completeList != null  && completeList.size() > 0) {
	            for (TableRef t : completeList) {
	                if (t.getAlwaysIncludeTable()) {
	                    alwaysIncludeTableRefList.add(t);
	                }
	            }
	            return alwaysIncludeTableRefList;
	        } else {
	            return alwaysIncludeTableRefList;
	        }
	        
	    }
	}
	
	
	
	// joins needed to tie together the tables referenced in the query
	public  List<Join> getMinimumQueryJoins() {
		// Created lazily so callers always get a list they can add to.
		if (minimumQueryJoins == null) {
			minimumQueryJoins = new ArrayList<Join>();
		} 
		return minimumQueryJoins;
	}
	public void setMinimumQueryJoins(List<Join> qj) {
		this.minimumQueryJoins = qj;
	}
	public GenericDataSet getJoinedDataSet(String name) {
		if (joinedDataSetMap == null)
			rebuildJoinedDataSetMap();
		// Looks only at direct children of this dataset, not at datasets joined further down.
		return joinedDataSetMap.get(name);
	}
	public GenericDataSet getDataSetByAlias(String alias) {
		// This dataset's own alias is checked first, so it resolves to itself; any other alias is
		// looked up among direct children.
		if (equalsWithNull(alias, this.getAlias())) {
			return this;
		} else {
			return this.getJoinedDataSet(alias);
		}
	}
	@Override
	public Set<GenericDataSet> getConnectedDatasets() {
		return getConnectedDatasets(getAlias());
	}
	@Override
	public Set<GenericDataSet> getConnectedDatasets(String alias) {
		// Delegates up the joiningDataSet chain, so the search always runs at the root of the join
		// tree with the original alias.
		if (getJoiningDataSet() != null) {
			return getJoiningDataSet().getConnectedDatasets(alias);
		} else {
			Set<GenericDataSet> connected = new HashSet<GenericDataSet>();
			if (this.getHasComplexJoins()) {
				throw new IllegalArgumentException("Need to implement com.brirenex.commons.datarator.AbstractGenericDataSet.getConnectedDatasets(java.lang.String)  for complexJoins <joinList>");
			}
			// For each child, collects aliases compared against alias in its join expression; e.g.
			// alias "a" and join "a.id = b.a_id" on child b give {"b"}, which is then resolved to
			// the dataset with alias b.
			for (GenericDataSet joined : getJoinedDataSetList()) {
				JoinFinder joinFinder = new JoinFinder(alias);
				joinFinder.walk(joined.getJoinInfo().getJoinExpression());
				Set<String> otherSideOfJoins = joinFinder.getOtherSideOfJoins();
				if (otherSideOfJoins != null) {
					for (String otherSideOfJoin : otherSideOfJoins) {
						connected.add(getDataSetByAlias(otherSideOfJoin));
					}
				}
			}
			return connected;
		}
	}
	@Override
	public Set<String> getOtherSideOfJoins() {
		JoinFinder joinFinder = new JoinFinder(getAlias());
		// Returns null when this dataset has no join expression, as distinct from an empty set
		// when the expression never touches this alias.
		if (getJoinInfo().getJoinExpression() == null) {
			return null;
		}
		else {
			joinFinder.walk(getJoinInfo().getJoinExpression());
			return joinFinder.getOtherSideOfJoins();
		}
	}
	
	/**
	 * Collects the table aliases that appear opposite a given alias in join comparisons, using
	 * each variable's parent name as its alias.
	 */
	protected  class JoinFinder extends ExpressionWalker {
		private String alias;
		private HashSet<String> otherSideOfJoins;
		public JoinFinder(String alias) {
			this.otherSideOfJoins = new HashSet<String>();
			this.alias= alias;
		}
		public void comparison(ComparisonOperator comp) {
			boolean isJoin = false;
			// Only variable-to-variable comparisons count; a comparison against a constant, such
			// as a.x = 5, is never a join.
			if (comp.getOperand(0) instanceof Variable  &&  comp.getOperand(1) instanceof Variable) {
				// Reads the enclosing dataset's flag: with complex joins six comparison operators
				// count as joins, otherwise only equals.
				if (getHasComplexJoins()) {
				    if (comp.getName().equals("equals")  || 
			             comp.getName().equals("greaterOrEqual") ||
		                 comp.getName().equals("lessOrEqual") ||
		                 comp.getName().equals("greater") ||
		                 comp.getName().equals("less") ||
		                 comp.getName().equals("notEqual")) 
		            {
		                isJoin = true;
		            }
				} else { 
	                if (comp.getName().equals("equals")) {
	                    isJoin = true;
	                }
				}
			            
			}
			if (isJoin) {
				Variable lhsVar = (Variable)comp.getOperand(0);
				Variable rhsVar = (Variable)comp.getOperand(1);
				// Either side may hold the alias; e.g. alias "a" with "b.id = a.b_id" adds "b",
				// and a comparison not naming "a" on either side adds nothing.
				if (alias.equals(lhsVar.getParent().getName())) {
					otherSideOfJoins.add(rhsVar.getParent().getName());
				} else if (alias.equals(rhsVar.getParent().getName())) {
					otherSideOfJoins.add(lhsVar.getParent().getName());
				}
			}
		}
		public Set<String> getOtherSideOfJoins() {
			return otherSideOfJoins;
		}
	}
	@Override
	public void setSource(GenericDataSet source) {
		this.sourceDataSet = source;
	}
	@Override
	@EasyXML.MapTo(EasyXML.Mapping.WrappedElement)
	public GenericDataSet getSource() {
		return sourceDataSet;
	}
	@Override
	public String getAlias() {
		// Derived from join info, so it is null for a dataset with none, and reading it may
		// trigger parsing of the join string.
		return getJoinInfo() == null ? null : getJoinInfo().getAlias();
	}
	@Override
	public void setParameterValues(Map<String, Object> parameterValues) {
		// The given map is stored as is, so later changes by the caller show through
		// getParameterValues.
		this.parameterValues = parameterValues;
	}
	@Override
	public Map<String, Object> getParameterValues() {
		return parameterValues;
	}



	
}
