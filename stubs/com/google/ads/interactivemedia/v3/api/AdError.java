// Plain stand-in for the IMA SDK (not served). It requests no ad: every ad request ends in an
// empty-response error to the loader's error listeners.
package com.google.ads.interactivemedia.v3.api;

public final class AdError {
    public enum AdErrorCode {
        INTERNAL_ERROR(1),
        VAST_MALFORMED_RESPONSE(2),
        UNKNOWN_AD_RESPONSE(3),
        VAST_TOO_MANY_REDIRECTS(4),
        VIDEO_PLAY_ERROR(5),
        VAST_LINEAR_ASSET_MISMATCH(6),
        VAST_ASSET_NOT_FOUND(7),
        /** No ad in the response: the one code this stand-in gives. */
        VAST_EMPTY_RESPONSE(8);

        private final int number;

        AdErrorCode(int number) {
            this.number = number;
        }

        public int getErrorNumber() {
            return number;
        }
    }

    private final AdErrorCode code;

    AdError(AdErrorCode code) {
        this.code = code;
    }

    public AdErrorCode getErrorCode() {
        return code;
    }
}
