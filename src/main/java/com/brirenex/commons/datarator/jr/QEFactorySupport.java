/*
 * Spring bean that registers a query executer factory class for one query language. Once its
 * setters have run, it writes the class name into the JasperReports properties and stores its
 * property map in a static map keyed by language, which the static getters read. When marked
 * universal, it also adds the language to every data source service definition that has a language
 * set.
 */
package com.brirenex.commons.datarator.jr;

import com.brirenex.jasperserver.api.engine.jasperreports.util.DataSourceServiceDefinition;
import com.brirenex.jasperserver.api.engine.jasperreports.util.DataSourceServiceFactoryImpl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.sf.jasperreports.engine.DefaultJasperReportsContext;
import net.sf.jasperreports.engine.JRPropertiesUtil;

import org.springframework.beans.factory.InitializingBean;

public class QEFactorySupport implements InitializingBean {
    /**
     * Shared by every instance; a later bean with the same query language replaces the earlier
     * entry.
     */
    private static Map allProperties = new HashMap();

    public static Map getProperties(String queryLanguage) {
        return (Map) allProperties.get(queryLanguage);
    }

    /**
     * Returns null both when the language was never registered and when its map lacks the name.
     */
    public static Object getProperty(String queryLanguage, String propertyName) {
        Map props = getProperties(queryLanguage);
        if (props == null) return null;
        return props.get(propertyName);
    }

    private String queryLanguage;
    private String factoryClassName;
    private DataSourceServiceFactoryImpl motherOfAllDataSources;
    private Map properties;
    private boolean universal;

    public void afterPropertiesSet() throws Exception {
        // The key is the fixed prefix plus the language, e.g. "sql" gives
        // net.sf.jasperreports.query.executer.factory.sql, the same prefix getAllBuiltinParameters
        // scans.
        JRPropertiesUtil.getInstance(DefaultJasperReportsContext.getInstance()).setProperty("net.sf.jasperreports.query.executer.factory." + queryLanguage, factoryClassName);
        allProperties.put(queryLanguage, properties);

        if (universal) {
        	//opt in to universal query executer support
            Iterator sfi = motherOfAllDataSources.getServiceDefinitionMap().values().iterator();
            DataSourceServiceDefinition dssd;
            while (sfi.hasNext()) {
                dssd = (DataSourceServiceDefinition) sfi.next();
                Set queryLanguages = dssd.getSupportedQueryLanguages();
                if (queryLanguages != null) queryLanguages.add(queryLanguage);
            }
            // Called again once every definition has been updated; motherOfAllDataSources must be
            // set whenever universal is true, since it is used here without a null check.
            motherOfAllDataSources.afterPropertiesSet();
        }
    }


    public void setProperties(Map properties) {
        this.properties = properties;
    }

    public Map getProperties() {
        return properties;
    }

    public String getQueryLanguage() {
        return queryLanguage;
    }

    public void setQueryLanguage(String queryLanguage) {
        this.queryLanguage = queryLanguage;
    }

    public String getFactoryClassName() {
        return factoryClassName;
    }

    public void setFactoryClassName(String factoryClassName) {
        this.factoryClassName = factoryClassName;
    }

    public boolean isUniversal() {
        return universal;
    }

    public void setUniversal(boolean universal) {
        this.universal = universal;
    }

    public DataSourceServiceFactoryImpl getMotherOfAllDataSources() {
        return motherOfAllDataSources;
    }

    public void setMotherOfAllDataSources(DataSourceServiceFactoryImpl motherOfAllDataSources) {
        this.motherOfAllDataSources = motherOfAllDataSources;
    }

}
