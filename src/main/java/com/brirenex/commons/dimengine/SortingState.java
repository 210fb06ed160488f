package com.brirenex.commons.dimengine;

import com.brirenex.commons.query.AxisName;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds one tree-node comparator per axis, keyed by axis name.
 */
public class SortingState{
    private Map<AxisName, Comparator<TreeNode>> sortersMap = new HashMap<AxisName, Comparator<TreeNode>>(2);

    /**
     * Both axes start mapped to null, so getSorter returns null until addSorter sets a comparator.
     * A later addSorter on the same axis replaces it.
     */
    public SortingState(){
        sortersMap.put(AxisName.COLUMNS, null);
        sortersMap.put(AxisName.ROWS, null);
    }

    public Comparator<TreeNode> getSorter(AxisName name){
        return sortersMap.get(name);
    }

    public void addSorter(Comparator<TreeNode> sorter, AxisName axisName){
        sortersMap.put(axisName, sorter); 
    }
    
}
