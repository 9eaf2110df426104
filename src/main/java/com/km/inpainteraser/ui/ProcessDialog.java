/*
 * Shows a full-screen translucent dialog running a frame animation as soon as it is constructed,
 * and stops the animation and hides the dialog on dismiss.
 */
package com.km.inpainteraser.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.km.inpainteraser.R;

public class ProcessDialog {
    private Dialog dialog;
    private Activity activity;
    AnimationDrawable animation;

    public ProcessDialog(Activity activity) {
        this.activity = activity;
        showDialog();
    }

    private void showDialog() {
        dialog = new Dialog(activity, android.R.style.Theme_Translucent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View contentView = activity.getLayoutInflater().inflate(R.layout.process_dialog, null);
        dialog.setContentView(contentView);
        // With cancel turned off the back button cannot close it, so dismiss is the only way out.
        dialog.setCancelable(false);
        ImageView imageViewProcess = dialog.findViewById(R.id.imageViewProcess);
        // The process_dialog layout's image must hold an AnimationDrawable, or this cast throws
        // ClassCastException.
        animation = (AnimationDrawable) imageViewProcess.getDrawable();
        animation.setCallback(imageViewProcess);
        animation.setVisible(true, true);
        animation.start();
        dialog.show();
    }

    public void dismiss() {
        if(animation != null)
        animation.stop();
        // The showing check lets dismiss be called more than once.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
