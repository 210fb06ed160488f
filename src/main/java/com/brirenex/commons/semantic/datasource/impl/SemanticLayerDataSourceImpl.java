/*
 * Holds a semantic-layer data source's configuration: a list of bundle entries, a default bundle
 * locale string, optional schema and security-file references, and a map of named data-source
 * references. Bundles can be added from a file resource, a resource reference or a URI string.
 * Each is wrapped in a new SemanticLayerDataSourceBundleImpl, given a locale string from
 * LocaleHelper.parseSuffixForLocale where a name or URI is available, and appended through
 * addBoundle. getResources exposes the bundles as their references. accept lets the parent visit
 * first, then passes the visitor to the schema, the security file and each data-source reference.
 */
package com.brirenex.commons.semantic.datasource.impl;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.brirenex.commons.semantic.datasource.SemanticLayerDataSource;
import com.brirenex.commons.semantic.datasource.SemanticLayerDataSourceBundle;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceVisitor;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.client.ReportDataSourceImpl;
import com.brirenex.ji.semantic.action.LocaleHelper;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

public class SemanticLayerDataSourceImpl extends ReportDataSourceImpl implements SemanticLayerDataSource, Serializable {
	/**
	 * setBundles can replace this list with null, which addBoundle, getResources and
	 * getResourceLocal all tolerate.
	 */
	private List<SemanticLayerDataSourceBundle> bundles = new LinkedList<>();
	private String defaultBundleLocalStr;

	private ResourceReference schema;
	private ResourceReference securityFile;

	/**
	 * A null map set through setDataSources is treated as empty by accept.
	 */
	private Map<String, ResourceReference> dataSources = new HashMap<>();

	@Override
	public List getBundles() {
		return bundles;
	}

	@Override
	public void setBundles(List bundles) {
		this.bundles = bundles;
	}

	public void addBoundle(SemanticLayerDataSourceBundle bundle){
		// Recreates the list if setBundles left it null, so adding never fails on a missing list.
		if (bundles == null) bundles = new LinkedList<>();
		bundles.add(bundle);
	}

	@Override
	public String getDefaultBundleLocalStr() {
		return defaultBundleLocalStr;
	}

	@Override
	public void setDefaultBundleLocalStr(String defaultBundleLocalStr) {
		this.defaultBundleLocalStr = defaultBundleLocalStr;
	}

	@Override
	public ResourceReference getSchema() {
		return schema;
	}

	@Override
	public void setSchema(ResourceReference schema) {
		this.schema = schema;
	}

	@Override
	public void setSchema(FileResource schema) {
		// Wraps the file as a reference and delegates, so setSchema(ResourceReference) is the
		// single place the field is assigned; the URI overload below does the same.
		this.setSchema(new ResourceReference(schema));
	}

	@Override
	public void setSchemaReference(String referenceURI) {
		this.setSchema(new ResourceReference(referenceURI));
	}

	@Override
	public ResourceReference getSecurityFile() {
		return securityFile;
	}

	@Override
	public void setSecurityFile(ResourceReference securityFile) {
		this.securityFile = securityFile;
	}

	@Override
	public void setSecurityFile(FileResource securityFile) {
		this.setSecurityFile(new ResourceReference(securityFile));
	}

	@Override
	public void setSecurityFileReference(String referenceURI) {
		this.setSecurityFile(new ResourceReference(referenceURI));
	}

	@Override
	public void deleteSecurityFile() {
		securityFile = null;
	}

	@Override
	public void deleteSchema() {
		schema = null;
	}

	@Override
	protected Class getImplementingItf() {
		return SemanticLayerDataSource.class;
	}

	@Override
	public Map<String, ResourceReference> getDataSources() {
		return dataSources;
	}

	@Override
	public void setDataSources(Map<String, ResourceReference> dataSources) {
		this.dataSources = dataSources;
	}

	@Override
	public List<ResourceReference> getResources() {
		// With no bundles an immutable empty list is returned, so callers cannot add to it.
		if (bundles == null || bundles.isEmpty()) return Collections.emptyList();
		// Guava's Lists.transform returns a lazy view, so later changes to the bundle list show
		// through and getBundle runs on each element access.
		return Lists.transform(
			bundles,
			new Function<SemanticLayerDataSourceBundle, ResourceReference>() {
				@Override
				public ResourceReference apply(SemanticLayerDataSourceBundle input) {
					return input.getBundle();
				}
			}
		);
	}

	/**
	 * Scans bundles in list order, skips references that are not local, and returns the first
	 * local file whose name equals the argument exactly; returns null when nothing matches or
	 * there are no bundles.
	 */
	public FileResource getResourceLocal(String name){
		if (bundles == null || bundles.isEmpty()) return null;
			FileResource resource = null;
			for (SemanticLayerDataSourceBundle bundle: bundles){
				ResourceReference resourceRef = bundle.getBundle();
				if (!resourceRef.isLocal()) continue;
				FileResource res = (FileResource)resourceRef.getLocalResource();
				if (res.getName().equals(name)){
					resource = res;
					break;
				}
			}
			return resource;
	}

	public void setResources(List<ResourceReference> resources) {
		// The list is reset before the null check, so setResources(null) clears every bundle
		// rather than keeping the old ones.
		bundles = Lists.newLinkedList();
		if (resources ==null) return;
		for (ResourceReference reference: resources){
			addResource(reference);
		}
	}

	@Override
	public void addResource(FileResource resource) {
		if (resource == null) return;
		SemanticLayerDataSourceBundle bundle = new SemanticLayerDataSourceBundleImpl();
		bundle.setBundle(resource);
		bundle.setLocaleStr(
			LocaleHelper.parseSuffixForLocale(
				resource.getName()
			).toString()
		);
		addBoundle(bundle);
	}

	public void addResource(ResourceReference resourceReference) {
		if (resourceReference == null) return;
		SemanticLayerDataSourceBundle bundle = new SemanticLayerDataSourceBundleImpl();
		bundle.setBundle(resourceReference);
		// Only a local reference carries a file name to parse, so a by-URI reference added here
		// gets no locale string.
		if (resourceReference.isLocal()) {
			FileResource file = (FileResource) resourceReference.getLocalResource();
			bundle.setLocaleStr(
				LocaleHelper.parseSuffixForLocale(
					file.getName()
				).toString()
			);
		}
		addBoundle(bundle);
	}

	public void addResourceReference(String referenceURI) {
		// A null or empty URI adds nothing.
		if (referenceURI == null || referenceURI.isEmpty()) return ;
		SemanticLayerDataSourceBundle bundle = new SemanticLayerDataSourceBundleImpl();
		bundle.setBundleReference(referenceURI);
		// Unlike addResource(ResourceReference), the locale string is parsed from the URI text
		// itself.
		bundle.setLocaleStr(
			LocaleHelper.parseSuffixForLocale(
				referenceURI
			).toString()
		);
		addBoundle(bundle);
	}

	@Override
	public void accept(ResourceVisitor visitor) {
		super.accept(visitor);

		// Schema is visited before the security file; whichever is null is skipped.
		Stream.of(schema, securityFile)
			.filter(Objects::nonNull)
			.forEach(o -> o.accept(visitor));

		// Optional substitutes an empty map when dataSources is null; null values in the map are
		// skipped.
		Optional.ofNullable(dataSources).orElseGet(HashMap::new).values().stream()
			.filter(Objects::nonNull)
			.forEach(o -> o.accept(visitor));
	}
}
