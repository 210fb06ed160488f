/*
 * Covers the query model: axes with visible levels, levels built from fields and their sources,
 * validation errors, and common queries whose fields, groups and levels hold DomEL text until a
 * DomELFieldResolver turns them into parsed expressions. The flat and multi-level tests build a
 * query over strings and then copy it through the resolver into the same structure over
 * Expression, so each field's text is parsed during that copy. A field whose text does not parse
 * carries an error on its resolved form, and resolution still returns.
 */
package com.brirenex.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.brirenex.commons.commonQuery.AllLevel;
import com.brirenex.commons.commonQuery.BaseGroup;
import com.brirenex.commons.commonQuery.BaseMultiLevelSelect;
import com.brirenex.commons.commonQuery.BaseQueryField;
import com.brirenex.commons.commonQuery.CommonGroup;
import com.brirenex.commons.commonQuery.CommonLevel;
import com.brirenex.commons.commonQuery.CommonQueryField;
import com.brirenex.commons.commonQuery.DomELFieldResolver;
import com.brirenex.commons.commonQuery.GroupLevel;
import com.brirenex.commons.commonQuery.ResolvedQueryField;
import com.brirenex.commons.commonQuery.SimpleQueryField;
import com.brirenex.commons.commonQuery.detached.SimpleFlatQuery;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.formula.BaseField;
import com.brirenex.commons.query.AxisName;
import com.brirenex.commons.query.BaseQueryAxis;
import com.brirenex.commons.query.BaseQueryLevel;
import com.brirenex.commons.query.QueryLevel;
import com.brirenex.commons.query.QueryValidationException;
import com.brirenex.jasperserver.api.common.domain.impl.ValidationErrorImpl;
import com.brirenex.jasperserver.api.common.domain.impl.ValidationErrorsImpl;
import com.brirenex.jasperserver.api.metadata.common.domain.SourceDescriptor;

/** The query axis/level model and common queries resolved to DomEL expressions. */
class QueryModelTest {

    /** An axis by name with its levels; a copied level keeps its sources and can check them. */
    @Test
    void axesAndLevels() {
        // Axis names are parsed from text; "Row" gives the row axis, whose other axis is COLUMNS.
        BaseQueryAxis rows = new BaseQueryAxis(AxisName.fromString("Row"));
        BaseQueryLevel region = new BaseQueryLevel(new BaseField("region", "java.lang.String"));
        // A level with only a type and no field; the TOP level is named "_top_level_".
        BaseQueryLevel top = new BaseQueryLevel(QueryLevel.Type.TOP);
        // Visible levels keep the list order, so index 0 is the top level and index 1 the region.
        rows.setVisibleLevels(Arrays.<QueryLevel>asList(top, region));
        assertTrue(rows.getAxisName().isRow());
        assertSame(AxisName.COLUMNS, rows.getAxisName().other());
        assertEquals("_top_level_", rows.getVisibleLevels().get(0).getName());
        assertEquals("region", rows.getVisibleLevels().get(1).getName());
        assertFalse(rows.hasTopNBottomNTransform());

        // Sources are read after checkSources; a field-backed level has a source carrying the
        // field's name and type.
        region.checkSources();
        assertEquals(SourceDescriptor.of("region", "java.lang.String"), region.getSources().iterator().next());
        // Copy constructor: the copy is checked on its own and must end up with the same sources
        // as the level it was copied from.
        BaseQueryLevel copy = new BaseQueryLevel(region);
        copy.checkSources();
        assertEquals(region.getSources(), copy.getSources());

        ValidationErrorsImpl errors = new ValidationErrorsImpl();
        // A single error with a code, arguments and default message is enough for the exception's
        // errors to report isError.
        errors.add(new ValidationErrorImpl("query.level.unknown", new Object[] {"region"}, "unknown level"));
        assertTrue(new QueryValidationException(errors).getErrors().isError());
    }

    /** A flat query built detached, its fields and groups resolved by DomEL; a bad field keeps its error. */
    @Test
    void flatQueryResolvedToDomEL() throws Exception {
        // The detached builder assembles the query from string fields: a plain name, a named
        // expression, and an incomplete expression with a trailing operator.
        SimpleFlatQuery query = new SimpleFlatQuery.Builder()
                .setFields(Arrays.<CommonQueryField<String>>asList(new SimpleQueryField("Qty"),
                        new BaseQueryField<>("total", "Price * Qty"), new BaseQueryField<>("bad", "Price *")))
                .setGroups(Arrays.<CommonGroup<String>>asList(new BaseGroup<>(new SimpleQueryField("item"), CommonGroup.Sort.DESCENDING)))
                .getQuery();
        ExpressionEvaluator eval = FormulaContext.bean("expressionEvaluator", ExpressionEvaluator.class);
        DomELFieldResolver resolver = new DomELFieldResolver(eval);

        List<CommonQueryField<String>> fields = query.getSelect().getFields();
        // A plain field resolves to its own name as the expression text.
        assertEquals("Qty", resolver.resolve(fields.get(0)).getExpression().toString());
        Expression total = resolver.resolve(fields.get(1)).getExpression();
        assertEquals("Price * Qty", total.toString());
        // The cast exposes getError; the bad field's parse failure is held as an Optional instead
        // of being thrown.
        ResolvedQueryField bad = (ResolvedQueryField) resolver.resolve(fields.get(2));
        assertTrue(bad.getError().isPresent());

        // The group is copied through the resolver and keeps the field name and the descending
        // sort.
        BaseGroup<Expression> group = new BaseGroup<>(query.getSelect().getGroups().get(0), resolver);
        assertEquals("item", group.getName());
        assertEquals(CommonGroup.Sort.DESCENDING, group.getSort());
    }

    /** A multi-level select resolved level by level, keeping each level's class. */
    @Test
    void multiLevelSelectResolved() {
        AllLevel<String> all = new AllLevel<>();
        // The all level carries the measures; the group level below carries the grouping field,
        // sorted ascending.
        all.setMeasures(Arrays.<CommonQueryField<String>>asList(new BaseQueryField<>("sum", "Sum(Qty)")));
        GroupLevel<String> byItem = new GroupLevel<>();
        byItem.setGroup(new BaseGroup<>(new SimpleQueryField("item"), CommonGroup.Sort.ASCENDING));
        BaseMultiLevelSelect<String> select = new BaseMultiLevelSelect<>(Arrays.<CommonLevel<String>>asList(all, byItem));

        // Copying the select through the resolver resolves each level's fields in turn.
        BaseMultiLevelSelect<Expression> resolved = new BaseMultiLevelSelect<>(select,
                new DomELFieldResolver(FormulaContext.bean("expressionEvaluator", ExpressionEvaluator.class)));
        // The copy keeps AllLevel as the class of the first level; although no name was set on it,
        // the level reports "ALL__level".
        assertTrue(resolved.getLevels().get(0) instanceof AllLevel);
        assertEquals("ALL__level", resolved.getLevels().get(0).getName());
        assertEquals("Sum(Qty)", resolved.getLevels().get(0).getMeasures().get(0).getExpression().toString());
        // The group level is named by its group's field.
        assertEquals("item", resolved.getLevels().get(1).getName());
    }
}
