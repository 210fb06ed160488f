/*
 * Assigns each details dataset a contiguous paging range from a shared running counter, advancing
 * the counter by its row count only when details are included. Visit order therefore decides the
 * ranges, and subclasses use the static rule to decide whether group levels also take positions.
 */
package com.brirenex.commons.datarator;

import com.brirenex.commons.dataset.LevelDefinition;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class BaseDFTMultiLevelDatasetIndexingVisitor implements MultiLevelDatasetVisitor {
    
    /**
     * Running position shared by all visits; package-visible so subclasses can advance it for
     * counted groups.
     */
    AtomicInteger counter = new AtomicInteger(0);
    private boolean includeDetails;
    
    
    
    BaseDFTMultiLevelDatasetIndexingVisitor(boolean includeDetails) {
        this.includeDetails = includeDetails;
    }
    
    /**
     * Example: counter 10 and 5 rows give range 10 to 15 and counter 15; without details the range
     * is 10 to 10 and the counter stays.
     */
    @Override
    public void visitDetails(RangeDataSet dataset) {
        int start = counter.get();
        int end = start;
        if (includeDetails ) {
            end = counter.addAndGet(dataset.getRowCount());
        }
        dataset.setPagingRange(new PagingRange(start, end));
    }
    
    boolean isGroupMembersCounted(GroupDataSet dataSet) {
        return isGroupMembersOnLevelCounted(dataSet.getLevelDefinition(), includeDetails);
    }

    /**
     * A level counts when it carries aggregated columns, or when it is the last non-all level and
     * details are excluded, making it the lowest visible rows.
     */
    public static boolean isGroupMembersOnLevelCounted(LevelDefinition levelDefinition, boolean includeDetails) {
        boolean includeAggregation = (levelDefinition.getColumnInfoList().size() > 0);
        boolean lastGroupLevelAndNoDetails = !includeDetails && levelDefinition.getNextLevel() == null && !levelDefinition.isAllLevel();
        return includeAggregation || lastGroupLevelAndNoDetails;
    }
    
    
}
