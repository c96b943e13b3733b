/*
 * Stand-in for Amazon's in-app purchasing SDK (not served by any registry here): only the
 * members that the project calls, written from those calls.
 */
package com.amazon.inapp.purchasing;

/** Where a purchase-updates request starts in the user's purchase history. */
public final class Offset {
    public static final Offset BEGINNING = new Offset();

    private Offset() {
    }
}
