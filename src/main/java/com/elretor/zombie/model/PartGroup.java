package com.elretor.zombie.model;

import com.elretor.zombie.signal.collection.SignalingMap;

/**
 * Content that groups folio parts, keyed by the part id.
 */
public interface PartGroup<T> extends Content<T> {
    /**
     * The group's parts by part id; a value may hold any content type.
     */
    SignalingMap<String, FolioPart<?>> getPartsMap();
}
