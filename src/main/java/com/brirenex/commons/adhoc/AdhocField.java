package com.brirenex.commons.adhoc;

import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableSet;
import com.brirenex.commons.dataset.expr.DomELParsingException;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.formula.BaseField;
import com.brirenex.commons.formula.BaseMetaElement;
import com.brirenex.commons.formula.Field;
import com.brirenex.commons.formula.FieldUser;
import com.brirenex.commons.util.SrcUtils;
import com.brirenex.jasperserver.api.metadata.common.domain.ReferenceDescriptor;
import com.brirenex.jasperserver.api.metadata.common.domain.SourceDescriptor;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.jasperreports.engine.JRCloneable;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRPropertiesMap;

/**
 * Ad hoc field whose display may be a resource key "$R{key}". Most settings, including kind, mask
 * and aggregate options, live in the property map.
 */
public class AdhocField extends BaseField implements FieldUser, ReferenceDescriptor, JRCloneable, Serializable{
	public static final String PROP_KIND = "kind";
	public static final String PROP_AGGREGATE = "aggregate";

	// Default resource key constants
	private static final String RESOURCE_KEY_PREAMBLE = "$R{";
	private static final String RESOURCE_KEY_POSTAMBLE = "}";
	/**
	 * The whole string must be $R{...}, with only letters, digits, underscore and dot inside. For
	 * example "$R{a b}" does not match and is treated as plain text.
	 */
	private static final Pattern REGEX_PATTERN = Pattern.compile("^\\$R\\{[a-zA-Z0-9_.\\p{L}]*\\}$");

	private String description;

	Pattern resourceKeyPattern;
	private String translatedDisplay;
	private int sortStatus;
	private boolean visible = true;
	private String group;
	private String alias;

	private ImmutableSet<SourceDescriptor> sources;
  
	public AdhocField(){
		sources = ImmutableSet.of();
	}
	
	public AdhocField(String name, String type, ImmutableSet<SourceDescriptor> sources) {
		this();//initializes the immutable set to the empty set in case the one passed in below is null
		setName(name);
		setType(type);
		this.sources = (sources == null ? ImmutableSet.<SourceDescriptor>of() : sources);
	}
	
	public AdhocField(String name, String type) {
		// A null name gives an empty source set instead of a descriptor with a null id.
		this(name, type, name == null? ImmutableSet.<SourceDescriptor>of() : ImmutableSet.of(SourceDescriptor.of(name, type)));
	}
	
	public AdhocField(String name, String type, boolean resolved) {
		this(name, type, name == null? ImmutableSet.<SourceDescriptor>of() : ImmutableSet.of(resolved ? SourceDescriptor.ofResolved(name, type) : SourceDescriptor.of(name, type)));
	}
	
	public AdhocField(SourceDescriptor sourceDescriptor) {
		this(sourceDescriptor.getId(), sourceDescriptor.getType(), ImmutableSet.of(sourceDescriptor));
	}
	
	public AdhocField(Field field) {
		this(field.getName(), field.getType());
		if (field.getPropertyMap() != null)
			setPropertyMap(new LinkedHashMap(field.getPropertyMap()));
	}

	public AdhocField(JRField jrField, ResourceBundle bundle) {
		this(jrField.getName(), jrField.getValueClassName());
		JRPropertiesMap pm = jrField.getPropertiesMap();
		if (pm != null) {
			String[] pnames = pm.getPropertyNames();
			for (int i=0; i<pnames.length; i++) {
				setProperty(pnames[i], pm.getProperty(pnames[i]));
			}
		}
		// Must be set before initDisplay, which falls back to the description when there is no
		// bundle and no display.
		description = jrField.getDescription();
		initDisplay(bundle);
	}
	
	public AdhocField(AdhocField orig) {
		// This constructor skips this(), so sources stays null until copy sets it.
		orig.copy(this);
	}
	
	/**
	 * This method will properly initialize the display string if the original field had a display string
	 * which contains a resource key.  The display string itself will be the resource key and translatedDisplay
	 * will be the result of resolving that key against the bundle.
	 * <p>
	 * If bundle is null, a missing display string is replaced by the description, and a resource key
	 * display gets {@link #getName()} as its translated display.
	 * 
	 * @param bundle resolve against this bundle, may be null
	 * 
	 */
	public void initDisplay(ResourceBundle bundle) {
		String rawDisplay = super.getDisplay();
		Optional<String> displayId = extractBundleKey(rawDisplay);

		// With bundle "b" and raw "$R{x.y}", translatedDisplay becomes b's value for "x.y", or the
		// name if the key is missing. With a null raw display and a bundle holding the name, the
		// display becomes "$R{name}". Plain-text displays are left untouched.
		if ( bundle == null ) {
			if ( rawDisplay == null ) {
				setDisplay(this.description);
			} else {
				// a resource key without a bundle falls back to the name
				displayId.ifPresent(id -> setTranslatedDisplay(fallbackDisplay()) );
			}
		} else if ( displayId.isPresent() ) {
			// this AdhocField represents JR field with a persisted displayId, bundle == real localized resource
			try {
				setTranslatedDisplay(bundle.getString(displayId.get()));
			} catch (MissingResourceException ex) {
				setTranslatedDisplay(fallbackDisplay());
			}
		} else if ( rawDisplay == null ) {
			// else run thru the bundle again, don't forget to set the super.display to the ResourceKey
			try {
				String translated = bundle.getString(getName());
				setTranslatedDisplay(translated);
				// The display is rewritten only after the lookup succeeded, so getDisplayId later
				// returns the name when it forms a valid key; otherwise the translation becomes the
				// display. A missing key leaves the plain name as the display.
				String keyDisplay = String.format("$R{%s}", getName());
				setDisplay(extractBundleKey(keyDisplay).isPresent() ? keyDisplay : translated);
			} catch (MissingResourceException e) {
				setDisplay(getName());
			}
		}
	}
	/**
	 *
	 * @return the so called fallback display or null
	 */
	private String fallbackDisplay() {
		return getName();
	}

	/**
	 *
	 * @return the raw and unresolved display ID (unresolved ResourceKey)
	 */
	public String getDisplayId() {
		return extractBundleKey(super.getDisplay()).orElse(null);
	}

	/**
	 * Extracts the resource key from a persisted display value of the form $R{..}
	 *
	 * @param rawDisplay the raw (persisted) display
	 * @return the Resource-Key or empty
	 */
	public static Optional<String> extractBundleKey(String rawDisplay) {
		if(rawDisplay != null && REGEX_PATTERN.matcher(rawDisplay).matches())
			return Optional.of(rawDisplay.substring(RESOURCE_KEY_PREAMBLE.length(),rawDisplay.length() - RESOURCE_KEY_POSTAMBLE.length()));
		else
			return Optional.empty();
	}

	public String getMask(){
		return getProperty("defaultMask");
	}

	public void setMask(String defaultMask){
		setProperty("defaultMask", defaultMask);
	}

	public String getMaskId(){
		return getProperty("defaultMaskId");
	}

	public void setMaskId(String defaultMask){
		setProperty("defaultMaskId", defaultMask);
	}

	public String getAggregateFunction(){
		return getProperty("defaultAgg");
	}

	public void setAggregateFunction(String defaultAgg){
		setProperty("defaultAgg", defaultAgg);
	}

	public String getAggregateArg(){
		return getProperty("aggregateArg");
	}

	public void setAggregateArg(String aggregateArg){
		setProperty("aggregateArg", aggregateArg);
	}

	public String getAggregateExpression() {
		return getProperty("aggregateExpression");
	}

	public void setAggregateExpression(String aggregateExpression) {
		setProperty("aggregateExpression", aggregateExpression);
	}

	public String getAggregateFirstLevelExpression() {
		return getProperty("adhoc.firstlevel.expression");
	}

	public void setAggregateFirstLevelExpression(String firstLevelExpression) {
		setProperty("adhoc.firstlevel.expression", firstLevelExpression);
	}
	
	public String getAggregateType() {
		return getProperty("aggregateType");
	}

	public void setAggregateType(String aggregateType) {
		setProperty("aggregateType", aggregateType);
	}
	
	public String getAggregateMask(){
		return getProperty("aggregateMask");
	}

	public void setAggregateMask(String aggregateMask){
		setProperty("aggregateMask", aggregateMask);
	}	
	
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public Set<String> getFieldNamesUsed() {
		if (isCalculated())
			try {
				// Adds aggregate references to the set the evaluator returned. Any failure becomes
				// a RuntimeException that carries the expression text.
				Set<String> fields   = ExpressionEvaluator.getVariableReferences(getExpression());
				if(getAggregateExpression()!=null) {
					fields.addAll(ExpressionEvaluator.getVariableReferences(getAggregateExpression()));
				}
				return fields;
			} catch (Exception e) {
				throw new RuntimeException("exception getting var refs for '"+getExpression()+"'");
			}
		
			// Non-calculated fields get an immutable empty set, so callers must not add to the
			// result.
			return Collections.emptySet();
	}
 
	@Override
	public void checkSources() {	  
	  if(isCalculated()){
		  Set<String> fields;
		  try {
			fields   = ExpressionEvaluator.getVariableReferences(getExpression());
		
			if(getAggregateExpression()!=null) {
				fields.addAll(ExpressionEvaluator.getVariableReferences(getAggregateExpression()));
			}

			// The expected sources are one descriptor per variable referenced by the expression
			// and the aggregate expression.
			Set<SourceDescriptor> expectedSources = FluentIterable.from(fields)
			          .transform(new Function<String, SourceDescriptor>() {
				          @Override public SourceDescriptor apply(String input) {
					          return SourceDescriptor.of(input);
				          }
			          }).toSet();
			  sources = SrcUtils.checkAll(expectedSources, sources);
		} catch (Exception e) {
			throw new RuntimeException("exception getting var refs for '"+getExpression()+"'");
		}
	  }else{
		  // Without a kind property, getKind gives ANY, which is passed on as the source kind.
		  sources = SrcUtils.checkFirstOrCreate(getName(), getType(), SourceDescriptor.Kind.valueOfOrAny(getKind().toString()), sources);
	  }
	}
	
	public void setSources(Set<SourceDescriptor> sources) {
		// A defensive immutable copy. A null argument throws NullPointerException.
		this.sources = ImmutableSet.copyOf(sources);
	}
	
	@Override
	public ImmutableSet<SourceDescriptor> getSources() {
		return sources;
	}
	
	/**
	 * Utility method for getting fields used by a calc field expression.  Useful prior to instantiation of a 
	 * new field.
	 * @param expression the calc field expression
	 * @return the names of the referenced fields
	 */
	public static Set<String> getFieldNamesUsed(String expression) {
		
		try {
			return ExpressionEvaluator.getVariableReferences(expression);
		} catch (Exception e) {
			throw new RuntimeException("exception getting var refs for '"+expression+"'");
		}
	}

	/**
	 * returns the translatedDisplay if the raw display string is a resource key
	 * (see #extractBundleKey(java.lang.String)) and a translation is present,
	 * otherwise the raw display string
	 *
	 * @return a translated display or raw-display or null
	 */
	@Override
	public String getDisplay(){
		String persistedDisplay = super.getDisplay();
		if (persistedDisplay != null) {
			Matcher m = REGEX_PATTERN.matcher(persistedDisplay);
			// The translation is used only while the raw value is a resource key; otherwise the
			// raw key, such as "$R{k}", is returned as is.
			if (m.matches() && getTranslatedDisplay() != null) {
				return getTranslatedDisplay();
			} else {
				return persistedDisplay;
			}
		} else {
			return null;
		}
	}

	/**
	 * The raw display is the persisted display string, possibly a resource key, see #extractBundleKey(java.lang.String)
	 *
	 * @return the unresolved display or null
	 */
	public String getRawDisplay(){
		return super.getDisplay();
	}


	@Override
	public void setDisplay(String display){
		super.setDisplay(display);
	}
	
	protected String getTranslatedDisplay() {
		return translatedDisplay;
	}
	
	public void setTranslatedDisplay(String translatedDisplay) {
		this.translatedDisplay = translatedDisplay;
	}
	
	@Override
	public Field.Kind getKind() {
		String kindValue = getProperty(PROP_KIND);
		Field.Kind kind = Field.Kind.ANY;
		if (kindValue != null)
			kind =Field.Kind.valueOf(kindValue);
		return kind;
	}

	public void setKind(Field.Kind kind) {
		setProperty(PROP_KIND, kind.toString());
	}

	public int getSortStatus() {
		return sortStatus;
	}

	public void setSortStatus(int sortStatus) {
		this.sortStatus = sortStatus;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	@Override
	public JRField toJRField(boolean resetDisplay) {
		JRField jrf = super.toJRField(resetDisplay);
		if (description != null)
			jrf.setDescription(description);
		return jrf;
	}

	public String getAlias(){
		return alias;
	}

	public void setAlias(String alias){
		this.alias = alias;
	}

	public boolean isAggregate(){
		String prop = getProperty(PROP_AGGREGATE);
		// Boolean.valueOf accepts "true" in any case; any other value, or none, means false.
		return prop != null && Boolean.valueOf(prop);
	}

	public void setAggregate(boolean aggregate) {
		setProperty(PROP_AGGREGATE, Boolean.toString(aggregate));
	}

	public Expression getExpressionObject(ExpressionEvaluator evaluator) {
		String expressionString = getExpression();
		// A field with no expression yields null rather than a parse error.
		if (expressionString == null) {
			return null;
		}

		try {
			return evaluator.parseExpression(expressionString);
		} catch (DomELParsingException e) {
			throw new RuntimeException("Couldn't parse field expression '" + expressionString + "'");
		}
	}

	public Expression getAggregateExpressionObject(ExpressionEvaluator evaluator) {
		String expressionString = getAggregateExpression();
		if (expressionString == null) {
			return null;
		}

		try {
			return evaluator.parseExpression(expressionString);
		} catch (DomELParsingException e) {
			throw new RuntimeException("Couldn't parse field aggregate expression '" + expressionString + "'");
		}
	}
	
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("\nAdhocField{");
		sb.append("name='").append(getName()).append('\'');
		sb.append(", type='").append(getType()).append('\'');
		sb.append(", description='").append(description).append('\'');
		sb.append(", translatedDisplay='").append(translatedDisplay).append('\'');
		sb.append(", sortStatus=").append(sortStatus);
		sb.append(", visible=").append(visible);
		sb.append(", group='").append(group).append('\'');
		sb.append(", alias='").append(alias).append('\'');
		sb.append("}");
		return sb.toString();
	}

	/**
	 * equals, hashCode and doDiff compare the same fields; a field added to one must be added to
	 * all three.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof AdhocField)) return false;
		if (!super.equals(o)) return false;

		AdhocField that = (AdhocField) o;

		if (getSortStatus() != that.getSortStatus()) return false;
		if (isVisible() != that.isVisible()) return false;
		if (getDescription() != null ? !getDescription().equals(that.getDescription()) : that.getDescription() != null)
			return false;
		if (getTranslatedDisplay() != null ? !getTranslatedDisplay().equals(that.getTranslatedDisplay()) : that.getTranslatedDisplay() != null)
			return false;
		if (getGroup() != null ? !getGroup().equals(that.getGroup()) : that.getGroup() != null) return false;
		if (getAlias() != null ? !getAlias().equals(that.getAlias()) : that.getAlias() != null) return false;

		return true;
	}

	@Override
	protected List<String> doDiff(BaseMetaElement dat) {
		List<String> diffList = super.doDiff(dat);
		// The caller must pass an AdhocField, otherwise this throws ClassCastException.
		AdhocField that = (AdhocField) dat;

		if (getSortStatus() != that.getSortStatus())
			diffList.add("sort status: this = " + getSortStatus() + " that = " + that.getSortStatus());
		if (isVisible() != that.isVisible())
			diffList.add("visible: this = " + isVisible() + " that = " + that.isVisible());
		if (!Objects.equals(getDescription(), that.getDescription()))
			diffList.add("description: this = " + getDescription() + " that = " + that.getDescription());
		if (!Objects.equals(getTranslatedDisplay(), that.getTranslatedDisplay()))
			diffList.add("translatedDisplay: this = " + getTranslatedDisplay() + " that = " + that.getTranslatedDisplay());
		if (!Objects.equals(getGroup(), that.getGroup()))
			diffList.add("group: this = " + getGroup() + " that = " + that.getGroup());
		if (!Objects.equals(getAlias(), that.getAlias()))
			diffList.add("alias: this = " + getAlias() + " that = " + that.getAlias());

		return diffList;
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		result = 31 * result + (getDescription() != null ? getDescription().hashCode() : 0);
		result = 31 * result + (getTranslatedDisplay() != null ? getTranslatedDisplay().hashCode() : 0);
		result = 31 * result + getSortStatus();
		result = 31 * result + (isVisible() ? 1 : 0);
		result = 31 * result + (getGroup() != null ? getGroup().hashCode() : 0);
		result = 31 * result + (getAlias() != null ? getAlias().hashCode() : 0);
		return result;
	}

	/**
	 * Writes this field's state into e, overwriting it. The copy constructor depends on this to
	 * initialise everything, including sources.
	 */
	public void copy(AdhocField e) {
		super.copy(e);
		e.setKind(getKind());
		e.setMask(getMask());
		e.setDescription(getDescription());
		e.setTranslatedDisplay(getTranslatedDisplay());
		e.setSortStatus(getSortStatus());
		e.setVisible(isVisible());
		e.setGroup(getGroup());
		e.setAlias(getAlias());
	  e.setSources(ImmutableSet.copyOf(getSources()));
	}
}
