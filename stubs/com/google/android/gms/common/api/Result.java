// Stand-in for Google Play services: Result of an API call, carrying its Status.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
