/*
 * Wraps a HuntLayerElement as a tree row and chooses the row's layout and text from the element's
 * type. A user layer with more than one actual layer gets the expandable multi layout and shows
 * its own name. The layout ids match those returned by the binders in TreeNodeBinders.
 * getAsActualLayer gives the actual layer binder the layer behind a row.
 */
package milator.huntlayers;

import android.util.Log;

import milator.view.R;

import tellh.com.recyclertreeview_lib.LayoutItemType;

class TreeLayoutItem implements LayoutItemType {
    //Values returned by HuntLayerElement.getType()
    private static final int TYPE_ACTUAL_LAYER = 0;
    private static final int TYPE_USER_LAYER = 1;
    private static final int TYPE_REGION = 2;

    HuntLayerElement _elem;

    public TreeLayoutItem(HuntLayerElement elem)
    {
        _elem = elem;
    }

    /**
     * Returns -1 and logs for an unknown type. A user layer with one or no actual layers gets the
     * actual layer layout, where ActualLayerBinder sets only the row text, because
     * getAsActualLayer returns null for a user layer.
     */
    public int getLayoutId()
    {
        int type = _elem.getType();

        int ret = -1;
        if (type == TYPE_REGION)
        {
            ret = R.layout.region_row;
        }
        else if (type == TYPE_USER_LAYER)
        {
            UserLayer userLayer = (UserLayer)_elem;
            int sz = userLayer.getActualLayersV().size();

            if (sz > 1)
                ret = R.layout.user_layer_multi;
            else
                ret = R.layout.actual_layer_layout;
        }
        else if (type == TYPE_ACTUAL_LAYER)
        {
            ret = R.layout.actual_layer_layout;
        }
        else
        {   Log.d("mbgl", "IllegalStateException:Unknown HuntLayerElement:" + type);
        }

        return ret;

    }

    String getRowText()
    {
        int type = _elem.getType();

        String ret = "";
        if (type == TYPE_REGION)
        {
            HuntRegion region = (HuntRegion)_elem;
            ret = region.getName();
        }
        else if (type == TYPE_USER_LAYER)
        {
            UserLayer userLayer = (UserLayer)_elem;
            int sz = userLayer.getActualLayersV().size();

            if (sz > 1)
            {   //This is user layer with multiple layers.
                //It supposed to be the parent to multiple ActualLayers
                ret = userLayer.getName();
            }
            else if ( sz == 1 )
            {   //THIS SHOULD NEVER HAPPEN.
                Log.d("mbgl", "IllegalStateException:We never inser UserLayer with only one element.");
                // Uses the name of the only actual layer.
                ActualLayer actualLayer = (ActualLayer)(userLayer.getActualLayersV().elementAt(0));
                ret = actualLayer.getName();
            }
            else
            {   //This should never happen.
                Log.d("mbgl", "IllegalStateException:UserLayer with not actual row.");
                ret = "";
            }
        }
        else if (type == TYPE_ACTUAL_LAYER)
        {
            ActualLayer actualLayer = (ActualLayer)_elem;
            ret = actualLayer.getName();
        }
        else
        {   Log.d("mbgl", "IllegalStateException:Unknown HuntLayerElement in getText():" + type);
        }

        return ret;
    }

    /**
     * Returns null for regions and user layers, which tells the binder not to wire the checkbox
     * and the info button.
     */
    ActualLayer getAsActualLayer()
    {
        int type = _elem.getType();
        if (type == TYPE_ACTUAL_LAYER)
        {
            return (ActualLayer)_elem;
        }
        else
            return null;
    }


}
