// Stand-in for the Facebook SDK's Sharer: the result type of a completed share.
package com.facebook.share;

public interface Sharer {
    /**
     * Unlike the SDK's Result, this one carries no post id.
     */
    final class Result {
    }
}
