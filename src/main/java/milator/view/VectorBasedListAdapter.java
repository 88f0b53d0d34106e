/*
 * Backs a list view with an in-memory Vector. Each add or clear notifies the adapter's observers
 * so the list redraws, and getView fills a built-in one-line row with the element's name.
 */
package milator.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Vector;

/**
 * A list adapter over a Vector of elements, each shown as one line with its name.
 */
public class VectorBasedListAdapter extends BaseAdapter {

    public interface ListElement {
        String getName();
    }

    private final Context _context;
    /**
     * Holds only ListElement objects, because getView casts each element to that type.
     */
    private final Vector _elements = new Vector();

    public VectorBasedListAdapter(Context context) {
        _context = context;
    }

    public void addElement(ListElement element) {
        _elements.addElement(element);
        notifyDataSetChanged();
    }

    public void removeAllElements() {
        _elements.removeAllElements();
        notifyDataSetChanged();
    }

    public int getCount() {
        return _elements.size();
    }

    public Object getItem(int position) {
        // Out-of-range positions give null instead of throwing.
        if (position < 0 || position >= _elements.size()) {
            return null;
        }
        return _elements.elementAt(position);
    }

    public long getItemId(int position) {
        // The id is just the position, so it is not stable once the list is cleared and refilled.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row of the same layout is reused; a new one is inflated only when none is
        // given.
        TextView tv = (TextView) convertView;
        if (tv == null) {
            tv = (TextView) LayoutInflater.from(_context)
                    .inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        ListElement element = (ListElement) _elements.elementAt(position);
        tv.setText(element.getName());
        return tv;
    }
}
