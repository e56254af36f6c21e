/* Stand-in for React Native's ReadableArray (host not served). */
package com.facebook.react.bridge;

import java.util.ArrayList;

public interface ReadableArray {
  int size();

  ArrayList<Object> toArrayList();
}
