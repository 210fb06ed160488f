package com.brirenex.commons.dimengine.axistransform;

import com.brirenex.commons.dimengine.TreePath;
import com.brirenex.commons.query.QueryLevel;
import com.brirenex.commons.util.SrcUtils;
import com.brirenex.commons.xml.EasyXML;
import com.brirenex.jasperserver.api.metadata.common.domain.SourceDescriptor;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Specifies a filter that limits the number of aggregated members to
 * the top or bottom N values, ordered either ascending or descending.
 */
@EasyXML.MapByDefault
public class TopOrBottomN extends SortAxisByMeasure implements Serializable {

	/**
	 * Maximum number of ranked children kept under each node; All members and children with empty
	 * sets are not counted.
	 */
	private int limit;
	private boolean createOtherBucket;
	private boolean limitAllLevels;
	
	private String measureName;

	public TopOrBottomN() {
	}

	public TopOrBottomN(TreePath path, boolean ascending) {
		// Built with no levels.
		super(path, ascending, Collections.<QueryLevel>emptyList());
	}

	/**
	 * Copy constructor; every field including the measure name is carried over.
	 */
	public TopOrBottomN(TopOrBottomN transformer) {
		super(transformer.getPath(), transformer.isAscending(), transformer.getLevels());
		this.limit = transformer.getLimit();
		this.createOtherBucket = transformer.isCreateOtherBucket();
		this.limitAllLevels = transformer.isLimitAllLevels();
		this.measureName = transformer.getMeasureName();
	}

	public TopOrBottomN(
			TreePath path,
			boolean ascending,
			final int limit,
			final boolean otherBucket,
			final boolean limitAllLevels,
            List<? extends QueryLevel> levels) {
		// The measure name stays null here until setMeasureName, so getFieldNamesUsed returns an
		// empty set.
		super(path, ascending, levels);
		this.limit = limit;
		this.createOtherBucket = otherBucket;
		this.limitAllLevels = limitAllLevels;
	}

	/**
	 * @return the number of members to which the result set will be limited.
	 */
	public int getLimit() {
		return limit;
	}

	/**
	 * Sets the maximum number of members to include in the result set.
	 * @param limit the maximum number of members to which the result will be limited.
	 */
    public void setLimit(int limit) {
        this.limit = limit;
    }

    /**
     * Returns a boolean indicating whether the values that do not make the cutoff
     * set will be returned as an "other" set.
     *
     * @return <pre>true</pre> to indicate that an "other" set will be created to hold
     * members that don't fit the cutoff values for this filter.  <pre>false</pre> to indicate
     * that members that don't fit the cutoff will be discarded.
     */
    public boolean isCreateOtherBucket() {
        return createOtherBucket;
    }

    /**
     * Sets a boolean indicating whether the values that do not make the cutoff
     * set will be returned as an "other" set.
     *
     * @param createOtherBucket <pre>true</pre> to indicate that an "other" set will be created to hold
     * members that don't fit the cutoff values for this filter.  <pre>false</pre> to indicate
     * that members that don't fit the cutoff will be discarded.
     */
    public void setCreateOtherBucket(boolean createOtherBucket) {
        this.createOtherBucket = createOtherBucket;
    }

    public boolean isLimitAllLevels() {
        return limitAllLevels;
    }

    public void setLimitAllLevels(boolean filterAllLevels) {
        this.limitAllLevels = filterAllLevels;
    }

    @Override
    public List<? extends QueryLevel> getTransformedLevels() {
        if (this.getAxis() == null) return Collections.emptyList();
        List<? extends QueryLevel> levels = this.getAxis().getVisibleLevels();
        // For visible levels [A, B, C], false gives [C] and true gives all three; Math.max keeps
        // an empty list from producing a negative start.
        return (!limitAllLevels)
                ? levels.subList(Math.max(0, levels.size() - 1), levels.size()) //Last level
                : levels;  //All levels
    }

    public String getMeasureName() {
        return measureName;
    }

    public void setMeasureName(String measureName) {
        this.measureName = measureName;
    }

    /**
     * Reports only the measure name, not the level names the superclass uses.
     */
    @Override public Set<String> getFieldNamesUsed() {
        if (measureName != null) {
            return Collections.singleton(measureName);
        } else {
            return Collections.emptySet();
        }
    }

    @Override public void checkSources() {
        // Checks sources against the measure name instead of clearing them as the superclass does.
        sources = SrcUtils.checkFirstOrCreate(measureName, null, SourceDescriptor.Kind.ANY, sources);
    }

	@Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("TopOrBottomN{");
        sb.append("path=").append(getPath());
        sb.append(", levels=").append(getLevels());
        sb.append(", isAscending=").append(isAscending());
        sb.append(", limit=").append(limit);
        sb.append(", createOtherBucket=").append(createOtherBucket);
        sb.append(", limitAllLevels=").append(limitAllLevels);
        sb.append(", measureName='").append(measureName).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
