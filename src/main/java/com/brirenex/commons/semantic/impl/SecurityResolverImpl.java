/*
 * Decides visibility and row filters for the current thread's user. The three filter methods all
 * go through isVisible, which climbs the group chain via isGroupVisible. For each group it finds
 * the grant list by a linear search on group id and picks the first applying grant. Each check
 * runs applies again, with no caching, so a Groovy script may be evaluated many times per
 * filtering pass. The only state is the security definition, which can be replaced through its
 * setter.
 */
package com.brirenex.commons.semantic.impl;

import com.brirenex.commons.groovy.ScriptRunner;
import com.brirenex.commons.semantic.AccessGrant;
import com.brirenex.commons.semantic.ItemAccessGrant;
import com.brirenex.commons.semantic.ItemGroup;
import com.brirenex.commons.semantic.ItemGroupAccessGrant;
import com.brirenex.commons.semantic.ItemGroupAccessGrantList;
import com.brirenex.commons.semantic.PresentationObject;
import com.brirenex.commons.semantic.ResourceAccessGrantList;
import com.brirenex.commons.semantic.SecurityDefinition;
import com.brirenex.commons.semantic.datasource.SemanticLayerSecurityResolver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Applies a security definition for the user authenticated on the current thread. A grant applies
 * when its principal expression (Groovy, with the variable "authentication") is true; a grant
 * without one applies to everybody. For an item group the first applying grant of its grant list
 * gives the access, else the list's default access, else the definition's default; "Denied"
 * hides it. An item is hidden when its group is, or when the first applying item grant of the
 * group's grant denies it. Row-level grants are those of the applying resource grants.
 */
public class SecurityResolverImpl implements SemanticLayerSecurityResolver {

	/**
	 * Compared ignoring case, so "denied" also hides; any other value, including null, leaves the
	 * object visible.
	 */
	public static final String DENIED = "Denied";

	private SecurityDefinition securityDefinition;
	private final ScriptRunner scriptRunner;

	public SecurityResolverImpl(SecurityDefinition securityDefinition, ScriptRunner scriptRunner) {
		this.securityDefinition = securityDefinition;
		this.scriptRunner = scriptRunner;
	}

	public SecurityDefinition getSecurityDefinition() {
		return securityDefinition;
	}

	public void setSecurityDefinition(SecurityDefinition securityDefinition) {
		this.securityDefinition = securityDefinition;
	}

	public List filterPresentationObjectsBySecurity(List presentationObjects) {
		// A null list gives back null rather than an empty list.
		if (presentationObjects == null) {
			return null;
		}
		// A new list in input order; the input list is left unchanged.
		List result = new ArrayList();
		for (Object po : presentationObjects) {
			if (isVisible((PresentationObject) po)) {
				result.add(po);
			}
		}
		return result;
	}

	public Map filterPresentationObjectsBySecurity(Map presentationObjectsById) {
		// A LinkedHashMap keeps the input map's iteration order for the entries that stay.
		Map result = new LinkedHashMap();
		for (Iterator it = presentationObjectsById.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			if (isVisible((PresentationObject) e.getValue())) {
				result.put(e.getKey(), e.getValue());
			}
		}
		return result;
	}

	public PresentationObject filterPresentationObjectBySecurity(PresentationObject presentationObject) {
		return isVisible(presentationObject) ? presentationObject : null;
	}

	/**
	 * Gives, per resource id, a new list holding only the grants that apply to the current user.
	 * Resources with no applying grant are left out, so an empty map means no row filter applies.
	 * When two lists share a resource id, the later one replaces the earlier one in the map.
	 */
	public Map getRelevantResourceAccessGrantLists() {
		Map result = new HashMap();
		if (securityDefinition == null || securityDefinition.getResourceAccessGrants() == null) {
			return result;
		}
		for (Object o : securityDefinition.getResourceAccessGrants()) {
			ResourceAccessGrantList list = (ResourceAccessGrantList) o;
			List relevant = new ArrayList();
			for (Object grant : list.getAccessGrants()) {
				if (applies((AccessGrant) grant)) {
					relevant.add(grant);
				}
			}
			if (!relevant.isEmpty()) {
				// A fresh list is built so the definition's own lists are never trimmed; it keeps
				// the original id and resource id.
				ResourceAccessGrantListImpl relevantList = new ResourceAccessGrantListImpl();
				relevantList.setId(list.getId());
				relevantList.setResourceId(list.getResourceId());
				relevantList.setAccessGrants(relevant);
				result.put(list.getResourceId(), relevantList);
			}
		}
		return result;
	}

	protected boolean isVisible(PresentationObject po) {
		// A null object counts as hidden, so the single-object filter returns null for it.
		if (po == null) {
			return false;
		}
		if (po instanceof ItemGroup) {
			return isGroupVisible((ItemGroup) po);
		}
		ItemGroup group = po.getParentGroup();
		// An object with no parent group is visible whatever the grants say.
		if (group == null) {
			return true;
		}
		if (!isGroupVisible(group)) {
			return false;
		}
		// Item grants come only from the first applying group grant, so item grants inside later
		// group grants of the same list are never consulted.
		ItemGroupAccessGrant groupGrant = findGroupGrant(group);
		if (groupGrant == null || groupGrant.getItemAccessGrantList() == null) {
			return true;
		}
		for (Object o : groupGrant.getItemAccessGrantList().getAccessGrants()) {
			ItemAccessGrant grant = (ItemAccessGrant) o;
			// The first grant naming this item whose principal applies decides. For example, with
			// [item A Denied for role X, item A Granted for all], a user in X is hidden and
			// everybody else sees A.
			if (po.getId().equals(grant.getItemId()) && applies(grant)) {
				return !DENIED.equalsIgnoreCase(grant.getAccess());
			}
		}
		// No item grant matched, so the item list's default decides; a null default shows the
		// item.
		return !DENIED.equalsIgnoreCase(groupGrant.getItemAccessGrantList().getDefaultAccess());
	}

	protected boolean isGroupVisible(ItemGroup group) {
		// Recurses up the parent chain first, so a hidden ancestor hides every group below it.
		if (group.getParentGroup() != null && !isGroupVisible(group.getParentGroup())) {
			return false;
		}
		String access = null;
		ItemGroupAccessGrantList list = findGroupGrantList(group);
		if (list != null) {
			ItemGroupAccessGrant grant = findGroupGrant(group);
			// If the list exists but no grant applies, the list default is used. An applying grant
			// whose access is null falls through to the definition default below, not to the list
			// default.
			access = grant != null ? grant.getAccess() : list.getDefaultAccess();
		}
		if (access == null && securityDefinition != null) {
			access = securityDefinition.getItemGroupDefaultAccess();
		}
		return !DENIED.equalsIgnoreCase(access);
	}

	private ItemGroupAccessGrantList findGroupGrantList(ItemGroup group) {
		if (securityDefinition == null || securityDefinition.getItemGroupAccessGrants() == null) {
			return null;
		}
		// The first list whose item group id matches wins; later lists for the same group are
		// ignored.
		for (Object o : securityDefinition.getItemGroupAccessGrants()) {
			ItemGroupAccessGrantList list = (ItemGroupAccessGrantList) o;
			if (group.getId().equals(list.getItemGroupId())) {
				return list;
			}
		}
		return null;
	}

	private ItemGroupAccessGrant findGroupGrant(ItemGroup group) {
		ItemGroupAccessGrantList list = findGroupGrantList(group);
		if (list == null) {
			return null;
		}
		// The order of grants in the list matters, because the first applying one is returned.
		for (Object o : list.getAccessGrants()) {
			ItemGroupAccessGrant grant = (ItemGroupAccessGrant) o;
			if (applies(grant)) {
				return grant;
			}
		}
		return null;
	}

	/**
	 * True when the grant has no principal expression or it is true for the current user.
	 */
	protected boolean applies(AccessGrant grant) {
		String expr = grant.getPrincipalExpression();
		if (expr == null || expr.trim().length() == 0) {
			return true;
		}
		// Fresh bindings are built on each call with the Authentication on the current thread,
		// which may be null. The expression is trimmed before it runs. Only a result equal to
		// Boolean.TRUE applies the grant, so null, false or a non-boolean result all leave it out.
		Map<String, Object> bindings = new HashMap<String, Object>();
		bindings.put("authentication", SecurityContextHolder.getContext().getAuthentication());
		return Boolean.TRUE.equals(scriptRunner.evaluateTrusted(expr.trim(), Collections.unmodifiableMap(bindings)));
	}
}
