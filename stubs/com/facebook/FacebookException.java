// Stand-in for the Facebook SDK's error type, as the login and share callbacks receive it.
package com.facebook;

/**
 * Unlike the SDK's class, this one has no constructors taking a message or a cause.
 */
public class FacebookException extends RuntimeException {
}
