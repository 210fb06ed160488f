/*
 * Implements a calculated field whose formula lives in the expression property and is rewritten so
 * an ExpressionEvaluator can parse it. initEvaluator must run first: it registers one typed sample
 * variable per field of the metadata's entity map and fills idToEvalId. findUsedFields then swaps
 * each whole-token field reference for its dotless evaluator name and collects usedFields, and
 * parseExpression feeds that rewritten text to the evaluator. Static helpers check cross-table
 * join coverage, walk used fields for reference cycles and find dependent fields, all by matching
 * expression ids with one boundary-aware regex.
 */
package com.brirenex.commons.semantic.metaapi.impl;

import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.ObjectType;
import com.brirenex.commons.dataset.expr.SubstitutionVariable;
import com.brirenex.commons.semantic.metaapi.CalculatedField;
import com.brirenex.commons.semantic.metaapi.MetaData;
import com.brirenex.commons.semantic.metaapi.MetaEntity;
import com.brirenex.commons.semantic.metaapi.MetaItem;
import com.brirenex.commons.semantic.metaapi.MetaLevel;
import com.brirenex.ji.semantic.service.SemanticDataService;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.security.core.Authentication;

public class CalculatedFieldImpl extends MetaItemImpl implements CalculatedField {
	private Expression expression;
	private ExpressionEvaluator evaluator;
	/**
	 * Maps each field's expression id to the same text with every dot removed; it stays empty
	 * until initEvaluator or setIdToEvalIdMap fills it, and findUsedFields rewrites nothing while
	 * it is empty.
	 */
	private Map<String, String> idToEvalId = new HashMap<String, String>();
	/**
	 * Refilled by every findUsedFields call with the items the expression references; iterateGraph
	 * reads it to walk dependencies.
	 */
	public List<MetaItem> usedFields = new ArrayList<MetaItem>();
	private MetaData metaData;
	private boolean isCrossTableField;

	/**
	 * Throws when the expression property is absent, which is also the state parseExpression
	 * leaves after the evaluator returns null.
	 */
	public String getExpressionString() throws IllegalArgumentException {
		String expression = getPropertyString(PROP_DATA_SET_EXPRESSION);
		if (expression == null) {
			throw new IllegalArgumentException("DataSetExpression cannot be null");
		} else {
			return expression;
		}
	}

	@Override
	public void setExpression(String expression) {
		addProperty(PROP_DATA_SET_EXPRESSION, expression);
	}
	
	private void deleteExpressionProperty() {
		getProperties().remove(PROP_DATA_SET_EXPRESSION);
	}
	
	private void setEvaluator(ExpressionEvaluator evaluator) {
		this.evaluator = evaluator;
	}
	
	/**
	 * Static counterpart of initEvaluator: clears the evaluator's variables and registers one
	 * SubstitutionVariable per MetaItem, but discards the id map it builds, so callers needing
	 * that map use prepareEvalIdMap. The metadata must be a MetaDataImpl or the cast fails.
	 */
	public static ExpressionEvaluator prepareEvaluator(ExpressionEvaluator ee, MetaData metaData) {
		Map<String, String> idToEvalId = new HashMap<String, String>();
		ee.getVariables().clear();
		Map<String, MetaEntity> metaMap = ((MetaDataImpl)metaData).getEntityMap();
		for (Map.Entry<String, MetaEntity> entry: metaMap.entrySet()) {
			if (entry.getValue() instanceof MetaItem) {
				MetaItem item = (MetaItem) entry.getValue();
				String idForExpression = getExpressionId(item);
				idToEvalId.put(idForExpression, idForExpression.replace(".", "")); // idToEval map eliminates dots	
				// The sample value tells the evaluator the variable's type.
				Object typeObject = getExampleValueForJavaType(item.getPropertyString(PROP_JAVA_TYPE));
				SubstitutionVariable sv = new SubstitutionVariable(SemanticDataService.rdq(idToEvalId.get(idForExpression)), typeObject);
				ee.setVariable(sv);
			}		
		}

		return ee;
	}
	
	public static Map<String, String> prepareEvalIdMap(MetaData metaData) {
		Map<String, String> idToEvalId = new HashMap<String, String>();
		Map<String, MetaEntity> metaMap = ((MetaDataImpl)metaData).getEntityMap();
		for (Map.Entry<String, MetaEntity> entry: metaMap.entrySet()) {
			if (entry.getValue() instanceof MetaItem) {
				MetaItem item = (MetaItem) entry.getValue();
				String idForExpression = getExpressionId(item);
				idToEvalId.put(idForExpression, idForExpression.replace(".", "")); // idToEval map eliminates dots	
			}		
		}
		return idToEvalId;
	}

	/**
	 * Must run before findUsedFields or parseExpression: it stores the evaluator and metadata and
	 * rebuilds idToEvalId from scratch, so variables from earlier metadata do not linger.
	 */
	public void initEvaluator(ExpressionEvaluator evaluator, MetaData metaData) {
		this.evaluator = evaluator;
		evaluator.getVariables().clear();
		idToEvalId.clear();
		Map<String, MetaEntity> metaMap = ((MetaDataImpl)metaData).getEntityMap();
		for (Map.Entry<String, MetaEntity> entry: metaMap.entrySet()) { 
			if (entry.getValue() instanceof MetaItem) {
				MetaItem item = (MetaItem) entry.getValue();					
				String exprId = getExpressionId(item);
				idToEvalId.put(exprId, exprId.replace(".", "")); // keep map
				Object typeObject = getExampleValueForJavaType(item.getPropertyString(PROP_JAVA_TYPE));
				SubstitutionVariable sv = new SubstitutionVariable(SemanticDataService.rdq(idToEvalId.get(exprId)), typeObject);
				evaluator.setVariable(sv);
			}		
		}
		this.metaData = metaData;
	}
	
	public String findUsedFields() {
		return  findUsedFields(metaData);
	}
	
	// Collects the used fields and returns the expression with evaluator IDs; passing null reuses the metadata set earlier
	public String findUsedFields(MetaData metaData) {
		String expression = getExpressionString();		
		if(metaData != null){
			this.metaData = metaData;
		} else if (this.metaData == null){
			return expression;
		}
		// Cleared before the scan so repeated calls do not accumulate items.
		usedFields.clear();
		// Entries come in HashMap order; each replacement touches only whole tokens because
		// contains and getReplacedExpression share getPattern, so a key orders.amount turns
		// orders.amount * 2 into ordersamount * 2.
		for (Map.Entry<String, String> entry : idToEvalId.entrySet()) {
			if (contains(entry.getKey())) {
				expression = getReplacedExpression(expression, entry.getKey(), entry.getValue());
				// Linear scan over all entities; a referenced id with no matching item is still
				// rewritten but adds nothing to usedFields.
				MetaItem item = findMetaItemByExpressionId(entry.getKey(), (MetaDataImpl)this.metaData, false); 
				if(item != null){ 
					usedFields.add(item);
				}
			}
		}	
		return expression;
	}
	
	/**
	 * Relies on initEvaluator having set evaluator; the metadata given here only replaces the one
	 * used to look up used fields.
	 */
	public void parseExpression(MetaData joinedMetaData) throws Exception {	
		String expression = findUsedFields(joinedMetaData);	
		this.expression = evaluator.parseExpression(expression);
		// A null parse result removes the expression property, after which getExpressionString
		// throws.
		if (this.expression == null) { 
			deleteExpressionProperty();
		}	   
	}
	
	/**
	 * Returns table id to reason for every requested table that is not inside a single island: a
	 * table found directly under the root gets noJoin, and island tables get their island id when
	 * any noJoin exists or more than one island is involved. Only the map's keys are read. For
	 * example, tables A in island I1 and B in island I2 give A to I1 and B to I2, while A alone in
	 * I1 gives an empty map.
	 */
	public static Map<String, String> checkAllTablesIsJoined(MetaData joinedMetaData, Map<MetaLevel, List<MetaItem>> tables) {
		Map<String, String> nonJoinedTables = new HashMap<String, String>(); 
		Map<MetaLevel, List<MetaLevel>> usedIslands = new HashMap<MetaLevel, List<MetaLevel>>(); // Island cannot by used in a field twice 				
		for (Map.Entry<MetaLevel, List<MetaItem>> crossTableEntry : tables.entrySet()) { 
			for (MetaLevel level : joinedMetaData.getRootLevel().getSubLevels()) {
				// A root sublevel counts as an island when it merely has the isIsland key.
				if (level.getProperties().containsKey(PROP_IS_ISLAND)) {
					for (MetaLevel joinedTable : level.getSubLevels()) {
						if (joinedTable.getId().equals(crossTableEntry.getKey().getId())) {
							List<MetaLevel> levels = usedIslands.get(level);
							if (levels == null){
								levels = new ArrayList<MetaLevel>();
								usedIslands.put(level, levels);
							}	
							levels.add(joinedTable); 
						}
					}	
				} else {
					if (level.getId().equals(crossTableEntry.getKey().getId())) {
						nonJoinedTables.put(level.getId(), "noJoin");
					}
				}	
			}
		}
		if(nonJoinedTables.size() > 0 || usedIslands.size() > 1) { // if any table is not joined, all island tables are reported as well
			for (Map.Entry<MetaLevel, List<MetaLevel>> entry : usedIslands.entrySet()) {
				for (MetaLevel level : entry.getValue()) {
					nonJoinedTables.put(level.getId(), entry.getKey().getId());
				}
			}
		}				
		return nonJoinedTables;
	}
	
	/**
	 * Checks the given field for cycling links with the calculated fields used in it.
	 * @param field - the field which should be checked for cyclingLinks with embedded fields in it.
	 * @return - the list of CalculatedFields which are linked in one cycle graph, empty list in case of clear tree without any cycles 
	 */	
	public static List<CalculatedField> checkForCyclingLinks(CalculatedField field) throws Exception {
		List<String> visitedFieldsIds = new java.util.ArrayList<String>();
		List<CalculatedField> cyclingLinkCandidate = new java.util.ArrayList<CalculatedField>();
		iterateGraph(field, visitedFieldsIds, cyclingLinkCandidate, 0);
		return cyclingLinkCandidate;
	}
	
	/**
	 * Depth-first walk over used calculated fields; returns true when a cycle is reachable, and on
	 * the way back adds every field on that path to cyclingLinkCandidate, innermost first. For A
	 * using B and B using A, the inner A returns true, then B and A are added, giving B, A.
	 */
	private static boolean iterateGraph(CalculatedField currentLevel, List<String> visitedFieldsIds, List<CalculatedField> cyclingLinkCandidate, int level) throws Exception {
		boolean isThereCyclingLink = false;
		if (!visitedFieldsIds.contains(currentLevel.getId())) {
			visitedFieldsIds.add(currentLevel.getId());
			List<MetaItem> items = currentLevel.getUsedFields();        
			for (MetaItem item : items) {
				if (item instanceof CalculatedField) {	
					CalculatedField calculatedField = (CalculatedField) item;
					// Re-initializes each nested field with the current field's evaluator and
					// metadata so its usedFields reflect the same model; this changes that field's
					// state as a side effect.
					calculatedField.initEvaluator(currentLevel.getEvaluator(), currentLevel.getMetaData());
					calculatedField.findUsedFields();
					isThereCyclingLink |= iterateGraph(calculatedField, visitedFieldsIds, cyclingLinkCandidate, level++);						
				} 
			}
			// Removing the id on return makes visitedFieldsIds the current path, so a field
			// reached by two branches, as when B and C both use D, is not taken as a cycle.
			visitedFieldsIds.remove(currentLevel.getId());
			if (isThereCyclingLink) {
				cyclingLinkCandidate.add(currentLevel);
			}
		} else {
			// An id already on the path marks a cycle; the repeated field is not added here, only
			// the fields returning through it.
			isThereCyclingLink = true;
			return isThereCyclingLink;
		}	
		return isThereCyclingLink;        
	} 
	
	/**
	 * Returns the first entity in entity-map order whose expression id equals the given one; null
	 * when none matches or, with searchOnlyCalcFields, when only plain items match.
	 */
	public static MetaItem findMetaItemByExpressionId(String expressionId, MetaDataImpl metaData, boolean searchOnlyCalcFields) {	
		for (MetaEntity entity : metaData.getEntityMap().values()) {
			if (entity instanceof MetaItem) {
				if (searchOnlyCalcFields && !(entity instanceof CalculatedField)) {
					continue;
				}
				String entityExpressionId = getExpressionId((MetaItem) entity);
				if (expressionId.equals(entityExpressionId)) {
					return (MetaItem) entity;
				}		
			}
		}
		return null;	
	}	
	
	public  Set<CalculatedField> getInvolvedFields() {
		return  getInvolvedFields((MetaDataImpl)metaData);
	}

	/**
	 * Collects every calculated field that references this one directly or through other
	 * calculated fields; the add check skips duplicates and stops the recursion when references
	 * loop, so this field itself can appear when it sits in such a loop.
	 */
	public  Set<CalculatedField> getInvolvedFields(MetaDataImpl metaData) {
		Set<CalculatedField> involvedFields = new LinkedHashSet<CalculatedField>();	
		for (MetaEntity entity : metaData.getEntityMap().values()) {
			if (entity instanceof CalculatedField) {			
				if (((CalculatedField) entity).contains(getExpressionId()) && involvedFields.add((CalculatedField) entity)) {
					addInvolvedFields((CalculatedField) entity, metaData, involvedFields); //operate with recursion
				}
			}
		}
		return involvedFields;
	}		

	private static void addInvolvedFields(CalculatedField field, MetaDataImpl metaData, Set<CalculatedField> involvedFields) {
		for (MetaEntity entity : metaData.getEntityMap().values()) {
			if (entity instanceof CalculatedField && ((CalculatedField) entity).contains(field.getExpressionId())
					&& involvedFields.add((CalculatedField) entity)) {
				addInvolvedFields((CalculatedField) entity, metaData, involvedFields);
			}
		}
	}
	
	public boolean contains(CalculatedField calcField) {
		return contains(calcField.getExpressionId());		
	}
		
	public boolean contains(String expressionId) {
		return contains(getExpressionString(), expressionId);
	}
	
	/**
	 * True only for a whole-token occurrence: for id a.b, the text (a.b)*2 matches, while a.bc and
	 * x.a.b do not.
	 */
	public static boolean contains(String expression, String expressionId) {
		// indexOf is a cheap pre-check that avoids compiling a pattern when the id cannot occur at
		// all.
		if(expression.indexOf(expressionId) >= 0) { // first of all check if field id is present in expression
			Pattern pattern = getPattern(expressionId);
			Matcher m = pattern.matcher(expression);
			return m.find();
		} else {
			return false;
		}
	}		

	public static String getReplacedExpression(String expression, String oldExpressionId, String newExpressionId) {
		Pattern pattern = getPattern(oldExpressionId);		
		Matcher m = pattern.matcher(expression);
		// $ is escaped because replaceAll reads $ in the replacement as a group reference.
		expression = m.replaceAll(newExpressionId.replace("$", "\\$"));
		return expression;
	}
	
	public String getReplacedExpression(String oldExpressionId, String newExpressionId) {
		return getReplacedExpression(getExpressionString(), oldExpressionId, newExpressionId);
	}
	
	public String replaceExpressionIdOfUsedField(String oldExpressionId, String newExpressionId) {
		setExpression(getReplacedExpression(oldExpressionId, newExpressionId));
		return getExpressionString();
	}
	
	/**
	 * The lookbehind rejects a letter, digit, underscore, dot or backslash before the id; the
	 * lookahead requires a comma, whitespace, arithmetic or comparison sign, parenthesis, colon or
	 * the end of text after it.
	 */
	private static Pattern getPattern(String expressionId) {			
		String escapedId = expressionId.replace(".", "\\.").replace("$", "\\$");
		return Pattern.compile(new StringBuffer().append("(?<![a-zA-Z0-9_\\.\\\\])").append(escapedId).append("(?=[,\\s+\\-/\\*\\(\\)<>!=:]|$)").toString());
	}
	
	/**
	 * The island id, when set, takes precedence over the parent level's itemId as the prefix; the
	 * static getExpressionId applies the same rule to any item.
	 */
	public String getExpressionId() {
		String parentItemId = getPropertyString(PROP_ISLAND_ID);
		if (parentItemId == null) {
			parentItemId = getParentLevel().getPropertyString(PROP_ITEM_ID);
		}
		return SemanticDataService.rq(parentItemId + '.' + getProperty(PROP_ITEM_ID));
	}
	
	public static String getExpressionId(MetaItem item) {
		return SemanticDataService.rq(getParentJoinItemId(item) + "." + item.getProperty(PROP_ITEM_ID));
	}	
	
	public static String getParentJoinItemId (MetaItem item) {
		String parentItemId = item.getPropertyString(PROP_ISLAND_ID);
		if (parentItemId == null) {
			parentItemId = item.getParentLevel().getPropertyString(PROP_ITEM_ID);
		}
		return parentItemId;
	}
	
	public String getJavaType() {
		return getPropertyString(PROP_JAVA_TYPE);
	}

	public boolean isCrossTableField() {
		return isCrossTableField;
	}
	
	public void setIsCrossTableField(boolean isCrossTableField) {
		this.isCrossTableField = isCrossTableField;
	}
	
	public boolean isConstant() {
		// Stored as a string by setIsConstant; a missing property parses as false.
		return Boolean.parseBoolean((String) getProperty(PROP_IS_CONSTANT));
	}
	
	public void setIsConstant(boolean isConstant) {
		addProperty(PROP_IS_CONSTANT, Boolean.toString(isConstant));
	}	

	public List<MetaItem> getUsedFields() {
		return usedFields;
	}

	public MetaData getMetaData() {
		return metaData;
	}

	public ExpressionEvaluator getEvaluator() {
		return evaluator;
	}

	public Map<String, String> getIdToEvalIdMap() {
		return idToEvalId;
	}

	public void setIdToEvalIdMap(Map<String, String> idToEvalId) {
		this.idToEvalId = idToEvalId;		
	}

	public Expression getExpression() {
		return expression;
	}
	
	/**
	 * Gives the evaluator a typed sample for each listed canonical class name; a name not listed,
	 * and Authentication, yield null.
	 */
	private static Object getExampleValueForJavaType(String type) {
		Object o = null;
		if (type.equals(String.class.getCanonicalName()))        // String
			o = new String("The String");
		else if (type.equals(Character.class.getCanonicalName())) // Character
			o = new Character(Character.MAX_VALUE);
		else if (type.equals(Boolean.class.getCanonicalName())) // Boolean
			o = new Boolean(Boolean.TRUE);
		else if (type.equals(Byte.class.getCanonicalName()))    // Byte
			o = new Byte(Byte.MAX_VALUE);
		else if (type.equals(Short.class.getCanonicalName()))     // Short
			o = new Short(Short.MAX_VALUE);
		else if (type.equals(Integer.class.getCanonicalName()))  // Integer
			o = new Integer(Integer.MAX_VALUE);
		else if (type.equals(Long.class.getCanonicalName()))   // Long
			o = new Long(Long.MAX_VALUE);
		else if (type.equals(Float.class.getCanonicalName()))   // Float
			o = new Float(Float.MAX_VALUE);
		else if (type.equals(Double.class.getCanonicalName()))   // Double
			o = new Double(Double.MAX_VALUE);
		else if (type.equals(Number.class.getCanonicalName()))   // Number
			o = new Integer(Integer.MIN_VALUE);
		else if (type.equals(Date.class.getCanonicalName()))    // Date
			o = new Date(123456789L);
		else if (type.equals(java.sql.Date.class.getCanonicalName()))    // SqlDate
			o = new java.sql.Date(123456789L);
		else if (type.equals(Time.class.getCanonicalName()))    // Time
			o = new Time(123456789L);
		else if (type.equals(Timestamp.class.getCanonicalName()))    // Timestamp
			o = new Timestamp(123456789L);
		else if (type.equals(BigDecimal.class.getCanonicalName()))    // BigDecimal
			o = new BigDecimal(BigInteger.TEN);
		else if (type.equals(BigInteger.class.getCanonicalName()))    // BigInteger
			o = new BigDecimal(BigInteger.TEN);
		else if (type.equals(Authentication.class.getCanonicalName()))
			o = null;
		else if (type.equals(Map.class.getCanonicalName()))
			o = new HashMap();
		else if (type.equals(Collection.class.getCanonicalName()))
			o = Collections.EMPTY_LIST;
		return o;		
	}
	
	/**
	 * True only for DECIMAL or INTEGER operands.
	 */
	public static boolean isArithmeticOperandTypeValid (Expression operand) {
		return operand.getObjectType().equals(ObjectType.DECIMAL) || operand.getObjectType().equals(ObjectType.INTEGER);
	}	
}
