/*
 * Implements a semantic layer schema that keeps items and item groups in an id map, registers each
 * of them as a substitution variable in the expression evaluator, and resolves resource ids,
 * including dotted hierarchical ids, against its own resources and then a base schema. Derived
 * schemas from createDerivedSchema share data sources, schema-key map, security and resolver
 * objects with their base, and fall back to the base for lookups. Item requests become
 * DataSetReference objects built from the data set that owns the fields; items hidden by security
 * get a field whose expression is a literal default value for the type. Around XML serialization,
 * the schema alias of each JDBC table data set is swapped between a logical key and a physical
 * schema name using the schema map of its data source. resourcesToSchemaKeys carries the original
 * keys from the deserialization step to the serialization step.
 */
package com.brirenex.commons.semantic.impl;

import com.brirenex.commons.datarator.ColumnInfo;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.ObjectType;
import com.brirenex.commons.dataset.expr.ObjectTypeMapper;
import com.brirenex.commons.dataset.expr.Operator;
import com.brirenex.commons.dataset.expr.SubstitutionVariable;
import com.brirenex.commons.dataset.expr.TypeUtil;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.commons.formula.BaseMetaHolder;
import com.brirenex.commons.semantic.DataSourceElement;
import com.brirenex.commons.semantic.DataSourceResolver;
import com.brirenex.commons.semantic.FieldResource;
import com.brirenex.commons.semantic.Item;
import com.brirenex.commons.semantic.ItemGroup;
import com.brirenex.commons.semantic.PresentationObject;
import com.brirenex.commons.semantic.PresentationObjects;
import com.brirenex.commons.semantic.ResourceObject;
import com.brirenex.commons.semantic.Schema;
import com.brirenex.commons.semantic.SchemaResourceResolver;
import com.brirenex.commons.semantic.SecurityDefinition;
import com.brirenex.commons.semantic.SemanticObject;
import com.brirenex.commons.semantic.datasource.SemanticLayerSecurityResolver;
import com.brirenex.commons.semantic.dsimpl.AbstractSemanticLayerDataSet;
import com.brirenex.commons.semantic.dsimpl.DataSetReference;
import com.brirenex.commons.semantic.dsimpl.FieldReference;
import com.brirenex.commons.semantic.dsimpl.JdbcBaseDataSet;
import com.brirenex.commons.semantic.dsimpl.JdbcQueryDataSet;
import com.brirenex.commons.semantic.dsimpl.JdbcTableDataSet;
import com.brirenex.commons.semantic.dsimpl.ResourceVariable;
import com.brirenex.commons.semantic.dsimpl.SemanticLayerField;
import com.brirenex.commons.xml.EasyXML;
import com.brirenex.commons.xml.EasyXMLMapping;
import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.JSProfileAttributeException;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportDataSource;
import com.brirenex.jasperserver.api.metadata.jasperreports.service.ReportDataSourceService;
import com.brirenex.jasperserver.api.metadata.user.service.ProfileAttributesResolver;
import com.brirenex.ji.semantic.service.SemanticDataService;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Semantic layer schema: holds the presentation objects (items and item groups), the resources
 * (data sets and their fields) and the data sources, and resolves data sets for items.
 * <p>
 * JDBC table data sets carry a logical schema alias that is mapped to a physical schema through the
 * "schemaMap" of the data source they reference; the key "defaultSchema" is used when no alias is set.
 */
public class SchemaImpl extends BaseMetaHolder implements Schema, PresentationObjects, ResourceObject, SchemaResourceResolver, DataSourceResolver, EasyXMLMapping, Serializable {
	
	/**
	 * Id given to any resource added without one; getDefaultDataSet looks resources up by this id.
	 */
	public static final String DEFAULT_RESOURCE = "default";

	private static final Log log = LogFactory.getLog(SchemaImpl.class);
	
	protected String version;
	/**
	 * Cache of the parsed version. setVersion resets it to null, so the next
	 * getVersionAsBigDecimal call parses the new string.
	 */
	protected BigDecimal versionAsBigDecimal;


	protected SemanticLayerSecurityResolver securityResolver;
	protected SecurityDefinition securityDefinition;
	// not secured itemGroups
	protected List itemGroups = null;
	/**
	 * A derived schema receives the same list object from its base, not a copy.
	 */
	protected List<ItemGroup> dataIslands;

	protected List<ResourceObject> resources = new ArrayList<>();
	/**
	 * Index over resources, filled by addResource. simpleLookup consults only this map, then the
	 * base schema's map.
	 */
	private Map<String, ResourceObject> resourcesById = new HashMap<>();
	/**
	 * Maps a schema-map value that holds a profile attribute to the value it resolved to, so each
	 * such value is merged only once per schema instance. No method in this class removes entries.
	 */
	private Map<String,String> profileAttributesCache = new HashMap<>();
	/**
	 * Data set id to the schema alias key the data set had before
	 * afterXMLDeserializationPreparation replaced it. beforeXMLSerializationPreparation reads the
	 * keys and then clears the map. Derived schemas share this map object.
	 */
	protected Map<String, String> resourcesToSchemaKeys = new HashMap<>();

	/**
	 * Holds every item and group, including children nested in groups and the base schema's
	 * objects, keyed by id. setItems, setItemGroups and setResources empty it, and
	 * getPresentationObjectByIdMap refills it on the next access.
	 */
	private Map presentationObjectById = new HashMap();

	protected List items = new ArrayList();
	protected List<DataSourceElement> dataSources = new ArrayList<>();

	private ExpressionEvaluator expressionEvaluator;

	/**
	 * Resource, presentation object, evaluator and type mapper lookups fall back to this schema
	 * when this one has no answer.
	 */
	private SchemaImpl baseSchema;

	private Map operatorMap;

	private ObjectTypeMapper objectTypeMapper;

	private DataSourceResolverImpl dataSourceResolver;

	private ProfileAttributesResolver profileAttributesResolver;

	public SchemaImpl() {
	}
	
	/**
	 * Copies references, not the collections themselves, so data sources, schema keys, security
	 * and data islands stay shared with the base; adding a data source through either schema
	 * affects both. Items, item groups and resources start empty and are reached through the
	 * baseSchema fallbacks. The evaluator is derived from the base's evaluator, so the base must
	 * already have one.
	 */
	protected SchemaImpl(SchemaImpl baseSchema) {
		setBaseSchema(baseSchema);
		this.dataSourceResolver = baseSchema.dataSourceResolver;
		expressionEvaluator = baseSchema.getEvaluator().getDerivedEvaluator();
		this.dataSources = baseSchema.dataSources;
		this.resourcesToSchemaKeys = baseSchema.resourcesToSchemaKeys;
		this.objectTypeMapper = baseSchema.objectTypeMapper;
		this.profileAttributesResolver = baseSchema.profileAttributesResolver;
		this.operatorMap = baseSchema.operatorMap;
		this.securityDefinition = baseSchema.securityDefinition; // share the actual object
		this.securityResolver = baseSchema.securityResolver;
		this.version = baseSchema.version;
		this.dataIslands = baseSchema.dataIslands;
	}

	public DataSourceResolverImpl getDataSourceResolver() {
		return dataSourceResolver;
	}

	/**
	 * Wires the resolver back to this schema; a null argument fails with a NullPointerException.
	 */
	public void setDataSourceResolver(DataSourceResolverImpl dataSourceResolver) {
		this.dataSourceResolver = dataSourceResolver;
		dataSourceResolver.setSchema(this);
	}

	public ProfileAttributesResolver getProfileAttributesResolver() {
		return profileAttributesResolver;
	}

	public void setProfileAttributesResolver(ProfileAttributesResolver profileAttributesResolver) {
		this.profileAttributesResolver = profileAttributesResolver;
	}

	@Override
	public List<ItemGroup> getDataIslands() {
		return dataIslands;
	}
	
	public void setDataIslands(List<ItemGroup> dataIslands) {
		this.dataIslands = dataIslands;
	}

	public SchemaImpl getBaseSchema() {
		return baseSchema;
	}

	public void setBaseSchema(SchemaImpl baseSchema) {
		this.baseSchema = baseSchema;
	}

	@Override
	public Schema getSchema() {
		return this;
	}

	@Override
	public Map<String, String> getResourcesToSchemaKeys() {
		// Recreated when setResourcesToSchemaKeys was given null, so callers always get a map they
		// can write to.
		if (resourcesToSchemaKeys == null) {
			resourcesToSchemaKeys = new HashMap<>();
		}
		return resourcesToSchemaKeys;
	}

	public void setResourcesToSchemaKeys(Map<String, String> resourcesToSchemaKeys) {
		this.resourcesToSchemaKeys = resourcesToSchemaKeys;
	}

	@Override
	public SchemaImpl createDerivedSchema() {
		return new SchemaImpl(this);
	}

	@Override
	public List getItemGroups() {
		// The stored list keeps every top-level group; only the returned list is filtered when a
		// security resolver is set.
		if (getSecurityResolver() != null) {
			return getSecurityResolver().filterPresentationObjectsBySecurity(itemGroups);
		}
		return itemGroups;
	}

	public void addItemGroup(ItemGroup group) {
		if (itemGroups == null) {
			itemGroups = new ArrayList();
		}
		// Builds the map from existing items and groups before the new group goes in. If the map
		// were filled with the new group alone it would no longer be empty, and the lazy rebuild
		// would then skip every other object.
		getPresentationObjectByIdMap();
		itemGroups.add(group);
		addPresentationObject(group);
	}

	/**
	 * Wraps the single object in a list so it goes through the same indexing, variable
	 * registration and child recursion as a full rebuild.
	 */
	private void addPresentationObject(PresentationObject po) {
		List poList = new ArrayList();
		poList.add(po);
		addItemsToPOByIdMap(poList);
	}

	@Override
	public List getItems() {
		if (getSecurityResolver() != null) {
			return getSecurityResolver().filterPresentationObjectsBySecurity(items);
		}
		return items;
	}

	/**
	 * returns a map of all PresentationObjects - Items and ItemGroups - keyed by id.
	 */
	@Override
	public Map getPresentationObjects() {
		// The map is read-only in both branches; with a security resolver it holds only the
		// objects the resolver lets through.
		if (getSecurityResolver() != null) {
			return Collections.unmodifiableMap(
					getSecurityResolver().filterPresentationObjectsBySecurity(getPresentationObjectByIdMap()));
		}
		return Collections.unmodifiableMap(getPresentationObjectByIdMap());
	}

	@Override
	public void setItemGroups(List newItemGroups) {
		// Copies the given list, so a null argument throws a NullPointerException; clearing the
		// map forces a rebuild that includes the new groups.
		this.itemGroups = new ArrayList(newItemGroups);
		// clear presentation objects map
		presentationObjectById.clear();
	}

	@Override
	public void setItems(List newItems) {
		this.items = new ArrayList(newItems);
		// clear presentation objects map
		presentationObjectById.clear();
	}

	
	@Override
	public Map<String, ResourceReference> getDatasources() {
		// Requires a data source resolver to be set; the map lives in the resolver, not in this
		// schema.
		return dataSourceResolver.getDataSourceMap();
	}

	@Override
	public PresentationObjects getPresentationObjectsHolder() {
		return this;
	}

	@Override
	public ResourceObject getResourceObjectsHolder() {
		return this;
	}

	@Override
	public void setDatasources(Map<String, ResourceReference> datasources) {
		dataSourceResolver.setDataSourceMap(datasources);
	}

	@Override
	public List getResources() {
		return resources;
	}

	@Override
	public void setResources(List resources) {
		// Both the list and the id map start afresh, so resources from before this call are
		// dropped.
		this.resources = new ArrayList();
		// A LinkedHashMap keeps the index in insertion order.
		this.resourcesById = new LinkedHashMap<>();
		if (resources != null) {
			for (Iterator ri = resources.iterator(); ri.hasNext();) {
				addResource((ResourceObject) ri.next());
			}
		}
		// clear presentation objects map
		presentationObjectById.clear();
	}

	/** 
	 * add a resource to the schema.
	 * A resource without an id gets the default resource id.
	 */
	@Override
	public void addResource(ResourceObject res) {
		// Reached when setResources was never called and the list is still null.
		if (this.resources == null) {
			this.resources = new ArrayList();
			this.resourcesById = new LinkedHashMap<>();
		}
		String id = res.getId();
		// A second resource with the same id replaces the first in the map, but both stay in the
		// list.
		if (res.getId() == null) {
			id =DEFAULT_RESOURCE; 
		}
		res.setId(id);
		this.resources.add(res);
		resourcesById.put(res.getId(), res);
		// Every resource must be an AbstractSemanticLayerDataSet; it gets this schema as its
		// resolver and parent so that its own lookups can reach the other resources.
		AbstractSemanticLayerDataSet ds = ((AbstractSemanticLayerDataSet) res);
		ds.setResourceResolver(this);
		ds.setParent(this);
	}

	/**
	 * get the schema version String
	 */
	@Override
	public String getVersion() {
		return version;
	}

	/**
	 * set the schema version String
	 */
	public void setVersion(String version) {
		this.version = version;
		this.versionAsBigDecimal = null;
	}

	/**
	 * returns the version string translated a BigDecimal, for easier numeric comparison
	 */
	@Override
	public BigDecimal getVersionAsBigDecimal() {
		// Examples: "2.1" gives 2.1, and a null or empty version gives 1.0, which is also cached.
		// "v2" throws IllegalArgumentException and leaves the cache null, so each call parses
		// again.
		if (this.versionAsBigDecimal != null) {
			return this.versionAsBigDecimal;
		} else if (this.version != null && this.version.length() > 0) {
			try {
				this.versionAsBigDecimal = new BigDecimal(this.version);
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException(
						"ERROR !  cannot convert Schema versionString='" + this.version + "' to BigDecimal: " + e.getMessage());
			}
			return this.versionAsBigDecimal;
		} else {
			// null or empty string maps to the implied initial value
			this.versionAsBigDecimal = new BigDecimal("1.0");
			return this.versionAsBigDecimal;
		}
	}
	
	/**
	 * Return all the data sources.
	 * 
	 * @return all the data sources.
	 */
	public List<DataSourceElement> getDataSources() {
		return dataSources;
	}

	/**
	 * Sets all the data sources.
	 */
	public void setDataSources(List<DataSourceElement> dataSources) {
		this.dataSources = dataSources;
	}

	@Override
	public List<DataSourceElement> getDataSourcesTag() {
		return getDataSources();
	}

	protected Map getPresentationObjectByIdMap() {
		// Base entries are copied first, then this schema's items, then its groups, so an object
		// here with the same id as a base object replaces it. A schema with no objects at all
		// rebuilds on every call.
		if (presentationObjectById.isEmpty()) {
			if (baseSchema != null) {
				presentationObjectById.putAll(baseSchema.getPresentationObjectByIdMap());
			}
			addItemsToPOByIdMap(this.items);
			addItemsToPOByIdMap(this.itemGroups);
		}
		return presentationObjectById;
	}

	@Override
	public PresentationObject getPresentationObjectById(String id) {
		return getPresentationObjectById(id, true);	
	}
	
	/**
	 * With secured false the object is returned even when security would hide it; callers use this
	 * to find items that exist but are hidden.
	 */
	protected PresentationObject getPresentationObjectById(String id, boolean secured) {
		PresentationObject po = (PresentationObject) getPresentationObjectByIdMap().get(id);
		if (po != null) {
			if (getSecurityResolver() != null && secured) {
				po = getSecurityResolver().filterPresentationObjectBySecurity(po);
			}
		}
		return po;
	}
	
	@Override
	public String getPresentationObjectTypeById(String id) {
		// Uses the secured lookup, so a hidden item gives null, and so does a group.
		PresentationObject po = getPresentationObjectById(id);
		if(po == null) {
			return null;
		} else {
			if(po instanceof Item) {
				Item item = (Item)po;
				return item.getObjectType();
			} else {
				return null;
			}
		}
		
	}
	
	/**
	 * The Java type comes from the field the item's resource id points to, not from the item
	 * itself.
	 */
	@Override
	public String getPresentationObjectJavaTypeById(String id) {
		PresentationObject po = getPresentationObjectById(id);
		if(po == null) {
			return null;
		} else {
			if (po instanceof Item) {
				ResourceObject ro = getResourceObjectsHolder().getResourceObjectById(po.getResourceId());
				if(ro instanceof SemanticLayerField) {
					return ((SemanticLayerField)ro).getType();
				} else {
					// if this is not a field there is no way to get a type
					return null;
				}
			} else {
				return null;
			}
		}
	}

	/**
	 * Each item gets any missing object type from its field and an evaluator variable. Each group
	 * is indexed, then its children recursively, then its own variable. Ids already known to the
	 * evaluator are not registered again.
	 */
	private void addItemsToPOByIdMap(List poObjects) {
		if (poObjects != null) {
			for (Iterator iter = poObjects.iterator(); iter.hasNext();) {
				PresentationObject po = (PresentationObject) iter.next();
				if (po instanceof Item) {
					Item item = (Item) po;
					// An item whose resource is missing keeps a null object type here, but
					// addItemVariable then throws IllegalArgumentException for it.
					if (item.getObjectType() == null && item.getResourceId() != null) {
						FieldResource res = (FieldResource) getResourceObjectById(item.getResourceId());
						if (res != null) {
							item.setObjectType(res.getObjectType().toString());
						}
					}
					if (getEvaluator().getVariable(item.getId()) == null) {
						addItemVariable(item);
					}
				}
				// A later object with an id already in the map overwrites the earlier one.
				presentationObjectById.put(po.getId(), po);
				if (po instanceof ItemGroup) {
					ItemGroup gr = (ItemGroup)po;
					addItemsToPOByIdMap(gr.getChildren());
					// Registered after the children are indexed, so the children's item variables
					// exist before the group variable that names them.
					if (getEvaluator().getVariable(gr.getId()) == null) {
						addItemGroupVariable(gr, true);
					}
				}
			}
		}
	}

	/**
	 * @see com.brirenex.commons.semantic.Schema#getResourceObjectById(java.lang.String)
	 * 
	 * NOTE: supports hierarchical ids, using the "." separator; falls back to the base schema.
	 */
	@Override
	public ResourceObject getResourceObjectById(String id) {
		id = SemanticDataService.rdq(id);
		ResourceObject res = lookupResource(id);
		// lookupResource already checks the base for whole ids and first parts; this call also
		// covers the case where this schema's index is null.
		if (res == null && baseSchema != null) {
			return baseSchema.getResourceObjectById(id);
		}
		return res;
	}

	/**
	 * lookup a SINGLE (simple!) ResourcoObject in maps only 
	 * (ie., no hierarchial support)
	 */
	protected ResourceObject simpleLookup(String id) {
		// Walks the whole chain of base schemas, nearest first.
		ResourceObject r = resourcesById.get(id);
		if (r != null) {
			return r;
		}
		if (baseSchema != null) {
			return baseSchema.simpleLookup(id);
		}
		return null;
	}

	/**
	 * helper method, for recursive looks to support hierarchial ids
	 * 
	 * NOTE- this is a top-down search: the whole id is looked up first, then the part
	 *       before the first dot, whose resource resolves the rest of the id
	 */
	protected ResourceObject lookupResource(String id) {
		// Example: for "sales.amount", the whole id is looked up first. If it is not found,
		// "sales" is looked up and that resource resolves "amount", which may split again at its
		// own first dot. A null or blank id gives null.
		if (resourcesById == null ) {
			return null;
		}
		
		if (id == null || id.trim().length()==0) {
			return null;
		}
		
		ResourceObject res = simpleLookup(id); // look in the map
		if (res != null)
			return res;
		
		int dot = id.indexOf('.');
		if (dot == -1) {
			return null;
		}
		String firstPart = id.substring(0, dot);
		String secondPart = id.substring(dot + 1);
		res = simpleLookup(firstPart);
		if (res == null) {
			return null;
		}

		return res.getResourceObjectById(secondPart);
	}

	public ReportDataSource getDataSource(String dataSourceId) {
		return dataSourceResolver.getDataSource(dataSourceId);
	}
	
	@Override
	public ReportDataSourceService getDataSourceService(String dataSourceId) {
		return dataSourceResolver.getDataSourceService(dataSourceId);
	}
	
	@Override
	public void closeDataSourceServices() {
		if(dataSourceResolver != null){
			dataSourceResolver.closeDataSourceServices();
		}
	}
	
	public void setObjectTypeMapper(ObjectTypeMapper objectTypeMapper) {
		this.objectTypeMapper = objectTypeMapper;
	}

	public ObjectTypeMapper getObjectTypeMapper() {
		if (objectTypeMapper == null && baseSchema != null) {
			return baseSchema.getObjectTypeMapper();
		}
		if (objectTypeMapper == null) {
			objectTypeMapper = getEvaluator().getObjectTypeMapper();
		}
		return objectTypeMapper;
	}
	
	@Override
	public ObjectType getObjectType(String javaType) {
		return getObjectTypeMapper().getObjectType(javaType);
	}

	
	/** 
	 * returns the name of this object as it appears in its parent object,
	 * if a canonical/standard name is known and can be inferred,
	 * or null otherwise. Nodes that return a non-null name from this method
	 * must always include an explicit name in their serializable xml properties
	 */
	public String getParentPropertyName() {
		return null;
	}

	private static Set elemSet = new HashSet(3);
	private static Set attrSet;
	static {
		elemSet.add("itemGroups");
		elemSet.add("items");
		elemSet.add("resources");
		elemSet.add("dataSources");
		elemSet.add("dataIslands");
		
		attrSet = new HashSet(3);
		attrSet.add("version");
		attrSet.add("queryDataSetId");
	}
	/**
	 * version and queryDataSetId map to XML attributes, and the listed collections to elements;
	 * any other name gives null.
	 */
	public EasyXML.Mapping getPropertyXMLMapping(String propName) {
		if (attrSet.contains(propName)) return EasyXML.Mapping.Attribute;
		if (elemSet.contains(propName)) return EasyXML.Mapping.Element;
		return null;
	}


	@Override
	public ResourceObject getParent() {
		return null; // the schema itself cannot be a child of anything else
	}

	/** MUST ALWAYS return blank */
	@Override
	public String getPath() {
		return "";
	}

	/** MUST ALWAYS return blank */
	@Override
	public String getId() {
		return "";
	}

	/** no-op */
	@Override
	public void setId(String id) {
	}
	
	@Override
	public ExpressionEvaluator getEvaluator() {
		if (expressionEvaluator == null && baseSchema != null) {
			expressionEvaluator = baseSchema.getEvaluator().getDerivedEvaluator();
		}
		return expressionEvaluator;
	}

	public void setEvaluator(ExpressionEvaluator expressionEvaluator) {
		this.expressionEvaluator = expressionEvaluator;
	}

	
	/**
	 * Builds a data set that groups one item's field, filtered by searchWord when a limit type is
	 * given. An id that is not indexed throws IllegalArgumentException.
	 */
	public DataSetReference resolveValueDataSet(String itemId, String limitType, String searchWord) {
		boolean fieldAvailableFromSecurity = true; 
		Item i = (Item) getPresentationObjectByIdMap().get(itemId);
		if (i != null) {
			// The unsecured lookup above decides whether the item exists. A null secured lookup
			// means the item is hidden by security, and its field is still used but flagged
			// unavailable and gives the stand-in value.
			if (getPresentationObjectById(itemId) == null) {
				fieldAvailableFromSecurity = false;
			}
			// The item must point at a SemanticLayerField; its parent id names the data set that
			// supplies the values.
			SemanticLayerField f = (SemanticLayerField) getResourceObjectById(i.getResourceId());
			if (f == null) {
				String msg = "item id " + i.getId() + " does not exist";
				if (i != null) {
					msg = "item " + i.getId() + " with "+msg;
				}
				throw new IllegalArgumentException(msg);
			}
			String parentId = f.getParent().getId();
			AbstractSemanticLayerDataSet realds = (AbstractSemanticLayerDataSet) getResourceObjectById(parentId);
			// Only query data sets can carry profile attribute placeholders. They are resolved in
			// a clone, so the shared resource keeps its placeholders.
			if (containsAttributePlaceholder(realds)) {
				realds = resolveAttributePlaceholder(realds);
			}
			DataSetReference ds = resolveValueDataSet(realds, f.getId(), fieldAvailableFromSecurity, searchWord, limitType);
			// The overload added the field as the only column, so column 0 is that field; its
			// expression becomes the default-value literal for the item's type.
			if (!fieldAvailableFromSecurity) {
				((FieldReference) ds.getColumnInfoList().get(0)).setDataSetExpression(getUnavailableField(itemId).getDataSetExpression());
			}
			return ds;
		} else {
			throw new IllegalArgumentException("item id " + itemId + " does not exist");
		}
	}

	/**
	 * getReference gives a reference built on the data set, to which the one field is added as a
	 * column and a group, together with any security grants.
	 */
	public DataSetReference resolveValueDataSet(AbstractSemanticLayerDataSet realds, String fieldId, 
			boolean fieldAvailableFromSecurity, String searchWord, String limitType) {
		DataSetReference ds = realds.getReference();
		ds.addFieldReference(fieldId, fieldId, fieldAvailableFromSecurity);
		if (getSecurityResolver() != null) {
			ds.setResourceGrants(getSecurityResolver().getRelevantResourceAccessGrantLists());
		}
		ds.addGroup(fieldId, true);
		// No filter is added when limitType is null or searchWord is null, empty or only
		// whitespace.
		if (limitType != null && searchWord != null && searchWord.trim().length() > 0) {
			ExpressionEvaluator exFactory = ds.getExpressionEvaluator();
			// The operator is looked up by the name in limitType. Its operands are the field
			// variable and then the search word as a string literal.
			Operator valueFilter = exFactory.getOperator(limitType, new Expression[] {});
			log.debug("SL Field: " + fieldId);
			Variable fieldVar = new ResourceVariable(ds, fieldId);
			// The variable is registered in the data set's evaluator before it is used as an
			// operand.
			exFactory.setVariable(fieldVar);
			valueFilter.addOperand(fieldVar);
			valueFilter.addOperand(exFactory.getString(searchWord));
			ds.addFilter(valueFilter);
		}
		return ds;
	}
	
	public AbstractSemanticLayerDataSet getDefaultDataSet() {
		// Finds the resource added without an id, or one explicitly given the default id.
		return (AbstractSemanticLayerDataSet) getResourceObjectById(DEFAULT_RESOURCE);
	}
	
	@Override
	public AbstractSemanticLayerDataSet resolveDataSet(List<Item> itemList) {
		DataSetReference ds = null;
		List<ColumnInfo> fieldList = new ArrayList<ColumnInfo>();
		String dsid = null;
		for (Iterator iter = itemList.iterator(); iter.hasNext(); ) {
			Item item = (Item) iter.next();
			String itemId = item.getId();
			String resourceId = item.getResourceId();
			boolean fieldAvailableFromSecurity = true;
			// The secured lookup comes first; if it fails, the unsecured lookup decides between a
			// hidden item and one that does not exist.
			Item schemaItem = (Item) getPresentationObjectById(itemId);
			if (schemaItem == null) {
				schemaItem = (Item) getPresentationObjectById(itemId, false);
				fieldAvailableFromSecurity = false;
			}
			if (schemaItem == null) {
				throw new IllegalArgumentException("item " + itemId + " does not exist");
			}
			// A resource id on the passed item wins over the one stored on the schema's item.
			if (resourceId == null) {
				resourceId = schemaItem.getResourceId();
			}
			SemanticLayerField f = (SemanticLayerField) getResourceObjectById(resourceId);
			if (f == null) {
				throw new IllegalArgumentException("item " + itemId + " with resource id: " + resourceId + " does not exist");
			}
			if (f.isConstantExpression()) {
				// Cloned so that renaming to the resource id leaves the shared field unchanged.
				f = (SemanticLayerField) f.clone();
				f.setName(resourceId);
				fieldList.add(f);
			} else {
				String parentId = f.getParent().getId();
				if (dsid == null) {
					dsid = parentId;
					AbstractSemanticLayerDataSet realds = (AbstractSemanticLayerDataSet) getResourceObjectById(dsid);
					// Only the first non-constant field creates the reference; later fields are
					// just checked against its data set id.
					ds = realds.getReference();
				} else if (!parentId.equals(dsid)) {
					throw new IllegalArgumentException("field " + f.getId() + " has a different parent (" 
							+ parentId + ") than others in list ("
							+ dsid + ")");
				}
				// The column is named by the item's full id and reads the field's id.
				FieldReference fref = new FieldReference(schemaItem.getFullId(), f.getId(), fieldAvailableFromSecurity);
				// an item hidden by security gives the stand-in value instead of its field's
				if (!fieldAvailableFromSecurity) {
					fref.setDataSetExpression(getUnavailableField(itemId).getDataSetExpression());
				}
				fieldList.add(fref);
			}
		}
		if (ds == null) {
			// Reached when every item is a constant expression or the list is empty; a data set of
			// type "null" from the resolver carries the columns.
			AbstractSemanticLayerDataSet nullds = createDataSet("null");
			nullds.setColumnInfoList(fieldList);
			return nullds;
		} else {
			ds.setColumnInfoList(fieldList);
			if (getSecurityResolver() != null) {
				ds.setResourceGrants(getSecurityResolver().getRelevantResourceAccessGrantLists());
			}
			return ds;
		}
	}


	 /**
	  * Create a SemanticLayerField standing in for an item whose field is not available.
	  * The returned field has the id of the item and the type of the item's backing field,
	  * is marked as 'isAvailable=false', and its expression returns the default value for that type.
	  * 
	  * @param itemId the itemId to use for the returned field
	  * @return the stand-in field, or null if the item's backing resource is not a field
	  */
	public SemanticLayerField getUnavailableField(String itemId)
	{
		// Dotted ids are cut to their last part before the lookup, and hidden items are still
		// found.
		String resourceId = translateItemToFullResourceId(itemId);
		
		ResourceObject ro = getResourceObjectsHolder().
			getResourceObjectById(resourceId);
		if (!(ro instanceof SemanticLayerField)) {
			log.warn("failed to look up field for itemId '" + itemId + "'");
			return null;
		}
		
		String type = ((SemanticLayerField) ro).getType();
		
		SemanticLayerField newField = new SemanticLayerField();
		newField.setId(itemId);
		newField.setType(type);
		newField.setAvailableField(false);
		
		// set the default value instead of item reference
		Object defaultValue = TypeUtil.getDefaultValue(type);
		// Timestamp is tested before Date because Timestamp extends Date; a Date default would
		// otherwise lose its Timestamp type. Both become the current time instead of the type's
		// default.
		if(defaultValue instanceof Timestamp){
			defaultValue =  new Timestamp(System.currentTimeMillis());
		} else if(defaultValue instanceof Date){
			defaultValue =  new java.util.Date();
		}
		// The data set expression is the text of a literal built by the schema's evaluator.
		Expression valueExpr = getEvaluator().getLiteral(defaultValue);
		newField.setDataSetExpression(valueExpr.toString());

		return newField;
	}

	/**
	 * Builds a nested map of item id to field id and subgroup id to that subgroup's own map.
	 * Example: group g with item i on field f1 and subgroup h with item j on field f2 gives
	 * variable g = {i: f1, h: {j: f2}}. Only the top call registers a variable, so nested groups
	 * are reached through their parent.
	 */
	protected Map addItemGroupVariable(ItemGroup itemGroup, boolean top) {
		Map itemMapForGroup = new HashMap();
		if (itemGroup.getItems() != null) {
			for (Iterator it = itemGroup.getItems().iterator(); it.hasNext(); ) {
				Item itemInGroup = (Item)it.next();
				SemanticLayerField f = (SemanticLayerField) getResourceObjectById(itemInGroup.getResourceId());
				// A missing field for any item anywhere in the tree stops the whole registration
				// with an exception.
				if (f == null) {
					throw new IllegalArgumentException("item " + itemInGroup.getId() + " with resource id: " 
							+ itemInGroup.getResourceId() + " does not exist");
				}	
				itemMapForGroup.put(itemInGroup.getId(), f.getId());
			}
		}
		if (itemGroup.getItemGroups() != null) {
			for (Iterator it = itemGroup.getItemGroups().iterator(); it.hasNext(); ) {
				ItemGroup itemGroupInGroup = (ItemGroup)it.next();
				log.debug("Added item group variable: " + itemGroupInGroup.getId() + " to parent: " + itemGroup.getId());
				itemMapForGroup.put(itemGroupInGroup.getId(), addItemGroupVariable(itemGroupInGroup, false));
			}
		}
		if (top) {
			Variable var = new SubstitutionVariable(itemGroup.getId(), itemMapForGroup);
			getEvaluator().setVariable(var);
			log.debug("Added item group variable to evaluator: " + itemGroup.getId());
		}
		return itemMapForGroup;
	}
	
	protected void addItemVariable(Item item) {
		if (item != null) {
			SemanticLayerField f = (SemanticLayerField) getResourceObjectById(item.getResourceId());
			if (f == null) {
				throw new IllegalArgumentException("item " + item.getId() + " with resource id: " 
						+ item.getResourceId() + " does not exist");
			}
			Variable var = null;
			// A field without a type gives an untyped variable; otherwise the type is passed so
			// the evaluator can use it.
			if (f.getType() == null) {
				var = new SubstitutionVariable(item.getId(), f.getId());
			} else {
				var = new SubstitutionVariable(item.getId(), f.getType(), f.getId());
			}
			getEvaluator().setVariable(var);
			log.debug("Added item group variable to evaluator: " + item.getId());
		}	
	}

	@Override
	public String translateFilter(String filterString) {
		// A null or empty filter gives null.
		if (filterString == null || filterString.length() == 0) {
			return null;
		}
		// With no presentation objects there are no item variables to substitute, so the text is
		// returned as it came.
		if (getPresentationObjectByIdMap().isEmpty()) {
			return filterString;
		}
		log.debug("translateFilter: " + filterString);
		try {
			Expression expr = getEvaluator().parseExpression(filterString);
			log.debug("translateFilter transformed: " + expr.toTranslatedString());
			return expr.toTranslatedString();
		} catch (Exception e) {
			// Any parse or translation failure is wrapped in a JSException.
			throw new JSException(e);
		}
	}
	
	public String translateItemToFullResourceId(String itemId) {
		// Example: "grp.sub.item1" is looked up as "item1". The lookup is unsecured, and a group
		// or unknown id gives null.
		int lastDot = itemId.lastIndexOf('.');
		if (lastDot >= 0) {
			itemId = itemId.substring(lastDot+1);
		}
		PresentationObject pres = getPresentationObjectById(itemId, false);
		if (!(pres instanceof Item)) {
			return null;
		}
		return pres.getResourceId();
	}

	public String translateItemToRelativeResourceId(String itemId) {
		// Gives the id stored on the resolved resource, or null if the item or its resource cannot
		// be found.
		String fullResId = translateItemToFullResourceId(itemId);
		if (fullResId == null) {
			return null;
		}
		ResourceObject res = getResourceObjectById(fullResId);
		return res == null ? null : res.getId();
	}

	public void setOperatorMap(Map operatorMap) {
		this.operatorMap = operatorMap;
	}

	public Map getOperatorMap() {
		return operatorMap;
	}

	/** 
	 * returns list of validation error messages, or an empty List if valid 
	 *
	 * NOTE !!   this does not do any date type checking
	 * between a domain resource and the item its connected to
	 */
	@Override
	public List validate() {
		// Missing-resource errors of presentation objects come first, followed by each resource's
		// own messages in resource order.
		List errors = new ArrayList();
		errors.addAll(validatePresentationObjects());
		for (Iterator ri = getResources().iterator(); ri.hasNext();) {
			ResourceObject ro = (ResourceObject)ri.next(); 
			List elist = ro.validate();
			if (elist != null && elist.size() > 0) {
				errors.addAll(elist);
			}
		}
		return errors;
	}

	private List validatePresentationObjects() {
		List errors = new ArrayList();
		// Goes through getPresentationObjects, so objects hidden by security are not checked,
		// while base schema objects are.
		for (Iterator poi = getPresentationObjects().values().iterator(); poi.hasNext();) {
			PresentationObject po = (PresentationObject)poi.next();
			ResourceObject ro = getResourceObjectById(po.getResourceId());
			if (ro == null) {
				errors.add("Resource id '" + po.getResourceId() + "' not found for presentation object '" + po.getId() + "'");
			}
		}
		return errors;
	}

	@Override
	public AbstractSemanticLayerDataSet createDataSet(String type) {
		// The schema becomes the new data set's resource resolver, and its evaluator is pointed at
		// the data set so expressions resolve against it.
		AbstractSemanticLayerDataSet newds = dataSourceResolver.createDataSet(type);
		newds.setResourceResolver(this);
		newds.getExpressionEvaluator().setDataSet(newds);
		return newds;
	}

	@Override
	public void copyFrom(SemanticObject obj) {
		if (obj instanceof Schema) {
			Schema schema = (Schema)obj;
		}
	}
 
	@Override
	public SemanticLayerSecurityResolver getSecurityResolver() {
		return securityResolver;
	}

	@Override
	public void setSecurityResolver(SemanticLayerSecurityResolver securityResolver) {
		// The resolver's definition is adopted only when non-null, so an earlier definition
		// survives a resolver that has none. A null resolver throws a NullPointerException.
		this.securityResolver = securityResolver;
		if (securityResolver.getSecurityDefinition() != null) {
			securityDefinition = securityResolver.getSecurityDefinition();
		}
	}

	@Override
	public SecurityDefinition getSecurityDefinition() {
		return securityDefinition;
	}

	@Override
	public void setSecurityDefinition(SecurityDefinition securityDefinition) {
		// Pushed into the resolver as well, so filtering uses the same definition as the schema.
		this.securityDefinition = securityDefinition;
		if (getSecurityResolver() != null) {
			getSecurityResolver().setSecurityDefinition(securityDefinition);
		}
	}

	@Override
	public String toXML(AbstractSemanticLayerDataSet ds) {
		return dataSourceResolver.getSemanticLayerFactory().getXMLFromDataSet(ds);
	}

	@Override
	public DataSourceResolver newContext() {
		return dataSourceResolver.newContext();
	}
	
	@Override
	public DataSourceResolver getDefaultDataSourceResolver() {
		return dataSourceResolver;
	}

	public Set<String> getSelectedDataSourceSchemas() {
		// Only this schema's own resources are scanned, in order, and duplicates are dropped. A
		// table data set without an alias adds null, which a LinkedHashSet accepts.
		List schemaResourcesList = this.getResourceObjectsHolder().getResources();
		Set<String> dataSourceSchemas = new LinkedHashSet<>();
		if (schemaResourcesList != null) {
			for (Iterator<?> resources = schemaResourcesList.iterator(); resources.hasNext();) {	
				Object resource =  resources.next();
				if (resource instanceof JdbcBaseDataSet) {
					JdbcBaseDataSet dataSet = (JdbcBaseDataSet) resource;
					if (resource instanceof JdbcTableDataSet) {
						JdbcTableDataSet jdbcTableDataSet = (JdbcTableDataSet) dataSet;
						dataSourceSchemas.add(jdbcTableDataSet.getSchemaAlias());
					} else if (resource instanceof JdbcQueryDataSet) {
						// query data sets are not handled
					}
				}
			}
		}
		return dataSourceSchemas;
	}

	/**
	 * Replaces the schema alias of every JDBC table data set whose data source has a schema map
	 * with the value chosen by the given picker, and records or forgets the original alias per data set.
	 */
	private void doSchemaReplacementForResources(SchemaPicker schemaPicker) {
		// Table data sets whose data source has no schema map, or an empty one, are skipped.
		if (this.resources == null || this.dataSources == null) {
			return;
		}
		for (Object resource : this.resources) {
			if (!(resource instanceof JdbcTableDataSet)) {
				continue;
			}
			JdbcTableDataSet dataSet = (JdbcTableDataSet) resource;
			Map<String, String> schemaMap = getSchemaMap(dataSet);
			if (schemaMap == null || schemaMap.isEmpty()) {
				continue;
			}

			// A null alias is passed to the picker as "".
			String schemaKey = dataSet.getSchemaAlias() != null ? dataSet.getSchemaAlias() : "";

			String dataSourceSchema = schemaPicker.getSchema(schemaMap, schemaKey, dataSet);
			// A null result leaves both the data set and the key map unchanged. An empty result
			// clears the alias, which gives back the no-alias state of a data set that had none.
			if (dataSourceSchema != null) {
				if (dataSourceSchema.isEmpty()) {
					dataSet.setSchemaAlias(null);
				} else {
					dataSet.setSchemaAlias(dataSourceSchema);
				}
				// After deserialization the original key is recorded; before serialization any
				// entry for the data set is removed.
				if(schemaPicker.shouldRememberReplacement()){
					this.getResourcesToSchemaKeys().put(dataSet.getId(), schemaKey);
				}else{
					this.getResourcesToSchemaKeys().remove(dataSet.getId());
				}
			}
		}
	}

	/**
	 * Puts the schema aliases back into the JDBC table data sets before serialization: the remembered
	 * alias of a data set is used if there is one, otherwise the alias mapped to the current physical schema.
	 */
	@Override
	public void beforeXMLSerializationPreparation() {
		// Runs on the physical names set by afterXMLDeserializationPreparation and turns them back
		// into keys.
		doSchemaReplacementForResources(
			new SchemaPicker() {

				@Override
				public boolean shouldRememberReplacement() {
					return false;
				}

				@Override
				public String getSchema(Map<String, String> schemaMap, String placeholderOrValue,
									   JdbcTableDataSet dataSet) {
					// A remembered key wins, including "" for a data set that had no alias.
					if(SchemaImpl.this.getResourcesToSchemaKeys().containsKey(dataSet.getId())){
						return SchemaImpl.this.getResourcesToSchemaKeys().get(dataSet.getId());
					}
					// Otherwise a reverse lookup: with schemaMap {sales: PROD} and alias PROD,
					// "sales" is returned. The "defaultSchema" entry is skipped so it never
					// becomes an explicit alias.
					for(Map.Entry<String, String> element : schemaMap.entrySet()) {
						String schemaId = element.getValue();
						String schemaValue = element.getKey();
						if (!schemaValue.equals("defaultSchema") && schemaId.equals(placeholderOrValue)) {
							return schemaValue;
						}
					}
					return null;
				}
			});
		// Clears the keys after serialization, so nothing carries over to a later serialization.
		getResourcesToSchemaKeys().clear();
	}

	/**
	 * Resolves the schema aliases of the JDBC table data sets to physical schema names using the
	 * schema map, after deserialization; profile attributes in the mapped values are resolved too.
	 */
	@Override
	public void afterXMLDeserializationPreparation() {
		doSchemaReplacementForResources(
			new SchemaPicker() {

				@Override
				public boolean shouldRememberReplacement() {
					return true;
				}

				@Override
				public String getSchema(Map<String, String> schemaMap, String placeholderOrValue,
										JdbcTableDataSet dataSet) {
					// no alias means the default schema
					if (placeholderOrValue == null || placeholderOrValue.isEmpty()) {
						placeholderOrValue = "defaultSchema";
					}
					// Entries are scanned in map order, and each value holding a profile attribute
					// is resolved before its key is compared. Attributes in entries that come
					// before the match are therefore merged and cached too.
					for (Map.Entry<String, String> element : schemaMap.entrySet()) {
						String schemaId = element.getKey();
						String schemaValue = element.getValue();
						// profileAttributesResolver must be set before this runs.
						if (SchemaImpl.this.profileAttributesResolver.containsAttribute(schemaValue) ){
							try {
								if(SchemaImpl.this.profileAttributesCache.containsKey(schemaValue)){
									schemaValue = SchemaImpl.this.profileAttributesCache.get(schemaValue);
								}else {
									String attributeValue = SchemaImpl.this.profileAttributesResolver.merge(schemaValue, "");
									// An attribute that merges to an empty string falls back to
									// the raw value of the "defaultSchema" entry, which is null if
									// there is no such entry.
									if(schemaMap.size() > 0 && attributeValue.isEmpty()){
										attributeValue = schemaMap.get("defaultSchema");
									}
									SchemaImpl.this.profileAttributesCache.put(schemaValue, attributeValue);
									schemaValue = attributeValue;
								}
							} catch (JSProfileAttributeException e) {
								log.warn("Unable to get profile attribute value", e);
								// A failed attribute lookup ends the search, and the unmerged
								// value of the current entry becomes the schema.
								return schemaValue;
							}
						}
						if (schemaId.equals(placeholderOrValue)) {
							// Stores the key as matched, which is "defaultSchema" for an empty
							// alias. doSchemaReplacementForResources then overwrites it with the
							// original key, so "" is what gets remembered.
							SchemaImpl.this.getResourcesToSchemaKeys().put(dataSet.getId(), placeholderOrValue);
							return schemaValue;
						}
					}
					return null;
				}
			});
	}

	/**
	 * Returns the schema map of the data source the given data set references.
	 *
	 * @param dataSet defines the datasource id the dataSet references
	 * @return the schema map of that data source, or null if no data source has that id
	 */
	private Map<String, String> getSchemaMap(JdbcTableDataSet dataSet) {
		// Uses the first data source whose id equals the data set's data source id.
		for (DataSourceElement ds : this.dataSources) {
			if (ds.getId().equals(dataSet.getDatasourceId())) {
				return ds.getSchemaMap();
			}
		}
		return null;
	}



	private boolean containsAttributePlaceholder(AbstractSemanticLayerDataSet dataSet) {
		// Only query data sets are checked; every other data set type gives false.
		if (dataSet instanceof JdbcQueryDataSet){
			JdbcQueryDataSet queryDataSet = (JdbcQueryDataSet) dataSet;
			return this.profileAttributesResolver.containsAttribute(queryDataSet.getQuery());
		}
		return false;
	}

	/**
	 * resolves the profile attribute placeholders of the query
	 * in a clone of the given query data set
	 */
	@SneakyThrows
	private AbstractSemanticLayerDataSet resolveAttributePlaceholder(AbstractSemanticLayerDataSet dataSet) {
		// @SneakyThrows lets checked exceptions from clone or merge pass out unchecked.
		JdbcQueryDataSet queryDataSet = (JdbcQueryDataSet) dataSet.clone();
		String query = this.profileAttributesResolver.merge(queryDataSet.getQuery(), "");
		queryDataSet.setQuery(query);
		return queryDataSet;
	}

	/**
	 * Replaces only the index; the resources list is not changed, so the two can then hold
	 * different resources.
	 */
	public void setResourcesById(Map<String, ResourceObject> resourcesById) {
		this.resourcesById = resourcesById;
	}

	/**
	 * Strategy for doSchemaReplacementForResources: getSchema returns the new alias, "" to clear
	 * it or null to skip the data set, and shouldRememberReplacement decides whether the original
	 * key is recorded or removed.
	 */
	private interface SchemaPicker {
		boolean shouldRememberReplacement();

		String getSchema(Map<String,String> schemaMap, String placeholderOrValue, JdbcTableDataSet dataSet);
	}
}
