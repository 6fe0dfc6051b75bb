// Plain stand-in for the Samsung multiscreen SDK (not served): a way of searching, added to a Search.
package com.samsung.multiscreen;

public abstract class SearchProvider {
}
