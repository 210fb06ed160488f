/*
 * Presents an ad hoc DimensionDataSet as a JasperReports MultiAxisDataSource. setData() must be
 * called before anything else. It builds the level list for rows, then for columns, from the
 * dimensions, with a synthetic root level at depth 0, and collects the measures from the one
 * dimension whose members are measures. Node navigation wraps the dataset's TreeNodes in
 * LevelNodes that resolve their children level by level. getMeasureValues() maps a row/column node
 * pair back to tree nodes to read each measure value.
 */
package com.brirenex.commons.datarator.jr;

import com.brirenex.commons.datarator.ColumnInfo;
import com.brirenex.commons.datarator.WorkingDataSet;
import com.brirenex.commons.dimengine.ColumnBasedDimensionImpl;
import com.brirenex.commons.dimengine.Dimension;
import com.brirenex.commons.dimengine.DimensionDataSet;
import com.brirenex.commons.dimengine.DimensionMember;
import com.brirenex.commons.dimengine.MeasureDimensionMember;
import com.brirenex.commons.dimengine.TreeNode;
import com.brirenex.commons.query.AxisName;
import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.JSExceptionWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import net.sf.jasperreports.engine.analytics.data.Axis;
import net.sf.jasperreports.engine.analytics.data.AxisLevel;
import net.sf.jasperreports.engine.analytics.data.AxisLevelNode;
import net.sf.jasperreports.engine.analytics.data.Measure;
import net.sf.jasperreports.engine.analytics.data.MeasureValue;
import net.sf.jasperreports.engine.analytics.data.MultiAxisDataSource;
import net.sf.jasperreports.engine.analytics.data.PropertyValues;
import net.sf.jasperreports.engine.analytics.data.StandardAxisLevel;
import net.sf.jasperreports.engine.analytics.data.StandardMeasure;
import net.sf.jasperreports.engine.analytics.data.StandardMeasureValue;
import net.sf.jasperreports.engine.util.SingleValue;

/**
 * adapt AdHoc dataset (DimensionDataSet) to the MultiAxisDataSource interface
 */
public class DimensionDataSource implements MultiAxisDataSource {

	private WorkingDataSet dataSet;
	private DimensionDataSet dimensionData;
	
	/**
	 * Indexed by Axis ordinal; only the ROWS and COLUMNS entries are filled, and each list starts
	 * with the root level.
	 */
	@SuppressWarnings("unchecked")
	private List<AxisLevel>[] axisLevels = new List[Axis.axisCount()];
	/**
	 * The same lists without the root level, read-only, as returned to callers of getAxisLevels().
	 */
	@SuppressWarnings("unchecked")
	private List<AxisLevel>[] userAxisLevels = new List[Axis.axisCount()];
	/**
	 * The axis whose dimensions held the measures; on that axis measure lookups must step down to
	 * a measure child node.
	 */
	private Axis measuresAxis;
	private List<Measure> measures;
	
	/**
	 * Both arguments are stored before initDataSet() runs, because building the levels reads
	 * column info from dataSet.
	 */
	public void setData(WorkingDataSet dataSet, DimensionDataSet dimensionData){
		this.dataSet = dataSet;
		this.dimensionData = dimensionData;
		initDataSet();
	}
	
	/**
	 * Rows are processed before columns. Measures must appear on exactly one of them: none found
	 * throws here, and a second measure dimension throws in initMeasures().
	 */
	protected void initDataSet() {
		initDimensions(dimensionData.getRowDimensions(), Axis.ROWS);
		initDimensions(dimensionData.getColumnDimensions(), Axis.COLUMNS);
		if(measures == null) {
			throw new JSException("Measures not found in dimensions");
		}
	}
	
	/**
	 * A level's depth is the list size when it is added, so depth always equals its index in the
	 * list. Measure dimensions are not added as levels. For example, row dimensions [$ROOT,
	 * Region, Measures, City] give levels $ROOT(0), Region(1), City(2), with measures on ROWS.
	 */
	protected void initDimensions(List<Dimension> dimensions, Axis axis){
		List<AxisLevel> levels = new ArrayList<AxisLevel>(dimensions.size());

		// first dimension is fake "$ROOT"
		AxisLevel rootLevel = createRootLevel(axis);
		levels.add(rootLevel);
		
		// Starts at index 1 because the first dimension is taken to be the root.
		ListIterator<Dimension> iterator = dimensions.listIterator(1);
		while(iterator.hasNext()){
			Dimension dimension = iterator.next();
			if(isMeasureDimension(dimension)){
				initMeasures(dimension, axis);
			} else if(dimension instanceof ColumnBasedDimensionImpl){
				// other column-based dimensions are regular axis levels;
				// non column-based dimensions are not handled
				AxisLevel level = toAxisLevel((ColumnBasedDimensionImpl)dimension, axis, levels.size());
				levels.add(level);
			}
		}
		axisLevels[axis.ordinal()] = levels;
		// unmodifiable sublist excluding root
		userAxisLevels[axis.ordinal()] = Collections.unmodifiableList(levels.subList(1, levels.size()));
	}

	protected AxisLevel createRootLevel(Axis axis) {
		StandardAxisLevel level = new StandardAxisLevel();
		level.setAxis(axis);
		level.setType(AxisLevel.Type.ROOT);
		level.setName("$ROOT");
		level.setLabel("$ROOT");
		level.setValueType(SingleValue.class);
		level.setDepth(0);
		return level;
	}

	/**
	 * Only the first member is checked. An empty dimension counts as a regular dimension, not a
	 * measure dimension.
	 */
	protected boolean isMeasureDimension(Dimension dimension) {
		Iterator<DimensionMember> iterator = dimension.iterator();
		if(!iterator.hasNext()) {
			return false;
		}
		DimensionMember member = iterator.next();
		return member.getDimensionMemberType() == DimensionMember.DimensionMemberType.MEASURE;
	}

	protected AxisLevel toAxisLevel(ColumnBasedDimensionImpl dimension, Axis axis, int depth){
		StandardAxisLevel level = new StandardAxisLevel();
		level.setAxis(axis);
		level.setDepth(depth);
		
		// Level name, label and value type all come from the dataset column that the dimension is
		// based on. A dimension whose field is absent throws.
		ColumnInfo column = dataSet.getColumnInfo(dimension.getFieldName());
		if(column == null) {
			throw new JSException("AdHoc dataset field " + dimension.getFieldName() + " not found");
		}
		
		level.setName(column.getName());
		level.setLabel(column.getDisplay());
		level.setValueType(resolveValueType(column));
		
		return level;
	}

	/**
	 * The column type must be a fully qualified class name loadable by Class.forName, for example
	 * java.lang.Integer.
	 */
	protected Class<?> resolveValueType(ColumnInfo column){
		String type = column.getType();
		try {
			return Class.forName(type);
		} catch (ClassNotFoundException e) {
			throw new JSExceptionWrapper("Failed to resolve AdHoc column type " + type, e);
		}
	}
	
	protected void initMeasures(Dimension dimension, Axis axis) {
		if(measures != null) {
			throw new JSException("Measures already initialized");
		}
		measuresAxis = axis;
		// Measures keep the dimension's member order. Every member must be a
		// MeasureDimensionMember of type MEASURE, or the whole dimension is rejected.
		measures = new ArrayList<Measure>(dimension.size());
		Iterator<DimensionMember> memberIt = dimension.iterator();
		while(memberIt.hasNext()){
			DimensionMember member = memberIt.next();
			if(member.getDimensionMemberType() != DimensionMember.DimensionMemberType.MEASURE || !(member instanceof MeasureDimensionMember)){
				throw new JSException("Unsupported measure dimension memeber");
			}
			Measure measure = toMeasure((MeasureDimensionMember)member);
			measures.add(measure);
		}
		measures = Collections.unmodifiableList(measures);
	}

	protected Measure toMeasure(MeasureDimensionMember member){
		StandardMeasure measure = new StandardMeasure();
		ColumnInfo column = member.getMeasure();
		measure.setName(column.getName());
		measure.setLabel(column.getDisplay());
		measure.setValueType(resolveValueType(column));
		return measure;
	}
	
	public List<? extends AxisLevel> getAxisLevels(Axis axis) {
		return userAxisLevels[axis.ordinal()];
	}

	public List<? extends Measure> getMeasures() {
		return measures;
	}

	/**
	 * Root nodes are created anew on each call. They have no parent and are tied to the synthetic
	 * root level at index 0.
	 */
	public AxisLevelNode getAxisRootNode(Axis axis) {
		AxisLevel rootLevel = axisLevels[axis.ordinal()].get(0);
		TreeNode rootNode = dimensionData.getAxisRootNode(toAxisName(axis));
		return new LevelNode(null, rootLevel, rootNode);
	}

	protected AxisName toAxisName(Axis axis) {
		AxisName axisName;
		switch(axis){
			case ROWS:
				axisName = AxisName.ROWS;
				break;
			case COLUMNS:
				axisName = AxisName.COLUMNS;
				break;
			default:
				throw new JSException("Unsupported axis " + axis);
		}
		return axisName;
	}
	
	/**
	 * Returns one value per measure, in measure order. An axis with no node given falls back to
	 * that axis's root, so passing no nodes yields the grand totals. The dataset is queried as
	 * getMeasure(column, row).
	 */
	public List<? extends MeasureValue> getMeasureValues(AxisLevelNode... nodes) {
		LevelNode rowNode = axisLevelNodeArgument(Axis.ROWS, nodes);
		LevelNode columnNode = axisLevelNodeArgument(Axis.COLUMNS, nodes);
		
		List<MeasureValue> measureValues = new ArrayList<MeasureValue>(measures.size());
		for(Measure measure: measures){
			TreeNode treeRowNode = findTreeNodeForMeasure(Axis.ROWS, rowNode, measure);
			TreeNode treeColumnNode = findTreeNodeForMeasure(Axis.COLUMNS, columnNode, measure);
			
			Object value = dimensionData.getMeasure(treeColumnNode, treeRowNode);
			StandardMeasureValue measureValue = new StandardMeasureValue();
			measureValue.setMeasure(measure);
			measureValue.setValue(value);
			measureValues.add(measureValue);
		}
		return measureValues;
	}
	
	/**
	 * Picks the single node on the given axis and ignores nodes on other axes. It returns null
	 * when none is on that axis, and throws on two nodes for the same axis or a node not built by
	 * this class.
	 */
	protected LevelNode axisLevelNodeArgument(Axis axis, AxisLevelNode... nodes) {
		LevelNode axisNode = null;
		for(AxisLevelNode node: nodes){
			if(node.getLevel().getAxis() == axis) {
				if(axisNode != null) {
					throw new IllegalArgumentException("More than one node on axis " + axis);
				}
				if(!(node instanceof LevelNode)) {
					throw new IllegalArgumentException("The method should be called with nodes created by this data source");
				}
				axisNode = (LevelNode)node;
			}
		}
		return axisNode;
	}
	
	/**
	 * On the measures axis the measure is a child of the given tree node. The children are
	 * searched for the measure member whose column name equals the measure's name, and the lookup
	 * throws if none matches.
	 */
	protected TreeNode findTreeNodeForMeasure(Axis axis, LevelNode levelNode, Measure measure) {
		TreeNode treeNode;
		if(levelNode == null) {
			treeNode = dimensionData.getAxisRootNode(toAxisName(axis));
		} else {
			treeNode = levelNode.treeNode;
		}
		if(axis != measuresAxis){
			return treeNode;
		}
		
		TreeNode measureNode = null;
		List<TreeNode> children = treeNode.getChildren();
		for(TreeNode child: children){
			DimensionMember childMember = child.getMember();
			if(childMember.getDimensionMemberType() != DimensionMember.DimensionMemberType.MEASURE || !(childMember instanceof MeasureDimensionMember)) {
				continue;
			}
			MeasureDimensionMember measureMember = (MeasureDimensionMember)childMember;
			if(measureMember.getMeasure().getName().equals(measure.getName())){
				measureNode = child;
				break;
			}
		}
		if(measureNode == null){
			throw new JSException("Did not find tree node for measure " + measure.getName());
		}
		
		return measureNode;
	}
	
	/**
	 * Equality and hash code depend only on the wrapped TreeNode, so two wrappers of the same tree
	 * node are equal even if created separately.
	 */
	protected class LevelNode implements AxisLevelNode {

		private final LevelNode parent;
		private final AxisLevel level;
		private final TreeNode treeNode;
		
		public LevelNode(LevelNode parent, AxisLevel level, TreeNode treeNode) {
			this.parent = parent;
			this.level = level;
			this.treeNode = treeNode;
		}
		
		public AxisLevel getLevel() {
			return level;
		}

		public AxisLevelNode getParent() {
			return parent;
		}

		public List<? extends AxisLevelNode> getChildren() {
			// Children are built on each call from the tree node's children, each placed on the
			// level one deeper than this one.
			List<AxisLevel> levels = axisLevels[level.getAxis().ordinal()];
			// nodes on the last level have no children
			if(level.getDepth() >= levels.size() - 1) {
				return Collections.emptyList();
			}
			
			AxisLevel nextLevel = levels.get(level.getDepth() + 1);
			
			List<TreeNode> treeNodeChildren = treeNode.getChildren();
			List<LevelNode> children = new ArrayList<LevelNode>(treeNodeChildren.size());
			for(TreeNode treeNodeChild: treeNodeChildren){
				LevelNode childNode = new LevelNode(this, nextLevel, treeNodeChild);
				children.add(childNode);
			}
			
			return children;
		}

		public Object getValue() {
			return treeNode.getMember().getValue();
		}

		public String getLabel() {
			return null;
		}

		/**
		 * A node is a total when its member is the "all" member of its dimension.
		 */
		public boolean isTotal() {
			return treeNode.getMember().isAll();
		}

		@Override
		public int hashCode() {
			return treeNode.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if(!(obj instanceof LevelNode)) {
				return false;
			}
			
			return treeNode.equals(((LevelNode)obj).treeNode);
		}

		public PropertyValues getNodePropertyValues() {
			return null;
		}
	}
}
