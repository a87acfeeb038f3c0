package selector.node;

import java.util.Stack;

/**
 * The node stack the parser builds the tree on. push opens a node's scope; a pop closes it and
 * makes the nodes pushed since (or the given number of nodes) its children.
 */
public class LookaheadTracker {

    private Stack nodes = new Stack();
    private Stack marks = new Stack();
    private int mark;

    public void reset() {
        nodes.clear();
        marks.clear();
        mark = 0;
    }

    /** The root of the last tree built. */
    public SelectorNode rootNode() {
        return (SelectorNode)nodes.elementAt(0);
    }

    /** Opens the scope of n. */
    public void push(SelectorNode n) {
        marks.push(Integer.valueOf(mark));
        mark = nodes.size();
    }

    /** Pops the top node. */
    public SelectorNode popNoRestore() {
        SelectorNode n = (SelectorNode)nodes.pop();
        if (nodes.size() < mark) mark = ((Integer)marks.pop()).intValue();
        return n;
    }

    /** Drops the scope of n and the nodes pushed in it, on a failed parse. */
    public void pop(SelectorNode n) {
        while (nodes.size() > mark) popNoRestore();
        mark = ((Integer)marks.pop()).intValue();
    }

    /** Closes n with the top arity nodes as its children. */
    public void pop(SelectorNode n, int arity) {
        mark = ((Integer)marks.pop()).intValue();
        close(n, arity);
    }

    /** Closes n with the nodes pushed in its scope as children if cond, else leaves them. */
    public void pop(SelectorNode n, boolean cond) {
        int arity = nodes.size() - mark;
        mark = ((Integer)marks.pop()).intValue();
        if (cond) close(n, arity);
    }

    private void close(SelectorNode n, int arity) {
        while (arity-- > 0) {
            n.addChild(popNoRestore(), arity);
        }
        nodes.push(n);
    }
}
