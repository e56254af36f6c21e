/* Stand-in for React Native's ReadableMap (host not served). */
package com.facebook.react.bridge;

import java.util.HashMap;

public interface ReadableMap {
  HashMap<String, Object> toHashMap();
}
