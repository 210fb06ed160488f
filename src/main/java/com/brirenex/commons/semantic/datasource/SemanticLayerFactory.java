/*
 * Converts semantic layer schemas, queries, data sets and security definitions to and from text
 * through one shared EasyXML mapper. It finds semantic layer data sources and their attached file
 * resources in the repository, and creates data sets from bean templates. The constructor stores
 * the most recently built instance in a static field so code without injection can reach it.
 * afterPropertiesSet registers each configured data set type's class mapping with the mapper, so
 * the mapper and dataSetTypes must be injected before the container calls it. Schema output is
 * chosen by the injected persistence format, while schema input is chosen by whether the text
 * starts with '<'.
 */
package com.brirenex.commons.semantic.datasource;

import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.semantic.ConfigurationObject;
import com.brirenex.commons.semantic.Query;
import com.brirenex.commons.semantic.Schema;
import com.brirenex.commons.semantic.SecurityDefinition;
import com.brirenex.commons.semantic.dsimpl.AbstractSemanticLayerDataSet;
import com.brirenex.commons.semantic.dsimpl.DataSetType;
import com.brirenex.commons.semantic.impl.QueryImpl;
import com.brirenex.commons.semantic.impl.SchemaImpl;
import com.brirenex.commons.xml.EasyXML;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.engine.common.service.EngineService;
import com.brirenex.jasperserver.api.engine.jasperreports.service.impl.EngineServiceImpl;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceContainer;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceLookup;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.view.domain.FilterCriteria;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.annotation.Resource;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.InitializingBean;

/*
 * Provides access to SemanticLayerDataSourceServices
 */
public abstract class SemanticLayerFactory implements BeanFactoryAware, InitializingBean {

  /**
   * When the injected persistence format equals this value, schemas are written with the mapper;
   * any other value sends them through the legacy helper's JSON conversion.
   */
  public static final String LEGACY_SCHEMA_FORMAT = "1.0";
  /**
   * Set by every constructor call, so with more than one instance the last one built wins.
   */
  private static SemanticLayerFactory instance;

  private EasyXML easy;
  private EngineService engineService;
  private RepositoryService repository;
  private Map operatorMap;
  private List<DataSetType> dataSetTypes;
  private BeanFactory beanFactory;
  private ConfigurationObject config;
  private SemanticLayerSecurityResolverFactory securityResolverFactory;

  public static SemanticLayerFactory getInstance() {
    return instance;
  }

  public SemanticLayerFactory() {
    instance = this;
  }

  public EasyXML getEasyXML() {
    return easy;
  }

  public void setEasyXML(EasyXML easy) {
    this.easy = easy;
  }

  public String getXMLFromSchema(Schema schema) {
    // Runs the schema's own preparation hook before any text is produced, whichever writer is
    // chosen below.
    schema.beforeXMLSerializationPreparation();
    return (LEGACY_SCHEMA_FORMAT.equals(domainSchemaPersistenceFormat)) ? getEasyXML().toString(schema): legacySchemaHelper.legacySchemaToJson(schema);
  }

  public String getXMLFromDataSet(AbstractSemanticLayerDataSet ds) {
    return getEasyXML().toString(ds);
  }

  public Schema getSchemaFromXML(String xml) throws Exception {
    return getSchemaFromXML(xml, true);
  }
  public Schema getSchemaFromXML(String xml, boolean withPreparation) throws Exception {
    // Leading whitespace is trimmed before the check, so "  <schema...>" is read by the mapper and
    // anything else is handed to the legacy helper's JSON reader.
    Schema schema = (xml.trim().startsWith("<")) ? (Schema)getEasyXML().toObject(xml): legacySchemaHelper.jsonToLegacySchema(xml);
    // Passing false skips the post-load preparation hook and returns the schema exactly as read.
    if (withPreparation) {
        schema.afterXMLDeserializationPreparation();
    }
    return schema;
  }

  public SecurityDefinition getSecurityDefinitionFromXML(String xml) throws Exception {
    return (SecurityDefinition)getEasyXML().toObject(xml);
  }

  public Query getQueryFromXML(String xml, SchemaImpl schema) throws Exception {
    // The query is created and given its base schema before parsing, so the mapper fills this
    // existing object and the parsed items can resolve against that schema.
    QueryImpl query = new QueryImpl();
    query.setBaseSchema(schema);
    return (Query)getEasyXML().toObject(xml, query);
  }

  /**
   * Reads gzip data as text with the platform default charset, one line at a time, and appends
   * "\n" after every line. As a result, "a\r\nb" comes back as "a\nb\n", with a trailing newline
   * even when the original had none.
   */
  public static String uncompress(byte[] compressed) throws IOException {
    ByteArrayInputStream bais = new ByteArrayInputStream(compressed);
    GZIPInputStream gzis = new GZIPInputStream(bais);
    BufferedReader br = new BufferedReader(new InputStreamReader(gzis));
    String line;
    StringBuffer sb = new StringBuffer();
    while ((line = br.readLine()) != null) {
      sb.append(line);
      sb.append("\n"); // readLine strips new lines
    }
    return sb.toString();
  }

  public String getXMLFromQuery(Query query) throws Exception {
    return getXMLFromQuery(query, false);
  }

  // the compress flag is currently ignored; the plain xml is always returned
  public String getXMLFromQuery(Query query, boolean compress) throws Exception {
    return getEasyXML().toString(query);
  }

  /**
   * Encodes with the platform default charset; compress("x") followed by uncompress gives "x\n".
   */
  public static byte[] compress(String string) throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    GZIPOutputStream gzos = new GZIPOutputStream(baos);
    OutputStreamWriter osw = new OutputStreamWriter(gzos);
    osw.write(string);
    osw.flush();
    // Closing the writer finishes the gzip stream and writes its trailer; without that, the byte
    // array would be incomplete and could not be uncompressed.
    osw.close();

    return baos.toByteArray();
  }

  /**
   * Builds a query from the given items; the filter is stored as its string form, and a null
   * filter leaves the query without a filter string.
   */
  public Query newQueryFromPresentationObjects(List itemList, Expression filter) {
    QueryImpl query = new QueryImpl();
    query.setFromPresentationObjects(itemList);
    if (filter != null) {
      query.setQueryFilterString (filter.toString());
    }
    return query;
  }

  public SchemaImpl newSchema() {
    return createSchema();
  }

  /**
   * Subclasses supply the concrete schema object returned by newSchema.
   */
  protected abstract SchemaImpl createSchema();

  /**
   * The query text may deserialize to a whole schema, which is attached to the base schema, or to
   * one data set, which is wrapped in a schema derived from the base. Any other object raises
   * IllegalArgumentException quoting the text.
   */
  public SchemaImpl getSchemaFromSLQuery(SchemaImpl baseSchema, String query) throws Exception {
    Object dsOrSchema = getEasyXML().toObject(query);
    SchemaImpl schema;
    if (dsOrSchema instanceof SchemaImpl) {
      schema = (SchemaImpl)dsOrSchema;
      schema.setBaseSchema(baseSchema);
    }
    else if (dsOrSchema instanceof AbstractSemanticLayerDataSet) {
      AbstractSemanticLayerDataSet ds = (AbstractSemanticLayerDataSet)dsOrSchema;
      schema = baseSchema.createDerivedSchema();
      schema.addResource(ds);
    }
    else {
      throw new IllegalArgumentException("unknown object found when deserializing " + query);
    }
    return schema;
  }

  public List getSemanticLayerURIList() {
    List allSLs = new ArrayList();
    // Searches the whole repository with a null context for resources of the semantic layer data
    // source type; when nothing is found, an empty list is returned.
    ResourceLookup[] newSLs = repository.findResource(null, FilterCriteria.createFilter(SemanticLayerDataSource.class));
    if(newSLs != null && newSLs.length != 0) {
      for(int i=0; i<newSLs.length; i++){
        allSLs.add(newSLs[i].getURIString());
      }
    }
    return allSLs;
  }

  /**
   * A missing resource and a resource of another type fail with different messages; otherwise the
   * engine service builds the data source service, which is cast to the semantic layer service
   * type.
   */
  public SemanticLayerDataSourceService getSLDSServiceByURI(String semanticLayerURI) throws Exception{
    com.brirenex.jasperserver.api.metadata.common.domain.Resource r = getRepository().getResource(null, semanticLayerURI);
    if (r == null)
      throw new Exception("uri isn't a resource");
    if (!(r instanceof SemanticLayerDataSource))
      throw new Exception("uri isn't a semantic layer");
    return (SemanticLayerDataSourceService)getEngineService().createDataSourceService((SemanticLayerDataSource)r);
  }

  /**
   * Returns null when the container has no child with that name; otherwise it parses the child's
   * bytes with the mapper and casts the result without checking it against the type.
   */
  public <T>  T getObjectFromXMLResource(ResourceContainer container, String childName, Class<T> type) throws Exception {
    FileResource res = getChildResource(container, childName, true);
    if (res == null)
      return null;
    return (T)getEasyXML().toObject( new ByteArrayInputStream(res.getData()));
  }

  /**
   * Scans the container's references in order, resolves each one to its final file resource, and
   * returns the first whose name matches exactly. A container with no resource list yields null.
   */
  public FileResource getChildResource(ResourceContainer container, String name, boolean withData) {
    ExecutionContext ctx = EngineServiceImpl.getRuntimeExecutionContext(null);
    if (container.getResources() != null) {
      for (ResourceReference ref: container.getResources()) {
        FileResource res = getFinalFileResource(ref);
        if (res.getName().equals(name)) {
          // With withData set, the content is loaded from the repository only when the resource
          // lacks it, and it is stored on the resource object that is returned.
          if (withData && !res.hasData())
            res.setData(getRepository().getResourceData(ctx, res.getURI()).getData());
          return res;
        }
      }
    }
    return null;
  }

  protected FileResource getFinalFileResource(ResourceReference resRef) {
    ExecutionContext runtimeContext = EngineServiceImpl.getRuntimeExecutionContext(null);
    FileResource res;
    // A local reference holds the resource itself; otherwise the referenced URI is fetched from
    // the repository as a file resource.
    if (resRef.isLocal())
      res = (FileResource)resRef.getLocalResource();
    else
      res = (FileResource)repository.getResource(runtimeContext, resRef.getReferenceURI(), FileResource.class);
    // follow reference chains down to the actual file resource
    for (;res.isReference(); ) {
      res = (FileResource)repository.getResource(runtimeContext, res.getReferenceURI(), FileResource.class);
    }
    return res;
  }

  public List<ResourceLookup> getViewsForStagedTopic(String stagedTopicURI) {
    // A missing staged topic yields an empty list rather than an error.
    com.brirenex.jasperserver.api.metadata.common.domain.Resource stagedTopic = repository.getResource(EngineServiceImpl.getRuntimeExecutionContext(null),  stagedTopicURI);
    if (stagedTopic == null)
      return new ArrayList<ResourceLookup>();

    // single quotes are doubled so the values stay inside their query literals
    String topicName = String.valueOf(stagedTopic.getName()).replace("'", "''");
    String parentFolder = String.valueOf(stagedTopic.getParentFolder()).replace("'", "''");
    // Finds ad hoc data views that share a resource with the data definer unit of the topic's name
    // inside the topic's parent folder. String.valueOf turns a null name or folder into the text
    // "null".
    List<? extends Object> vlist = repository.getResources(EngineServiceImpl.getRuntimeExecutionContext(null),
            true, "select av from RepoAdhocDataView av, RepoDataDefinerUnit ddu join av.resources as avres join ddu.resources as ddures where avres = ddures and ddu.name = '"
            + topicName + "' and ddu.parent.URI = '" + parentFolder + "'" );
    return (List<ResourceLookup>)vlist;
  }

  public Schema getSchemaByURI(String semanticLayerURI) throws Exception {
    // Resolves the data source service by URI, which fails for missing or non semantic layer
    // resources, and returns that service's schema.
    return getSLDSServiceByURI(semanticLayerURI).getSchema();
  }

  public RepositoryService getRepository() {
    return repository;
  }

  public void setRepository(RepositoryService repository) {
    this.repository = repository;
  }

  public EngineService getEngineService() {
    return engineService;
  }
  public void setEngineService(EngineService engineService) {
    this.engineService = engineService;
  }

  public Map getOperatorMap() {
    return operatorMap;
  }

  public void setOperatorMap(Map operatorMap) {
    this.operatorMap = operatorMap;
  }

  public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
    // Kept so createDataSet can look up template beans by name.
    this.beanFactory  = beanFactory;
  }

  /**
   * Searches the configured types in order by exact type name and returns the bean named by the
   * first match; an unknown name raises IllegalArgumentException.
   */
  public AbstractSemanticLayerDataSet createDataSet(String type) {
   for (DataSetType dsType: dataSetTypes) {
      if (dsType.getTypeName().equals(type)) {
        return (AbstractSemanticLayerDataSet)beanFactory.getBean(dsType.getTemplateBeanName());
      }
    }
    throw new IllegalArgumentException("no data set type called " + type);
  }

  /**
   * Injected by bean name; getXMLFromSchema and getSchemaFromXML use it for the non-XML schema
   * form.
   */
  @Resource(name = "legacySchemaHelper")
  private LegacySchemaHelper legacySchemaHelper;

  /**
   * Injected by bean name; compared with the format constant to choose how schemas are written.
   */
  @Resource(name = "domainSchemaPersistenceFormat")
  private String domainSchemaPersistenceFormat;

  /**
   * Lets the mapper read and write every configured data set class; dataSetTypes must already be
   * injected or the loop fails.
   */
  public void afterPropertiesSet() throws Exception {
    for (DataSetType dsType: dataSetTypes) {
      getEasyXML().addMapping(dsType.getEasyXMLClassMapping());
    }
  }

  public SemanticLayerSecurityResolverFactory getSecurityResolverFactory() {
    return securityResolverFactory;
  }

  public void setSecurityResolverFactory(SemanticLayerSecurityResolverFactory securityResolverFactory) {
    this.securityResolverFactory = securityResolverFactory;
  }

  public List<DataSetType> getDataSetTypes() {
    return dataSetTypes;
  }

  public void setDataSetTypes(List<DataSetType> dataSetTypes) {
    this.dataSetTypes = dataSetTypes;
  }

  public ConfigurationObject getConfig() {
    return config;
  }

  public void setConfig(ConfigurationObject config) {
    this.config = config;
  }
}
