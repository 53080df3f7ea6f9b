// Stand-in for com.google.android.ump.ConsentRequestParameters (UMP is not served): holds nothing.
package com.google.android.ump;

public class ConsentRequestParameters {
    public static class Builder {
        public ConsentRequestParameters build() { return new ConsentRequestParameters(); }
    }
}
