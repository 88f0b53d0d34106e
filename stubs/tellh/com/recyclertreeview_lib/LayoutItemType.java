/*
 * Stand-in for tellh.com.recyclertreeview_lib.LayoutItemType of the RecyclerTreeView library (not
 * served by any registry): a tree node's content names the layout its row is inflated from.
 */
package tellh.com.recyclertreeview_lib;

public interface LayoutItemType {
    int getLayoutId();
}
