/*
 * Reads GeoJSON feature properties as display strings. Every lookup goes through
 * featureAttributeAsStringValue, which yields null for a missing property or one whose getAsString
 * throws. The float variants reformat numeric text. The tag methods first read the feature's
 * "type" property, then ask UserLayerPreferences for that type's list of (display name, property
 * key) pairs to find which property to read. The parcel methods read fixed property keys and join
 * several of them into one string.
 */
package milator.huntlayers;

import java.util.Vector;

import milator.util.Pair;

class FeatureQueryHelper {
    /**
     * Returns the property as text, or null when the key is absent or getAsString throws, as Gson
     * does for a JSON object or array value; the failure is only logged. A numeric property comes
     * back as its text, so 12 gives "12".
     */
    static String featureAttributeAsStringValue(com.mapbox.services.commons.geojson.Feature feature, String key) {
        boolean hasProp = feature.hasProperty(key);
        if (hasProp) {
            com.google.gson.JsonElement propjsonelem = feature.getProperty(key);
            String s = "";
            boolean propvalid = false;
            try {
                s = propjsonelem.getAsString();
                propvalid = true;
            } catch (Exception e) {
                android.util.Log.d("mbgl", "Invalid proprety:" + key);
            }
            if (propvalid) {
                return s;
            }
        }
        return null;
    }
    /**
     * Parses the property as a float and, unless precision is -1, reformats it: "3.14159" becomes
     * "3.1416". Text that does not parse is returned unchanged. A missing property stays null,
     * because parseFloat(null) throws and the exception is swallowed. String.format uses the
     * default locale, so the decimal separator can be a comma.
     */
    static String featureAttributeAsStringFloatValue(com.mapbox.services.commons.geojson.Feature feature, String key, int precision) {
        String str = featureAttributeAsStringValue(feature, key);
        String retval = str;
        try {
            float valf = Float.parseFloat(str);

            // A precision of -1 keeps the raw string, anything else formats with four decimals
            switch(precision)
            {
                case -1:
                    break;
                default:
                    retval = String.format("%.4f", valf);
            }
            // str is replaced only after parsing succeeded, so any failure falls through to
            // returning the original text.
            str = retval;
        }
        catch (Exception ign)
        {

        }
        return str;
    }
    /**
     * The default precision of 4 takes the four-decimal formatting branch.
     */
    static String featureAttributeAsStringFloatValue(com.mapbox.services.commons.geojson.Feature feature, String key) {
        return featureAttributeAsStringFloatValue(feature, key, 4);
    }
    /**
     * Same lookup, but turns null into "" so callers can concatenate parts without null checks;
     * the parcel name and address builders rely on this.
     */
    static String featureAttributeAsStringValueEmptyIfNil(com.mapbox.services.commons.geojson.Feature feature, String key) {
        String str = featureAttributeAsStringValue(feature, key);
        if (str == null) {
            str = "";
        }
        return str;
    }
    /**
     * Resolves a user-facing tag name to the property key holding its value. It reads the
     * feature's "type", fetches that type's (display name, key) pairs from UserLayerPreferences
     * and returns the key of the first pair whose display name equals displayName. Matching is
     * exact and case-sensitive. The result is null when the type is missing, the type has no tag
     * list, or no name matches.
     */
    static String getTagIdForFeature(com.mapbox.services.commons.geojson.Feature feature, String displayName) {

        String s = null;

        String objtype = featureAttributeAsStringValue(feature, "type");
        if (objtype != null) {
            Vector array = UserLayerPreferences.getInstance().getTagsForObjectType(objtype);
            if (array != null) {
                int cnt = array.size();
                if (cnt > 0) {
                    for (int i = 0; i < cnt; ++i) {
                        Pair pair = (Pair)array.elementAt(i);
                        String tagDisplayName = (String) pair.first;
                        if (tagDisplayName.equals(displayName)) {
                            return (String) pair.second;
                        }
                    }
                }
            }
        }

        return s;
    }
    /**
     * Two-step lookup: display name to property key, then key to the property's text. The result
     * is null if either step finds nothing.
     */
    static String getTagValueForFeature(com.mapbox.services.commons.geojson.Feature feature, String displayName) {
        String tagid = getTagIdForFeature(feature, displayName);
        return tagid != null ? featureAttributeAsStringValue(feature, tagid) : null;
    }
    /**
     * Same float formatting as featureAttributeAsStringFloatValue, applied to a tag value found by
     * display name. A missing tag yields null and non-numeric text is returned as is.
     */
    static String getTagValueForFeatureFloat(com.mapbox.services.commons.geojson.Feature feature, String displayName, int precision) {
        // Get the raw string value
        String str = getTagValueForFeature(feature, displayName);
        String retval = str;

        try {
            float valf = Float.parseFloat(str);

            // A precision of -1 keeps the raw string, anything else formats with four decimals
            switch(precision)
            {
                case -1:
                    break;
                default:
                    retval = String.format("%.4f", valf);
            }
            str = retval;
        }
        catch (Exception ign)
        {

        }
        return str;
    }
    static String getTagValueForFeatureFloat(com.mapbox.services.commons.geojson.Feature feature, String displayName) {
        return getTagValueForFeatureFloat(feature, displayName, 4);
    }
    /**
     * Reads the value of the index-th tag configured for the feature's type, in the order
     * UserLayerPreferences lists them. A missing type, a missing list or an index at or past the
     * list size gives null. Example: with three tags, index 2 reads the third tag's property and
     * index 3 returns null.
     */
    static String getTagValueAtIndex(com.mapbox.services.commons.geojson.Feature feature, int index) {
        String s = null;
        String objtype = featureAttributeAsStringValue(feature, "type");
        if (objtype != null) {
            UserLayerPreferences userLayerPrefs = UserLayerPreferences.getInstance();
            Vector array = userLayerPrefs.getTagsForObjectType(objtype);
            if (array != null && array.size() > index) {
                Pair pair = (Pair) array.elementAt(index);
                String typecol = (String) pair.second;
                s = featureAttributeAsStringValue(feature, typecol);
            }
        }
        return s;
    }

    // ===== Specialized functions for parcels work =====
    static String getParcelId(com.mapbox.services.commons.geojson.Feature feature) {
        // The parcel id is the raw text of the "char0" property, or null if it is absent.
        return featureAttributeAsStringValue(feature, "char0");
    }
    /**
     * Joins five name parts with single spaces and trims the ends. Empty inner parts leave doubled
     * spaces: "A", "", "B", "", "" gives "A  B". When every part is empty the result is "", not
     * null, unlike the address methods below.
     */
    static String getParcelOwnerName(com.mapbox.services.commons.geojson.Feature feature) {
        String n0 = featureAttributeAsStringValueEmptyIfNil(feature, "frmtd0");
        String n1 = featureAttributeAsStringValueEmptyIfNil(feature, "frmtd1");
        String n2 = featureAttributeAsStringValueEmptyIfNil(feature, "frmtd2");
        String n3 = featureAttributeAsStringValueEmptyIfNil(feature, "frmtd3");
        String n4 = featureAttributeAsStringValueEmptyIfNil(feature, "frmtd4");
        String concval = String.format("%s %s %s %s %s", n0,n1,n2,n3,n4);
        return concval.trim();
    }
    /**
     * Joins seven address parts in fixed order with spaces and trims the ends. An all-empty result
     * becomes null so callers can tell there is no address. As with the owner name, empty inner
     * parts leave runs of spaces.
     */
    static String getParcelOwnerAddress(com.mapbox.services.commons.geojson.Feature feature) {
        String ownerAddrPrefix = featureAttributeAsStringValueEmptyIfNil(feature, "char2");
        String ownerAddrHouseNum = featureAttributeAsStringValueEmptyIfNil(feature, "char3");
        String ownerAddrUnit = featureAttributeAsStringValueEmptyIfNil(feature, "char4");
        String ownerAddrStreet = featureAttributeAsStringValueEmptyIfNil(feature, "char5");
        String ownerAddrCity = featureAttributeAsStringValueEmptyIfNil(feature, "char6");
        String ownerAddrState = featureAttributeAsStringValueEmptyIfNil(feature, "char7");
        String ownerAddrZip = featureAttributeAsStringValueEmptyIfNil(feature, "char8");
        String fulladdr = String.format("%s %s %s %s %s %s %s", ownerAddrPrefix,ownerAddrHouseNum,ownerAddrUnit,ownerAddrStreet, ownerAddrCity, ownerAddrState, ownerAddrZip);
        String trimmedString = fulladdr.trim();
        if (trimmedString.equals("")) {
            trimmedString = null;
        }
        return trimmedString;
    }
    /**
     * Same pattern with the three parts char9 to char11. Returns null when all three are empty or
     * missing.
     */
    static String getParcelSiteAddress(com.mapbox.services.commons.geojson.Feature feature) {
        String housenum = featureAttributeAsStringValueEmptyIfNil(feature, "char9");
        String unit = featureAttributeAsStringValueEmptyIfNil(feature, "char10");
        String street = featureAttributeAsStringValueEmptyIfNil(feature, "char11");
        String fulladdr = String.format("%s %s %s", housenum,unit,street);
        String trimmedString = fulladdr.trim();
        if (trimmedString.equals("")) {
            trimmedString = null;
        }
        return trimmedString;
    }
    /**
     * Acreage text from "real0", formatted to four decimals when numeric.
     */
    static String getParcelAcreValue(com.mapbox.services.commons.geojson.Feature feature) {
        return featureAttributeAsStringFloatValue(feature, "real0");
    }
    /**
     * Total value text from "real1", formatted the same way.
     */
    static String getParcelTotalValue(com.mapbox.services.commons.geojson.Feature feature) {
        return featureAttributeAsStringFloatValue(feature, "real1");
    }

    // Attempt to get two non empty tag values.
    static Pair getTwoNonEmptyTagValues(com.mapbox.services.commons.geojson.Feature feature) {
        // Walks the type's tag list in order and keeps the first two property values that exist
        // and are not empty. Example: tag values null, "", "X", "Y", "Z" give ("X", "Y"). The
        // result is null when the type or tag list is missing or nothing non-empty was found. With
        // only one hit, the second element is null.
        Pair pair = null;
        String objtype = featureAttributeAsStringValue(feature, "type");
        if (objtype != null) {
            String first = null;
            String second = null;
            UserLayerPreferences userLayerPrefs = UserLayerPreferences.getInstance();
            Vector array = userLayerPrefs.getTagsForObjectType(objtype);
            int count = array != null ? array.size() : 0;
            for (int ii = 0; ii < count; ++ii) {
                Pair pair1 = (Pair) array.elementAt(ii);
                String typecol = (String) pair1.second;
                String featVal = featureAttributeAsStringValue(feature, typecol);
                if (featVal != null && !featVal.equals("")) {
                    if (first == null) {
                        first = featVal;
                    }
                    else if (second == null) {
                        second = featVal;
                    }
                    else {
                        // Reached on the third non-empty value, when both slots are already full.
                        break;
                    }
                }
            }
            // second is only set after first, so this is true exactly when first was found.
            if (first != null || second != null) {
                pair = new Pair(first, second);
            }
        }
        return pair;
    }

    /**
     * Maps the single internal type name "OTHER_PUBLICLAND" to its display label; every other
     * name, and null, passes through unchanged.
     */
    static String getTypeNameForDisplay(String inpname) {
        String retval = inpname;
        if (inpname != null && inpname.equals("OTHER_PUBLICLAND")) {
            retval = "POSSIBLE_PUBLIC_ACCESS";
        }
        return retval;
    }
}
