package selector.node;

/**
 * Marks the selector parser for tree debugging; the node ids are given where each node is made.
 */
interface DebugHook {
}
