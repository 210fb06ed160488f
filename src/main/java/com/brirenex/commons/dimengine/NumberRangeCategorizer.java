package com.brirenex.commons.dimengine;

import com.brirenex.commons.datarator.ColumnDataSetImpl;
import com.brirenex.commons.datarator.DataColumn;
import com.brirenex.commons.dataset.expr.TypeUtil;

import java.text.NumberFormat;

public class NumberRangeCategorizer extends BucketExpressionCategorizer {

    double minBucketSize = .01;
    double bucketSize;
    NumberFormat format;
    boolean isInt;

    public NumberRangeCategorizer() {
        super();
    }

    @Override
	public ColumnBasedDimensionImpl createDimension(ColumnDataSetImpl dataSet, String colName) {
        DataColumn col = dataSet.getColumn(colName);
        // A bucket size of zero means the size is chosen from the column's min-max range.
        if(bucketSize == 0) {
            Number min = (Number)col.min();
            Number max = (Number)col.max();
            double range = max.doubleValue() - min.doubleValue();
            bucketSize = minBucketSize;
            // Grows the size tenfold from minBucketSize until range / size is at most
            // getMaxMembers(), then takes a fifth or a half of it where that still fits. For
            // example, a range of 950 with a limit of 20 stops at 100, then halves it to 50, giving
            // about 19 buckets. A zero range keeps minBucketSize.
            while(range / bucketSize > getMaxMembers()) {
                bucketSize *= 10;
            }
            if(bucketSize > minBucketSize && range / (bucketSize / 5.0) <= getMaxMembers()) {
                bucketSize /= 5.0;
            } else if(bucketSize > minBucketSize && range / (bucketSize / 2.0) <= getMaxMembers()) {
                bucketSize /= 2.0;
            }
        }

        // set the NumberFormat on the label based on bucket types
        isInt = TypeUtil.isIntegerType(col.getType().getName());

        // Labels are whole numbers when the column is an integer type or the bucket size is whole.
        if(isInt || Math.floor(bucketSize) == bucketSize) {
            format = NumberFormat.getIntegerInstance();
        } else {
            format = NumberFormat.getNumberInstance();
        }

        // The members are bucketed only now that the bucket size is known.
        return super.createDimension(dataSet, colName);
    }

    @Override
	public Object getBucketValue(Object value) {
        Number num = (Number) value;
        // Uses floor so negative values round down. For example, with size 100, 250 goes to bucket
        // 2 (start 200, end 300), and with size 1, -0.5 goes to bucket -1.
        int bucket = (int) Math.floor(num.doubleValue() / bucketSize);
        return new Integer(bucket);
    }

    @Override
	public JRCategorizerAdapter getJRAdapter(String colName,
                                             String javaType,
                                             String jrGroupName) {
        return null;
    }

    public double getBucketSize() {
        return bucketSize;
    }

    public void setBucketSize(double bucketSize) {
        this.bucketSize = bucketSize;
    }

    public double getMinBucketSize() {
        return minBucketSize;
    }

    public void setMinBucketSize(double minBucketSize) {
        this.minBucketSize = minBucketSize;
    }

    @Override
	protected boolean areAdjacentValues(Object dm1end, Object dm2start) {
        // Ranges touch only when the end equals the next start exactly, compared as doubles.
        return dm1end.equals(dm2start);
    }

    @Override
	public Object getEnd(Object value) {
        return ((Number)getStart(value)).doubleValue() + bucketSize;
    }

    @Override
	public Object getStart(Object value) {
        return ((Number)getBucketValue(value)).doubleValue() * bucketSize;
    }


}
