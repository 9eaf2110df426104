/*
 * Shows a help dialog whose animated demo starts once its view has a size, and whose close button
 * tears everything down in a fixed order: dismiss, release the demo's bitmaps, then tell the
 * Callback. The Callback is kept from construction and is used only from that click.
 */
package com.km.inpainteraser;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.km.inpainteraser.callback.Callback;
import com.km.inpainteraser.helpview.HelpAnimationView;

/**
 * Shows the looping help demo. Its button closes the dialog, stops the demo and reports through
 * the Callback.
 */
public class HelpDialog extends Dialog {
    /**
     * Called once per close click; it must not be null, as the click calls it without a check.
     */
    private final Callback callback;

    public HelpDialog(Context context, Callback callback) {
        super(context);
        this.callback = callback;
    }

    /**
     * The content is set here rather than in the constructor, so requestWindowFeature can still be
     * called before show().
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_dialog);
        final HelpAnimationView animationView = findViewById(R.id.help_animation_view);
        // initAnimation needs the view's size, so it runs once the view is laid out.
        animationView.post(new Runnable() {
            @Override
            public void run() {
                animationView.initAnimation();
            }
        });
        findViewById(R.id.btn_help_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                animationView.releaseBitmaps();
                // Runs last, so the listener sees a closed dialog.
                callback.onFinished();
            }
        });
    }
}
