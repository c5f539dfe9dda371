package extend;

import adapter.AdaEGL20;

import android.opengl.GLES20;

import engine.GestureQueue;
import engine.MemoryManager;
import engine.Module;
import engine.detail.Mesh;
import engine.detail.ScriptValue;

import common.ObjectList;

import ext.Matrix;
import ext.Ray;
import ext.Vector2;
import ext.Vector3;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * 2-D navigation mesh functionality.  Uses A* and funnel algorithm.
 */
public class NavMesh {
	
	/**
	 * One triangle in this navmesh
	 */
	private static class Triangle {

		/**
		 * Which node contains the entry edge
		 */
		public static final int[] VERTEX_INDEX = { 
			0, // 0, 0 + 1
			0, // 1, 1 + 1
			2, // 2, 0
			1  // 3, 1
		};
		
		/**
		 * Shared scratch vectors make containsPoint non-reentrant across threads.
		 */
		private static Vector2[] tempVertices = new Vector2[3];
		
		static {
			for (int i = 0; i < tempVertices.length; i++) {
				tempVertices[i] = new Vector2();
			}
		}
		
		public Vector2[] vertices = new Vector2[3];
		public float[] vertexCosts = new float[3]; // cost of going through vertex on way to other nodes
		public short[] neighbors = new short[3];
		public byte[] edgeFlags = new byte[3];
		
		public Vector2 centroid;
		
		// A*
		public boolean inOpenSet;
		public int searchStamp;
		public float heuristic;
		public float gCost;
		public float totalCost;
		public byte entryEdge;
		public Triangle parent;
		
		public Triangle(DataInputStream stream) throws IOException {
			for (int i = 0; i < 3; i++) {
				vertices[i] = new Vector2(stream.readFloat(), stream.readFloat());
				vertexCosts[i] = stream.readFloat();
				neighbors[i] = stream.readShort();
				edgeFlags[i] = stream.readByte();
			}
			centroid = new Vector2(stream.readFloat(), stream.readFloat());
		}
		
		public float edgeCost(int index) {
			// With no entry edge (the start triangle) the node index is the vertex after the exit
			// edge; otherwise it is the entry edge, and VERTEX_INDEX[entry + exit] picks the
			// vertex cost for that crossing.
			int nodeIndex = entryEdge < 0 ? (index + 1) % 3 : entryEdge;
			return gCost + vertexCosts[VERTEX_INDEX[nodeIndex + index]];
		}
		
		public boolean containsPoint(float x, float y) {
			boolean result = false;
			
			Vector2 v0 = tempVertices[0].set(vertices[2]).sub(vertices[0]);
			Vector2 v1 = tempVertices[1].set(vertices[1]).sub(vertices[0]);
			Vector2 v2 = tempVertices[2].set(x, y).sub(vertices[0]);
			
			float dot00 = v0.dot( v0 );
			float dot01 = v0.dot( v1 );
			float dot02 = v0.dot( v2 );
			float dot11 = v1.dot( v1 );
			float dot12 = v1.dot( v2 );
			 
			// A degenerate triangle makes the denominator zero, giving an infinite or NaN factor,
			// and the comparisons below then reject the point.
			float invDenom = 1.0f / ( dot00 * dot11 - dot01 * dot01 );
			float u = (dot11 * dot02 - dot01 * dot12) * invDenom;
			// Barycentric test: the point is inside when u and v are each in [0, 1] and u + v <=
			// 1, so points on an edge count as inside.
			if ( !( u < 0.0f || u > 1.0f ) ) {
				float v = ( dot00 * dot12 - dot01 * dot02 ) * invDenom;
				if ( !( v < 0.0f || v > 1.0f ) ) {
					result = ( u + v <= 1.0f ); 
				}
			}
			
			return result;
		}
		
		public boolean raycastEdges(float px, float py, Vector2 intersection) {
			
			float x = centroid.x;
			float y = centroid.y;
			
			for (int i = 0; i < 3; i++) {
				// Only edges whose flag is non-negative are tested against the segment from the
				// centroid to (px, py).
				if (edgeFlags[i] >= 0) {
					Vector2 e0 = vertices[i];
					Vector2 e1 = vertices[(i + 1) % 3];
					
					// Segment-segment intersection: ua is the parameter along the
					// centroid-to-point segment and ub the parameter along the edge; both must be
					// in [0, 1].
					float numerator = ((px - x) * (e0.y - e1.y) - (e0.x - e1.x) * (py - y));
					if (numerator != 0) {
						numerator = 1 / numerator;
						
						float ua = (e0.x - x) * (e0.y - e1.y) - (e0.x - e1.x) * (e0.y - y);
						ua *= numerator;
						
						if (!(ua < 0 || ua > 1)) {
							
							float ub = (px - x) * (e0.y - y) - (e0.x - x) * (py - y);
							ub *= numerator;
							
							if (!(ub < 0 || ub > 1)) {
								intersection.x = x + ua * (px - x);
								// y is taken along the edge while x is taken along the ray; both
								// describe the same point when the hit is exact.
								intersection.y = e0.y + ub * (e1.y - e0.y);
								return true;
							}
						}
					}
				}
			}
			
			
			return false;
		}
	}
	
	/**
	 * Pairs of (dx, dy) multiplied by sz: first the exact point, then left, right, down and up.
	 */
	private static final int[] NEIGHBOR_OFFSETS = { 
		0, 0,
		-1, 0,
		 1, 0,
		 0, -1,
		 0, 1,
	};

	private static NavMesh current;
	private static String currentName;
	
	private static Vector3 tempNormal = new Vector3();
	private static Vector3 tempPoint = new Vector3();
	
	// temp vecotor pool
	private static Vector2[] vectorPool = new Vector2[256];
	/**
	 * Reset to zero at the start of each query; every temp vector is valid only until the next
	 * reset, and more than 256 requests in one query run past the pool.
	 */
	private static int poolIndex;
	
	// output point buffer
	private static ObjectList pointBuffer;

	// Pick rays
	private static Ray pickRay;
	private static Matrix projection;
	private static Matrix modelView;
	private static int[] viewport;
	
	static {
		for (int i = 0; i < vectorPool.length; i++) {
			vectorPool[i] = new Vector2();
		}
		poolIndex = 0;
		
		pointBuffer = new ObjectList();
		
		pickRay = new Ray();
		projection = new Matrix();
		modelView = new Matrix();
		viewport = new int[4];
	}
	
	/**
	 * Triangles along the last traced path
	 */
	private ObjectList pathTriangles = new ObjectList();
	private ObjectList frontier = new ObjectList();
	
	private int searchId = 0;
	private Triangle[] triangles;
	private int memorySize;
	private short[] quadNodes;
	private short[] cellTriangles;
	
	private float rootX, rootY, rootWidth, rootHeight;
	
	public NavMesh(DataInputStream stream) throws IOException {
		
		short numTriangles = stream.readShort();
		triangles = new Triangle[numTriangles];
		
		for (int i = 0; i < numTriangles; i++) {
			triangles[i] = new Triangle(stream);
		}
		
		// An estimate of 80 bytes per triangle, used only for memory accounting.
		memorySize += numTriangles * 80;
		
		short numQuads = stream.readShort();
		quadNodes = new short[numQuads];
		
		for (int i = 0; i < numQuads; i++) {
			quadNodes[i] = stream.readShort();
		}
		
		memorySize += numQuads * 2;
		
		short numCells = stream.readShort();
		cellTriangles = new short[numCells];
		
		for (int i = 0; i < numCells; i++) {
			cellTriangles[i] = stream.readShort();
		}
		
		memorySize += numCells * 2;
		
		// root quad
		rootX = stream.readFloat();
		rootY = stream.readFloat();
		rootWidth = stream.readFloat();
		rootHeight = stream.readFloat();
	}
	
	private float cross(Vector2 apex, Vector2 a, Vector2 b) {
		return (apex.x - b.x) * (a.y - b.y) - (apex.y - b.y) * (a.x - b.x);
	}
	
	/**
	 * Each quad node has four child slots indexed by quadrant (bit 0 set when x >= cx, bit 1 set
	 * when y >= cy). A negative entry e is a leaf at cellTriangles index -e - 1, a positive entry
	 * is the child node index, and zero means empty, giving -1.
	 */
	private int locateTriangle(int rootIndex, float x, float y, float cx, float cy, float width, float height) {
		
		int index = -1;
		
		// cx and cy are the centre of the current quad and width and height its half size; each
		// recursion halves them.
		int quadrant = (x >= cx ? 1 : 0) + (y >= cy ? 2 : 0);
		short candidateIndex = quadNodes[rootIndex + quadrant];
		
		float dx = width / 2, dy = height / 2;
		
		// Negative entries encode a leaf cell
		if (candidateIndex < 0) {
			index = -candidateIndex - 1;
		}
		else if (candidateIndex > 0) {
			switch (quadrant) {
			case 0:
				index = locateTriangle(candidateIndex, x, y, cx - dx, cy - dy, dx, dy);
				break;
			case 1:
				index = locateTriangle(candidateIndex, x, y, cx + dx, cy - dy, dx, dy);
				break;
			case 2:
				index = locateTriangle(candidateIndex, x, y, cx - dx, cy + dy, dx, dy);
				break;
			case 3:
				index = locateTriangle(candidateIndex, x, y, cx + dx, cy + dy, dx, dy);
				break;
			}
		}
		
		return index;
	}
	
	/**
	 * Exports points from the picking
	 */
	public static int exportPoints(ScriptValue variable) {
		ObjectList varArray = variable.getArray();
		int num = pointBuffer.size();
		
		int ix = 0;
		for (int i = 0; i < num; i++) {
			Vector2 vec = (Vector2)pointBuffer.get(i);
			
			ensureElement(varArray, ix++).setNumber((int)vec.x);
			ensureElement(varArray, ix++).setNumber((int)vec.y);
		}
		
		// The count of numbers written is two per point; the array is grown but never shrunk, so
		// older trailing entries may remain.
		return num * 2;
	}
	
	private static ScriptValue ensureElement(ObjectList varArray, int ix) {
		while (varArray.size() < ix + 1) {
			varArray.add(new ScriptValue());
		}
		return (ScriptValue)varArray.get(ix);		
	}
	
	/**
	 * Intersects a ray with a ground plane and returns the interesction point in XZ 2D space.
	 */
	private static Vector2 intersectGround(Ray ray, float gx, float gy, float gz) {
		Vector2 result = null;
		
		float normalDotDir = tempNormal.set(0, 1, 0).dot(ray.direction);
		
		// The threshold is float epsilon; a ray almost parallel to the ground gives no hit.
		if (!(Math.abs(normalDotDir) < 1.1920929e-07F)) {
			float t = (tempNormal.dot(tempPoint.set(gx, gy, gz)) - tempNormal.dot(ray.origin));
			t /= normalDotDir;
			
			// Intersections behind the ray origin are rejected.
			if (!(t < 0)) {
				// Treat XZ as XY
				tempNormal.set(ray.direction).mult(t).add(ray.origin);
				result = nextTempVector().set(tempNormal.x, tempNormal.z);
			}
		}
		
		return result;
	}
	
	/**
	 * Pops the shortest path in the open list
	 */
	private Triangle popMinCost(ObjectList openList) {
		// Linear scan, O(n) per pop. If the list is empty, minNodeIndex stays -1.
		float minCost = Float.MAX_VALUE;
		int num = openList.size();
		int minNodeIndex = -1;
		
		for (int i = 0; i < num; i++) {
			float cost = ((Triangle)openList.get(i)).totalCost;
			if (cost < minCost) {
				minNodeIndex = i;
				minCost = cost;
			}
		}
		
		Triangle result = (Triangle)openList.get(minNodeIndex);
		
		// Swap-remove: the last element fills the hole, so the order of the list is not kept.
		if (minNodeIndex < num - 1) {
			openList.set(minNodeIndex, openList.last());
		}
		openList.pop();
		
		return result;
	}
	
	/**
	 * Finds a path on the current navmesh from the start point to the end point.
	 */
	public static void findPath(float startx, float starty, float endx, float endy, float sz) {
		
		pointBuffer.clear();
		poolIndex = 0;
		
		// Push end point on to the stack
		pointBuffer.add(nextTempVector().set(endx, endy));
		
		current.searchPath(startx, starty, endx, endy, sz, pointBuffer);
	}
	
	/**
	 * Sets the current projection viewport and model matrices
	 */
	public static void updateMatrices(AdaEGL20 egl) {
		egl.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
		projection.fromMatrix(egl.getProjectionMatrix());
		modelView.fromMatrix(egl.getViewModelMatrix());
	}
	
	/**
	 * Performs Simple Stupid Funnel Algorithm to string pull the path
	 */
	private void stringPull(Vector2 start, Vector2 end, ObjectList outPoints) {
		Vector2 apex = nextTempVector().set(start);
		Vector2 left = null, right = null;
		int num = pathTriangles.size();
		int leftIndex = 0, rightIndex = 0;
		boolean newFunnel = true;
		
		// pathTriangles holds goal first and start last, so walking from num - 2 down to 0 goes
		// from start to goal. Index 0 uses the end point for both portal sides.
		for (int index = num - 2; index >= 0; index--) {
			Triangle node = (Triangle)pathTriangles.get(index);
			
			Vector2 v0 = null, v1 = null;
			
			if (index > 0) {
				// Start with end points, then these get set to the entry / exit
				v0 = node.vertices[node.entryEdge];
				v1 = node.vertices[(node.entryEdge + 1) % 3];
			}
			else {
				v0 = end;
				v1 = end;
			}
			
			if (newFunnel) {
				// A new funnel only begins once both portal vertices differ from the apex, so
				// shared vertices are skipped.
				if (!(apex.x == v0.x && apex.y == v0.y) && !(apex.x == v1.x && apex.y == v1.y)){
					// Starting verts are different
					outPoints.add(nextTempVector().set(apex));
					newFunnel = false;
					left = v0;
					right = v1;
					leftIndex = index;
					rightIndex = index;
				}
			}
			else {
				// When the new portal crosses the opposite side, the apex moves to that side and
				// the loop restarts just after where that side was set.
				if (cross(apex, left, v1) < 0) { 
					// Adopt left on crossing
					apex.set(left);
					newFunnel = true;
					index = leftIndex;
				}
				else if (cross(apex, right, v0) > 0) {
					// Adopt right on crossing
					apex.set(right);
					newFunnel = true;
					index = rightIndex;
				}
				else {
					// Check for new left
					if (!(left.x == v0.x && left.y == v0.y) && cross(apex, left, v0) >= 0) {
						left = v0;
						leftIndex = index;
					}
					
					// Check for new right
					if (!(right.x == v1.x && right.y == v1.y) && cross(apex, right, v1) <= 0) {
						right = v1;
						rightIndex = index;
					}
				}
			}
		}
		
		// Add end point
		outPoints.add(nextTempVector().set(end));
	}
	
	/**
	 * Back traces the quest path into the path triangles list
	 */
	private void tracePath(Triangle current, boolean includeStart) {
		
		pathTriangles.clear();
		
		// With includeStart, the last triangle is added twice; stringPull relies on this, treating
		// index 0 as the end-point portal.
		if (includeStart) {
			pathTriangles.add(current);
		}
		
		pathTriangles.add(current);
		
		while (current.parent != null) {
			current = current.parent;
			pathTriangles.add(current);
		}
	}
	
	/**
	 * Loads the specified mesh as the current
	 */
	public static void loadMesh(String name) {
		// Reloading is skipped for the same name. Memory of the old mesh is released before the
		// new one is reserved.
		if (!name.equals(currentName)) {
			Mesh mesh = new Mesh(Module.load(name).getMeshName());
			if (current != null) {
				MemoryManager.release(current.getMemorySize());		
			}
			current = mesh.getNavMesh();
			MemoryManager.reserve(current.getMemorySize());		
			currentName = name;
		}
	}
	
	/**
	 * Whether the point lies on a triangle of the current navmesh
	 */
	public static boolean contains(float x, float y) {
		return current.findTriangle(x, y) >= 0;
	}

	/**
	 * Pick at the last touch point
	 */
	public static boolean pickAt(float startx, float starty, float sz, boolean pick) {
		boolean result = false;
		
		pickRay.fromScreen(
				projection, 
				modelView, 
				viewport, 
				GestureQueue.getLastX(), 
				GestureQueue.getLastY());

		// Resetting the pool here invalidates vectors from any earlier findPath or pickAt.
		poolIndex = 0;

		Vector2 intersection = intersectGround(pickRay, 0, 0, 0);
		
		if (intersection != null) {
			pointBuffer.clear();
			pointBuffer.add(intersection);				
			
			// After picking, let's search for a path to that point
			if (pick) {
				current.searchPath(startx, starty, intersection.x, intersection.y, sz, pointBuffer);
			}
			
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Gets the next temp vector
	 */
	private static Vector2 nextTempVector() {
		return vectorPool[poolIndex++];
	}
	
	
	/**
	 * Returns the estimated memory size of this navmesh
	 */
	public int getMemorySize() {
		return memorySize;
	}
	
	/**
	 * Searches a path from the start point to the end point and appends its points to the list
	 */	
	public void searchPath(float startx, float starty, float endx, float endy, float sz, ObjectList outPoints) {
	
		int startIndex = -1;
		
		// First find triangle containing start
		// Allow a slight offset if the given point if not on a triangle		
		for (int i = 0; i < NEIGHBOR_OFFSETS.length; i += 2) {
			startIndex = findTriangle(startx + NEIGHBOR_OFFSETS[i + 0] * sz, starty + NEIGHBOR_OFFSETS[i + 1] * sz);
			if (startIndex >= 0) break;
		}
		
		// If no triangle is found near the start, nothing is appended.
		if (startIndex >= 0) {
			int goalIndex = findTriangle(endx, endy);
		
			Triangle start = triangles[startIndex];
			Vector2 a = nextTempVector().set(startx, starty);
			Vector2 b = nextTempVector().set(endx, endy);
			// Search can now be performed with garunteed start
			aStarSearch(start, a, (goalIndex < 0 ? null : triangles[goalIndex]), b, sz, outPoints);
		}
	}
	
	/**
	 * Finds an (almost) shortest path between two points.  The starting triangle must contain the starting
	 * point
	 */
	public void aStarSearch(Triangle start, Vector2 startPoint, Triangle goal, Vector2 goalPoint, float sz, ObjectList outPoints) {
		
		// If start is goal, the path is simply start point ---> end point
		if (start == goal) {
			outPoints.add(nextTempVector().set(startPoint));
			outPoints.add(nextTempVector().set(goalPoint));
			return;
		}
		
		// Work out a solution
		frontier.clear();
		
		// Reset the search tracking
		searchId++;
		
		// Push the start node on to the open list
		start.searchStamp = searchId;
		start.parent = null;
		start.entryEdge = -1;
		start.inOpenSet = true;
		start.totalCost = 0;
		start.gCost = 0;
		frontier.add(start);
		
		// Movement penalty to apply if using raycasting
		int prevNodePenalty = 0;
		
		Vector2 closestPoint0 = nextTempVector();
		Vector2 closestPoint1 = nextTempVector();
		float closestDistance = Float.MAX_VALUE;
		Triangle closest = start;
		Triangle current = start;
		
		boolean gotResult = false;
		
		while (frontier.size() > 0 && !gotResult) {
			
			// Get shortest cost current node off front of the list
			current = popMinCost(frontier);
			current.inOpenSet = false;
			
			// Test ray cast on each edge
			if (goal == null && current.raycastEdges(goalPoint.x, goalPoint.y, closestPoint0)) {
				
				float dist = closestPoint0.distance(goalPoint);
				if (dist > closestDistance) {
					// Penalize for moving away, give up after repeated misses
					if (prevNodePenalty++ > 3) {
						current = closest;
						break;
					}
				}
				else {
					// Remember the closest point so far
					closestPoint1.set(closestPoint0);
					closestDistance = dist;
					closest = current;
				}
			}
			
			// Process the adjacent nodes
			for (int i = 0; i < current.neighbors.length; i++) {
				
				short neighborIndex = current.neighbors[i];
				
				// Skip edges without a neighbor
				if (neighborIndex >= 0) {
					
					Triangle node = triangles[neighborIndex];
					
					// The goal is taken as soon as it is seen as a neighbour, so the path is not
					// guaranteed to be the shortest.
					if (node == goal) {
						node.parent = current;
						node.entryEdge = current.edgeFlags[i];
						gotResult = true;
						current = node;
						break;
					}
					
					// Either we have not yet touched this node or it is in the open set
					else if (node.searchStamp != searchId || node.inOpenSet) {
						
						float gcost = current.edgeCost(i);
						
						// Totally unvisited
						if (node.searchStamp != searchId) {
							
							node.searchStamp = searchId;
							node.parent = current;
							node.entryEdge = current.edgeFlags[i];
							node.inOpenSet = true;
							node.heuristic = node.centroid.distance(goalPoint);
							node.totalCost = node.heuristic + gcost;
							node.gCost = gcost;
							
							// Add unvisited to open set
							frontier.add(node);

						}
						// Currently in the Open Set, but with larger costs
						else if (node.inOpenSet && node.gCost > gcost) {
							
							// Node gets new parent
							node.parent = current;
							node.entryEdge = current.edgeFlags[i];
							node.totalCost = node.heuristic + gcost;
							node.gCost = gcost;
						}
					}
				}
			}
		}
		
		// Check the ending point
		if (goal == null || gotResult) {
			if (goal == null) {
				// The goal point is moved onto the nearest edge point found, and the path traced
				// to its triangle. If no raycast hit happened, it becomes whatever closestPoint1
				// held from the pool.
				goalPoint.set(closestPoint1);
				current = closest;
			}
			
			// Got result
			tracePath(current, true);
			stringPull(startPoint, goalPoint, outPoints);
		}
		else {
			while (outPoints.size() > 2) outPoints.pop();
		}
	}
	
	/**
	 * Searches the navmesh for the triangle where the given point lives
	 * @return triangle index or -1
	 */
	public int findTriangle(float x, float y) {

		int result = -1;
		
		// Get the leaf index
		int leafIndex = locateTriangle(0, x, y, rootX, rootY, rootWidth, rootHeight);
		
		// Leap of faith, assume quadtree is correct and the first triangle we find
		// has the point. 
		if (leafIndex >= 0) {
			
			// The leaf entry holds the number of triangles that follow it
			int end = cellTriangles[leafIndex] + leafIndex + 1;
			
			for (int i = leafIndex + 1; i < end; i++) {
				if (triangles[cellTriangles[i]].containsPoint(x, y)) {
					
					// found it!
					result = cellTriangles[i];	
					
					break;
				}
			}
		}
		
		return result;
	}
}
