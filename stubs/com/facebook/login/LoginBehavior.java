/* Stand-in for the Facebook SDK's LoginBehavior: which login screen to prefer. */
package com.facebook.login;

public enum LoginBehavior {
    NATIVE_WITH_FALLBACK,
}
