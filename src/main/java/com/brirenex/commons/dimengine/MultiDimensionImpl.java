/*
 * Builds a dimension whose members are combinations of several dimensions. A tree is built from
 * the dimension list, and each lowest-level node becomes one combined member holding its path of
 * members.
 */
package com.brirenex.commons.dimengine;

import com.brirenex.commons.datarator.ColumnDataSetImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class MultiDimensionImpl extends AbstractColumnDimensionImpl {

    private List<Dimension> dims = new ArrayList<Dimension>();
    TreeNode root;

    public MultiDimensionImpl(ColumnDataSetImpl dataSet, List<Dimension> dims, DimensionDataSetImpl dds, int maxMembers) {
        super(dataSet);
        this.dims = dims;
        // The root node stands for no member itself; only nodes below it supply members.
        this.root = dds.createTreeNodeBuilder().createRootNode(dims,null,null);
        List<DimensionMember> multimembers = new ArrayList<DimensionMember>();
        Iterator<TreeNode> i = root.iterateLowestLevel();
        // Stops once maxMembers combinations exist, so zero or a negative limit yields no members.
        while(multimembers.size() < maxMembers && i.hasNext()) {
            List<DimensionMember> members = new ArrayList<DimensionMember>();
            TreeNode node = i.next();
            // Walks leaf to root, collecting members leaf-first; the reverse puts them in
            // root-to-leaf order.
            while(!node.isRoot()) {
                members.add(node.getMember());
                node = node.getParent();
            }
            Collections.reverse(members);
            MultiDimensionMemberImpl member = new MultiDimensionMemberImpl(members);
            multimembers.add(member);
            addMember(member);
        }
    }

}
