/*
 * Compares two hierarchical datasets level by level. setUpGroups builds one DataSetComparator for
 * each group level present in both datasets, each with its group column added, and may add one
 * more for the details. run compares the top-level iterators with the first comparator;
 * RecursiveSubIteratorVisitor then descends into sub-iterators and tracks the depth in
 * currentLevel to pick the matching comparator. toString reports a differing group count and each
 * level's non-empty differences.
 */
package com.brirenex.commons.datarator;

import com.brirenex.commons.dataset.DataSetIterator;
import com.brirenex.commons.dataset.GroupDefinition;
import com.brirenex.commons.dataset.HierarchicalDataSet;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * add functionality to DataSetComparator to compare two hierarchical datasets hierarchically
 */
public class HierarchicalDataSetComparator extends DataSetComparator {
    private HierarchicalDataSet ds1;
    private HierarchicalDataSet ds2;
    
    public class GroupDifference {
        private int ngroups1;
        private int ngroups2;
        
        public GroupDifference(int ngroups1, int ngroups2){
            this.ngroups1 = ngroups1; this.ngroups2 = ngroups2;
        }
        public boolean isDifferent(){
            // Group counts are reported only when they differ and the shallower dataset has fewer
            // levels than maxLevel; for example, counts 2 and 3 with maxLevel 2 are not reported.
            return (ngroups1 != ngroups2 && Math.min(ngroups1, ngroups2) < maxLevel);
        }
        public String toString(){
            return "The first dataset has " + ngroups1 + " groups and the second dataset has " + ngroups2 + " groups";
        }
        
    }

    public HierarchicalDataSetComparator(HierarchicalDataSet ds1, HierarchicalDataSet ds2, int maxLevel, int maxDiffs){
        // Field initializers run inside the delegated constructor, so the maxLevel and maxDiffs
        // set here are not overwritten by the Integer.MAX_VALUE default.
        this(ds1, ds2);
        this.maxDiffs = maxDiffs;
        this.maxLevel = maxLevel;
    }
    private int maxLevel = Integer.MAX_VALUE;
    private int currentLevel = 0;
    List<DataSetComparator> levelComparators = new ArrayList<DataSetComparator>();

    GroupDifference groupDiff;

    
    public HierarchicalDataSetComparator(HierarchicalDataSet ds1, HierarchicalDataSet ds2){
        this.ds1 = ds1; this.ds2 = ds2;
    }
    
    /**
     * Builds one column comparator per group level, plus one for the detail level,
     * before the comparison runs.
     */
    public void setUpGroups(){
        this.groupDiff = new GroupDifference(ds1.getGroupList().size(), ds2.getGroupList().size());
        // Only levels present in both datasets get a group comparator; the extra levels of the
        // deeper dataset are not compared.
        int nlevels = Math.min(ds1.getGroupList().size(), ds2.getGroupList().size());
        
        for (int i = 0; i < nlevels; i++){
            // Copies of the groups, given their group column, so that the group values are compared.
            GroupDefinition gd1 = (GroupDefinition) ds1.getGroup(i).clone();
            GroupDefinition gd2 = (GroupDefinition) ds2.getGroup(i).clone();
            gd1.addColumnInfo(gd1.getGroupColumn());
            gd2.addColumnInfo(gd2.getGroupColumn());
            this.levelComparators.add(new DataSetComparator(gd1, gd2).compareColumns());
        }
        // The detail comparator is appended only while the group comparators number fewer than
        // maxLevel, and it then sits one index past the last group level.
        if (this.levelComparators.size() < maxLevel){
            this.levelComparators.add(new DataSetComparator(this.ds1, this.ds2 ).compareColumns());
        }
    }
    
    public class RecursiveSubIteratorVisitor implements SubIteratorVisitor {

        @Override
        public void visit(DataSetIterator ds1, DataSetIterator ds2) {
            // The depth goes up before a comparator is chosen because sub-iterators belong to the
            // next level. Levels without a comparator are not compared, and the decrement restores
            // the depth for the next sibling pair.
            currentLevel ++;
            if (currentLevel < levelComparators.size()){
                // Passing this visitor on lets the chosen comparator recurse into deeper levels.
                levelComparators.get(currentLevel).compareIterators(ds1, ds2, this);
            } 
            currentLevel --;
        }
        
    }
    
    @Override
    public DataSetComparator run(){
        setUpGroups();
        // setUpGroups appends to levelComparators each time it runs. Level 0 is the first group
        // level or, when there are no groups, the detail comparator.
        levelComparators.get(0).compareIterators(ds1.getTopLevelIterator(), ds2.getTopLevelIterator(), new RecursiveSubIteratorVisitor());
        return this;
    }
    
    public List<DataSetComparator> getLevelComparators(){
        return this.levelComparators;
    }

    public String toString(){
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        if (groupDiff != null && groupDiff.isDifferent()){
            pw.println(groupDiff.toString());
        }
        for (int i = 0; i < levelComparators.size(); i++){
            String diff = levelComparators.get(i).toString();
            // Levels with no differences print nothing.
            if (diff.length() > 0) {
                pw.println("Level " + i);
                pw.println(diff);
            }
        }
        
        return sw.toString();
    }
}
