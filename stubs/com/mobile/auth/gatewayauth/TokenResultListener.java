/* Stand-in for the phone-number gateway sign-in SDK's TokenResultListener (sign-in service, not served). */
package com.mobile.auth.gatewayauth;

public interface TokenResultListener {
  void onTokenSuccess(String result);

  void onTokenFailed(String result);
}
