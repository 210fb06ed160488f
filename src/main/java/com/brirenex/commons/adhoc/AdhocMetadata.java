/*
 * Declares what ad hoc report and view code needs from its metadata: the field list and map,
 * dimensions and measures, data source, locale, parameters and report generation. Formula
 * expressions are stored with field names, and the wrapper used for JSON turns them into aliases
 * with namesToAliases when it is built. Its getField turns them back into names with
 * aliasesToNames. The same wrapper marks a field as used when its name and type are among the
 * sources of getDependentReferences(). The flag methods at the end tell implementations whether
 * source checks are skipped or run strictly.
 */
package com.brirenex.commons.adhoc;

import com.google.common.base.Optional;
import com.google.common.collect.Multimap;
import com.brirenex.commons.dataset.Parameter;
import com.brirenex.commons.dataset.expr.DomELParsingException;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.formula.Field;
import com.brirenex.commons.formula.FieldResolver;
import com.brirenex.jasperserver.api.metadata.common.domain.NormalizationStrategy;
import com.brirenex.jasperserver.api.metadata.common.domain.ReferenceDescriptor;
import com.brirenex.jasperserver.api.metadata.common.domain.ReferenceNormalizer;
import com.brirenex.jasperserver.api.metadata.common.domain.SourceDescriptor;
import com.brirenex.jasperserver.api.metadata.jasperreports.service.ReportDataSourceService;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TimeZone;

import net.sf.jasperreports.engine.JRDataset;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRReport;

/**
 * Field metadata behind an ad hoc report or view. It resolves fields for formulas and normalizes
 * references to them.
 */
public interface AdhocMetadata extends FieldResolver, ReferenceNormalizer<NormalizationStrategy<? super AdhocMetadata>> {

    /**
     * Interface constants are implicitly public static final. These three are property key
     * strings.
     */
    final String BASE_DATASOURCE_VERSION = "base.datasource.version";
    final String USE_DATASOURCE_PRESENTATION = "use.datasource.presentation";
    final String HAS_MODIFIED_PRESENTATION = "has.modified.presentation";

    /**
     * Defaults to the implementing class's simple name, so an implementation need not override it.
     */
    default String getMetadataName() {
        // getClass() gives the runtime class, so the name is that of the concrete implementation,
        // not of this interface.
        return this.getClass().getSimpleName();
    }

    public List<AdhocField> getFieldList();

    public ReportDataSourceService getDataSourceService();

    public String getDataSourceURI();

    public Map getExtraReportParameters();

    public JRDataset getDataset();

    public Locale getLocale();

    public void setLocale(Locale clientLocale);

    public void addField(AdhocField field);

    public void setField(AdhocField field);

    public String getUniqueAlias(String alias);

    public int getFieldNumber();

    public void setFieldNumber(int value);

    public void deleteField(String id);

    public String getAdhocReportType();

    public void setCustomType(String customType);

    public String getCustomType();

    public void setCustomDataHandler(CustomAdhocDataHandler customDataHandler);

    public Object getCustomData();

    public byte[] getSerializedCustomData();

    public void setSerializedCustomData(byte[] customData);

    public void initFieldMasks(AdhocFormattingMaskResolver resolver, TimeZone timeZone);

    public void initAggregateExpression(AdhocField field);

    public void clearFieldList();

    public void setAdhocReportType(String adhocReportType);

    public void setFieldList(List<AdhocField> fieldList);

    public String getReportURI();

    public void setReportURI(String reportURI);

    public String getReportUriString();

    public Map<String, AdhocField> getFieldMap();

    public JRReport generateReport(boolean cache, boolean forceRefresh);

    public ResourceBundle getBundle();

    public String getResourceBundle();

    public List<AdhocDimension> getDimensions();

    public List<AdhocDimension> getNonMeasureDimensions();

    /**
     * A level whose dimension is named "Measures" reports itself as a measures level.
     */
    public AdhocDimension getMeasuresDimension();

    public List<AdhocField> getMeasures();

    public AdhocField changeFieldAttributeOrMeasure(String fieldId, boolean visible, boolean isChecked);

    public AdhocDimension getDimension(String name);

    public ExpressionEvaluator getFieldExpressionEvaluator();

    public boolean isOLAP();

    /**
     * Declared without public, yet still public, as every interface method is.
     */
    Map<String, JRParameter> getQueryParameters();

    public Map<String, Class<?>> getQueryParametersType();

    public String getQueryParameterType(String name);

    public void setParameter(Parameter parameter);

    public Parameter getParameter(String parameterName);

    /**
     * JsonAdhocField uses this on expressions it sends out and aliasesToNames on expressions it
     * takes back. The two should reverse each other.
     */
    public String namesToAliases(String expression, ExpressionEvaluator evaluator) throws DomELParsingException;

    /**
     * JsonAdhocField.getField applies this to both the expression and the summary expression
     * before it changes the field. If either call throws, neither is written, and the
     * DomELParsingException comes back wrapped in an IllegalArgumentException.
     */
    public String aliasesToNames(String expression, ExpressionEvaluator evaluator) throws DomELParsingException;

    /**
     * Object.clone is protected. Declaring it here makes it callable through this interface,
     * though the result must still be cast.
     */
    public Object clone();

    public int getVersion();

    public Expression getFieldExpression(String fieldName);

    public Expression getFieldExpression(AdhocField field, boolean aggregating);

    public String updateTo5dot6FunctionName(String functionName);

    Object evalFormula(String formulaName, Object[] args);

    boolean isDatasourceADomain();

    /**
     * A boxed Integer lets an implementation return null instead of a number.
     */
    Integer getDatasourceMaxRows();

    void setBaseFieldList(List<? extends Field> fieldList);

    Field.Kind getDefaultKind(AdhocField field);

    /**
     * A Multimap can hold several values under one key, so one name can map to more than one
     * value.
     */
    Multimap<String, String> getFieldNamesUsed();

    <R extends ReferenceDescriptor> Set<R> getEditableReferences();

    /**
     * The references (fields, levels, transformations) that depend on sources of this metadata.
     */
    Set<ReferenceDescriptor> getDependentReferences();

    /**
     * The values use Guava's Optional, not java.util.Optional.
     */
    Map<SourceDescriptor, Optional<ReferenceDescriptor>> getDependentReferences(Set<SourceDescriptor> editableReferenceSources);

    /**
     * Takes the same set of sources as the getDependentReferences overload above.
     */
    Set<String> getLabels(Set<SourceDescriptor> editableReferenceSources);

    int getDataSourceVersion();

    int getBaseDataSourceVersion();

    void setBaseDataSourceVersion(int baseDataSourceVersion);

    boolean isSkipCheckSourcesForReports();

    boolean isSkipCheckSourcesForViews();

    boolean isCheckSourcesInStrictMode();

}
