/*
 * Dagger binding that supplies AnalyticsOverlayTrackingMonitor by calling its no-argument
 * constructor, registered under the class name as provide key and the "members/"-prefixed name as
 * members-injection key.
 */
package com.elretor.zombie.analytics;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * {@code Binding<AnalyticsOverlayTrackingMonitor>} implementation which satisfies
 * Dagger's required API surface.
 */
public final class AnalyticsOverlayTrackingMonitor$$InjectAdapter extends Binding<AnalyticsOverlayTrackingMonitor>
    implements Provider<AnalyticsOverlayTrackingMonitor> {
  public AnalyticsOverlayTrackingMonitor$$InjectAdapter() {
    super("com.elretor.zombie.analytics.AnalyticsOverlayTrackingMonitor", "members/com.elretor.zombie.analytics.AnalyticsOverlayTrackingMonitor", true, AnalyticsOverlayTrackingMonitor.class);
  }

    @Override
  public AnalyticsOverlayTrackingMonitor get() {
        // Builds a fresh monitor on each call and injects no members into it.
        return new AnalyticsOverlayTrackingMonitor();
  }

}
