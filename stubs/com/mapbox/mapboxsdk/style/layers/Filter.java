/*
 * Stand-in for com.mapbox.mapboxsdk.style.layers.Filter of the forked Mapbox GL Android map (not
 * served by any registry): the all / any / eq filter statements the app builds, evaluated against a
 * GeoJSON feature's properties ("$type" names the geometry type, "$id" the feature id).
 */
package com.mapbox.mapboxsdk.style.layers;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.mapbox.services.commons.geojson.Feature;
import com.mapbox.services.commons.geojson.Geometry;

/**
 * Builds all, any and == filter statements and, unlike the SDK class, whose statements are only
 * passed to the native renderer to apply, also tests them in Java against a GeoJSON feature: all
 * and any stop at the first child that decides the result, and == compares the feature's property,
 * geometry type or id with the value.
 */
public class Filter {

    public static class Statement {
        private final String _operator;
        private final String _key;
        private final Object _value;
        private final Statement[] _statements;

        Statement(String operator, String key, Object value, Statement[] statements) {
            _operator = operator;
            _key = key;
            _value = value;
            _statements = statements;
        }

        /** Whether the feature passes this statement. */
        boolean matches(Feature feature) {
            if (_statements != null) {
                boolean all = _operator.equals("all");
                for (Statement s : _statements) {
                    boolean m = s.matches(feature);
                    if (all && !m) {
                        return false;
                    }
                    if (!all && m) {
                        return true;
                    }
                }
                return all;
            }
            return valueEquals(featureValue(feature, _key), _value);
        }

        @Override
        public String toString() {
            if (_statements == null) {
                return "[\"" + _operator + "\", \"" + _key + "\", " + _value + "]";
            }
            StringBuilder sb = new StringBuilder("[\"" + _operator + "\"");
            for (Statement s : _statements) {
                sb.append(", ").append(s);
            }
            return sb.append("]").toString();
        }
    }

    /** Evaluates a statement against a feature; a null statement lets every feature pass. */
    public static boolean evaluate(Statement statement, Feature feature) {
        return statement == null || statement.matches(feature);
    }

    private static Object featureValue(Feature feature, String key) {
        if (key.equals("$type")) {
            Geometry geometry = feature.getGeometry();
            if (geometry == null) {
                return null;
            }
            String type = geometry.getType();
            // Multi-geometries count as their simple type, as in the style specification.
            return type.startsWith("Multi") ? type.substring(5) : type;
        }
        if (key.equals("$id")) {
            return feature.getId();
        }
        if (feature.getProperties() == null || !feature.hasProperty(key)) {
            return null;
        }
        return feature.getProperty(key);
    }

    private static boolean valueEquals(Object featureValue, Object value) {
        if (featureValue == null || value == null) {
            return featureValue == value;
        }
        if (featureValue instanceof JsonElement) {
            JsonElement elem = (JsonElement) featureValue;
            if (!elem.isJsonPrimitive()) {
                return false;
            }
            JsonPrimitive prim = elem.getAsJsonPrimitive();
            if (value instanceof Number) {
                return prim.isNumber() && prim.getAsDouble() == ((Number) value).doubleValue();
            }
            if (value instanceof Boolean) {
                return prim.isBoolean() && prim.getAsBoolean() == (Boolean) value;
            }
            return prim.isString() && prim.getAsString().equals(value.toString());
        }
        return featureValue.toString().equals(value.toString());
    }

    public static Statement all(Statement... statements) {
        return new Statement("all", null, null, statements);
    }

    public static Statement any(Statement... statements) {
        return new Statement("any", null, null, statements);
    }

    public static Statement eq(String key, Object value) {
        return new Statement("==", key, value, null);
    }
}
