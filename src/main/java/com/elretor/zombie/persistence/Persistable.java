package com.elretor.zombie.persistence;

/**
 * Marker interface for persisted model objects.
 */
public interface Persistable {

}
