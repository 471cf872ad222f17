// Stand-in for the Facebook SDK's link share: the link with its title and description.
package com.facebook.share.model;

import android.net.Uri;

/**
 * Nothing set here can be read back in this stub, unlike the SDK, whose ShareContent offers
 * getContentUrl.
 */
public final class ShareLinkContent extends ShareContent {
    private final Uri contentUrl;
    private final String title;
    private final String description;

    private ShareLinkContent(Builder builder) {
        contentUrl = builder.contentUrl;
        title = builder.title;
        description = builder.description;
    }

    public static final class Builder {
        private Uri contentUrl;
        private String title;
        private String description;

        public Builder setContentUrl(Uri contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        public Builder setContentTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setContentDescription(String description) {
            this.description = description;
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(this);
        }
    }
}
