/*
 * Worker thread that computes 8-direction grid paths for actors, one at a time in queue order.
 * enqueue adds an actor and wakes run, which passes each actor's start and goal to a best-first
 * search over GameCanvas.map tiles. The open and closed lists and the target are static and shared
 * by every instance, so searches must not overlap. On success the actor gets a start-to-goal array
 * of packed (y<<16)+x waypoints and is activated.
 */
package unnamed;

import java.util.Vector;

public final class PathFinder extends Thread
{

	protected static int targetX;
	protected static int targetY;

	/**
	 * Paired offsets for the eight neighbours, diagonals included.
	 */
	private static final int[] dirX = { -1, 0, 1, -1, 1, -1, 0, 1 };
	private static final int[] dirY = { -1, -1, -1, 0, 0, 1, 1, 1 };

	/**
	 * Dummy list heads: real nodes hang off next, so an empty list is head.next == null.
	 */
	private static PathNode openNodes = new PathNode();
	private static PathNode closedNodes = new PathNode();

	private Vector queue = new Vector();

	public final void run() {
		while ( true ) {			
			try {
				synchronized ( this ) {
					// Waits only while the queue is empty and holds the monitor that wait
					// requires. processNext runs outside the lock, so enqueue is not blocked
					// during a search.
					if ( queue.size() == 0 ) {
						wait();
					}
				}
				processNext();
			} catch ( Exception e ) {
				e.printStackTrace();
			}
		}
	}
	
	private void processNext() {
		Actor actor = (Actor)queue.elementAt(0);
		queue.removeElementAt(0);
		PathFinder.findPath(actor.startX, 
				actor.startY, 
				actor.goalX, 
				actor.goalY, 
				actor);
	}

	public final synchronized void enqueue(Actor actor) {
		queue.addElement(actor);
		notifyAll();
	}

	private static void findPath(int startX, int startY, int endX,
			int endY, Actor actor) {
		targetX = endX;
		targetY = endY;

		PathNode ptr;
		openNodes.next = null;
		closedNodes.next = null;

		addNode(openNodes, new PathNode(startX, startY, null));
		PathNode node = null;
		// Stops when the open list empties or when the lowest-total node is the target. In the
		// second case, node is the target.
		while ( openNodes.next != null 
				&& !((node = popBestNode()).x == targetX && node.y == targetY )) {
			addNode(closedNodes, node);
			removeNode(openNodes, node);
			for ( int i = 0; i < 8; i++ ) {
				int x = node.x + dirX[i];
				int y = node.y + dirY[i];
				// Cells off the map, or with a negative tile value, are never added.
				if ( x >= 0 && x < GameCanvas.map.cols && y >= 0 && y < GameCanvas.map.rows ) {
					if ( !containsNode(x, y, openNodes)
							&& !containsNode(x, y, closedNodes) 
							&& GameCanvas.map.tiles[y][x] >= 0 ) {
						addNode(openNodes, new PathNode(x, y, node));
					}
				}
			}
		}

		// No path is stored and the actor is not activated when the open list empties away from
		// the start. If the open list empties and the start was the last node expanded, the else
		// branch stores a one-waypoint path.
		if ( openNodes.next == null 
				&& !(node.x == startX && node.y == startY )) {
		} else {
			// the path has been found, so backtrack
			int[] finalPath = new int[500];
			int waypointCount = 0;
			while ( node != null ) {
				node = (ptr = node).parent;
				// Tile x=3, y=5 packs to (5<<16)+3 = 327683.
				finalPath[waypointCount++] = (ptr.y << 16) + ptr.x;
			}
			int[] waypoints = actor.path = new int[waypointCount];
			// Reversal puts the start at index 0 and the goal last.
			for ( int i = 0; i < waypointCount; i++ ) { 
				waypoints[waypointCount - i - 1] = finalPath[i];
			}		
			actor.activate();
		}
		// Unlinks every node from the shared heads so the next search starts empty.
		openNodes.next = null;
		closedNodes.next = null;
	}

	/**
	 * Appends at the tail by walking the whole list.
	 */
	private static void addNode(PathNode list, PathNode addedNode) {
		PathNode list0 = list;
		while ( list0.next != null ) {
			list0 = list0.next;
		}
		list0.next = addedNode;
	}

	/**
	 * Unlinks the first node that is the same object and clears its next. Nodes not in the list
	 * are ignored.
	 */
	private static void removeNode(PathNode list, PathNode removedNode) {
		PathNode currentNode = list;
		PathNode nextNode = list.next;
		while ( nextNode != null ) {
			if ( nextNode == removedNode ) {
				currentNode.next = nextNode.next;
				nextNode.next = null;
				break;
			}
			nextNode = (currentNode = nextNode).next;
		}
	}

	private static boolean containsNode(int x, int y, PathNode list) {
		PathNode currentNode = list;
		boolean found = false;
		while ( currentNode.next != null ) {
			currentNode = currentNode.next;
			if ( currentNode.x == x && currentNode.y == y ) {
				found = true;
				break;
			}
		}
		return found;
	}

	/**
	 * Requires a non-empty open list. Returns the lowest total without unlinking it, and ties keep
	 * the earlier node.
	 */
	private static PathNode popBestNode() {
		PathNode result = openNodes.next;
		PathNode loopNode = result.next;
		while ( loopNode != null ) {
			if ( loopNode.total < result.total ) {
				result = loopNode;
			}
			loopNode = loopNode.next;
		}
		return result;
	}
}
