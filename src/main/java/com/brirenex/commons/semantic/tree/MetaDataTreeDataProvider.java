/*
 * Builds an in-memory tree of TreeNode objects from a MetaData hierarchy of levels and items, once
 * in the constructor and again whenever setFilter runs. buildLevel recurses from the root level.
 * It skips sub-levels and items the filter rejects and items of NOT_SUPPORTED type. When a data
 * source is set, it prefixes ids and URIs with the data source id. It attaches a hand-built JSON
 * extra-property string to each node, and lets the validator mark invalid nodes. getNode and
 * getChildren then answer lookups from the built root, but only for the root and its direct
 * children.
 */
package com.brirenex.commons.semantic.tree;

import com.brirenex.commons.dataset.expr.ObjectType;
import com.brirenex.commons.semantic.PresentationDataSource;
import com.brirenex.commons.semantic.metaapi.MetaData;
import com.brirenex.commons.semantic.metaapi.MetaEntity;
import com.brirenex.commons.semantic.metaapi.MetaItem;
import com.brirenex.commons.semantic.metaapi.MetaLevel;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.war.model.JSONObject;
import com.brirenex.jasperserver.war.model.TreeDataProvider;
import com.brirenex.jasperserver.war.model.TreeNode;
import com.brirenex.jasperserver.war.model.impl.TreeNodeImpl;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;

public class MetaDataTreeDataProvider implements TreeDataProvider, Serializable {

	public static final String LEVEL_TYPE = "level";
	public static final String ITEM_TYPE = "item";

	protected TreeNode root;
	protected PresentationDataSource ds;
    protected NodeFilter<MetaEntity> filter = null;
    protected NodeValidator<MetaEntity> validator = null;
    protected MetaData metaData;

	/**
	 * Builds the whole tree eagerly, so the filter and validator passed here are the ones that
	 * shape the first build. With no metadata or no root level, root is a bare "root" level node
	 * at "/" with no children.
	 */
	public MetaDataTreeDataProvider(MetaData metaData, PresentationDataSource ds, 
	        NodeFilter<MetaEntity> filter, NodeValidator<MetaEntity> validator){
		this.ds = ds;
        this.filter = filter;
        this.metaData = metaData;
        this.validator = validator;
        if(this.metaData != null && metaData.getRootLevel() != null){
            root = buildLevel(metaData.getRootLevel(), "/");
        } else {
            root = new TreeNodeImpl(this,
                "root",
                "root",
                LEVEL_TYPE,
                "/", 1);
        }
	}

	public MetaDataTreeDataProvider(MetaData metaData, PresentationDataSource ds){
        this(metaData, ds, null, null);
	}

    public NodeFilter<MetaEntity> getFilter() {
        return filter;
    }

    /**
     * Rebuilds the entire tree with the new filter and the validator kept from construction. When
     * there is no metadata or root level, the existing root is kept unchanged.
     */
    public void setFilter(NodeFilter<MetaEntity> filter) {
        this.filter = filter;
        if(metaData != null && metaData.getRootLevel() != null){
            root = buildLevel(metaData.getRootLevel(), "/");
        }
    }

    public List getChildren(ExecutionContext executionContext, String parentUri, int depth) {
		// Because getNode resolves only "/" and direct children of the root, any deeper URI yields
		// null here rather than a child list.
		TreeNode parent = getNode(executionContext, parentUri, depth);
		return parent == null ? null : parent.getChildren();
	}

	/**
	 * Resolves only "/" or a direct child of the root. The first path element is matched against
	 * child ids. The match counts only if that node's URI string equals uri exactly; otherwise the
	 * result is null. A null uri throws.
	 */
	public TreeNode getNode(ExecutionContext executionContext, String uri, int depth) {
		if("/".equals(uri)){
			return root;
		}
		// One leading slash is stripped before splitting, so "/sales.orders/x" becomes
		// ["sales.orders", "x"] and only the first element is used below.
		String[] path = uri.substring(uri.startsWith("/") ? 1 : 0).split("/");

		TreeNode parent = root;
		// only the first path element is matched against the root's children
		if (path.length > 0) {
			List children = parent.getChildren();
			if (children != null) {
				for (Iterator iter = children.iterator(); iter.hasNext(); ) {
					TreeNode child = (TreeNode) iter.next();
					if (child.getId().equals(path[0])) {
						parent = child;
						break;
					}
				}
			}
		}
		// Rejects deeper paths and misses. For "/sales.orders/x", the matched child's URI is
		// "/sales.orders", which differs, so the result is null. If no child id matched, parent is
		// still the root, whose URI "/" cannot equal uri at this point.
		if(parent.getUriString().equals(uri)){
			return parent;
		}
		return null;
	}

    /**
     * Recursive. Sub-levels are added before items. The level id gets the data source prefix
     * whenever ds is set, as child URIs do. With ds id "sales",
     * sub-level "orders" under root, the child URI is "/sales.orders".
     */
    protected TreeNode buildLevel(MetaLevel level, String uri) {
		TreeNode node;
		if(ds != null) {
			node = new TreeNodeImpl(this,
			    ds.getId() + "." + level.getId(),
			    level.getLabel(),
			    LEVEL_TYPE,
			    uri,
			    createLevelPropExtra(level));
		} else {
			node = new TreeNodeImpl(this,
				level.getId(),
				level.getLabel(),
				LEVEL_TYPE,
				uri,
				createLevelPropExtra(level));
		}
        // The level is checked before its children are built. An invalid item found later marks
        // this level node too, but never levels further up.
        if (validator != null && !validator.isValid(level)) {
            validator.setInvalidState(node);
        }

		List items = level.getItems();
		// Avoids a double slash: under "/" a child URI is "/x", under "/a" it is "/a/x".
		String parentUri = "/".equals(uri) ? uri : uri + "/";	
		List subLevels = level.getSubLevels();
		if (subLevels != null) {
			for (Iterator iter = subLevels.iterator(); iter.hasNext(); ) {
				MetaLevel subLevel = (MetaLevel) iter.next();

                // A filtered sub-level is never built, so its whole subtree is absent from the
                // tree.
                if (filter != null && filter.isFiltered(subLevel)) {
                    continue;
                }
                TreeNode subLevelNode;
				if(ds != null) {
					// The URI segment matches the sub-level node's id ("sales.orders"), which is
					// what lets getNode find a child of the root by comparing ids with the first
					// path element.
					subLevelNode = buildLevel(subLevel, parentUri + ds.getId() + "." + subLevel.getId());
				} else {
					subLevelNode = buildLevel(subLevel, parentUri + subLevel.getId());
				}
                node.getChildren().add(subLevelNode);
			}
		}

		if (items != null) {
			for (Iterator iter = items.iterator(); iter.hasNext(); ) {
				MetaItem item = (MetaItem) iter.next();

                if (filter != null && filter.isFiltered(item)) {
                    continue;
                } else if (ObjectType.NOT_SUPPORTED.equals(item.getType())) {
                    continue;
                }
				TreeNode itemNode;

				if (ds != null) {
					itemNode = new TreeNodeImpl(this,
					    ds.getId() + "." + item.getId(),
					    item.getLabel(),
					    ITEM_TYPE,
					    parentUri + ds.getId() + "." + item.getId(),
					    createPropExtra(item));
				} else {
					itemNode = new TreeNodeImpl(this,
					    item.getId(),
					    item.getLabel(),
					    ITEM_TYPE,
					    parentUri + item.getId(),
					    createPropExtra(item));
				}
				// An invalid item marks its own node and the containing level node, so the problem
				// stays visible even when the level is collapsed.
				if (validator != null && !validator.isValid(item)) {
					validator.setInvalidState(itemNode);
                    validator.setInvalidState(node);
                }
				node.getChildren().add(itemNode);
			}
		}
		return node;
	}

    /**
     * Decided from the built node's children alone: true when at least one sub-level or item
     * survived filtering.
     */
    protected boolean isValuableLevel(TreeNode subLevelNode, MetaLevel subLevel) {
        List nodeChildren = subLevelNode.getChildren();
        return nodeChildren.size() > 0;
    }

    private com.brirenex.jasperserver.war.model.JSONObject createPropExtra(MetaItem item) {
		Map props = item.getProperties();

		// Items without properties get a null extra property, even when a data source is set.
		if(props == null || props.isEmpty()) return null;

		StringBuilder sb = new StringBuilder();
		sb.append("{");
		for (Iterator iter = props.keySet().iterator(); iter.hasNext(); ) {
			String key = (String) iter.next();
			Object value = props.get(key);
			// A null property value is written as the quoted string "null", whereas level
			// properties write a bare JSON null.
			String valueStr = value == null ? "null" : prepareJsonValue(value.toString());
			sb.append("\"").append(key).append("\":\"").append(valueStr).append("\"");
			if (iter.hasNext()){
				sb.append(",");
			}
		}
				
		// The leading comma here relies on the property loop having written at least one entry,
		// which the empty check above guarantees.
		if (ds != null) {
			sb.append(",\"").append("datasourceId").append("\":\"").append(prepareJsonValue(ds.getId())).append("\"");
			sb.append(",\"").append("repoId").append("\":\"").append(prepareJsonValue(ds.getIdFromUri())).append("\"");
			sb.append(",\"").append("originalId").append("\":\"").append(prepareJsonValue(item.getId())).append("\"");
			sb.append(",\"").append("dataSource").append("\":\"").append(prepareJsonValue(ds.getDesignId())).append("\"");
			MetaLevel parentLevel = item.getParentLevel();
			// The table entry is the parent level's id, so the item must have a parent level.
			sb.append(",\"").append("table").append("\":\"").append(prepareJsonValue(parentLevel.getId())).append("\"");
			// itemId falls back to the label only when the properties lack it; otherwise the loop
			// has already written the property's own value.
			if(item.getProperties().get("itemId") == null) {
				sb.append(",\"").append("itemId").append("\":\"").append(prepareJsonValue(item.getLabel())).append("\"");
			}
			String dataSetType = (String) item.getProperties().get("dataSetType");
			if (dataSetType != null) {
				// The value written is the parent level's label, not the dataSetType property
				// value.
				sb.append(",\"").append("dataSetType").append("\":\"").append(prepareJsonValue(item.getParentLevel().getLabel())).append("\"");
			}
		}
		sb.append("}");

        final String json = sb.toString();
		// The JSON text is fixed at build time; later changes to the item's properties do not
		// reach the node.
		JSONObject jsonObject = new JSONObject() {
			public String toJSONString() {
				return json;
			}
		};

		return jsonObject;
	}

	/**
	 * Unlike items, levels always get an object: "{}" when there are neither properties nor a data
	 * source.
	 */
	private com.brirenex.jasperserver.war.model.JSONObject createLevelPropExtra(MetaLevel level) {
        Map props = level.getProperties();

        StringBuilder sb = new StringBuilder();
        sb.append("{");
        if (props != null) {
            for (Iterator iter = props.keySet().iterator(); iter.hasNext(); ) {
                String key = (String) iter.next();
                Object value = props.get(key);

                sb.append("\"").append(key).append("\":");
                if (value != null) {
                    String str = prepareJsonValue(value.toString());
                    sb.append("\"").append(str).append("\"");
                } else {
                    sb.append("null");
                }

                if (iter.hasNext()){
                    sb.append(",");
                }
            }
        }

        if (ds != null) {
            // A comma is added only if properties were written, so with no properties the output
            // starts {"datasourceId":... without a stray comma.
            if(!sb.toString().equals("{")){
                sb.append(",");
            }
            sb.append("\"").append("datasourceId").append("\":\"").append(prepareJsonValue(ds.getId())).append("\"");
            sb.append(",\"").append("repoId").append("\":\"").append(prepareJsonValue(ds.getIdFromUri())).append("\"");
            sb.append(",\"").append("originalId").append("\":\"").append(prepareJsonValue(level.getId())).append("\"");
            sb.append(",\"").append("itemId").append("\":\"").append(prepareJsonValue(level.getLabel())).append("\"");

            sb.append(",\"").append("dataSource").append("\":\"").append(prepareJsonValue(ds.getDesignId())).append("\"");
            // Here the table is the level's own id, while items use their parent level's id.
            sb.append(",\"").append("table").append("\":\"").append(prepareJsonValue(level.getId())).append("\"");

            if(level.getProperties() != null){
                String isIsland = (String) level.getProperties().get("isIsland");
                if(isIsland != null) {
                    // isIsland is appended as-is, without going through prepareJsonValue.
                    sb.append(",\"").append("isIsland").append("\":\"").append(isIsland).append("\"");
                }
            }

        }
        sb.append("}");

        final String json = sb.toString();
        JSONObject jsonObject = new JSONObject() {
            public String toJSONString() {
                return json;
            }
        };

        return jsonObject;
    }

    private String prepareJsonValue(String value) {
			// ECMAScript escaping keeps quotes and backslashes in a value from ending the
			// surrounding double-quoted string. A null value is returned as null.
			return value != null ?
			// new line symbols are replaced with spaces before escaping
			StringEscapeUtils.escapeEcmaScript(
					value.replace("\n", " ")) : null;

	}
}
