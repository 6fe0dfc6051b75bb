// Plain stand-in for the Samsung multiscreen SDK (not served): a failed request.
package com.samsung.multiscreen;

public final class Error {
    private Error() {
    }
}
