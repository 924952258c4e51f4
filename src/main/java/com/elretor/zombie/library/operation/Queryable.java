/*
 * Looks up a stored object by its ID. PersistenceUtils treats null as not found.
 */
package com.elretor.zombie.library.operation;

import java.sql.SQLException;

public interface Queryable<T> {
    T queryForId(String toQuery) throws SQLException;
}
