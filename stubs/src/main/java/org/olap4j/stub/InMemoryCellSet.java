package org.olap4j.stub;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.function.Function;

import org.olap4j.AllocationPolicy;
import org.olap4j.Axis;
import org.olap4j.Cell;
import org.olap4j.CellSet;
import org.olap4j.CellSetAxis;
import org.olap4j.CellSetAxisMetaData;
import org.olap4j.Position;
import org.olap4j.impl.ArrayNamedListImpl;
import org.olap4j.metadata.Hierarchy;
import org.olap4j.metadata.Level;
import org.olap4j.metadata.Member;
import org.olap4j.metadata.Property;

/**
 * Stand-in for an OLAP server's query result (no OLAP server is part of this program): a small
 * in-memory olap4j CellSet built from given column and row positions and cell values. It answers
 * only the calls this code makes (axes, positions, members with their level, hierarchy and
 * ancestors, cells by position); any other call throws UnsupportedOperationException.
 * <pre>
 * InMemoryCellSet cube = new InMemoryCellSet();
 * Member q1 = cube.member("Time", Arrays.asList("Year", "Quarter"), "2023", "Q1");
 * Member sales = cube.member("Measures", Arrays.asList("MeasuresLevel"), "Sales");
 * cube.addColumn(sales);
 * cube.addRow(q1);
 * cube.setValue(0, 0, 100);
 * CellSet cellSet = cube.getCellSet();
 * </pre>
 */
public class InMemoryCellSet {

	private final Map<String, Hierarchy> hierarchies = new HashMap<String, Hierarchy>();
	private final Map<String, Member> members = new HashMap<String, Member>();
	private final List<Position> columns = new ArrayList<Position>();
	private final List<Position> rows = new ArrayList<Position>();
	private final Map<List<Integer>, Object> values = new HashMap<List<Integer>, Object>();
	private final CellSet cellSet;

	public InMemoryCellSet() {
		final CellSetAxis columnAxis = new AxisImpl(Axis.COLUMNS, columns);
		final CellSetAxis rowAxis = new AxisImpl(Axis.ROWS, rows);
		Map<String, Function<Object[], Object>> answers = new HashMap<String, Function<Object[], Object>>();
		answers.put("getAxes", args -> rows.isEmpty() ? Collections.singletonList(columnAxis) : Arrays.asList(columnAxis, rowAxis));
		answers.put("getCell", args -> cell((Position[]) args[0]));
		cellSet = proxy(CellSet.class, answers, "CellSet");
	}

	/**
	 * The member at the given path from the top level of the hierarchy, made once with its
	 * ancestors. The level names run from the top level down.
	 */
	public Member member(String hierarchyName, List<String> levelNames, String... path) {
		Hierarchy hierarchy = hierarchies.get(hierarchyName);
		if (hierarchy == null) {
			hierarchy = hierarchy(hierarchyName, levelNames);
			hierarchies.put(hierarchyName, hierarchy);
		}
		Member parent = null;
		for (int depth = 0; depth < path.length; depth++) {
			String key = hierarchyName + "/" + String.join("/", Arrays.asList(path).subList(0, depth + 1));
			Member member = members.get(key);
			if (member == null) {
				member = member(hierarchy.getLevels().get(depth), path[depth], key, parent);
				members.put(key, member);
			}
			parent = member;
		}
		return parent;
	}

	public void addColumn(Member... positionMembers) {
		columns.add(new PositionImpl(columns.size(), Arrays.asList(positionMembers)));
	}

	public void addRow(Member... positionMembers) {
		rows.add(new PositionImpl(rows.size(), Arrays.asList(positionMembers)));
	}

	public void setValue(int column, int row, Object value) {
		values.put(Arrays.asList(column, row), value);
	}

	public CellSet getCellSet() {
		return cellSet;
	}

	/**
	 * Positions come in axis order, columns first. A cell without a value is a null cell; a position
	 * of another cell set gives null.
	 */
	private Cell cell(Position[] positions) {
		List<Integer> coordinates = new ArrayList<Integer>();
		List<List<Position>> axes = Arrays.asList(columns, rows);
		for (int i = 0; i < positions.length; i++) {
			if (!axes.get(i).contains(positions[i])) {
				return null;
			}
			coordinates.add(positions[i].getOrdinal());
		}
		// A result with only a column axis still gets a row coordinate of 0, so its cells have two
		// coordinates where olap4j gives one per axis; values for such a result are stored with
		// setValue(column, 0, value).
		if (coordinates.size() == 1) {
			coordinates.add(0);
		}
		return new CellImpl(coordinates, values.get(coordinates));
	}

	private static Hierarchy hierarchy(String name, List<String> levelNames) {
		final List<Level> levels = new ArrayList<Level>();
		Map<String, Function<Object[], Object>> answers = new HashMap<String, Function<Object[], Object>>();
		answers.put("getName", args -> name);
		answers.put("getUniqueName", args -> "[" + name + "]");
		answers.put("getLevels", args -> new ArrayNamedListImpl<Level>(levels) {
			public String getName(Object level) {
				return ((Level) level).getName();
			}
		});
		Hierarchy hierarchy = proxy(Hierarchy.class, answers, name);
		for (int depth = 0; depth < levelNames.size(); depth++) {
			levels.add(level(hierarchy, levelNames.get(depth), depth));
		}
		return hierarchy;
	}

	private static Level level(Hierarchy hierarchy, String name, int depth) {
		Map<String, Function<Object[], Object>> answers = new HashMap<String, Function<Object[], Object>>();
		answers.put("getName", args -> name);
		answers.put("getUniqueName", args -> hierarchy.getUniqueName() + ".[" + name + "]");
		answers.put("getCaption", args -> name);
		answers.put("getDepth", args -> depth);
		answers.put("getHierarchy", args -> hierarchy);
		return proxy(Level.class, answers, name);
	}

	private static Member member(Level level, String name, String key, Member parent) {
		final List<Member> ancestors = new ArrayList<Member>();
		if (parent != null) {
			ancestors.add(parent);
			ancestors.addAll(parent.getAncestorMembers());
		}
		Map<String, Function<Object[], Object>> answers = new HashMap<String, Function<Object[], Object>>();
		answers.put("getName", args -> name);
		answers.put("getCaption", args -> name);
		// Unique names here are slash-joined paths such as "Time/2023/Q1", not the bracketed form
		// "[Time].[2023].[Q1]" that olap4j servers give.
		answers.put("getUniqueName", args -> key);
		answers.put("getLevel", args -> level);
		answers.put("getHierarchy", args -> level.getHierarchy());
		answers.put("getDepth", args -> level.getDepth());
		answers.put("getParentMember", args -> parent);
		answers.put("getAncestorMembers", args -> ancestors);
		return proxy(Member.class, answers, key);
	}

	/**
	 * An object of the given interface answering the named methods; equal only to itself.
	 */
	private static <T> T proxy(Class<T> type, Map<String, Function<Object[], Object>> answers, String text) {
		InvocationHandler handler = (proxy, method, args) -> {
			switch (method.getName()) {
				case "equals":
					return proxy == args[0];
				case "hashCode":
					return System.identityHashCode(proxy);
				case "toString":
					return text;
				default:
					Function<Object[], Object> answer = answers.get(method.getName());
					if (answer == null) {
						throw new UnsupportedOperationException(type.getSimpleName() + "." + method.getName());
					}
					return answer.apply(args);
			}
		};
		return type.cast(Proxy.newProxyInstance(InMemoryCellSet.class.getClassLoader(), new Class<?>[] {type}, handler));
	}

	private static class PositionImpl implements Position {
		private final int ordinal;
		private final List<Member> members;

		PositionImpl(int ordinal, List<Member> members) {
			this.ordinal = ordinal;
			this.members = members;
		}

		public List<Member> getMembers() {
			return members;
		}

		public int getOrdinal() {
			return ordinal;
		}

		public String toString() {
			return members.toString();
		}
	}

	private class AxisImpl implements CellSetAxis, CellSetAxisMetaData {
		private final Axis axis;
		private final List<Position> positions;

		AxisImpl(Axis axis, List<Position> positions) {
			this.axis = axis;
			this.positions = positions;
		}

		public Axis getAxisOrdinal() {
			return axis;
		}

		public CellSet getCellSet() {
			return cellSet;
		}

		public CellSetAxisMetaData getAxisMetaData() {
			return this;
		}

		public List<Position> getPositions() {
			return positions;
		}

		public int getPositionCount() {
			return positions.size();
		}

		public ListIterator<Position> iterator() {
			return positions.listIterator();
		}

		public List<Hierarchy> getHierarchies() {
			throw new UnsupportedOperationException("CellSetAxisMetaData.getHierarchies");
		}

		public List<Property> getProperties() {
			throw new UnsupportedOperationException("CellSetAxisMetaData.getProperties");
		}
	}

	private class CellImpl implements Cell {
		private final List<Integer> coordinates;
		private final Object value;

		CellImpl(List<Integer> coordinates, Object value) {
			this.coordinates = coordinates;
			this.value = value;
		}

		public CellSet getCellSet() {
			return cellSet;
		}

		public int getOrdinal() {
			return coordinates.get(1) * Math.max(columns.size(), 1) + coordinates.get(0);
		}

		public List<Integer> getCoordinateList() {
			return coordinates;
		}

		public Object getPropertyValue(Property property) {
			throw new UnsupportedOperationException("Cell.getPropertyValue");
		}

		public boolean isEmpty() {
			return value == null;
		}

		public boolean isError() {
			return false;
		}

		public boolean isNull() {
			return value == null;
		}

		/**
		 * A null or non-numeric value fails here with a NullPointerException or
		 * ClassCastException, where olap4j's contract declares an OlapException.
		 */
		public double getDoubleValue() {
			return ((Number) value).doubleValue();
		}

		public String getErrorText() {
			return null;
		}

		public Object getValue() {
			return value;
		}

		/**
		 * This is the value's own toString with no server format string applied, so 1234.5 stays
		 * "1234.5"; a null cell gives an empty string.
		 */
		public String getFormattedValue() {
			return value == null ? "" : value.toString();
		}

		public ResultSet drillThrough() {
			throw new UnsupportedOperationException("Cell.drillThrough");
		}

		public void setValue(Object newValue, AllocationPolicy allocationPolicy, Object... allocationArgs) {
			throw new UnsupportedOperationException("Cell.setValue");
		}
	}
}
