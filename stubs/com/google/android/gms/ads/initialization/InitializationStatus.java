// Stand-in for Google Mobile Ads (AdMob): status handed to OnInitializationCompleteListener
// (callers read nothing from it).
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
