/*
 * Creates iterators that show one page of a dataset, the rows from offset up to offset plus
 * pageSize. Group iterators skip child groups whose paging range ends at or before offset and stop
 * at one that starts at or past the page end. Their sub-iterators come from this factory, so
 * nested levels share the same page window. Detail iterators count rows and skip until the count
 * reaches offset. Aggregate columns of a group whose subtotal row falls outside the page return
 * NoData.
 */
package com.brirenex.commons.datarator;

import com.brirenex.commons.dataset.DataSetException;
import com.brirenex.commons.dataset.DataSetIterator;
import com.brirenex.commons.dataset.RandomAccessDataSet;

import java.io.Serializable;

import org.apache.commons.lang3.Range;

public class PagedDatasetIteratorFactory implements DatasetIteratorFactory,Serializable {

    private int offset;
    private int pageSize;
    private boolean subTotalsBeforeDetails;
    /**
     * offset is the first row of the page, in the same numbering as the paging ranges, and
     * pageSize is its row count.
     */
    PagedDatasetIteratorFactory(int offset, int pageSize, boolean  subTotalsBeforeDetails) {
        this.offset = offset;
        this.pageSize = pageSize;
        this.subTotalsBeforeDetails = subTotalsBeforeDetails;
    }

    @Override
    public DataSetIterator createIterator(GroupDataSet groupDataset) {
        return new PagedGroupDatasetIterator(groupDataset);
    }

    @Override
    public DataSetIterator createIterator(RandomAccessDataSet randomAccessDataSet) {
        return new PagedRandomAccessDataSetIterator(randomAccessDataSet);
    }

    private class PagedGroupDatasetIterator extends GroupDataSetIterator{

        private PagingRange currentPageRange;

        private PagedGroupDatasetIterator(GroupDataSet groupDataset) {
            super(groupDataset);
        }

        @Override
        public DataSetIterator getSubIterator() {
            RandomAccessDataSet ds = getDataSet().getChildDataSet(index);
            if(ds instanceof GroupDataSet){
                return PagedDatasetIteratorFactory.this.createIterator((GroupDataSet) ds);
            }
            else if(ds instanceof RangeDataSet){
                // A range child starts its row counter at the range's paging start, so its detail
                // rows are measured against the same offset as the group ranges.
                return new PagedRandomAccessDataSetIterator(ds,(((RangeDataSet) ds).getPagingRange().getStart()));
            }
            else
                throw new IllegalStateException(ds.getClass() +" is not supported in MultiLevel Dataset");
        }

        @Override
        public boolean next() {
            boolean hasNext = internalNext();
            // Skips groups that lie wholly before the page, where end is exclusive. With offset 20
            // and pageSize 10, range 15 to 20 is skipped, range 18 to 25 is returned, and range 30
            // to 40 fails the start test below.
            while(hasNext && currentPageRange.getEnd() <= offset){
                hasNext = internalNext();
            }
            return hasNext && currentPageRange.getStart() < offset+pageSize;
        }

        private boolean internalNext(){
            boolean hasNext = super.next();
            if(hasNext){
                // currentPageRange is set only after a successful advance, so next() must be
                // called before getObject or the boundary check reads it.
                currentPageRange = getDataSet().getPagingRanges().get(index);
            }
            return hasNext;
        }

        @Override
        public Object getObject(String name) throws DataSetException {
            ColumnInfo columnInfo = getDataSet().getColumnInfo(name);

            if(isObjectSatisfiesPaginationBoundary(columnInfo)){
                return super.getObject(name);
            }
            return new NoData();
        }

        @Override
        public Object getObject(int colIndex) throws DataSetException {
            ColumnInfo columnInfo = super.getColumnInfo(colIndex);

            if(isObjectSatisfiesPaginationBoundary(columnInfo)){
                return super.getObject(colIndex);
            }
            return new NoData();
        }

        private boolean isObjectSatisfiesPaginationBoundary(ColumnInfo columnInfo) {
            boolean isAggregationColumn = columnInfo instanceof AggregateColumnInfo;
            // Inclusive bounds, so offset 20 and pageSize 10 cover rows 20 to 29.
            Range<Integer> paginationBoundary  = Range.between(offset, offset+pageSize-1);
            int aggregationIndex = currentPageRange.getStart();
            // The aggregate belongs to the page that holds its subtotal row. That row is the
            // group's first row when subtotals come before details, and otherwise its last row
            // (end minus 1). For range 18 to 25 with offset 20, row 18 is outside the page and row
            // 24 is inside it.
            if(!subTotalsBeforeDetails){
                aggregationIndex = currentPageRange.getEnd() - 1;
            }
            // Non-aggregate columns always pass.
            return  !(isAggregationColumn) || paginationBoundary.contains(aggregationIndex);
        }

    }

    private class PagedRandomAccessDataSetIterator extends  RandomAccessDataSetIterator{
        private int currentIdx;

        private PagedRandomAccessDataSetIterator(RandomAccessDataSet rangeDataset, int offset) {
            super(rangeDataset);
            // offset here is the parameter, which shadows the factory field. The counter starts
            // one before it, so the first successful advance sets it to the range start.
            this.currentIdx=offset-1;
        }

        private PagedRandomAccessDataSetIterator(RandomAccessDataSet rangeDataset) {
            super(rangeDataset);
            this.currentIdx=index;
        }

        @Override
        public boolean next() {
            boolean hasNext = internalNext();
            // Consumes rows before offset: starting at 18 with offset 20, rows 18 and 19 are
            // passed over and row 20 is the first one returned.
            while(hasNext && currentIdx < offset){
                hasNext = internalNext();
            }
            // Stops once the counter reaches offset plus pageSize.
            return hasNext && currentIdx < offset+pageSize;
        }

        private boolean internalNext(){
            boolean hasNext = super.next();
            if(hasNext){
                // Only successful advances are counted, so currentIdx follows the row the
                // underlying iterator is on.
                currentIdx++;
            }
            return hasNext;
        }

    }
}
