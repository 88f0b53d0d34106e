/*
 * Stand-in for tellh.com.recyclertreeview_lib.TreeViewAdapter of the RecyclerTreeView library (not
 * served by any registry), on the real RecyclerView: shows the root nodes and, under each expanded
 * node, its children, each row indented by its depth; the row's binder is the one whose layout id
 * is that of the node's content. A tap on a row goes to the listener's onClick; unless that returns
 * true, a node with children expands or collapses and the listener's onToggle is told.
 */
package tellh.com.recyclertreeview_lib;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class TreeViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnTreeNodeListener {
        boolean onClick(TreeNode node, RecyclerView.ViewHolder holder);

        void onToggle(boolean isExpand, RecyclerView.ViewHolder holder);
    }

    private final List<? extends TreeViewBinder> _binders;
    private final List<TreeNode> _roots = new ArrayList<TreeNode>();
    private final List<TreeNode> _displayed = new ArrayList<TreeNode>();
    private OnTreeNodeListener _listener;
    private int _padding = 30;

    public TreeViewAdapter(List<TreeNode> nodes, List<? extends TreeViewBinder> binders) {
        _binders = binders;
        if (nodes != null) {
            _roots.addAll(nodes);
        }
        rebuild();
    }

    public void setOnTreeNodeListener(OnTreeNodeListener l) {
        _listener = l;
    }

    public void setPadding(int padding) {
        _padding = padding;
    }

    /** Shows these root nodes in place of the previous ones. */
    public void refresh(List<TreeNode> nodes) {
        _roots.clear();
        if (nodes != null) {
            _roots.addAll(nodes);
        }
        rebuild();
        notifyDataSetChanged();
    }

    private void rebuild() {
        _displayed.clear();
        for (TreeNode node : _roots) {
            addShown(node);
        }
    }

    private void addShown(TreeNode node) {
        _displayed.add(node);
        if (node.isExpand()) {
            for (Object child : node.getChildren()) {
                addShown((TreeNode) child);
            }
        }
    }

    @Override
    public int getItemCount() {
        return _displayed.size();
    }

    @Override
    public int getItemViewType(int position) {
        return _displayed.get(position).getContent().getLayoutId();
    }

    private TreeViewBinder binderFor(int layoutId) {
        for (TreeViewBinder binder : _binders) {
            if (binder.getLayoutId() == layoutId) {
                return binder;
            }
        }
        throw new IllegalStateException("No binder for layout " + layoutId);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        return binderFor(viewType).provideViewHolder(v);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        TreeNode node = _displayed.get(position);
        View v = holder.itemView;
        float density = v.getResources().getDisplayMetrics().density;
        v.setPadding((int) (node.getDepth() * _padding * density), v.getPaddingTop(),
                v.getPaddingRight(), v.getPaddingBottom());
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int pos = holder.getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    rowTapped(_displayed.get(pos), holder);
                }
            }
        });
        binderFor(getItemViewType(position)).bindView(holder, position, node);
    }

    private void rowTapped(TreeNode node, RecyclerView.ViewHolder holder) {
        if (_listener != null && _listener.onClick(node, holder)) {
            return;
        }
        if (node.isLeaf()) {
            return;
        }
        if (node.isExpand()) {
            node.collapse();
        } else {
            node.expand();
        }
        rebuild();
        notifyDataSetChanged();
        if (_listener != null) {
            _listener.onToggle(node.isExpand(), holder);
        }
    }
}
