package com.elretor.zombie.library.preview;

import java.util.concurrent.atomic.AtomicLong;

/**
 * This class is responsible for managing priority of preview load requests. Higher priority load
 * requests are generally executed before lower priority load requests. Specific priorities intended
 * preview grid requests to be fulfilled before opportunistic precache library previews, and in that
 * ordering within the grid.
 */
public class PreviewLoadPriority implements Comparable<PreviewLoadPriority> {
  /**
   * Declaration order is priority order, since compareTo uses the enum ordinal. IN_VIEW sorts
   * first and DISK_PRE_CACHE last.
   */
  public enum LoadReason {
    IN_VIEW,
    MEMORY_PRE_CACHE,
    DISK_PRE_CACHE
  }

  /**
   * The tiebreaker counter starts at "0" and increases by one each time, and since priorities are
   * sorted in ascending order, earlier requests of the same reason come first.
   */
  private static final AtomicLong _lowestPriorityTieBreaker = new AtomicLong(0);

  private final LoadReason _reason;
  private final Long _tiebreaker;

  @Override
  public int compareTo(final PreviewLoadPriority other) {
    if (other == null) {
      throw new IllegalArgumentException("Cannot compare to null.");
    }

    int result;
    result = _reason.compareTo(other._reason);

    if (result == 0) {
      result = _tiebreaker.compareTo(other._tiebreaker);
    }

    return result;
  }

  @Override
  public String toString() {
    return _reason.toString() + ", " + _tiebreaker.toString();
  }

  PreviewLoadPriority(final LoadReason reason, final Long tieBreaker) {
    _reason = reason;
    _tiebreaker = tieBreaker;
  }

  /**
   * The counter is shared by all generators, so values are unique across reasons. The first value
   * handed out is 1.
   */
  private static Long getLowestPriorityTiebreaker() {
    // this will never return negative numbers given program execution time
    return _lowestPriorityTieBreaker.incrementAndGet();
  }

  public static class PreviewLoadPriorityGenerator {
    private final LoadReason _reason;

    public PreviewLoadPriorityGenerator(final LoadReason reason) {
      _reason = reason;
    }

    public synchronized PreviewLoadPriority getNext() {
      return new PreviewLoadPriority(_reason, getLowestPriorityTiebreaker());
    }
  }
}
