// Plain stand-in: the hook that the code calls in the places where its ad loads were. It does
// nothing, so no ad is ever requested.
package com;

public class Pinkamena {
    public static void DianePie() {
    }
}
