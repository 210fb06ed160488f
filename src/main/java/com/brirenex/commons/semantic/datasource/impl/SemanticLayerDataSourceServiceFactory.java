/*
 * Spring-configured factory that turns a report data source into a SemanticLayerDataSourceService.
 * createService accepts only SemanticLayerDataSource instances and builds the service from that
 * data source, a semantic layer factory and the profile-attributes resolver. The semantic layer
 * factory is looked up by bean name from the BeanFactory on every call. Both setBeanFactory and
 * setSemanticLayerFactoryBeanName must therefore have run before createService.
 */
package com.brirenex.commons.semantic.datasource.impl;

import com.brirenex.commons.semantic.datasource.SemanticLayerDataSource;
import com.brirenex.commons.semantic.datasource.SemanticLayerDataSourceService;
import com.brirenex.commons.semantic.datasource.SemanticLayerFactory;
import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportDataSource;
import com.brirenex.jasperserver.api.metadata.jasperreports.service.ReportDataSourceService;
import com.brirenex.jasperserver.api.metadata.jasperreports.service.ReportDataSourceServiceFactory;
import com.brirenex.jasperserver.api.metadata.user.service.ProfileAttributesResolver;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;

public class SemanticLayerDataSourceServiceFactory implements ReportDataSourceServiceFactory, BeanFactoryAware{
    private BeanFactory bf;
    private String semanticLayerFactoryBeanName;
    private SemanticLayerFactory semanticLayerFactory;
    private ProfileAttributesResolver profileAttributesResolver;

    @Override
    public ReportDataSourceService createService(ReportDataSource reportDataSource) {
        if(!(reportDataSource instanceof SemanticLayerDataSource)){
            // Any other data source type fails with a JSException whose arguments hold the
            // offending class.
            throw new JSException("jsexception.invalid.custom.datasource", new Object[]{reportDataSource.getClass()});
        }
        SemanticLayerDataSource slDataSource = (SemanticLayerDataSource)reportDataSource;
        return new SemanticLayerDataSourceService(slDataSource, getSemanticLayerFactory(), profileAttributesResolver);
    }

    public SemanticLayerFactory getSemanticLayerFactory() {
        // Returns the bean named semanticLayerFactoryBeanName, not the value given to
        // setSemanticLayerFactory; a bean of another type makes the cast throw ClassCastException.
        return (SemanticLayerFactory) bf.getBean(semanticLayerFactoryBeanName);
    }

    public void setSemanticLayerFactory(SemanticLayerFactory semanticLayerFactory) {
        this.semanticLayerFactory = semanticLayerFactory;
    }

    public String getSemanticLayerFactoryBeanName() {
        return semanticLayerFactoryBeanName;
    }

    public void setSemanticLayerFactoryBeanName(String semanticLayerFactoryBeanName) {
        this.semanticLayerFactoryBeanName = semanticLayerFactoryBeanName;
    }

    /**
     * Spring calls this because the class is BeanFactoryAware; the stored factory backs the lookup
     * in getSemanticLayerFactory.
     */
    public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
        this.bf = beanFactory;
    }

    public void setProfileAttributesResolver(ProfileAttributesResolver profileAttributesResolver) {
        // The same resolver instance is passed to every service that createService builds.
        this.profileAttributesResolver = profileAttributesResolver;
    }
}
