/*
 * Stand-in for tellh.com.recyclertreeview_lib.TreeNode of the RecyclerTreeView library (not served
 * by any registry): a node of the tree shown by TreeViewAdapter, with its content, its children and
 * whether it is expanded.
 */
package tellh.com.recyclertreeview_lib;

import java.util.ArrayList;
import java.util.List;

public class TreeNode<T extends LayoutItemType> {

    private final T _content;
    private final List<TreeNode> _children = new ArrayList<TreeNode>();
    private TreeNode _parent;
    private boolean _expand;

    public TreeNode(T content) {
        _content = content;
    }

    public T getContent() {
        return _content;
    }

    public boolean isExpand() {
        return _expand;
    }

    public boolean isLeaf() {
        return _children.isEmpty();
    }

    public TreeNode addChild(TreeNode child) {
        _children.add(child);
        child._parent = this;
        return this;
    }

    public void expand() {
        _expand = true;
    }

    void collapse() {
        _expand = false;
    }

    List<TreeNode> getChildren() {
        return _children;
    }

    /** 0 for a root node, 1 for its children, and so on. */
    int getDepth() {
        return _parent == null ? 0 : _parent.getDepth() + 1;
    }
}
