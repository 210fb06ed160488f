/*
 * Decides which meta entities a tree should hide, given a list of ids. An item is hidden when its
 * id is listed. A level is hidden only when every item in it and in all its nested sub-levels is
 * either listed or NOT_SUPPORTED, so a level with no items and no sub-levels is hidden. A null
 * list or a null entity hides nothing.
 */
package com.brirenex.commons.semantic.tree;

import com.brirenex.commons.dataset.expr.ObjectType;
import com.brirenex.commons.semantic.metaapi.MetaEntity;
import com.brirenex.commons.semantic.metaapi.MetaItem;
import com.brirenex.commons.semantic.metaapi.MetaLevel;

import java.util.List;

public class MetaEntityFilter implements NodeFilter<MetaEntity> {
    private List<String> usedMetaEntityIdList;

    public MetaEntityFilter(List<String> usedMetaEntityIdList) {
        this.usedMetaEntityIdList = usedMetaEntityIdList;
    }

    public boolean isFiltered(MetaEntity entity) {
        if (usedMetaEntityIdList == null || entity == null) {
            return false;
        }
        boolean filtered;
        if (entity instanceof MetaItem) {
            filtered = usedMetaEntityIdList.contains(entity.getId());
        } else {
            // Every entity that is not a MetaItem is treated as a level here.
            MetaLevel level = (MetaLevel) entity;
            filtered = isLevelItemsAndSubLevelsFiltered(level);
        }
        return filtered;
    }

    protected boolean isLevelItemsAndSubLevelsFiltered(MetaLevel level) {
        // have to check all level items (all should satisfy conditions to filter the level by entity list)
        if (level.getItems() != null) {
            for (Object o : level.getItems()) {
                MetaItem item = (MetaItem) o;
                // Example: with the list ["a"], a level holding item a and a NOT_SUPPORTED item b
                // is filtered; adding a supported item c keeps the level.
                if (!usedMetaEntityIdList.contains(item.getId()) && !ObjectType.NOT_SUPPORTED.equals(item.getType())) {
                    return false;
                }
            }
        }
        // check sub-levels (all should satisfy conditions to filter this level)
        if (level.getSubLevels() != null) {
            for (Object o : level.getSubLevels()) {
                MetaLevel subLevel = (MetaLevel) o;
                if (!isLevelItemsAndSubLevelsFiltered(subLevel)) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean isEntityPresentedInFilteredList(MetaEntity entity) {
        // Has no null guard, so a null id list throws NullPointerException.
        return usedMetaEntityIdList.contains(entity.getId());
    }
}
