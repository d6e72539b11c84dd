/*
 * Grid search node: cost counts steps from the start through parent, heuristic is the Manhattan
 * distance to PathFinder's target, and total sums both. The target must be set before nodes are
 * built.
 */
package unnamed;

final class PathNode {
    int x;
    int y;
    int cost;
    int heuristic;
    int total;
    PathNode parent;
    PathNode next;

    public PathNode(final int x, final int y, final PathNode parent) {
        super();
        this.x = x;
        this.y = y;
        this.parent = parent;
        heuristic = Math.abs(PathFinder.targetY - y) + Math.abs(PathFinder.targetX - x);
        if (parent != null) {
            cost = parent.cost + 1;
        } else {
            cost = 0;
        }
        total = cost + heuristic;
    }

    public PathNode() {
        super();
    }
}
