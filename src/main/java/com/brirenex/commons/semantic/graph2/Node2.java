package com.brirenex.commons.semantic.graph2;

import java.util.ArrayList;
import java.util.List;

/*
 *  this is the main Node2 class, also handles presence in Djikstra shortest-path & MST calculations
 */
public class Node2 implements Comparable<Node2> {
   final String tableAliasId;
   List<Edge2> edges;
   int ordinal;  // used to impose node sequence order
   
   // these fields support Djikstra usage; they have default values that 
   // allow this basic Node2 to be used in other computations
   boolean djikstraExplored;  // is committed to shortest path computation?
                            // note this is initially false, but stays true once value set
   int djikstraTentativeValue;
   Edge2 djikstraTentativeEdge;   // cache the edge that has to be traversed to get to this node
   int djikstraExploredValue;
   Edge2 djikstraEdgeToThisNode;  // cache what edge has to be traversed to get to this node
   
   // this is used to keep track of its position in the Djisktra minHeapArray when utilized
   // it is maintained externally during the move
   int heapArrayPosition;
   
   public Node2( String id )
   {
      tableAliasId = id;
      // Starting at Integer.MAX_VALUE makes any real tentative value compare smaller.
      djikstraTentativeValue = Integer.MAX_VALUE;   // useful for first-pass Node2 creation algorithms
   }
   
   /**
    * Restores the defaults from construction, so a node can join another Djikstra run. A heap
    * position of 0 means not in the heap, because the heap starts at 1.
    */
   public void resetDjikstra() {
	   djikstraExplored = false;
	   djikstraTentativeValue = Integer.MAX_VALUE;
	   djikstraTentativeEdge = null;
	   djikstraExploredValue = Integer.MAX_VALUE;
	   djikstraEdgeToThisNode = null;
	   heapArrayPosition = 0;   
   }
   
   public String getTableAliasId() {
      return tableAliasId;
   }
   
   public int getOrdinal() {
      return ordinal;
   }

   public void setOrdinal(int ordinal) {
      this.ordinal = ordinal;
   }
   
   public List<Edge2> getEdges() { return edges; }
   
   public void addEdge( Edge2 e ) {
      // The edge list is created on first add, so getEdges returns null until then.
      if( edges == null )
         edges = new ArrayList<Edge2>();
      
      edges.add( e );
   }
   
   public void removeEdge( Edge2 e )
   {
      edges.remove( e );
   }
   
   public boolean containsEdgeTo(String toKey) {
      // Only the right-hand id is matched, so an edge that names this node on its right side does
      // not count.
      if (edges == null) edges = new ArrayList<Edge2>();
      if (edges.size() <= 0) return false;
      for( Edge2 e : edges )
      {
         if (e.getRightId().equals(toKey)) return true;
      }  
      return false;
   }

   // the tentative edge and value is mutable as Djikstra computation goes along; this will be
   // updated as the in-progress Djisktra computation continues to explore this Node2
   public Edge2 getDjikstraTentativeEdge() { return djikstraTentativeEdge; }
   public void setDjikstraTentativeEdge(Edge2 e) { djikstraTentativeEdge = e; }
   public int getDjikstraTentativeValue() { return djikstraTentativeValue; }
   public void setDjikstraTentativeValue(int value) { djikstraTentativeValue = value; }
   
	// once set, this is true; is marked once the Node2 has value added to the explored Djikstra map
   public boolean isDjikstraExplored() { return djikstraExplored; }
   
   // as soon as the node2 is "explored", set this. Actually mutates once, as computation is either finished
   // or abandoned
   public int getDjikstraExploredValue() { return djikstraExploredValue; }
   public void setDjikstraExploredValue(int value) { 
	   // Setting the explored value also marks the node explored. Only resetDjikstra clears that
	   // flag.
	   djikstraExplored = true; 
	   djikstraExploredValue = value;
   }
   // Djikstra computation mutates this, as explorers go to this node
   public Edge2 getDjikstraEdgeToThisNode() { return djikstraEdgeToThisNode; }
   public void setDjikstraEdgeToThisNode(Edge2 e) { djikstraEdgeToThisNode = e; }
   
   public int getHeapArrayPosition() { return heapArrayPosition; }
   /**
    * NodeMinArrayHeap.setNode calls this on every move, so the position stays current while the
    * node is in the heap.
    */
   public void setHeapArrayPosition(int position) { heapArrayPosition = position; }
   
   @Override
   /**
    * ACHTUNG:
    * this method is used by the Djisktra minimum heap as well as for sorting the Djikstra explored Node2
    * whichever of these it is being used for at the time has to be understood, but the same "value" is used
    */
   public int compareTo( Node2 other ) {
	   // Ordering uses only the tentative value. Two distinct nodes with equal values compare as
	   // 0, so this order does not match equals.
	   if (this.getDjikstraTentativeValue() < other.getDjikstraTentativeValue()) return -1;
	   if (this.getDjikstraTentativeValue() == other.getDjikstraTentativeValue()) return 0;
	   // else
	   return 1;
   }
}
