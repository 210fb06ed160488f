package com.brirenex.commons.semantic.validate;

import com.brirenex.commons.formula.Field;
import com.brirenex.commons.semantic.Schema;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceLookup;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;

import java.util.List;
import java.util.Map;

import org.springframework.context.MessageSource;

/**
 * Interface for the class that finds resources that depend on a domain and performs updates on those resources.
 *
 */
public interface DomainDependents {

    /**
     * Each constant's value is its own name.
     */
    String DOMAIN_DEPENDENCY_PREVENTS_ACTION = "DOMAIN_DEPENDENCY_PREVENTS_ACTION";

    String DOMAIN_DEPENDENCY_DISASTER_WARNING = "DOMAIN_DEPENDENCY_DISASTER_WARNING";
    
    String ITEM_BEING_USED_BY_RESOURCE="ITEM_BEING_USED_BY_RESOURCE";

    String DOMAIN_DEPENDENCY_NO_ACCES_TO_RESOURCE="DOMAIN_DEPENDENCY_NO_ACCES_TO_RESOURCE";

    void checkDependencies(Map<String, List<Field>> oldFieldSet, String nameSpace) throws DomainValidateException;

    /**
     * The result has the same type as checkDependencies' oldFieldSet and updateDependentResources'
     * changeSet.
     */
    Map<String, List<Field>> domainDiff(Schema source, Schema target);

    /**
     * Functional operation that allows to check dependent resources
     * and initiate update process for dependents on domain deletion/update
     *
     * @param resources resources to check for dependency with changeSet
     * @param changeSet changed/deleted domain fields set
     * @param update    true - initializes resources update, false - dependency check only
     */
    void updateDependentResources(List<ResourceLookup> resources, Map<String, List<Field>> changeSet, boolean update);

    MessageSource getMessageSource();

    void setMessageSource(MessageSource messageSource);

    boolean isResourceReadable(String uri);
    
    void setBlocking(boolean value);

    boolean isBlocking();
    
       
    void setRepositoryService(RepositoryService repositoryService);
    
}
