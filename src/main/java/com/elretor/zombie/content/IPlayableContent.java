/*
 * Content that exposes an IPlayable delegate through getPlayDelegate.
 */
package com.elretor.zombie.content;

import com.elretor.zombie.content.delegates.IPlayable;

public interface IPlayableContent {
    IPlayable getPlayDelegate();
}
