/* Stand-in for React Native's Arguments (host not served). */
package com.facebook.react.bridge;

import java.util.List;
import java.util.Map;

public final class Arguments {
  public static WritableMap createMap() {
    return new JavaOnlyMap();
  }

  public static WritableArray createArray() {
    return new JavaOnlyArray();
  }

  /** Copies a plain Java map, nested maps and lists included, into a bridge map. */
  public static WritableMap makeNativeMap(Map<String, Object> map) {
    JavaOnlyMap result = new JavaOnlyMap();
    if (map != null) {
      for (Map.Entry<String, Object> entry : map.entrySet()) result.put(entry.getKey(), bridgeValue(entry.getValue()));
    }
    return result;
  }

  @SuppressWarnings("unchecked")
  private static Object bridgeValue(Object value) {
    if (value instanceof Map) return makeNativeMap((Map<String, Object>) value);
    if (value instanceof List) {
      JavaOnlyArray array = new JavaOnlyArray();
      for (Object item : (List<Object>) value) array.add(bridgeValue(item));
      return array;
    }
    if (value instanceof Number && !(value instanceof Double)) return ((Number) value).doubleValue();
    return value;
  }
}
