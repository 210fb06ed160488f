package com.brirenex.jasperserver.api.metadata.view.domain;

/** Stand-in for the host server's FilterCriteria (the server is not part of this program): only the members this code calls. Selects resources by type. */
public class FilterCriteria {
    private final Class filterClass;

    private FilterCriteria(Class filterClass) {
        this.filterClass = filterClass;
    }

    public static FilterCriteria createFilter(Class filterClass) {
        return new FilterCriteria(filterClass);
    }

    /** True when the object is of the filter's type (any object when there is none). */
    public boolean matches(Object resource) {
        return filterClass == null || filterClass.isInstance(resource);
    }
}
