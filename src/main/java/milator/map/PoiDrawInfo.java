package milator.map;

import milator.pois.PoiCollection;

/**
 * A POI collection with the position of the chosen POI in it. The iterator steps through the
 * collection in its own order; -1 means no POI is chosen yet, and a step past either end gives
 * -1 and leaves the position where it was.
 */
public class PoiDrawInfo {
    private PoiIterator _iterator = new PoiIterator();
    private short _mode = 0;

    public static class PoiIterator {
        private PoiCollection _collection = null;
        private int _index = -1;

        private int size() {
            return _collection == null ? 0 : _collection.getSize();
        }

        public int getNextPoi() {
            if (!hasNextPoi()) {
                return -1;
            }
            _index++;
            return _index;
        }

        public int getPreviousPoi() {
            if (!hasPreviousPoi()) {
                return -1;
            }
            _index--;
            return _index;
        }

        public PoiCollection getUnderlyingCollection() {
            return _collection;
        }

        public boolean hasNextPoi() {
            return _index + 1 < size();
        }

        public boolean hasPreviousPoi() {
            return _index > 0 && _index <= size();
        }

        public void reset(int index) {
            _index = index;
        }
    }

    /**
     * i is the index of the POI chosen at the start, or -1 for none. The mode names the order
     * the iterator uses; collection order is the only one there is.
     */
    public void init(PoiCollection c, int i, short mode) {
        _mode = mode;
        _iterator._collection = c;
        _iterator._index = i;
    }

    public PoiIterator getPoiIterator() {
        return getPoiIterator(_mode);
    }

    public PoiIterator getPoiIterator(int mode) {
        return _iterator;
    }
}
