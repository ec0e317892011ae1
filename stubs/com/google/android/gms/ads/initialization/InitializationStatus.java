// Stand-in for Google Mobile Ads' InitializationStatus (nothing of it is read).
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
