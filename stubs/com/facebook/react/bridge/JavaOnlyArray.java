/* Stand-in for React Native's JavaOnlyArray, the plain Java list behind Arguments (host not served). */
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

public class JavaOnlyArray implements WritableArray {
  private final List<Object> values = new ArrayList<>();

  static Object plain(Object value) {
    if (value instanceof ReadableMap) return ((ReadableMap) value).toHashMap();
    if (value instanceof ReadableArray) return ((ReadableArray) value).toArrayList();
    return value;
  }

  public static JavaOnlyArray of(Object... items) {
    JavaOnlyArray array = new JavaOnlyArray();
    for (Object item : items) array.add(item);
    return array;
  }

  void add(Object value) { values.add(value); }

  @Override public int size() { return values.size(); }
  @Override public void pushMap(ReadableMap value) { values.add(value); }

  @Override
  public ArrayList<Object> toArrayList() {
    ArrayList<Object> copy = new ArrayList<>();
    for (Object value : values) copy.add(plain(value));
    return copy;
  }

  @Override public String toString() { return toArrayList().toString(); }
}
