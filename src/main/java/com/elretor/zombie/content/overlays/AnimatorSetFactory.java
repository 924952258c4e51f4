package com.elretor.zombie.content.overlays;

import android.animation.AnimatorSet;

/**
 * Factory for creating AnimatorSets.
 */
public class AnimatorSetFactory {

  /**
   * Returns a new AnimatorSet.
   */
  public AnimatorSet createAnimatorSet() {
    // Each call builds a fresh AnimatorSet, so callers never share one between animations.
    return new AnimatorSet();
  }
}
