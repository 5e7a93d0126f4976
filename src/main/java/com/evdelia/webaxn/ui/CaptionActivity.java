/*
 * Opens the system picker, limited to images and videos, and then builds its own screen from the
 * pick: a preview using the spare height, a caption box and an OK button. OK returns the picked
 * Uri and the caption typed at that moment.
 */
package com.evdelia.webaxn.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Lets the user pick a picture or video (the device's picker) and write a caption for it. The
 * result (RESULT_OK) carries the media's Uri as data and the caption as extra "caption".
 */
public class CaptionActivity extends Activity {
    private static final int PICK_MEDIA = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity skips this, so it does not launch a second picker over the one
        // already running.
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
                    .putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"image/*", "video/*"}), PICK_MEDIA);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, no result intent, or an intent without a Uri all finish without
        // setResult, so the caller gets RESULT_CANCELED.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            finish();
            return;
        }
        Uri media = data.getData();
        ImageView preview = new ImageView(this);
        preview.setImageURI(media);
        EditText caption = new EditText(this);
        caption.setHint("Caption");
        Button send = new Button(this);
        send.setText(android.R.string.ok);
        send.setOnClickListener(v -> {
            setResult(RESULT_OK, new Intent().setData(media).putExtra("caption", caption.getText().toString()));
            finish();
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Height 0 with weight 1 gives the preview all the height left over after the caption and
        // the button.
        layout.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        layout.addView(caption);
        layout.addView(send);
        setContentView(layout);
    }
}
