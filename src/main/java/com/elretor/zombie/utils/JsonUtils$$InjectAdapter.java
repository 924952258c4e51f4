/*
 * Dagger binding that creates JsonUtils with its no-argument constructor. There are no fields to
 * inject or link.
 */
package com.elretor.zombie.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class JsonUtils$$InjectAdapter extends Binding<JsonUtils> implements Provider<JsonUtils> {

  public JsonUtils$$InjectAdapter() {
    super("com.elretor.zombie.utils.JsonUtils", "members/com.elretor.zombie.utils.JsonUtils", true, JsonUtils.class);
  }

  @Override
  public JsonUtils get() {
    JsonUtils result = new JsonUtils();
    return result;
  }
}
