/*
 * Receives CutPhotoView's touch-down and touch-up for every touch, in any mode.
 */
package com.km.inpainteraser.cut;

public interface CutTouchListener {
    void onTouchDown();

    void onTouchUp();
}
