package com.elretor.zombie.utils;

import java.util.Iterator;
import java.util.List;

/**
 * An iterator that wraps a list of Objects and traverses it according to a TraversalType.
 * The list is traversed outward from the initial index, high-index first or low-index first, depending on the TraversalType.
 */
public class DpsIterator<T> implements Iterator<T> {
    /**
     * Iterates outward from an initial index range: first the range in order, then indices
     * alternating on either side of it.
     */
    private int _currentIndex = 0;
    private int _backwardCounter = 0;
    private int _forwardCounter = 0;
    private int _numIterations = 0;
    private final int _firstInitialIndex;
    private final int _lastInitialIndex;
    private final List<T> _list;
    private final TraversalType _traversalType;
    private final boolean _wrapsAround;

    public enum TraversalType {
        /**
         * After the initial range, alternate between the next higher and the next lower index,
         * starting with the higher one.
         */
        OUTWARD_HIGH_INDEX_FIRST,
        /**
         * After the initial range, alternate between the next lower and the next higher index,
         * starting with the lower one.
         */
        OUTWARD_LOW_INDEX_FIRST
    }

    private DpsIterator(List<T> list, int initialIndexMin, int initialIndexMax, TraversalType traversalType, boolean wrapsAround) {
        if ( list == null ) {
            throw new IllegalArgumentException("List must not be null");
        }

        // Index checks are skipped for an empty list, and hasNext() is then false whatever indices
        // were given.
        if ( !list.isEmpty() ) {
            if ( initialIndexMin < 0 || initialIndexMin >= list.size()) {
                throw new IllegalArgumentException("First index " + initialIndexMin + " is not contained within the list size " + list.size());
            }

            if ( initialIndexMax < 0 || initialIndexMax >= list.size()) {
                throw new IllegalArgumentException("Last index " + initialIndexMax + " is not contained within the list size " + list.size());
            }

            if( initialIndexMax < initialIndexMin ) {
                throw new IllegalArgumentException("Last index " + initialIndexMax + " must be greater than or equal to first index " + initialIndexMin);
            }
        }

        _firstInitialIndex = initialIndexMin;
        _lastInitialIndex = initialIndexMax;

        _list = list;
        // _backwardCounter and _forwardCounter hold the lowest and highest indices visited so far.
        _currentIndex = _backwardCounter = _firstInitialIndex;
        _forwardCounter = _lastInitialIndex;
        _traversalType = traversalType;
        _wrapsAround = wrapsAround;
    }

    /**
     * Single value initial index version of the constructor.  Initial index _firstInitialIndex = _lastInitialIndex.
     * @param list the list to traverse
     * @param initialIndex the index to start from
     * @param traversalType the order in which to move outward
     * @param wrapsAround whether to wrap around at the ends of the list
     */
    public DpsIterator(List<T> list, int initialIndex, TraversalType traversalType, boolean wrapsAround) {
        this(list, initialIndex, initialIndex, traversalType, wrapsAround);
    }

    @Override
    public boolean hasNext() {
        return _currentIndex >= 0 && _currentIndex < _list.size();
    }

    @Override
    public T next() {
        T returnVal = _list.get(_currentIndex);

        //If we are processing any but the last index in the range of initial indices, continue accordingly
        if( _currentIndex >= _firstInitialIndex && _currentIndex < _lastInitialIndex ) {
            _currentIndex++;
        } else {
            //set _currentIndex to -1 (invalid) if there is nothing left to iterate or
            //the next index if there are still items left to be iterated
            switch ( _traversalType ) {
                case OUTWARD_LOW_INDEX_FIRST:
                case OUTWARD_HIGH_INDEX_FIRST:
                    // Iteration stops once every index outside the initial range has been returned,
                    // so each index is returned exactly once.
                    _currentIndex = _numIterations >= _list.size() - (_lastInitialIndex - _firstInitialIndex + 1) ? -1 : getNextIndex();
                    break;
                default:
                    throw new UnsupportedOperationException("Unsupported traversal type: " + _traversalType);
            }
        }

        return returnVal;
    }

    private int getNextIndex() {
        int returnVal;
        //alternate between the two directions, counting the overall number of iterations
        switch ( _traversalType ) {
            case OUTWARD_LOW_INDEX_FIRST:
                // The alternation depends on the parity of the iteration count, so it stays in
                // step even after one side has been bounced off an end.
                returnVal =  _numIterations++ % 2 == 0 ? --_backwardCounter : ++_forwardCounter;
                break;
            case OUTWARD_HIGH_INDEX_FIRST:
                returnVal =  _numIterations++ % 2 == 0 ? ++_forwardCounter : --_backwardCounter;
                break;
            default:
                throw new UnsupportedOperationException("Unsupported traversal type: " + _traversalType);
        }

        if( returnVal < 0 ) {
            //we are bumping into the left end of the list; either wrap around or reverse direction if we are not wrapping around
            returnVal = _wrapsAround ? returnVal + _list.size() : ++_forwardCounter;
        } else if ( returnVal >= _list.size() ) {
            //we are bumping into the right end of the list; either wrap around or reverse direction if we are not wrapping around
            returnVal = _wrapsAround ? returnVal % _list.size() : --_backwardCounter;
        }

        return returnVal;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Remove is not implemented.");
    }

    public int getIndexOfNextItem() {
        // Returns -1 once iteration has finished.
        return hasNext() ? _currentIndex : -1;
    }
}
