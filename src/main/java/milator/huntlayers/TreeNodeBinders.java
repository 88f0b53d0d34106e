/*
 * Binds tree rows to views for three layouts: actual layers, user layers with several actual
 * layers, and regions. Each binder reports its layout id and reads the row's TreeLayoutItem from
 * the node's content. Actual layer rows store the layer in the tags of their checkbox and info
 * button. Their click handlers therefore act on whichever layer the recycled view was last bound
 * to. The checkbox writes the enabled flag straight into the layer, and the info button goes to
 * the callback. The two expandable row kinds share a view holder base and one helper that sets the
 * name and an arrow for the expand state.
 */
package milator.huntlayers;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import milator.view.R;

import tellh.com.recyclertreeview_lib.TreeNode;
import tellh.com.recyclertreeview_lib.TreeViewBinder;

class TreeNodeBinders {

    /**
     * Implemented by the tree's owner to react when an actual layer's info button is tapped.
     */
    interface TreeViewInteractionCallback {
        void clickedOnInfoButton(ActualLayer clickedActualLayer);
    }

    static class ActualLayerBinder extends TreeViewBinder<ActualLayerBinder.ViewHolder> {
        private TreeViewInteractionCallback _callback;

        ActualLayerBinder(TreeViewInteractionCallback callback)
        {
            _callback = callback;
        }

        @Override
        public ViewHolder provideViewHolder(View itemView) {
            return new ViewHolder(itemView);
        }

        @Override
        public void bindView(ViewHolder holder, int position, TreeNode node) {
            // The node's content must be a TreeLayoutItem, or this cast throws.
            TreeLayoutItem fileNode = (TreeLayoutItem) node.getContent();
            holder.tvName.setText(fileNode.getRowText());
            ActualLayer actualLayer = fileNode.getAsActualLayer();
            if (actualLayer != null) {
                boolean enabled = actualLayer.getEnabled();
                // Setting the checked state here does not fire the click listener, so binding a
                // row never changes the layer.
                holder.tvName.setChecked(enabled);
                holder.tvName.setTag(actualLayer);
                // A new listener is set on every bind. It reads the layer from the tag, and by the
                // time onClick runs, isChecked already holds the toggled state.
                holder.tvName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CheckBox cb = (CheckBox) v;
                        Object tag = cb.getTag();
                        if (tag != null) {
                            final ActualLayer actualLayer = (ActualLayer) tag;
                            boolean checked = cb.isChecked();
                            actualLayer.setEnabled(checked);
                        }
                    }
                });

                holder.infoTextView.setTag(actualLayer);
                holder.infoTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TextView infoView = (TextView) v;
                        Object tag = infoView.getTag();
                        if (tag != null) {
                            final ActualLayer actualLayer = (ActualLayer) tag;
                            // With a null callback the tap is ignored.
                            if (_callback != null) {
                                _callback.clickedOnInfoButton(actualLayer);
                            }
                        }
                    }
                });
            }
        }
        @Override
        public int getLayoutId() {
            return R.layout.actual_layer_layout;
        }

        /**
         * Finds the checkbox and the info button once per inflated row so that later binds can
         * reuse them.
         */
        public class ViewHolder extends TreeViewBinder.ViewHolder {
            public CheckBox tvName;
            public Button infoTextView;

            public ViewHolder(View rootView) {
                super(rootView);
                this.tvName = (CheckBox) rootView.findViewById(R.id.is_layer_enabled_checkbox);
                this.infoTextView = (Button) rootView.findViewById(R.id.rightText);
            }
        }
    }

    /**
     * Shared holder for expandable rows; subclasses pass in the arrow and name views found in
     * their own layouts.
     */
    static class ViewHolderExpandable extends TreeViewBinder.ViewHolder {
        protected ImageView ivArrow;

        protected TextView tvName;

        public ViewHolderExpandable(View rootView, ImageView ivArrow, TextView tvName) {
            super(rootView);
            this.ivArrow = ivArrow;
            this.tvName = tvName;
        }

        public ImageView getIvArrow() {
            return ivArrow;
        }

        public TextView getTvName() {
            return tvName;
        }
    }

    /**
     * Shows the maximized arrow for an expanded node and the minimized one otherwise, then sets
     * the row name; position is not used.
     */
    static void bindViewExpandable(ViewHolderExpandable holder, int position, TreeNode node, String name) {
        if (node.isExpand()) {
            holder.ivArrow.setImageResource(R.drawable.maximized);
        } else {
            holder.ivArrow.setImageResource(R.drawable.minimized);
        }
        holder.getTvName().setText(name);
    }


    /**
     * Binds the expandable rows of user layers that hold more than one actual layer.
     */
    static class UserLayerMultiBinder extends TreeViewBinder<UserLayerMultiBinder.ViewHolder> {
        @Override
        public ViewHolder provideViewHolder(View itemView) {
            return new ViewHolder(itemView);
        }

        @Override
        public void bindView(ViewHolder holder, int position, TreeNode node) {
            TreeLayoutItem dirNode = (TreeLayoutItem) node.getContent();
            String name = dirNode.getRowText();
            bindViewExpandable(holder, position, node, name);
        }
        @Override
        public int getLayoutId() {
            return R.layout.user_layer_multi;
        }


        static class ViewHolder extends ViewHolderExpandable {
            public ViewHolder(View rootView) {
                super(rootView, (ImageView) rootView.findViewById(R.id.iv_arrow), (TextView)rootView.findViewById(R.id.tv_name));
            }
        }
    }

    /**
     * Binds expandable region rows, which differ from user layer rows only in their layout id.
     */
    static class RegionRowBinder extends TreeViewBinder<RegionRowBinder.ViewHolder> {
        @Override
        public ViewHolder provideViewHolder(View itemView) {
            return new ViewHolder(itemView);
        }

        @Override
        public void bindView(ViewHolder holder, int position, TreeNode node) {
            TreeLayoutItem dirNode = (TreeLayoutItem) node.getContent();
            String name = dirNode.getRowText();
            bindViewExpandable(holder, position, node, name);
        }

        @Override
        public int getLayoutId() {
            return R.layout.region_row;
        }
        static class ViewHolder extends ViewHolderExpandable {
            public ViewHolder(View rootView) {
                super(rootView, (ImageView) rootView.findViewById(R.id.iv_arrow), (TextView)rootView.findViewById(R.id.tv_name));
            }
        }
    }




}
