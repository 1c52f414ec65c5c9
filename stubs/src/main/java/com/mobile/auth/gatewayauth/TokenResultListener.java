/* Stand-in for the one-click phone sign-in service's result listener (sign-in service, not rebuilt). */
package com.mobile.auth.gatewayauth;

public interface TokenResultListener {
    void onTokenSuccess(String result);

    void onTokenFailed(String result);
}
