/*
 * Caches row and column TreeNode trees in an Ehcache keyed by QueryKey. Each put stores new
 * TreeNodeImpl objects built from the given nodes rather than the caller's nodes. Each read
 * returns the stored node for the requested axis. setTreeNodeCache must be called before any get,
 * put or remove.
 */
package com.brirenex.commons.datarator;

import com.brirenex.commons.dimengine.TreeNode;
import com.brirenex.commons.dimengine.TreeNodeImpl;
import com.brirenex.commons.query.AxisName;

import java.util.ArrayList;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Each Ehcache entry holds a list: index 0 is the row tree, index 1 the column tree.
 */
public class TreeNodeCacheImpl implements TreeNodeCache
{
    /**
     * Null until setTreeNodeCache is called, and every other method dereferences it.
     */
    private Ehcache treeNodeCache;

    private static Logger log = LogManager.getLogger(TreeNodeCacheImpl.class);

    public void setTreeNodeCache(Ehcache treeNodeCache){
        this.treeNodeCache = treeNodeCache;
    }

    @Override
    public TreeNode getTreeNode(QueryKey query) {
        // Defaults to the row axis, so it reads index 0.
        return getTreeNode(query, AxisName.ROWS);
    }

    @Override
    public TreeNode getTreeNode(QueryKey query, AxisName axis) {
        // A missing entry or an empty list gives null. A row axis reads index 0, any other axis
        // reads index 1.
        Element e = treeNodeCache.get(query);
        // The unchecked cast assumes each entry holds a list of TreeNode, as the put methods
        // store.
        ArrayList<TreeNode> lst = (e!=null)? (ArrayList<TreeNode>)e.getObjectValue() : new ArrayList<TreeNode>();
        if(lst == null || lst.size() == 0)
            return null;
        else if(axis.isRow())
            return lst.get(0);
        else
            return (lst.size() > 1) ? lst.get(1) : null;
    }

    @Override
    public void putTreeNode(QueryKey query, TreeNode rowNode, TreeNode colNode) {
        if (log.isDebugEnabled())
            log.debug("TreeNodeCache Impl PUT TREE NODE 1 = [{}]", query.getQueryString());
        // The cached list holds these same objects, so filling them after the put still changes
        // what the list holds.
        TreeNodeImpl rowNodeCopy = new TreeNodeImpl();
        TreeNodeImpl colNodeCopy = new TreeNodeImpl();
        ArrayList<TreeNode> lst = new ArrayList<TreeNode>();
        lst.add(rowNodeCopy);lst.add(colNodeCopy);
        treeNodeCache.put(new Element((Object)query, lst));
                
        rowNodeCopy.copyNode(rowNode);
        colNodeCopy.copyNode(colNode);
    }

    @Override
    public void putTreeNode(QueryKey query, TreeNode node) {
        if (log.isDebugEnabled())
            log.debug("TreeNodeCache Impl PUT TREE NODE 2 = [{}]", query.getQueryString());

        // A one-element list means a later column-axis read of this key returns null until the
        // axis put fills index 1.
        TreeNodeImpl nodeCopy = new TreeNodeImpl();
        ArrayList<TreeNode> lst = new ArrayList<TreeNode>();
        lst.add(nodeCopy);
        treeNodeCache.put(new Element((Object)query, lst));
        nodeCopy.copyNode(node);
    }

    @Override
    public void putTreeNode(QueryKey query, TreeNode node, AxisName axis) {
        // The node goes into its axis's slot of the key's entry (row tree at 0, column tree at 1).
        Element e = treeNodeCache.get(query);
        ArrayList<TreeNode> lst = (e!=null)? (ArrayList<TreeNode>)e.getObjectValue() : new ArrayList<TreeNode>();
        while (lst.size() < 2) lst.add(null);
        // Replaces only this axis's slot and keeps the other tree. A row read after only a column
        // put gives null.
        lst.set(axis.isRow() ? 0 : 1, new TreeNodeImpl(node));
        treeNodeCache.put(new Element((Object)query, lst));
    }

    @Override
    public void removeTreeNode(QueryKey queryKey) {
        if (log.isDebugEnabled())
            log.debug("TreeNodeCache Impl remove TREE NODE = [{}]", queryKey.getQueryString());

        // Only the entry for this key is removed.
        treeNodeCache.remove(queryKey);
    }

    public Ehcache getCache(){
        return treeNodeCache;
    }

}
