// Stand-in for the Reader ("Tetra") PDF engine's ARDocViewManager (a document view's page cache manager).
// The stand-in engine keeps no per-view cache, so it has no members.
package com.adobe.reader;

public class ARDocViewManager {
}
