/*
 * Empty singleton class that Dagger creates through its injectable constructor.
 */
package com.elretor.zombie.utils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class JsonUtils {

    @Inject
    public JsonUtils() {
    }

}
