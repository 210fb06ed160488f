/*
 * Select made of grouping fields and plain output fields, held as two mutable lists. The
 * translating constructor converts another flat select to this expression type, wrapping each
 * source group in a new BaseGroup and passing each field through the resolver, in source order.
 */
package com.brirenex.commons.commonQuery;

import java.util.ArrayList;
import java.util.List;

public class BaseFlatSelect<ExprType> implements FlatSelect<ExprType> {
	private List<CommonGroup<ExprType>> groups = new ArrayList<>();
	private List<CommonQueryField<ExprType>> fields = new ArrayList<>();

    public BaseFlatSelect() {
    }

    public <SrcType> BaseFlatSelect(FlatSelect<SrcType> flatSelect, QueryFieldResolver<SrcType, ExprType> fieldResolver) {
        // The field initialisers already made empty lists, and these replace them. They are filled
        // in source order, so index i here matches index i in the source.
        groups = new ArrayList<>();
        for(CommonGroup<SrcType> group : flatSelect.getGroups()) {
            groups.add(new BaseGroup<ExprType>(group, fieldResolver));
        }
        fields = new ArrayList<>();
        for(CommonQueryField<SrcType> measure : flatSelect.getFields()) {
            fields.add(fieldResolver.resolve(measure));
        }
        
    }

    /**
     * Stores the given lists themselves, so later changes to those lists show through this select.
     */
    public BaseFlatSelect(List<CommonGroup<ExprType>> groups, List<CommonQueryField<ExprType>> fields) {
		this.groups = groups;
		this.fields = fields;
	}

	public List<CommonGroup<ExprType>> getGroups() {
		return groups;
	}

	@Override
	public List<CommonQueryField<ExprType>> getFields() {
		return fields;
	}

	public void setGroups(List<CommonGroup<ExprType>> groups) {
		this.groups = groups;
	}
	
	public void setFields(List<CommonQueryField<ExprType>> fields) {
		this.fields = fields;
	}
}
