/*
 * Pre-order indexing: a member is counted on entry, before its children, and its paging range
 * spans it and them.
 */
package com.brirenex.commons.datarator;

public class PreOrderDFTDatasetIndexingVisitor extends BaseDFTMultiLevelDatasetIndexingVisitor {
    PreOrderDFTDatasetIndexingVisitor(boolean includeDetails) {
        super(includeDetails);
    }

    @Override
    public void startGroupMember(GroupDataSet dataset) {
        int currentPosition = counter.get();
        if (isGroupMembersCounted(dataset)) {
            counter.getAndIncrement();
        }
        dataset.getPagingRanges().add(new PagingRange(currentPosition, -1));
    }

    @Override
    public void finishGroupMember(GroupDataSet dataset) {
        // Fills the -1 end of the range added at start; e.g. start 5, member takes 5, children
        // reach 8: [5, 8].
        dataset.getPagingRanges().getLast().setEnd(counter.get());
    }
}
