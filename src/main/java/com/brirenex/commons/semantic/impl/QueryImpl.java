/*
 * Describes a query over a base schema: it lazily builds a derived schema that holds the query's
 * own resources and uses a QueryExpressionEvaluator layered over the base schema's evaluator.
 * Query fields are kept flat, with dot-path ids, and are converted to and from a tree of Items and
 * ItemGroups. The filter string, sort columns and group definitions are stored for EasyXML
 * mapping. Most ResourceObject and resolver methods delegate to the derived schema, so
 * setBaseSchema must be called before any of them or getSchema throws.
 */
package com.brirenex.commons.semantic.impl;

import com.brirenex.commons.dataset.DataSetException;
import com.brirenex.commons.dataset.GenericDataSet;
import com.brirenex.commons.dataset.GroupDefinition;
import com.brirenex.commons.dataset.SortColumn;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.ObjectType;
import com.brirenex.commons.semantic.DataSourceResolver;
import com.brirenex.commons.semantic.Item;
import com.brirenex.commons.semantic.ItemGroup;
import com.brirenex.commons.semantic.PresentationObject;
import com.brirenex.commons.semantic.Query;
import com.brirenex.commons.semantic.QueryField;
import com.brirenex.commons.semantic.ResourceObject;
import com.brirenex.commons.semantic.SchemaResourceResolver;
import com.brirenex.commons.semantic.dsimpl.AbstractSemanticLayerDataSet;
import com.brirenex.commons.semantic.dsimpl.SourceQueryDataSet;
import com.brirenex.commons.xml.EasyXML;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class QueryImpl extends IdentifiedObjectImpl implements Query, ResourceObject, SchemaResourceResolver {
	
	private List<QueryField> queryFields;
	/**
	 * LinkedHashMap keeps resources in insertion order; a second resource with the same id
	 * replaces the first.
	 */
	private Map<String, ResourceObject> resourcesById;
	private String queryFilterString;
	private SchemaImpl baseSchema;
	private SchemaImpl schema;
	private List<SortColumn> sortColumns;
	/**
	 * Starts as an empty list, but setGroupList may store null, which addGroup then replaces with
	 * a new list.
	 */
	private List<GroupDefinition> groupDefs = new ArrayList<GroupDefinition>();
	

	public SchemaImpl getSchema() {
		// Built once; a later setBaseSchema does not rebuild an already derived schema.
		if (schema == null) {
			if (baseSchema == null) {
				throw new IllegalArgumentException("need to set base schema before calling getSchema()");
			}
			schema = baseSchema.createDerivedSchema();
			if (resourcesById != null) {
				schema.setResources(new ArrayList<ResourceObject>(resourcesById.values()));
			}
			// The query evaluator falls back to the base schema's evaluator and copies its
			// escaped-variable characters so names are parsed the same way.
			QueryExpressionEvaluator qee = new QueryExpressionEvaluator(this);
			qee.setBase(baseSchema.getEvaluator());
			qee.setEscapedVariableChars(baseSchema.getEvaluator().getEscapedVariableChars());
			schema.setEvaluator(qee);
		}
		return schema;
	}

	/**
	 * Yields a query string only when the default dataset's source is a SourceQueryDataSet; every
	 * other case gives null.
	 */
	public String getSourceQuery() {
		SchemaImpl schema = this.getSchema();
		if (schema == null) return null;
		AbstractSemanticLayerDataSet abstractDataSet = schema.getDefaultDataSet();
		if (abstractDataSet == null) return null;
		GenericDataSet genericDataSet = abstractDataSet.getSource();
		if (genericDataSet instanceof SourceQueryDataSet)
			return ((SourceQueryDataSet)genericDataSet).getQuery();
		return null;
	}
	
	public SchemaImpl getBaseSchema() {
		return baseSchema;
	}

	public void setBaseSchema(SchemaImpl baseSchema) {
		this.baseSchema = baseSchema;
	}
	
	// 	PO methods
	
	/**
	 * converts the query fields into items; the dot-separated parts of a field id in front of
	 * the item id become the item's parent group(s).
	 */
	public List<Item> getPresentationObjects() {
		 
		// Returns null rather than an empty list when there are no fields.
		if (queryFields == null || queryFields.size() == 0) {
			return null;
		}
				
		List<Item> pos = new ArrayList<Item>(queryFields.size());
		
		// Groups are keyed by their cumulative path, so fields "Sales.Region.city" and
		// "Sales.amount" share one Sales group, while "A.B.x" and "C.B.y" get two separate B
		// groups.
		Map itemGroups = new HashMap();
		
		for (QueryField field : queryFields) {
			String[] idParts = parseQueryFieldId(field.getId());
			ItemImpl i = new ItemImpl();
			int len = idParts.length;
			i.setId(idParts[len-1]);
			
			ItemGroupImpl parent = null;
			String fieldname = null;
			if (len > 1) {
				StringBuffer grMapId = new StringBuffer();
				fieldname = idParts[idParts.length -1];
				int k = 0;
				// Each prefix segment becomes a group; a newly created group is attached under the
				// group made in the previous step, and the first segment's group has no parent.
				while (k < len-1) {
					grMapId.append(idParts[k]);
					ItemGroupImpl gr = (ItemGroupImpl) itemGroups.get(grMapId.toString());
					if (gr == null) {
						 gr = new ItemGroupImpl();
						 gr.setId(idParts[k]);
						 itemGroups.put(grMapId.toString(), gr);
						 if (parent != null) {
							 gr.setParentGroup(parent);
							 parent.addItemGroup(gr);
						 }
					}
					parent = gr;
					grMapId.append('.');
					k++;
				}
			} else {
				fieldname = field.getId();
			}
			
			// take the object type from the matching item of the base schema
			if (baseSchema != null && baseSchema.getPresentationObjects().get(fieldname) instanceof ItemImpl) {
				ItemImpl item = (ItemImpl) baseSchema.getPresentationObjects().get(fieldname);
				if (item != null && item.getObjectType() != null) {
					i.setObjectType(item.getObjectType());
				}
			}
			if (parent != null) {
				parent.addItem(i);
				i.setParentGroup(parent);
			}
			i.setResourceId(field.getResourceId());
			
			// Only items go into the result; groups are reachable only through each item's
			// getParentGroup chain.
			pos.add(i);
		}

		return pos;
		
	}

	/**
	 * A null or empty list leaves the existing fields unchanged; otherwise the fields are rebuilt,
	 * and every element that is not an Item is cast to ItemGroup.
	 */
	public void setFromPresentationObjects(List itemList) {

		if (itemList == null || itemList.size() == 0) {
			return;
		}
		
		queryFields = new ArrayList<QueryField>(itemList.size());
		Iterator it = itemList.iterator();
		while (it.hasNext()) {
			PresentationObject po = (PresentationObject) it.next();
			
			if (po instanceof Item) {
				addItem((Item) po);
			}
			else {
				addItemGroup((ItemGroup) po);
			}
							
		}

	}
	
	/**
	 * @return the field id for a given item - id path from root ItemGroup.itemId to this item.itemId
	 */
	public static String getQueryFieldId(Item item) {
		// Prepends each ancestor's id, so item "city" in group Region under Sales yields
		// "Sales.Region.city", the form parseQueryFieldId splits back apart.
		StringBuffer sb = new StringBuffer(128);
		sb.append(item.getId());
		ItemGroup parent = item.getParentGroup();
		while (parent != null) {
			sb.insert(0, ".");
			sb.insert(0, parent.getId());
			parent = parent.getParentGroup();
		}
		return sb.toString();
	}
	
	/**
	 * 
	 * @param queryFieldId the string queryFieldId
	 * @return the path to this queryField - id parts from parent ItemGroups to this item.
	 */
	public static String[] parseQueryFieldId(String queryFieldId) {
		if (queryFieldId == null || queryFieldId.length()==0) {
			throw new IllegalArgumentException("Empty queryFieldId: " + queryFieldId);	
		}
		return queryFieldId.split("\\.");
	}
	

	/**
	 * Sets only the id, not the resource id, and needs queryFields to be created by
	 * setFromPresentationObjects first.
	 */
	private void addItem(Item item) {
		QueryFieldImpl qf = new QueryFieldImpl(); 
		qf.setId(getQueryFieldId(item));
		queryFields.add(qf);
	}
	
	private void addItemGroup(ItemGroup group) {
		
		if (group == null) {
			return;
		}

		// Subgroups are handled before the group's own items, so fields from nested groups come
		// first.
		if (group.getItemGroups() != null && group.getItemGroups().size() > 0) {	
			Iterator it = group.getItemGroups().iterator();
			while (it.hasNext()) {
				ItemGroup po = (ItemGroup) it.next();	
				addItemGroup(po);
			}
		}
		
		if (group.getItems() != null && group.getItems().size() > 0) {	
			Iterator it = group.getItems().iterator();
			while (it.hasNext()) {
				Item po = (Item) it.next();
				addItem(po);
			}
		}
				
	}

	@EasyXML.MapToElement
	public List<QueryField> getQueryFields() {
		// Returns a read-only view, while setQueryFields keeps the caller's list itself.
		return queryFields == null ? null : Collections.unmodifiableList(queryFields);
	}

	public void setQueryFields(List<QueryField> queryFields) {
		this.queryFields = queryFields;
	}


	@EasyXML.MapToElement
	public String getQueryFilterString() {
		return queryFilterString;
	}

	public void setQueryFilterString(String queryFilterString) {
		this.queryFilterString = queryFilterString;
	}

	@EasyXML.MapToElement
	public List<ResourceObject> getResources() {
		return resourcesById == null ? null : new ArrayList<ResourceObject>(resourcesById.values());
	}

	/**
	 * Every resource must be an AbstractSemanticLayerDataSet; the map is rebuilt and then pushed
	 * to the schema, and cached variables are cleared so names resolve against the new set.
	 */
	public void setResources(List<ResourceObject> resources) {
		if (resources == null) {
			resourcesById = null;
		} else {
			resourcesById = null;
			for (ResourceObject r: resources) { 
				addResource((AbstractSemanticLayerDataSet) r);
			}
		}
		getSchema().setResources(getResources());
		getSchema().getEvaluator().clearVariables();
	}
	public void addResource(AbstractSemanticLayerDataSet ds) {
		// If the schema is not built yet, it is built at the clearVariables call below from the
		// map, which already holds ds by then.
		if (schema != null) {
			getSchema().addResource(ds);
		}
		// Lets the dataset look up other resources through this query, and so through the derived
		// schema.
		ds.setResourceResolver(this);
		if (resourcesById == null) {
			resourcesById = new LinkedHashMap<String, ResourceObject>();
		}
		resourcesById.put(ds.getId(), ds);
		// The query evaluator caches resolved variables, so they are cleared to be looked up again
		// against the new resource.
		getSchema().getEvaluator().clearVariables();
	}

	@EasyXML.MapToElement
	public List<GroupDefinition> getGroupList() {
		return groupDefs;
	}

	public void setGroupList(List<GroupDefinition> groupDefs) {
		this.groupDefs = groupDefs;
	}

	public void addGroup(String columnName, boolean isAscending)
			throws DataSetException {
		if (groupDefs == null) groupDefs = new ArrayList<GroupDefinition>();
		groupDefs.add(new GroupDefinition(null, columnName, isAscending));
	}

	@EasyXML.MapToElement
	public List<SortColumn> getSortList() {
		return this.sortColumns;
	}

	public void setSortList(List<SortColumn> sortcols) {
		this.sortColumns = sortcols;
	}

	public void addSortOrder(String columnName, boolean isAscending)
			throws DataSetException {
		if (sortColumns == null) sortColumns = new ArrayList<SortColumn>();
		sortColumns.add(new SortColumn(columnName, isAscending));
	}

	// ResourceObject - most methods are passed to schema
	public ResourceObject getParent() {
		return null;
	}

	public String getPath() {
		return getSchema().getPath();
	}

	public ResourceObject getResourceObjectById(String id) {
		return getSchema().getResourceObjectById(id);
	}

	public List<String> validate() {
		// nothing to validate
		return new ArrayList<String>();
	}
	
	public DataSourceResolver getDefaultDataSourceResolver() {
		return getSchema().getDefaultDataSourceResolver();
	}
	
	public ExpressionEvaluator getEvaluator() {
		return getSchema().getEvaluator();
	}
	public ObjectType getObjectType(String javaType) {
		return getSchema().getObjectType(javaType);
	}
	public String toXML(AbstractSemanticLayerDataSet ds) {
		return getSchema().toXML(ds);
	}

}
