package com.brirenex.jasperserver.api.metadata.common.service.impl;

import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.datarator.ColumnInfo;
import com.brirenex.commons.dataset.DataSet;
import com.brirenex.commons.formula.Field;
import com.brirenex.commons.semantic.DataDefinerUnit;
import com.brirenex.commons.semantic.LegacyMetadataService;
import com.brirenex.commons.semantic.datasource.SemanticLayerFactory;
import com.brirenex.commons.semantic.dsimpl.AbstractSemanticLayerDataSet;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceContainer;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.CustomDomainMetaData;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.CustomReportDataSource;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the host server's LegacyMetadataService (the server is not part of this program):
 * the field names a saved topic or report unit uses are the full ids of its domain query's columns
 * ("domainQuery.xml"); a unit without one uses none. Saving with overwrite stores the resource over the
 * stored one in the repository. The ad hoc view metadata, view saving and data-island members are the
 * server's ad hoc engine's work, which is not here: they refuse.
 */
public class LegacyMetadataServiceImpl implements LegacyMetadataService {
    private SemanticLayerFactory semanticLayerFactory;

    public void setSemanticLayerFactory(SemanticLayerFactory semanticLayerFactory) {
        this.semanticLayerFactory = semanticLayerFactory;
    }

    public Set<String> getFieldNamesUsed(Resource dataView) {
        Set<String> names = new LinkedHashSet<String>();
        try {
            AbstractSemanticLayerDataSet domainQuery = semanticLayerFactory.getObjectFromXMLResource(
                    (ResourceContainer) dataView, DataDefinerUnit.DOMAIN_QUERY, AbstractSemanticLayerDataSet.class);
            if (domainQuery != null) {
                for (ColumnInfo column : domainQuery.getColumnListFromElements()) {
                    names.add(column.getFullySpecifiedId());
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read the domain query of " + dataView.getURIString(), e);
        }
        return names;
    }

    public AdhocMetadata getAdhocMetadata(Object view) {
        throw new UnsupportedOperationException("ad hoc view metadata is the host server's");
    }

    public void saveDataView(ExecutionContext exCtx, Resource kd) {
        throw new UnsupportedOperationException("ad hoc views are saved by the host server");
    }

    public boolean isIsolated(Resource query, Field f) {
        throw new UnsupportedOperationException("data islands of ad hoc views are the host server's");
    }

    public void saveResourceWithOverwrite(ExecutionContext exCtx, Resource kd) {
        semanticLayerFactory.getRepository().saveResource(exCtx, kd);
    }

    public String getSchemaFromResource(Resource dataSource, CustomDomainMetaData cmd, Map<String, ResourceReference> referenceMap) {
        throw new UnsupportedOperationException("custom data source schemas are the host server's");
    }

    public CustomDomainMetaData getMetaDataFromConnector(CustomReportDataSource connector) {
        throw new UnsupportedOperationException("custom connectors are the host server's");
    }

    public DataSet getDataSet(Resource vresource) {
        throw new UnsupportedOperationException("ad hoc view data sets are the host server's");
    }
}
