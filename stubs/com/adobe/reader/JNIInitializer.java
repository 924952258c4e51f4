// Stand-in for the Reader ("Tetra") PDF engine's JNIInitializer, which loads the engine's native library.
// This stand-in renders in Java (see PageView), so there is nothing to load.
package com.adobe.reader;

public class JNIInitializer {
    public static boolean ensureInit(String libraryPath) {
        return true;
    }
}
