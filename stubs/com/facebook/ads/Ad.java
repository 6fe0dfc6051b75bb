// Plain stand-in for the Facebook audience network SDK (not served). An ad, as its listener sees it.
package com.facebook.ads;

public interface Ad {
}
