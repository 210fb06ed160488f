/*
 * Post-order indexing: a member's paging range opens on entry, but the member is counted only
 * after its children.
 */
package com.brirenex.commons.datarator;

public class PostOrderDFTDatasetIndexingVisitor extends BaseDFTMultiLevelDatasetIndexingVisitor {
    PostOrderDFTDatasetIndexingVisitor(boolean includeDetails) {
        super(includeDetails);
    }

    @Override
    public void startGroupMember(GroupDataSet dataset) {
        int currentPosition = counter.get();
        dataset.getPagingRanges().add(new PagingRange(currentPosition, -1));
    }

    @Override
    public void finishGroupMember(GroupDataSet dataset) {
        if (isGroupMembersCounted(dataset)) {
            counter.getAndIncrement();
        }
        // Fills the -1 end left by startGroupMember; e.g. start 5, children reach 8, counted
        // member gives [5, 9].
        dataset.getPagingRanges().getLast().setEnd(counter.get());
    }
}
