/*
 * Builds the office URL by appending query parameters to the contractor's URI, keeping any query
 * it already has. Each method appends a parameter and returns the same builder, so calls chain,
 * and build comes last. pinAuthorize and plus both append dorvolio-visit-reason, so calling both
 * appends that key twice.
 */
package ru.cn.billing;

import android.net.Uri;

/**
 * The operator's private office: a web page at the contractor's private_office_uri.
 */
public final class PrivateOffice {
    public static final class UriBuilder {
        private final Uri.Builder builder;

        public UriBuilder(String contractorUri) {
            builder = Uri.parse(contractorUri).buildUpon();
        }

        public UriBuilder channel(long channelId) {
            builder.appendQueryParameter("channel", String.valueOf(channelId));
            return this;
        }

        /**
         * The page navigates to this URL when it is done.
         */
        public UriBuilder callback(String url) {
            builder.appendQueryParameter("callback", url);
            return this;
        }

        public UriBuilder pinAuthorize() {
            builder.appendQueryParameter("dorvolio-visit-reason", "parental-pincode-authorization");
            return this;
        }

        public UriBuilder plus() {
            builder.appendQueryParameter("dorvolio-visit-reason", "plus-subscription");
            return this;
        }

        public Uri build() {
            return builder.build();
        }
    }
}
