/*
 * Declares a single no-argument notification that some work has finished.
 */
package com.km.inpainteraser.callback;

public interface Callback {
    void onFinished();
}
