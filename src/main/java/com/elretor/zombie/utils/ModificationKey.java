/*
 * Declares an empty class with no fields, methods or state.
 */
package com.elretor.zombie.utils;

public class ModificationKey {
}
