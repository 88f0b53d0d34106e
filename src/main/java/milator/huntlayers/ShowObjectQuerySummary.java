/*
 * Shows a three-line, tappable summary for map features hit by a query, taken from a hi-res and a
 * lo-res list. The first feature with a "type" attribute, searched in the hi-res list before the
 * lo-res one, fills the lines according to its type. The lists are cached only while the summary
 * is visible, and a tap builds a dialog with full details from them through
 * ObjectQueryDetailsBuilder.
 */
package milator.huntlayers;

import android.graphics.Paint;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.mapbox.services.commons.geojson.Feature;

import java.util.List;

import milator.mbglintf.MapViewLayout;
import milator.util.Pair;
import milator.view.ActivityWithBuiltInDialogs;
import milator.view.R;

class ShowObjectQuerySummary {

    private ActivityWithBuiltInDialogs _activity;
    private List<Feature> _cachedHiRes, _cachedLoRes;
    private View _summaryView;
    private TextView _line1, _line2, _line3;

    /**
     * The layout's context must be an ActivityWithBuiltInDialogs. The summary starts hidden, and
     * its first line is underlined.
     */
    ShowObjectQuerySummary(MapViewLayout mlv)
    {
        _activity = (ActivityWithBuiltInDialogs) mlv.getContext();

        _cachedHiRes = null;
        _cachedLoRes = null;

        _summaryView = mlv.getObjectQuerySummaryView();
        _line1 = (TextView) _summaryView.findViewById(R.id.first);
        _line1.setPaintFlags(_line1.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        _line2 = (TextView) _summaryView.findViewById(R.id.second);
        _line3 = (TextView) _summaryView.findViewById(R.id.third);

        _summaryView.setVisibility(View.GONE);
        _summaryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAllObjectDetails();
            }
        });

    }

    /**
     * Skips null entries and returns the first feature whose "type" value is non-null, or null if
     * there is none.
     */
    private static Feature findFeatureWithTypeAttribute(List<Feature> features)
    {
        for (Feature feature : features) {
            if (feature==null)
                continue;
            String typeval = FeatureQueryHelper.featureAttributeAsStringValue(feature, "type");
            if (typeval != null) {
                return feature;
            }
        }

        return null;
    }

    /**
     * Returns {top line, second line, third line}, or null when both lists are empty or no feature
     * has a type. Both lists must be non-null, since their sizes are read directly.
     */
    String[] findPolygonDetailsToShow(List<Feature> featuresHiRes, List<Feature> featuresLoRes)
    {
        int hcnt, lcnt;
        String[] ret;

        hcnt = featuresHiRes.size();
        lcnt = featuresLoRes.size();

        if (hcnt == 0 && lcnt == 0) {
            ret = null;
        } else {
            // at least one of the feature lists is non-empty here
            Feature typeFeature = findFeatureWithTypeAttribute(featuresHiRes);

            if (typeFeature == null)
                typeFeature = findFeatureWithTypeAttribute(featuresLoRes);

            if (typeFeature == null) {
                Log.d("mbgl", "Did not find any feature with type attribute. Should be IllegalStateException");
                ret = null;
            } else {
                String typestr = FeatureQueryHelper.featureAttributeAsStringValue(typeFeature, "type");

                String tl = FeatureQueryHelper.getTypeNameForDisplay(typestr);

                // The "+.." mark is added when the two lists hold at least 2 features together,
                // for example 1 hi-res and 1 lo-res.
                if ( (hcnt+lcnt)>= 2) {
                    tl = tl + "+..";
                }

                String tr = "", bl = "";

                // typestr cannot be null here, because typeFeature was chosen for having a
                // non-null type.
                if (typestr.equals("PARCEL")) {
                    String parcelid = FeatureQueryHelper.getParcelId(typeFeature);
                    if (parcelid != null)
                        tl = String.format("%s :#%s",tl,parcelid);

                    String name = FeatureQueryHelper.getParcelOwnerName (typeFeature);
                    tr = name;
                    String acreage = FeatureQueryHelper.getParcelAcreValue(typeFeature);
                    if (acreage != null)
                        bl = acreage + " acre";
                } else if (typestr.equals("PUBLICLAND") || typestr.equals("OTHER_PUBLICLAND")) {
                    // acreage, owner
                    String landmgr = FeatureQueryHelper.getTagValueForFeature(typeFeature, "Owner");
                    tr = landmgr;
                    // The attribute key is looked up exactly as written.
                    String acreage = FeatureQueryHelper.getTagValueForFeatureFloat(typeFeature, "Acerage");
                    if (acreage != null)
                        bl = acreage + " acre";
                } else {
                    // For other types, the first two non-empty tag values fill the second and
                    // third lines, if both are found.
                    Pair twotags = FeatureQueryHelper.getTwoNonEmptyTagValues(typeFeature);

                    if (twotags != null) {
                        tr = (String) twotags.first;
                        bl = (String) twotags.second;
                    }
                }
                // Nulls become empty strings, which showOrHideTextView treats as lines to hide.
                if (tl == null)
                    tl = "";
                if (tr == null)
                    tr = "";
                if (bl == null)
                    bl = "";
                ret = new String[] {tl, tr, bl};
            }
        }

        return ret;
    }

    private static void showOrHideTextView(String str, TextView textView)
    {
        // Each line is hidden when empty, so the summary shrinks to the lines that have content.
        if (str==null || str.equals("")) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(str);
        }
    }

    void resetState()
    {
        // Dropping the cache together with hiding keeps a stale feature list from outliving its
        // summary.
        _summaryView.setVisibility(View.GONE);
        _cachedHiRes = null;
        _cachedLoRes = null;
    }

    void showOrHideSummaryView(List<Feature> featuresHiRes,
                           List<Feature> featuresLoRes)
    {
        String[] array = findPolygonDetailsToShow(featuresHiRes, featuresLoRes);

        if (array == null) {
            // No displayable feature hides the summary and clears the cache.
            resetState();
        } else {
            _summaryView.setVisibility(View.VISIBLE);

            // The lists are kept by reference so a later tap can show them in detail.
            _cachedHiRes = featuresHiRes;
            _cachedLoRes = featuresLoRes;

            String tl = array[0];
            String tr = array[1];
            String bl = array[2];

            showOrHideTextView(tl, _line1);
            showOrHideTextView(tr, _line2);
            showOrHideTextView(bl, _line3);
        }
    }

    private void showAllObjectDetails()
    {
        int numobj = 0;

        // Null caches count as zero; for example, 3 hi-res and 2 lo-res features give the title
        // "Details for 5 objects".
        if (_cachedHiRes != null) {
            numobj += _cachedHiRes.size();
        }

        if (_cachedLoRes != null) {
            numobj += _cachedLoRes.size();
        }

        ObjectQueryDetailsBuilder oqdb = new ObjectQueryDetailsBuilder(_activity, _cachedHiRes, _cachedLoRes);

        View view = oqdb.getView();

        String title = "Details for " + numobj + " objects";

        _activity.prepareDialogWithCustomView_2(title, view);

        _activity.showDialog(ActivityWithBuiltInDialogs.CUSTOM_VIEW_DIALOG);

    }

}
