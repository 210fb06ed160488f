/*
 * Report data source service for a semantic layer data source; it loads the schema once, caches it
 * and hands it to reports. getSchema reads the schema file, merges profile attributes into it,
 * parses it, assigns an object type to each item, then attaches an optional security resolver, the
 * current authentication and the data sources. setReportParameterValues and closeConnection both
 * go through getSchema, so either call may trigger the first load. getBundles and
 * createMessageSource build message sources over repository bundle files.
 */
package com.brirenex.commons.semantic.datasource;

import com.brirenex.commons.semantic.Item;
import com.brirenex.commons.semantic.ItemGroup;
import com.brirenex.commons.semantic.PresentationObject;
import com.brirenex.commons.semantic.PresentationObjects;
import com.brirenex.commons.semantic.Schema;
import com.brirenex.commons.semantic.expr.AuthenticationVariable;
import com.brirenex.commons.semantic.impl.SchemaImpl;
import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.JSProfileAttributeException;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.engine.jasperreports.util.RepositoryResourceClassLoader;
import com.brirenex.jasperserver.api.engine.jasperreports.util.RepositoryResourceKey;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResourceData;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.service.ReportDataSourceService;
import com.brirenex.jasperserver.api.metadata.user.service.ProfileAttributeEscapeStrategy;
import com.brirenex.jasperserver.api.metadata.user.service.ProfileAttributesResolver;
import com.brirenex.jasperserver.api.metadata.user.service.impl.ProfileAttributesResolverImpl;
import com.brirenex.ji.semantic.action.LocaleHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.MessageSource;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public class SemanticLayerDataSourceService implements ReportDataSourceService, Serializable {

    /**
     * XML-escapes each profile attribute value before it is merged into the schema XML text; for
     * example, a<b is inserted as a&lt;b.
     */
    public final static ProfileAttributeEscapeStrategy profileAttributeXMLEscapeStrategy = new ProfileAttributeEscapeStrategy() {
        public String escape(String profileAttributeValue) {
            return StringEscapeUtils.escapeXml(profileAttributeValue);
        }
    };
    private static final Log log = LogFactory.getLog(SemanticLayerDataSourceService.class);
	private SemanticLayerDataSource slds;
	/**
	 * Null until the first successful getSchema call, then reused by every later call.
	 */
	private Schema schema;
	private SemanticLayerFactory semanticLayerFactory;
    /**
     * Stays null when the two-argument constructor is used, so getSchema then needs the data
     * source to skip profile attribute resolving.
     */
    private ProfileAttributesResolver profileAttributesResolver;
	
	public SemanticLayerDataSourceService(SemanticLayerDataSource slds, SemanticLayerFactory semanticLayerFactory) {
		this.slds = slds;
		this.semanticLayerFactory = semanticLayerFactory;
	}

    public SemanticLayerDataSourceService(SemanticLayerDataSource slds, SemanticLayerFactory semanticLayerFactory, ProfileAttributesResolver profileAttributesResolver) {
        this(slds, semanticLayerFactory);
        this.profileAttributesResolver = profileAttributesResolver;
    }

    /**
     * Loads the schema if it is not cached yet, then closes its per-data-source services. Any
     * failure while loading is rethrown as IllegalArgumentException.
     */
    @Override
    public void closeConnection() {
	  SchemaImpl schema = null;
	  try {
		  schema = (SchemaImpl) getSchema();
	  } catch (Exception e){
                  throw new IllegalArgumentException("unexpected exception geting schema", e);
	  }
	  if (schema != null) {
		  // Close connections per datasource. 
		  schema.closeDataSourceServices();
	  }
	}

	/**
	 * Adds the schema as slSchema, the factory as slFactory and a true LEAVE_ORIGINAL_CASE_FOR_IDS
	 * flag to the caller's map. Profile attribute errors pass through unchanged, and other
	 * failures become a RuntimeException; in both cases no entries are added.
	 */
	@Override
	public void setReportParameterValues(Map parameterValues) {

		// Add schema and Factory as report parameters
        try {
            SchemaImpl schema = (SchemaImpl) getSchema();

            parameterValues.put("slSchema", schema);
        } catch (JSProfileAttributeException e) {
            throw e;
		} catch (Exception e) {
			throw new RuntimeException("Error getting schema", e);
		}
		parameterValues.put("slFactory", getSemanticLayerFactory());

        // keep the original case of ids
        parameterValues.put("LEAVE_ORIGINAL_CASE_FOR_IDS", true);
	}

	/**
	 * A local reference returns its embedded resource, and any other reference is looked up by URI
	 * in the factory's repository. A null reference yields null, which getSchema reads as no
	 * schema file or no security file.
	 */
	public Resource dereference(ExecutionContext context, ResourceReference ref) {
		if (ref == null)
			return null;
		if (ref.isLocal()) {
			return ref.getLocalResource();
        }else {
            RepositoryService rep = getSemanticLayerFactory().getRepository();

            return rep.getResource(context, ref.getReferenceURI());
        }
	}

	/**
	 * A failure at any step leaves the cache empty, so the next call starts over from the file.
	 */
	public Schema getSchema() throws Exception {
		if (schema == null) {
			ExecutionContext exContext = ExecutionContextImpl.getRuntimeExecutionContext();
			SemanticLayerDataSource semanticLayerDataSource = getSemanticLayerDataSource();
			
			FileResource schemaFile = (FileResource) 
				dereference(exContext, semanticLayerDataSource.getSchema());
			
			if (schemaFile == null) {
				// this is a fatal error
				throw new JSException("no schema file for " + semanticLayerDataSource.getName());
			}
            // When the file resource carries no bytes, they are fetched from the repository by its
            // URI.
            byte[] data = schemaFile.getData();
            if (data == null) {
                FileResourceData fileResourceData = getSemanticLayerFactory().getRepository().getResourceData(exContext, schemaFile.getURIString());
                data = fileResourceData.getData();
            }

            String rawSchema = new String(data, "UTF-8");

            String substitutedSchema;

            // Profile attributes are merged into the raw XML text before parsing, unless the data
            // source is marked to skip this step.
            if (!ProfileAttributesResolverImpl.isSkipProfileAttributesResolving(semanticLayerDataSource)) {
                substitutedSchema = profileAttributesResolver.merge(rawSchema, schemaFile.getURIString(), profileAttributeXMLEscapeStrategy);
            } else {
                substitutedSchema = rawSchema;
            }
            Schema newSchema = getSemanticLayerFactory().getSchemaFromXML(substitutedSchema);

            // Throws if any item has no type; nothing is cached in that case.
            resolveObjectsTypes(newSchema);

            FileResource securityFile = (FileResource) 
				dereference(exContext, semanticLayerDataSource.getSecurityFile());

			// The security file is optional. When it is present, its XML is parsed into a security
			// definition and wrapped in a new resolver from the factory.
			if (securityFile != null) {

                data = securityFile.getData();
                if (data == null) {
                    FileResourceData fileResourceData = getSemanticLayerFactory().getRepository().getResourceData(exContext, securityFile.getURIString());
                    data = fileResourceData.getData();
                }

                SemanticLayerSecurityResolver resolver = getSemanticLayerFactory().getSecurityResolverFactory().newSecurityResolver(
						getSemanticLayerFactory().getSecurityDefinitionFromXML( new String(data, "UTF-8")));
				newSchema.setSecurityResolver(resolver);
			} else {
                log.debug("No security file for " + semanticLayerDataSource.getName());
			}
			
			// set the authentication variable
			Authentication auth = SecurityContextHolder.getContext().getAuthentication();
			// Exposes the current Spring Security authentication, which may be null, to
			// expressions as the variable authentication.
			newSchema.getEvaluator().setVariable(new AuthenticationVariable("authentication", auth));

			newSchema.setDatasources(semanticLayerDataSource.getDataSources());

			// Assigned only after every earlier step has succeeded, so a partly built schema is
			// never cached.
			schema = newSchema;
			
		}
		return schema;
	}

    /**
     * Gathers the top-level items and every item nested in item groups, then sets each item's
     * object type by looking up its id. For example, an item whose id maps to type T gets T. An
     * unmapped id throws JSException, and a non-Item entry throws IllegalArgumentException. A null
     * schema or holder leaves everything unchanged.
     */
    private void resolveObjectsTypes(Schema newSchema) {
        if( null == newSchema ){
            return;
        }

        List itemsList = new ArrayList();
        PresentationObjects poHolder = newSchema.getPresentationObjectsHolder();
        if (poHolder == null) {
            return;
        }

        if (poHolder.getItems() != null) {
            itemsList.addAll(poHolder.getItems());
        }
        if (poHolder.getItemGroups() != null) {
            itemsList.addAll(getGroupsItems(poHolder.getItemGroups()));
        }
        for (Iterator items = itemsList.iterator(); items.hasNext();) {
            Object o = items.next();
            if (!(o instanceof Item)) {
                // sanity check; this is a fatal error
                throw new IllegalArgumentException("unknown object in items list " + o.getClass());
            }
            Item item = (Item) o;
            String id = item.getId();
            String type = newSchema.getPresentationObjectsHolder().getPresentationObjectTypeById(id);
            if (type == null) {
                // this is a fatal error
                throw new JSException("no ObjectType for " + ((Item) o).getId());
            }
            item.setObjectType(type);
        }
    }

    /**
     * Walks the groups depth first and adds each group's own items before those of its nested
     * groups; entries that are not ItemGroup are skipped. For example, group A holding item a1 and
     * nested group B holding item b1 yields [a1, b1].
     */
    private List getGroupsItems(List groupsList) {
        List items = new ArrayList();
        for (Iterator groups = groupsList.iterator(); groups.hasNext();) {
            PresentationObject po = (PresentationObject) groups.next();
            if (po instanceof ItemGroup) {
                ItemGroup group = (ItemGroup) po;
                if (group.getItems() != null) {
                    items.addAll(group.getItems());
                }
                if (group.getItemGroups() != null) {
                    items.addAll(getGroupsItems(group.getItemGroups()));
                }
            }
        }
        return items;
    }

    /**
     * Returns null when there are no bundles. Otherwise each bundle file is registered by name in
     * a repository class loader. The base name comes from the first file only, so all bundles must
     * share it.
     */
    public MessageSource getBundles() throws Exception {
		if (slds.getBundles() != null && slds.getBundles().size() > 0) {
			Map map = new HashMap();
			String baseName = null;
			for (Iterator iter = slds.getBundles().iterator(); iter.hasNext();) {
				SemanticLayerDataSourceBundle bundle = (SemanticLayerDataSourceBundle) iter.next();
				
				ResourceReference rr = bundle.getBundle();
				
				FileResource fr = (FileResource) 
					dereference(ExecutionContextImpl.getRuntimeExecutionContext(), rr);
    			String fileName = fr.getName();
    			map.put(fileName, new RepositoryResourceKey(fr));
    			if (baseName == null) {
    				baseName = LocaleHelper.getBaseName(fileName);
    			}
    		}
			// Uses the thread's context class loader as parent, so ResourceBundleMessageSource can
			// find the mapped repository files under the base name.
			RepositoryResourceClassLoader classLoader = new RepositoryResourceClassLoader(Thread.currentThread().getContextClassLoader(), map, false);
			ResourceBundleMessageSource messageSource = new ResourceBundleMessageSource();
			messageSource.setBundleClassLoader(classLoader);
			messageSource.setBasename(baseName);
	
			return messageSource;
		}
		return null;
	}

    /**
     * Same construction as getBundles, but takes FileResource objects directly instead of the data
     * source's bundle references; null or empty input returns null.
     */
    public MessageSource createMessageSource(List bundles) throws Exception {
        if (bundles != null && bundles.size() > 0) {
            Map map = new HashMap();
            String baseName = null;
            for (Iterator iter = bundles.iterator(); iter.hasNext();) {
                FileResource fr = (FileResource) iter.next();
                String fileName = fr.getName();
                map.put(fileName, new RepositoryResourceKey(fr));
                if (baseName == null) {
                    baseName = LocaleHelper.getBaseName(fileName);
                }
            }
            RepositoryResourceClassLoader classLoader = new RepositoryResourceClassLoader(Thread.currentThread().getContextClassLoader(), map, false);
            ResourceBundleMessageSource messageSource = new ResourceBundleMessageSource();
            messageSource.setBundleClassLoader(classLoader);
            messageSource.setBasename(baseName);

            return messageSource;
        }
        return null;

    }

	public SemanticLayerFactory getSemanticLayerFactory() {
		return semanticLayerFactory;
	}

	public SemanticLayerDataSource getSemanticLayerDataSource() {
		return slds;
	}

	/**
	 * Does not clear the cached schema, so a schema that was already loaded still comes from the
	 * earlier data source.
	 */
	public void setSemanticLayerDataSource(SemanticLayerDataSource slds) {
		this.slds = slds;
	}
}
