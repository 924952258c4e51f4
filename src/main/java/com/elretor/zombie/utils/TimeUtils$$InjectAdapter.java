/*
 * Supplies TimeUtils to Dagger as a singleton binding. get calls the no-argument constructor,
 * because there are no dependencies or fields to inject.
 */
package com.elretor.zombie.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Binding that constructs com.elretor.zombie.utils.TimeUtils.
 */
public final class TimeUtils$$InjectAdapter extends Binding<TimeUtils>
                               implements Provider<TimeUtils> {

  public TimeUtils$$InjectAdapter() {
    super("com.elretor.zombie.utils.TimeUtils", "members/com.elretor.zombie.utils.TimeUtils", true, TimeUtils.class);
  }

  /**
   * Calls for Members-injection and ConstructorInject if necessary.
   */
  @Override
  public TimeUtils get() {
    TimeUtils result = new TimeUtils();
    return result;
  }

}
