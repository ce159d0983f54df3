/*
 * Single-method callback through which a billing request hands over its result bundle.
 */
package com.solsatra.android.ANMP.GloftTOHM.iab;

import android.os.Bundle;

/**
 * Receives the result bundle of a billing request.
 */
public interface IABCallback {
    void onResult(Bundle response);
}
