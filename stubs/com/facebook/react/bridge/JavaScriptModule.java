/* Stand-in for React Native's JavaScriptModule (host not served). */
package com.facebook.react.bridge;

public interface JavaScriptModule {}
