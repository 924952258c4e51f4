/*
 * Holds a shared constant, the default target viewer version, built as Version(20, 0).
 */
package com.elretor.zombie.foliomodel.parser;

import com.elretor.zombie.utils.Version;

final class FolioXmlParserConstants
{
    final static Version        DEFAULT_TARGET_VIEWER_VERSION = new Version(20, 0);
}
