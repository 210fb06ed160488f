package com.brirenex.commons.semantic.tree;

import com.brirenex.commons.semantic.ItemGroup;
import com.brirenex.commons.semantic.PresentationObject;

import java.util.List;

/**
 * Hides the presentation items whose ids are in the list, and groups all of whose children are
 * hidden. A null list hides nothing.
 */
public class ItemFilter implements NodeFilter<PresentationObject> {
    private List<String> usedItemIds;

    public ItemFilter(List<String> usedItemIds) {
        this.usedItemIds = usedItemIds;
    }

    public boolean isFiltered(PresentationObject po) {
        if (usedItemIds == null || po == null) {
            return false;
        }
        if (po instanceof ItemGroup) {
            List children = ((ItemGroup) po).getChildren();
            if (children == null || children.isEmpty()) {
                return false;
            }
            for (Object child : children) {
                if (!isFiltered((PresentationObject) child)) {
                    return false;
                }
            }
            return true;
        }
        return usedItemIds.contains(po.getId());
    }
}
