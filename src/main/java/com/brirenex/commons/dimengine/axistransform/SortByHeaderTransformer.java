package com.brirenex.commons.dimengine.axistransform;

import com.brirenex.commons.dimengine.TreeNode;
import com.brirenex.commons.query.QueryLevel;

import java.io.Serializable;
import java.util.Comparator;
import java.util.List;

/**
 * {@link AxisTransformer} that performs sorting operations by an Axis Level
 */
public class SortByHeaderTransformer extends SimpleTransformer<SortAxisByHeader> implements Serializable {
    /**
     * Lazily computed 1-based visible index of the sorted level; null means not yet computed, -1
     * means not found.
     */
    Integer levelIndex;

    @Override
    public boolean willTransform(TreeNode node) {
        if (!node.hasChildren()) {
            return false;
        } else {
            int childLevel = getNextVisibleChildLevel(node);
            return childLevel == getLevelToTransform();
        }
    }

    //Get actual level of the next possible child node.
    //This may be a level with a visibility property but the actual level considers
    //always the full set of levels for the axis
    private int getNextVisibleChildLevel(TreeNode node) {
        // Descends through first children past hidden levels to reach the next visible level below
        // the node.
        TreeNode children = node.getChildren().get(0);
        while (!children.isLevelVisible()) {
            children = children.getChildren().get(0);
        }
        return children.getLevel();
    }

    private int getLevelToTransform() {
        if (levelIndex == null) {
            List<? extends QueryLevel> levels = getAxis().getVisibleLevels();
            for (int i = 0; i < levels.size(); i++) {
                if (getTransformation().getLevelName().equals(levels.get(i).getName())) {
                    // One-based: a match on the first visible level gives 1.
                    levelIndex = i + 1;
                    break;
                }
            }
            if (levelIndex == null) {
                levelIndex = -1;
            }
        }
        return levelIndex;
    }

    @Override
    public boolean doTransform(TreeNode node) {
        Comparator<TreeNode> sorter = getDimensionDataSet().getNodeSorter(getTransformation());

        // set the rules so that all future deployment of nodes is sorted.
        node.setSorter(sorter);
        // Only the sorter is set, for nodes added later; nothing needs recalculating.
        return false;
    }

    public void setLevelIndex(Integer levelIndex) {
        this.levelIndex = levelIndex;
    }
}
