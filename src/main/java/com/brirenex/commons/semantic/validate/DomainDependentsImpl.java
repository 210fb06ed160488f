/*
 * Compares a new domain schema with the existing one and carries the result into the ad hoc data
 * views that depend on the domain. domainDiff and domainDiffNoJoins turn the presentation items
 * and groups of both schemas into AdhocField objects keyed by name. They sort those fields into a
 * map holding one list per entry of changeTypes, and the first new field also carries the tree
 * sort order and tree labels. checkDependencies reads that map for every dependent resource and
 * throws one DomainValidateException listing each deleted, updated or unjoined field a resource
 * still relies on. updateDependentResources and updateNotInUseDependentResources push the same map
 * into each resource's metadata through updateFieldsAndMeasures.
 */
package com.brirenex.commons.semantic.validate;

import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.formula.Field;
import com.brirenex.commons.semantic.LegacyMetadataService;
import com.brirenex.commons.semantic.PresentationObject;
import com.brirenex.commons.semantic.Schema;
import com.brirenex.commons.semantic.SchemaLabelResolver;
import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceLookup;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.common.service.impl.RepositorySecurityChecker;
import com.brirenex.ji.semantic.service.SemanticDataService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.security.access.AccessDeniedException;

public class DomainDependentsImpl implements DomainDependents {

    /**
     * Keys of every change map; each diff method starts with one empty list per key, so later get
     * calls on these keys return a list rather than null. No code here fills "joined", and only
     * domainDiff fills "unjoined".
     */
    public static final Set<String> changeTypes = new HashSet<String>() {{
        add("deleted");
        add("added");
        add("updated");
        add("first");
        add("joined");
        add("unjoined");
    }};

    /**
     * Supplies the localized exception texts in checkDependencies and is also handed to
     * SchemaLabelResolver for field labels.
     */
    protected MessageSource messages;

	private LegacyMetadataService legacyMetadataService;

	private RepositoryService repositoryService;
	
	/**
	 * Only selects the top-level message of checkDependencies; the default of true picks
	 * DOMAIN_DEPENDENCY_PREVENTS_ACTION.
	 */
	private boolean isBlocking = true;

	protected final Log log = LogFactory.getLog(this.getClass());
	
	/**
	 * Builds the change map without join analysis, so "unjoined" and "joined" stay empty. Items
	 * and then groups of each schema go into a name-keyed map, so a group with the same name as an
	 * item replaces it, and among duplicates the later one wins.
	 */
	public Map<String, List<Field>> domainDiffNoJoins(Schema schema, Schema existingSchema) {
		Map<String, List<Field>> changes = new HashMap<String, List<Field>>(100);

		for (String s : changeTypes) {
			changes.put(s, new ArrayList<Field>());
		}		
		
		SchemaLabelResolver labelResolver = new SchemaLabelResolver(messages, repositoryService);
		
		Map<String, Field> newFieldsMap = new HashMap<String, Field>();		
		List<PresentationObject> newItems = schema.getPresentationObjectsHolder().getItems();
		List<AdhocField> newAdhocFields = new ArrayList<AdhocField>();
		
		List<PresentationObject> newItemGroups = schema.getPresentationObjectsHolder().getItemGroups();
		List<AdhocField> newAdhocGroups = new ArrayList<AdhocField>();
		
		// order stays an empty string unless both the sort-order generation and its JSON
		// conversion succeed; an empty order is later copied onto the data view unchanged.
		Map<String, Integer> newOrderMap = null;
		String order = "";
		boolean isFirst = true;
		List<PresentationObject> allNewItemsAndGroups = new ArrayList<PresentationObject>();
		allNewItemsAndGroups.addAll(newItems);
		if (newItemGroups != null) {
			allNewItemsAndGroups.addAll(newItemGroups);
		}
		try {
			newOrderMap = SemanticDataService.generateSortOrderByAlign(allNewItemsAndGroups);
			order = new JSONObject(newOrderMap).toString();
		} catch (Exception ex) {
			newOrderMap = new HashMap<String, Integer>();
		}
		// The first converted field is both stored as the carrier of the sort order in "first" and
		// compared like any other field. Groups are only picked for "first" when no item produced
		// a field.
		if (newItems != null && !newItems.isEmpty()) {		
			newAdhocFields = SemanticDataService.convertPosToAdhocFields(newItems, schema, labelResolver, "");
			
			for (AdhocField af : newAdhocFields) {
				if (isFirst) {
					af.setProperty("semantic.tree.sort.order", order);
					changes.get("first").add(af);
					isFirst = false;
				}				
				newFieldsMap.put(af.getName(), af);
			}			
		}
		
		if (newItemGroups != null && !newItemGroups.isEmpty()) {		
			newAdhocGroups = SemanticDataService.convertPosToAdhocFields(newItemGroups, schema, labelResolver, "");
			
			for (AdhocField af : newAdhocGroups) {
				if (isFirst) {
					af.setProperty("semantic.tree.sort.order", order);
					changes.get("first").add(af);
					isFirst = false;
				}					
				newFieldsMap.put(af.getName(), af);
			}			
		}		
		
		// The old fields are mapped by name the same way, so the comparison below matches an old
		// and a new field only on equal names.
		Map<String, Field> oldFieldsMap = new HashMap<String, Field>();		
		List<PresentationObject> oldItems = existingSchema.getPresentationObjectsHolder().getItems();		
		List<AdhocField> oldAdhocFields = new ArrayList<AdhocField>();
		if (oldItems != null && !oldItems.isEmpty()) {
			oldAdhocFields = SemanticDataService.convertPosToAdhocFields(oldItems, existingSchema, labelResolver, "");
			for (AdhocField af : oldAdhocFields) {
				oldFieldsMap.put(af.getName(), af);
			}
		}
		
		List<PresentationObject> oldItemGroups = existingSchema.getPresentationObjectsHolder().getItemGroups();
		List<AdhocField> oldAdhocGroups = new ArrayList<AdhocField>();
		if (oldItemGroups != null && !oldItemGroups.isEmpty()) {
			oldAdhocGroups = SemanticDataService.convertPosToAdhocFields(oldItemGroups, existingSchema, labelResolver, "");
			for (AdhocField af : oldAdhocGroups) {
				oldFieldsMap.put(af.getName(), af);
			}
		}			

		new JSONArray();
		try {
			// Tree labels are attached to the "first" field. If there is no new field, get(0)
			// throws and only "No first" is printed; a failure while building the labels takes the
			// same path.
			String jsonNewTreeLabels = SemanticDataService.convertToJsonPresentationGroups(newItemGroups, "", schema);
			Field first = changes.get("first").get(0);			
			try {
				AdhocField adhoc = (AdhocField)first;
				adhoc.setProperty("adhoc.tree.labels", jsonNewTreeLabels);				
			} catch (Exception ex) {
				System.out.println("DomainDiff first e=" + ex);
			}
		} catch (Exception e) {
			System.out.println("No first");				
		}	

		// Each new name found in the old map is removed from it and listed as updated only when
		// hasChanged reports a difference; unmatched new names are added. Whatever is left in the
		// old map afterwards had no new counterpart.
		for (String id : newFieldsMap.keySet()) {
			Field newAdhocField = newFieldsMap.get(id);
			Field oldAdhocField = oldFieldsMap.get(id);
			if (oldAdhocField != null) {
				AdhocField foundAdhocField = (AdhocField) oldFieldsMap.remove(id);
				if (foundAdhocField != null && hasChanged((AdhocField) newAdhocField, foundAdhocField)) {
					changes.get("updated").add(newAdhocField);
				}
			} else {
				changes.get("added").add(newAdhocField);
			}
		}
		
		for (Field deleted : oldFieldsMap.values()) {
			changes.get("deleted").add(deleted);
		}
		
		return changes;
	}

	/**
	 * Same comparison as domainDiffNoJoins, plus the "unjoined" list. That list holds old
	 * join-tree groups whose full id no longer exists in the new groups, converted against the
	 * existing schema.
	 */
	@Override
	public Map<String, List<Field>> domainDiff(Schema schema, Schema existingSchema) {
        Map<String, List<Field>> changes = new HashMap<String, List<Field>>(100);

        for (String s : changeTypes) {
            changes.put(s, new ArrayList<Field>());
        }

        SchemaLabelResolver labelResolver = new SchemaLabelResolver(messages, repositoryService);

        Map<String, Field> newFieldsMap = new HashMap<String, Field>();
        List<PresentationObject> newItems = schema.getPresentationObjectsHolder().getItems();
        List<AdhocField> newAdhocFields = new ArrayList<AdhocField>();

        List<PresentationObject> newItemGroups = schema.getPresentationObjectsHolder().getItemGroups();
        List<AdhocField> newAdhocGroups = new ArrayList<AdhocField>();

        Map<String, Integer> newOrderMap = null;
        String order = "";
        boolean isFirst = true;
        List<PresentationObject> allNewItemsAndGroups = new ArrayList<PresentationObject>();
        allNewItemsAndGroups.addAll(newItems);
        if (newItemGroups != null) {
            allNewItemsAndGroups.addAll(newItemGroups);
        }
        try {
            newOrderMap = SemanticDataService.generateSortOrderByAlign(allNewItemsAndGroups);
            order = new JSONObject(newOrderMap).toString();
        } catch (Exception ex) {
            newOrderMap = new HashMap<String, Integer>();
        }
        if (newItems != null && !newItems.isEmpty()) {
            newAdhocFields = SemanticDataService.convertPosToAdhocFields(newItems, schema, labelResolver, "");

            for (AdhocField af : newAdhocFields) {
                if (isFirst) {
                    af.setProperty("semantic.tree.sort.order", order);
                    changes.get("first").add(af);
                    isFirst = false;
                }
                newFieldsMap.put(af.getName(), af);
            }
        }

        if (newItemGroups != null && !newItemGroups.isEmpty()) {
            newAdhocGroups = SemanticDataService.convertPosToAdhocFields(newItemGroups, schema, labelResolver, "");

            for (AdhocField af : newAdhocGroups) {
                if (isFirst) {
                    af.setProperty("semantic.tree.sort.order", order);
                    changes.get("first").add(af);
                    isFirst = false;
                }
                newFieldsMap.put(af.getName(), af);
            }
        }

        Map<String, Field> oldFieldsMap = new HashMap<String, Field>();
        List<PresentationObject> oldItems = existingSchema.getPresentationObjectsHolder().getItems();
        List<AdhocField> oldAdhocFields = new ArrayList<AdhocField>();
        if (oldItems != null && !oldItems.isEmpty()) {
            oldAdhocFields = SemanticDataService.convertPosToAdhocFields(oldItems, existingSchema, labelResolver, "");

            for (AdhocField af : oldAdhocFields) {
                oldFieldsMap.put(af.getName(), af);
            }
        }

        List<PresentationObject> oldPoList = existingSchema.getPresentationObjectsHolder().getItemGroups();
        // A null new-group list is replaced by an empty one, so every old join-tree group then
        // counts as unjoined.
        List<AdhocField> unjoinedFields = getUnjoinedFields(newItemGroups != null ? newItemGroups : Collections.<PresentationObject>emptyList(), oldPoList, existingSchema, labelResolver);
        changes.get("unjoined").addAll(unjoinedFields);

        List<AdhocField> oldAdhocGroups = new ArrayList<AdhocField>();
        // The unjoined groups are not excluded here, so they also take part in the
        // added/updated/deleted comparison below.
        if (CollectionUtils.isNotEmpty(oldPoList)) {
            oldAdhocGroups = SemanticDataService.convertPosToAdhocFields(oldPoList, existingSchema, labelResolver, "");
            for (AdhocField adhocField : oldAdhocGroups) {
                oldFieldsMap.put(adhocField.getName(), adhocField);
            }
        }

        try {
            String newTreeLabels = SemanticDataService.convertToJsonPresentationGroups(newItemGroups, "", schema);
            Field first = changes.get("first").get(0);
            try {
                AdhocField adhoc = (AdhocField) first;
                adhoc.setProperty("adhoc.tree.labels", newTreeLabels);
            } catch (Exception ex) {
                System.out.println("DomainDiff first e=" + ex);
            }
        } catch (Exception e) {
            System.out.println("No first");
        }

        for (String id : newFieldsMap.keySet()) {
            Field newAdhocField = newFieldsMap.get(id);
            Field oldAdhocField = oldFieldsMap.get(id);
            if (oldAdhocField != null) {
                AdhocField foundAdhocField = (AdhocField) oldFieldsMap.remove(id);
                if (foundAdhocField != null && hasChanged((AdhocField) newAdhocField, foundAdhocField)) {
                    changes.get("updated").add(newAdhocField);
                }
            } else {
                changes.get("added").add(newAdhocField);
            }
        }
        changes.get("deleted").addAll(oldFieldsMap.values());

        return changes;
	}

    /**
     * Returns an empty list when the old schema has no groups; otherwise it converts the groups
     * found by getUnjoinedPoList using the old schema's labels.
     */
    private List<AdhocField> getUnjoinedFields(List<PresentationObject> newPoList, List<PresentationObject> oldPoList, Schema oldSchema, SchemaLabelResolver labelResolver) {
        List<AdhocField> unjoinedFields = Collections.emptyList();
        if (CollectionUtils.isNotEmpty(oldPoList)) {
            List<PresentationObject> unjoinedPoList = getUnjoinedPoList(newPoList, oldPoList);
            unjoinedFields = SemanticDataService.convertPosToAdhocFields(unjoinedPoList, oldSchema, labelResolver, "");
        }
        return unjoinedFields;
    }

    /**
     * Set difference by full id over join-tree groups only. Example: old groups A and B and new
     * group A, all with JoinTree_ resource ids, leave B as the only unjoined group.
     */
    private List<PresentationObject> getUnjoinedPoList(List<PresentationObject> newPoList, List<PresentationObject> oldPoList) {
        Map<String, PresentationObject> oldPoKey2Po = groupJoinedByPoKey(oldPoList);
        Map<String, PresentationObject> newPoKey2Po = groupJoinedByPoKey(newPoList);
        oldPoKey2Po.keySet().removeAll(newPoKey2Po.keySet());
        return new ArrayList<PresentationObject>(oldPoKey2Po.values());
    }

    /**
     * Keeps only groups whose resource id starts with "JoinTree_", keyed by full id; a repeated
     * full id keeps the last group.
     */
    private Map<String, PresentationObject> groupJoinedByPoKey(List<PresentationObject> poList) {
        Map<String, PresentationObject> poKey2Po = new HashMap<String, PresentationObject>();
        for (PresentationObject po : poList) {
            if (po.getResourceId().startsWith("JoinTree_")) {
                poKey2Po.put(po.getFullId(), po);
            }
        }
        return poKey2Po;
    }

    /**
     * Compares name, description, display, expression, kind, type and group. A property that is
     * null on the new field never counts as a change, so a null new description against an old
     * "Sales" reports no change. Names always match under the diff because both fields are looked
     * up by the same key.
     */
    private boolean hasChanged(AdhocField newAdhocField, AdhocField foundAdhocField) {
        if((newAdhocField.getName() != null && !newAdhocField.getName().equals(foundAdhocField.getName()))
                || (newAdhocField.getDescription() != null && !newAdhocField.getDescription().equals(
                foundAdhocField.getDescription()))
                || (newAdhocField.getDisplay() != null && !newAdhocField.getDisplay().equals(
                foundAdhocField.getDisplay()))
                || (newAdhocField.getExpression() != null && !newAdhocField.getExpression().equals(
                foundAdhocField.getExpression()))
                || (newAdhocField.getKind() != null && !newAdhocField.getKind().equals(foundAdhocField.getKind()))
                || (newAdhocField.getType() != null && !newAdhocField.getType().equals(foundAdhocField.getType()))
                || (newAdhocField.getGroup() != null && !newAdhocField.getGroup().equals(foundAdhocField.getGroup()))) {
            return true;
        }
        return false;
    }

    /**
     * Collects one nested exception per field and dependent resource where the change would break
     * the resource, and throws only if at least one was collected. Errors for a single field or
     * resource are logged and skipped, so one broken resource does not hide findings for the
     * others.
     */
    @Override
    public void checkDependencies(Map<String, List<Field>> changes, String domainUri) throws DomainValidateException {
    	Locale locale = LocaleContextHolder.getLocale();
        // The outer message depends on isBlocking; the specific findings go into its exception
        // series.
        DomainValidateException ex = new DomainValidateException(
                messages.getMessage(isBlocking() ? "DOMAIN_DEPENDENCY_PREVENTS_ACTION" : "DOMAIN_DEPENDENCY_DISASTER_WARNING", null, locale),
                new ArrayList());

        Resource adhocDataView = null;
        List<ResourceLookup> resources = repositoryService.getDependentResources(
        		ExecutionContextImpl.getRuntimeExecutionContext(), domainUri, null, 0, 10000);
		for (ResourceLookup resource : resources) {
			try {
				// The resource is loaded fresh for each dependent lookup, and the field checks
				// below run against that loaded object.
				adhocDataView = repositoryService.getResource(ExecutionContextImpl.getRuntimeExecutionContext(), 
						resource.getURIString());
				try {
					// check for use in the deleted
					for (Field deleted : changes.get("deleted")) {
						boolean inUse = false;
						try {
							inUse = isInUse(adhocDataView, (AdhocField)deleted);
							if (inUse) {
								String deletedString = deleted.getName();
								ex.getExceptionSeries().add(
										new DomainValidateException(
						                messages.getMessage("ITEM_BEING_USED_BY_RESOURCE",
						                        new Object[]{deletedString, resource.getParentPath() + "/" + resource.getName()}, locale)));
							}
						} catch (Exception e) {
							log.error("DomainValidatorImpl validate  adhocDataView detect use for check delete error e= ", e);
						}
					}

					// check for use in the updated
					for (Field updated : changes.get("updated")) {
						boolean inUse = false;
						try {
							inUse = isInUse(adhocDataView, (AdhocField)updated);
							if (inUse) {
								ex.getExceptionSeries().add(
										new DomainValidateException(
						                messages.getMessage("ITEM_BEING_USED_BY_RESOURCE",
						                        new Object[]{updated.getName(), resource.getParentPath() + "/" +  resource.getName()}, locale)));
							}
						} catch (Exception e) {
							log.error("DomainValidatorImpl validate  adhocDataView detect use for check delete error e= ", e);
						}
					}
					
					// check for unjoins
					for (Field unjoined : changes.get("unjoined")) {
						boolean inUse = false;
						try {
							// Unjoined fields use the opposite test: they are flagged when the
							// resource is not isolated from them, not by a name lookup.
							inUse = !isIsolated(adhocDataView, (AdhocField)unjoined);
							if (inUse) {
								String unjoinedString = unjoined.getName();
								ex.getExceptionSeries().add(
										new DomainValidateException(
						                messages.getMessage("ITEM_BEING_USED_BY_RESOURCE",
						                        new Object[]{unjoinedString, resource.getParentPath() + "/" + resource.getName()}, locale)));
							}
						} catch (Exception e) {
							log.error("DomainValidatorImpl validate  adhocDataView detect use for check delete error e= ", e);
						}
					}						
				} catch (Exception e) {
					log.error("DomainValidatorImpl validate  error adding error e=", e);
				}
			} catch (Exception e) {
				log.error("Error updating Domain Depenency AdhocReportUnit", e);
			}
		}

        // Throwing is skipped when nothing was found, so an empty change map or a domain without
        // dependents passes silently.
        if (!ex.getExceptionSeries().isEmpty()) {
            throw ex;
        }
    }

    /**
     * Asks the legacy metadata service for the names used by the resource on every call and tests
     * plain name membership; matching is exact and case-sensitive as in Set.contains.
     */
    public boolean isInUse(Resource adhocDataView, AdhocField adhocField) {
    	Set<String> fieldNamesUsed = legacyMetadataService.getFieldNamesUsed(adhocDataView); 
		String name = adhocField.getName();
		if (fieldNamesUsed.contains(name)) {
			return true;
		}
		return false;
	}
    
    /**
     * Delegates the isolation test for one field to the legacy metadata service.
     */
    public boolean isIsolated(Resource adhocDataView, Field field) {
    	return legacyMetadataService.isIsolated(adhocDataView, field);
	}
	
    /**
     * Applies the change map to each listed resource in turn. A null or empty resource list or a
     * null map does nothing, and a failure on one resource is logged so the rest are still
     * updated.
     */
    @Override
    public void updateDependentResources(List<ResourceLookup> resources, Map<String, List<Field>> changes, boolean addToDomainDependents) {
		if (resources != null && !resources.isEmpty() && changes != null) {
			for (ResourceLookup resource : resources) {
				try {
					Resource adhocDataView = repositoryService.getResource(ExecutionContextImpl.getRuntimeExecutionContext(), 
							resource.getURIString());
					try {
						updateFieldsAndMeasures(adhocDataView, changes, addToDomainDependents);
					} catch (Exception e) {
						log.error("DomainDependentsImpl validate error in updateFieldsAndMeasures ", e);
					}
				} catch (Exception e) {
					log.error("Error updating Domain Depenents updateFieldsAndMeasures ", e);
				}
			}
		}
	}
	
    /**
     * Runs the same use checks as checkDependencies and applies the changes to each resource
     * afterwards. The collected findings are neither thrown nor returned, so the update always
     * proceeds after the checks.
     */
    public void updateNotInUseDependentResources(List<ResourceLookup> resources, Map<String, List<Field>> changes, boolean addToDomainDependents) {
		if (resources != null && !resources.isEmpty() && changes != null) {
	    	Locale locale = LocaleContextHolder.getLocale();
	        DomainValidateException ex = new DomainValidateException(
	                messages.getMessage("DOMAIN_DEPENDENCY_DISASTER_WARNING", null, locale),
	                new ArrayList());
			for (ResourceLookup resource : resources) {
				try {
					Resource adhocDataView = repositoryService.getResource(ExecutionContextImpl.getRuntimeExecutionContext(), 
							resource.getURIString());
					try {
						// check for use in the deleted
						for (Field deleted : changes.get("deleted")) {
							boolean inUse = false;
							try {
								inUse = isInUse(adhocDataView, (AdhocField)deleted);
								if (inUse) {
									String deletedString = deleted.getName();
									ex.getExceptionSeries().add(
											new DomainValidateException(
							                messages.getMessage("ITEM_BEING_USED_BY_RESOURCE",
							                        new Object[]{deletedString, resource.getParentPath() + "/" + resource.getName()}, locale)));
								}
							} catch (Exception e) {
								log.error("DomainValidatorImpl validate  adhocDataView detect use for check delete error e= ", e);
							}
						}
						
						// check for isolated
						for (Field updated : changes.get("added")) {
							boolean inIsolated = false;
							try {
								inIsolated = isIsolated(adhocDataView, updated);
								if (inIsolated) {
									ex.getExceptionSeries().add(
											new DomainValidateException(
							                messages.getMessage("ITEM_BEING_USED_BY_RESOURCE",
							                        new Object[]{updated.getName(), resource.getParentPath() + "/" + resource.getName()}, locale)));
								}
							} catch (Exception e) {
								log.error("DomainValidatorImpl validate  adhocDataView is isolated from data island check for add error e= ", e);
							}
						}
	
						// check for use in the updated
						for (Field updated : changes.get("updated")) {
							boolean inUse = false;
							try {
								inUse = isInUse(adhocDataView, (AdhocField)updated);
								if (inUse) {
									ex.getExceptionSeries().add(
											new DomainValidateException(
							                messages.getMessage("ITEM_BEING_USED_BY_RESOURCE",
							                        new Object[]{updated.getName(), resource.getParentPath() + "/" + resource.getName()}, locale)));
								}
							} catch (Exception e) {
								log.error("DomainValidatorImpl validate  adhocDataView detect use for check delete error e= ", e);
							}
						}	
					
						try {
							// The metadata update runs for the resource whether or not any finding
							// was recorded above.
							updateFieldsAndMeasures(adhocDataView, changes, addToDomainDependents);
						} catch (Exception e) {
							log.error("DomainDependentsImpl validate error in updateFieldsAndMeasures ", e);
						}
					} catch (Exception e) {
						log.error("DomainValidatorImpl validate  error adding error e=", e);
					}
				} catch (Exception e) {
					log.error("Error updating Domain Depenents updateFieldsAndMeasures ", e);
				}
			}
		}
	}
		
    /**
     * Rewrites one data view's metadata from the change map and saves it. When
     * addToDomainDependents is set, added fields go in first, then deleted fields are removed,
     * then updated fields are copied over, and finally the sort order and tree labels move onto
     * the view's first field.
     */
    @SuppressWarnings("unchecked")
	public void updateFieldsAndMeasures(Resource adhocDataView,
			Map<String, List<Field>> changes, boolean addToDomainDependents) {
		if (adhocDataView != null && changes != null) {
			try {	    		
				AdhocMetadata am = legacyMetadataService.getAdhocMetadata(adhocDataView);
				String order = "";
				Field first = null;
				// The order is read from the "first" change; when there is none, the empty string
				// is used and later written to the view.
				try {
					first = changes.get("first").get(0);
					order = ((AdhocField)first).getProperty("semantic.tree.sort.order");
				}
				catch (Exception ex) {
					order = "";
					System.out.println("updateFieldsAndMeasures first=" + first);
				}
				if (am != null) {
					try {
						if (addToDomainDependents) {
							for (Field field : changes.get("added")) {
								AdhocField af = (AdhocField) am.findField(field.getName());
								// A field is only added when the view lacks a field of that name
								// and the view is not isolated from it, so repeated runs do not
								// create duplicates.
								if (af == null && field != null && !legacyMetadataService.isIsolated(adhocDataView, field)) {
									am.addField((AdhocField) field);
								}
							}
						}

						// Deletion is by name and only for names the metadata already holds;
						// unknown names are ignored.
						for (Field field : changes.get("deleted")) {
							AdhocField adhocField = (AdhocField) am.findField(field.getName());
							if (adhocField != null && field != null) {
								am.deleteField(field.getName());
							}
						}
						for (Field field : changes.get("updated")) {
							AdhocField adhocField = (AdhocField) am.findField(field.getName());
							// Copies more attributes than hasChanged compares, including
							// aggregation, mask, alias, sort status and visibility. The name is
							// not copied because it is the lookup key.
							if (adhocField != null && field != null) {
								adhocField.setDisplay(((AdhocField)field).getDisplay());
								adhocField.setDescription(((AdhocField)field).getDescription());
								adhocField.setType(((AdhocField)field).getType());
								adhocField.setExpression(((AdhocField)field).getExpression());
								adhocField.setAggregateFunction(((AdhocField)field).getAggregateFunction());
								adhocField.setAggregate(((AdhocField)field).isAggregate());
								adhocField.setMask(((AdhocField)field).getMask());
								adhocField.setAggregateArg(((AdhocField)field).getAggregateArg());
								adhocField.setAggregateMask(((AdhocField)field).getAggregateMask());
								adhocField.setAggregateType(((AdhocField)field).getAggregateType());
								adhocField.setAggregateExpression(((AdhocField)field).getAggregateExpression());
								adhocField.setAlias(((AdhocField)field).getAlias());
								adhocField.setGroup(((AdhocField)field).getGroup());
								adhocField.setSortStatus(((AdhocField)field).getSortStatus());
								adhocField.setVisible(((AdhocField)field).isVisible());
								adhocField.setKind(((AdhocField)field).getKind());
								
							}
						}
					} catch (Exception e) {
						log.error("DomainDependentsImpl ", e);
					}
					
					// The sort order and tree labels live on whatever field is now first in the
					// metadata. An empty field list makes get(0) throw, which the outer catch
					// logs, and the save is skipped.
					AdhocField newFirst = am.getFieldList().get(0);
					newFirst.setProperty("semantic.tree.sort.order", order);
					if (first != null && ((AdhocField)first).getProperty("adhoc.tree.labels") != null) {
						newFirst.setProperty("adhoc.tree.labels", ((AdhocField)first).getProperty("adhoc.tree.labels"));
					}
					// Persisting happens only when metadata was found; a view without ad hoc
					// metadata is left untouched.
					legacyMetadataService.saveDataView(ExecutionContextImpl.getRuntimeExecutionContext(), adhocDataView);
				}
			} catch (Exception e) {
				log.error("DomainDependentsImpl updateFieldsAndMeasures ", e);
			}
		}
	}
		
	/**
	 * Only AccessDeniedException is turned into false; other exceptions from the checker propagate
	 * to the caller.
	 */
	@Override
	public boolean isResourceReadable(String path) {
		try {
			return repositorySecurityChecker.isResourceReadable(path);
		} catch (AccessDeniedException e) {
			return false;
		}
	}
	
	@Override
	public MessageSource getMessageSource() {
		return messages;
	}

	@Override
	public void setMessageSource(MessageSource messages) {
		this.messages = messages;
	}

	/**
	 * Changes the outcome of checkDependencies only through its top-level message text; the throw
	 * condition does not depend on this flag.
	 */
	@Override
	public void setBlocking(boolean isBlocking) {
		this.isBlocking = isBlocking;
	}

	@Override
	public boolean isBlocking() {
		return isBlocking;
	}

	public void setRepositorySecurityChecker(RepositorySecurityChecker repositorySecurityChecker) {
		this.repositorySecurityChecker = repositorySecurityChecker;
	}
	
	/**
	 * Used only by isResourceReadable and set through setRepositorySecurityChecker.
	 */
	private RepositorySecurityChecker repositorySecurityChecker;

	public RepositoryService getRepositoryService() {
		return repositoryService;
	}

	@Override
	public void setRepositoryService(RepositoryService repositoryService) {
		this.repositoryService = repositoryService;
	}

	public LegacyMetadataService getLegacyMetadataService() {
		return legacyMetadataService;
	}

	public void setLegacyMetadataService(LegacyMetadataService legacyMetadataService) {
		this.legacyMetadataService = legacyMetadataService;
	}
}
