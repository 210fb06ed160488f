package com.brirenex.commons.dimengine;

import com.brirenex.commons.datarator.TreeNodeIteratorFactory;

import java.io.Serializable;
import java.util.Iterator;

/******************************************************************************
 * Paginates rows of data by limit and offset.
 *
 */
public class PaginatedTreeNodeIteratorFactory implements TreeNodeIteratorFactory,
	Serializable {

	/** The offset. */
	private int offset = -1;
	
	/** The limit. */
	private int limit = Integer.MAX_VALUE;
	
	/**
	 * Constructor.
	 *
	 * @param offset the offset
	 * @param limit the limit
	 */
	public PaginatedTreeNodeIteratorFactory(int offset, int limit) {
		// Offset and limit are row indexes, compared against the lower and upper indexes of each
		// node's NodeRange.
		this.setOffset(offset);
		this.setLimit(limit);
	}

	/**
	 * Sets the offset.
	 *
	 * @param offset the new offset
	 */
	public void setOffset(int offset) {
		this.offset = offset;
	}

	/**
	 * Sets the limit.
	 *
	 * @param limit the new limit
	 */
	public void setLimit(int limit) {
		this.limit = limit;
	}

	/* (non-Javadoc)
	 * @see com.brirenex.commons.datarator.TreeNodeIteratorFactory#createNodeIterator(com.brirenex.commons.dimengine.TreeNode, int, boolean)
	 */
	@Override
	public Iterator<TreeNode> createNodeIterator(final TreeNode node, final int level,
		final boolean includeHigherLeaves) {
		
		// A new iterator is made per call, but it reads offset and limit from this factory on
		// every hasNext(), so setter calls after creation change iterators already handed out.
		return new LimitedTreeNodeIterator(node, level, includeHigherLeaves);
	}
	
	/**
	 * Limited tree node iterator.
	 *
	 */
	private class LimitedTreeNodeIterator extends TreeNodeImpl.TreeNodeIterator {

		/**
		 * Constructor.
		 *
		 * @param node the node
		 * @param level the level
		 * @param includeHigherLeaves the include higher leaves
		 */
		public LimitedTreeNodeIterator(TreeNode node, int level, boolean includeHigherLeaves) {
			super(node, level, includeHigherLeaves);
		}

		/* (non-Javadoc)
		 * @see com.brirenex.commons.dimengine.TreeNodeImpl.TreeNodeIterator#hasNext()
		 */
		@Override
		public boolean hasNext() {
			
			// Stop once the parent's or the next node's lower index reaches the limit
			offset();
			// offset() runs first so the out-of-range nodes are consumed before the limit test.
			// Once the parent's range starts at or past the limit, the level reports no more
			// nodes, whatever children remain.
			NodeRange parentNodeRange = parent.getNodeAttributes().getNodeRange();
			int lowerIndex = parentNodeRange.getLowerIndex();
			return (lowerIndex < PaginatedTreeNodeIteratorFactory.this.limit && super.hasNext() &&
				next.getNodeAttributes().getNodeRange().getLowerIndex() < PaginatedTreeNodeIteratorFactory.this.limit);
		}
				
		/**
		 * Skips the nodes whose range ends before the offset.
		 */
		private void offset() {
			
			// The strict less-than keeps a node whose upper index equals the offset. With offset
			// 10, a node spanning 5..9 is skipped and one spanning 8..10 is kept.
			while (super.hasNext() && next.getNodeAttributes().getNodeRange().getUpperIndex() < PaginatedTreeNodeIteratorFactory.this.offset) {
				super.next();
			}
		}
	}
}
