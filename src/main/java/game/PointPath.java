package game;

import common.ObjectList;

import engine.EngineException;
import engine.ItemTable;
import engine.detail.ScriptValue;

import ext.Vector3;

/**
 * Graph representation for point-based object paths.
 */
public class PointPath
{
	/**
	 * Inner class representing a single node in the point path graph.
	 * 
	 * Each node contains spatial position and connections to neighboring nodes.
	 * The node handles A* pathfinding algorithm state and edge cost computation.
	 */
	private class Node
	{
		public Node parent;              // Parent node in the path tree
		public boolean inOpen;           // Whether node is in open set
		public int visitStamp;           // Search iteration when node was visited
		public float fScore;             // f = g + h (total estimated cost)
		public float gScore;             // g = actual cost from start
		public float hScore;             // h = heuristic cost to goal
		public int[] neighbors;          // Indices of connected nodes
		public float[] edgeCosts;        // Cached costs to each neighbor
		public Vector3 position;         // 3D world position
		public int id;                   // Node identifier

		/**
		 * Construct a new node at the specified position.
		 * 
		 * Initializes the node with position, ID, and neighbor connections.
		 * Allocates the edge cost cache array with size matching neighbor count.
		 * 
		 * @param position the 3D world position of this node
		 * @param id the unique identifier for this node
		 * @param neighbors array of indices of connected neighbor nodes
		 */
		public Node(Vector3 position, int id, int[] neighbors) {
			this.neighbors = neighbors;
			edgeCosts = new float[neighbors.length];
			this.position = position;
			this.id = id;
		}

		/**
		 * Calculate total edge cost including accumulated path cost.
		 * 
		 * Returns the sum of the node's cumulative cost (gScore)
		 * and the specific edge cost to the given neighbor.
		 * 
		 * @param index the index of the neighbor in the neighbors array
		 * @return total cost to reach this neighbor through this node
		 */
		public float getEdgeCost(int index) {
			// The result is the g-score a neighbor would get through this node, not the bare edge
			// length.
			return gScore + edgeCosts[index];
		}

		/**
		 * Compute and cache edge costs to all neighbors.
		 * 
		 * Calculates Euclidean distance between this node and each neighbor.
		 * Stores results in the edgeCosts array for efficient pathfinding.
		 * Should be called after all neighbor connections are established.
		 */
		public void computeEdgeCosts() {
			for (int i = 0; i < edgeCosts.length; i++) {
				// A neighbor index of 0 refers to the unused empty slot and fails here.
				edgeCosts[i] = position.distance(nodes[neighbors[i]].position);
			}
		}
	}
	private ObjectList points = new ObjectList();
	private ObjectList openSet = new ObjectList();
	private int searchId = 0;
	private PointPath.Node[] nodes;

	/**
	 * Construct a PointPath from a table resource.
	 * 
	 * Loads graph structure from the named item table.
	 * Creates nodes with positions, IDs, and neighbor connections.
	 * Pre-computes edge costs for efficient pathfinding.
	 * 
	 * @param tableName the name of the table resource to load
	 */
	public PointPath(String tableName) {
		int entryCount;
		int i;
		ItemTable table = ItemTable.open(tableName);
		// Slot 0 of the node array stays empty, so entry i of the table becomes nodes[i] and
		// neighbor lists index nodes directly; a table of 5 entries gives an array of 6.
		entryCount = table.size() + 1;
		nodes = new PointPath.Node[entryCount];
		ObjectList output = new ObjectList();
		try {
			for (i = 1; i < entryCount; i++) {
				table.loadAll(i, output, false);
				// Each entry's second field is "x,y,z,id" and the third is a comma list of
				// neighbor indices; fewer than four coordinate values fails with an index error.
				int[] coords = parseIntList(((ScriptValue) ((ScriptValue) output.get(0)).getArray().get(1)).getString());
				int[] connections = parseIntList(((ScriptValue) ((ScriptValue) output.get(0)).getArray().get(2)).getString());
				nodes[i] = new PointPath.Node(
						new Vector3(coords[0], coords[1], coords[2]),
						coords[3],
						connections);
			}
			// Edge costs read neighbor positions, so they can only be computed once every node
			// exists; doing this inside the first loop would hit still-null nodes.
			for (i = 1; i < entryCount; i++) {
				nodes[i].computeEdgeCosts();
			}
		} catch (Exception e) {
			// Any failure while parsing or linking, including a bad number or a neighbor index out
			// of range, is reported as one load error for the whole table.
			throw new EngineException(4, "Don't load PointPath " + tableName);
		}
	}

	/**
	 * Serialize found path to script values.
	 * 
	 * Writes node positions as alternating x,y,z coordinate triples.
	 * Resizes output array if necessary to fit all path data.
	 * 
	 * @param output script value array to populate with path data
	 * @return count of elements written to output array
	 */
	private int writeCoordinates(ScriptValue output) {
		ObjectList list = output.getArray();
		int size = points.size();
		int write = 0;
		// The points list runs goal to start, so walking it backwards writes the path start first.
		for (int i = size - 1; i >= 0; i--) {
			Vector3 point = ((PointPath.Node) points.get(i)).position;
			slotAt(list, write++).setNumber((int) point.x);
			slotAt(list, write++).setNumber((int) point.y);
			slotAt(list, write++).setNumber((int) point.z);
		}
		// Entries already past the written range are left as they were, so callers must use this
		// count rather than the array length.
		return size * 3;
	}

	/**
	 * A* pathfinding algorithm implementation.
	 * 
	 * Find shortest path between two nodes using A* with Euclidean heuristic.
	 * Uses a per-search visit stamp instead of resetting node state.
	 * 
	 * @param start the starting node
	 * @param end the destination node
	 * @param output script value array to receive path coordinates
	 * @return element count written to output, or 0 if start and end are the same node
	 */
	private int findPath(PointPath.Node start, PointPath.Node end, ScriptValue output) {
		// Nothing is written when start equals end, and the output array is left unchanged.
		if (start == end) {
			return 0;
		}
		openSet.clear();
		// Bumping the stamp marks every node from earlier searches as unvisited without touching
		// them; a node counts as visited only when its stamp equals searchId.
		searchId++;
		start.visitStamp = searchId;
		start.parent = null;
		start.inOpen = true;
		start.fScore = 0.0F;
		start.gScore = 0.0F;
		openSet.add(start);
		boolean found = false;
		PointPath.Node closest = null;
		while (openSet.size() > 0 && !found) {
			PointPath.Node current = popBest(openSet);
			current.inOpen = false;
			for (int i = 0; i < current.neighbors.length; i++) {
				closest = nodes[current.neighbors[i]];
				// The goal is accepted as soon as it appears as a neighbor, before it is ever
				// scored, so the first path reaching it is kept even if a cheaper one exists.
				if (closest == end) {
					closest.parent = current;
					found = true;
					break;
				}
				// Nodes already expanded in this search are closed and never reopened.
				if (closest.visitStamp == searchId && !closest.inOpen) {
					continue;
				}
				float gCost = current.getEdgeCost(i);
				if (closest.visitStamp != searchId) {
					closest.visitStamp = searchId;
					closest.parent = current;
					closest.inOpen = true;
					closest.hScore = closest.position.distance(end.position);
					closest.fScore = closest.hScore + gCost;
					closest.gScore = gCost;
					openSet.add(closest);
				} else if (closest.inOpen && closest.gScore > gCost) {
					closest.parent = current;
					closest.fScore = closest.hScore + gCost;
					closest.gScore = gCost;
				}
			}
			// without reaching the goal, the path ends at the expanded node
			if (!found) {
				// If the open set runs dry, the path ends at the last expanded node, a partial
				// path toward the goal.
				closest = current;
			}
		}
		buildPath(closest);
		return writeCoordinates(output);
	}

	/**
	 * Ensure output array has capacity for target index.
	 * 
	 * Grows the ScriptValue array by appending new entries until index is valid.
	 * Returns reference to the ScriptValue at the specified position.
	 * 
	 * @param output the ObjectList to resize if needed
	 * @param index the target index to ensure exists
	 * @return ScriptValue object at the given index
	 */
	private ScriptValue slotAt(ObjectList output, int index) {
		// The list only grows; existing entries are reused and overwritten in place.
		while (output.size() < index + 1) {
			output.add(new ScriptValue());
		}
		return (ScriptValue) output.get(index);
	}

	/**
	 * Remove and return node with lowest f-score from open set.
	 * 
	 * Scans the open set for the node with minimum fScore value.
	 * Removes the node by moving the last element into its position.
	 * 
	 * @param set the ObjectList containing candidate nodes
	 * @return the node with lowest f-score
	 */
	private PointPath.Node popBest(ObjectList set) {
		float bestScore = Float.MAX_VALUE;
		int result = -1;
		int count = set.size();
		for (int i = 0; i < count; i++) {
			PointPath.Node candidate = (PointPath.Node) set.get(i);
			// Strict comparison keeps the earliest of equal scores; a set with only infinite or
			// NaN scores leaves result at -1 and fails.
			if (candidate.fScore < bestScore) {
				bestScore = candidate.fScore;
				result = i;
			}
		}
		PointPath.Node selected = (PointPath.Node) set.get(result);
		// Moving the last element into the hole removes in constant time but changes order, which
		// is acceptable because selection always scans the whole set.
		if (result < count - 1) {
			set.set(result, set.last());
		}
		set.pop();
		return selected;
	}

	/**
	 * Reconstruct path by walking parent pointers.
	 * 
	 * Traces from destination node back to start using parent references.
	 * Populates the path structure with nodes in order from end to start.
	 * 
	 * @param endNode the destination node of the found path
	 */
	private void buildPath(PointPath.Node endNode) {
		PointPath.Node current = endNode;
		points.clear();
		points.add(endNode);
		// The start node's parent is cleared at search start, which ends this walk.
		while (current.parent != null) {
			current = current.parent;
			points.add(current);
		}
	}

	/**
	 * Parse comma-separated string to integer array.
	 *
	 * Splits the string by commas and converts each part to an integer.
	 * Returns the resulting array of integers.
	 *
	 * @param input the comma-separated string to parse
	 * @return array of integers parsed from the input
	 */
	private int[] parseIntList(String input) {
		// No trimming is done, so spaces around numbers make parseInt throw.
		String[] parts = input.split(",");
		int[] result = new int[parts.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = Integer.parseInt(parts[i]);
		}
		return result;
	}

	/**
	 * Find path between nodes by array indices.
	 * 
	 * Delegates to findPath using the node references at given indices.
	 * Provides convenient overload for script interface.
	 * 
	 * @param start starting node index
	 * @param end destination node index
	 * @param output script value array to receive path
	 * @return element count written to output
	 */
	public int findPathIndices(int start, int end, ScriptValue output) {
		return findPath(nodes[start], nodes[end], output);
	}

	/**
	 * Generate descriptive information about a specific node.
	 * 
	 * Creates a list containing the node's position coordinates and ID.
	 * 
	 * @param index the index of the node to describe
	 * @return ObjectList containing node position (x, y, z) and ID
	 */
	public ObjectList describeNode(int index) {
		Vector3 position = nodes[index].position;
		ObjectList output = new ObjectList();
		output.add(new ScriptValue((int) position.x));
		output.add(new ScriptValue((int) position.y));
		output.add(new ScriptValue((int) position.z));
		output.add(new ScriptValue(nodes[index].id));
		return output;
	}
}
