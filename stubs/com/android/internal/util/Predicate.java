// Small working replacement for Android's hidden com.android.internal.util.Predicate, which the
// SDK 35 android.jar no longer holds: a test on one value.
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
