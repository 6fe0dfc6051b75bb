// Plain stand-in for the Crashlytics NDK kit (not served): it does nothing.
package com.crashlytics.android.ndk;

import io.fabric.sdk.android.Kit;

public class CrashlyticsNdk extends Kit {
}
