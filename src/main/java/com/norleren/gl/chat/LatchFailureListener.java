/*
 * Counts down a shared CountDownLatch whenever a Play services task fails, so a thread waiting on
 * that latch is released on failure.
 */
package com.norleren.gl.chat;

import com.google.android.gms.tasks.OnFailureListener;

import java.util.concurrent.CountDownLatch;

import kotlin.jvm.internal.Intrinsics;

final class LatchFailureListener implements OnFailureListener {
    @Override
    public final void onFailure(Exception exception) {
        Intrinsics.checkParameterIsNotNull(exception, "it");
        this.latch.countDown();
    }

    LatchFailureListener(CountDownLatch latch) {
        this.latch = latch;
    }

    final CountDownLatch latch;

}
