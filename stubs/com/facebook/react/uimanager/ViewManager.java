/* Stand-in for React Native's ViewManager (host not served). */
package com.facebook.react.uimanager;

import android.view.View;

public abstract class ViewManager<T extends View> {
  public abstract String getName();

  protected abstract T createViewInstance(ThemedReactContext context);

  protected void addEventEmitters(ThemedReactContext context, T view) {}

  public T createView(ThemedReactContext context) {
    T view = createViewInstance(context);
    addEventEmitters(context, view);
    return view;
  }
}
