/*
 * Displays one saved picture from the Uri in the starting intent. On the share button, it hands
 * that same Uri to a system chooser as a JPEG stream with read access granted. The Uri read in
 * onCreate is the only state, and shareImage uses it again.
 */
package com.km.inpainteraser;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Shows the picture that CutPhotoActivity saved, whose Uri is the intent's data, and shares it.
 */
public class ShareActivity extends AppCompatActivity {
    private Uri savedUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        // The starting intent must carry data; with none, toString on the next line throws.
        savedUri = getIntent().getData();
        // Loaded through the image loader that ApplicationController configures.
        ImageLoader.getInstance().displayImage(savedUri.toString(), (ImageView) findViewById(R.id.iv_saved_image));
        findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareImage();
            }
        });
    }

    private void shareImage() {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/jpeg");
        share.putExtra(Intent.EXTRA_STREAM, savedUri);
        // Lets the chosen app read a content Uri it holds no permission of its own for.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(share, getString(R.string.share)));
    }
}
