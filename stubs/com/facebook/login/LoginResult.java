// Stand-in for the Facebook SDK's login result; the app reads the signed-in user from Profile.
package com.facebook.login;

/**
 * Unlike the SDK's LoginResult, this one carries no access token and no permission sets.
 */
public class LoginResult {
    LoginResult() {
    }
}
