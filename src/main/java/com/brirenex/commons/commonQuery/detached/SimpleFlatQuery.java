/*
 * Builds a query from lists of groups and fields. The Builder holds the two lists; getQuery puts
 * them into a new BaseFlatSelect and attaches it to a new SimpleFlatQuery, whose getSelect returns
 * that select typed as BaseFlatSelect. The constructor is private, so the Builder is the only way
 * to create an instance.
 */
package com.brirenex.commons.commonQuery.detached;

import com.brirenex.commons.commonQuery.AbstractCommonQuery;
import com.brirenex.commons.commonQuery.BaseFlatSelect;
import com.brirenex.commons.commonQuery.CommonGroup;
import com.brirenex.commons.commonQuery.CommonQueryField;

import java.util.ArrayList;
import java.util.List;

/**
 * This class does not keep the metadata or a reference to the query language.
 * Must be used only for creating Common Query instances
 */
public class SimpleFlatQuery extends AbstractCommonQuery<String> {

    private SimpleFlatQuery(){
    }

    public BaseFlatSelect<String> getSelect() {
        // For instances made by Builder.getQuery, the select is the BaseFlatSelect that getQuery
        // set, so this cast holds.
        return (BaseFlatSelect)super.getSelect();
    }

    public static class Builder {

        private List<CommonGroup<String>> groups = new ArrayList<>();
        private List<CommonQueryField<String>> fields = new ArrayList<>();

        public Builder() {
        }

        /**
         * Stores the given list, which replaces the default empty list; passing null replaces it
         * with null.
         */
        public Builder setGroups(List<CommonGroup<String>> groups) {
            this.groups = groups;
            return this;
        }

        public Builder setFields(List<CommonQueryField<String>> fields) {
            this.fields = fields;
            return this;
        }

        /**
         * Each call creates a new query and a new select and passes in the builder's current
         * lists, so one builder can produce several queries.
         */
        public SimpleFlatQuery getQuery() {
            SimpleFlatQuery query = new SimpleFlatQuery();

            BaseFlatSelect<String> select = new BaseFlatSelect<>();
            select.setFields(fields);
            select.setGroups(groups);

            query.setSelect(select);
            return query;
        }
    }
}
