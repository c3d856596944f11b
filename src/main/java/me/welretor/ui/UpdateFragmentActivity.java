/*
 * The choose button opens a content picker, and onActivityResult stores the picked URI, previews
 * it with Picasso and enables the post button. Posting disables the button and builds the feed URL
 * from the API base URL and the current event id. It then hands
 * JsonServiceProvider.runInBackground a Work that reads, encodes and sends the photo. The result
 * receiver, on a Handler created from the click, either refreshes and finishes or shows an error
 * toast and enables the button again.
 */
package me.welretor.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import me.welretor.EventConfigManager;
import me.welretor.R;
import me.welretor.api.ServerApi;
import me.welretor.api.impl.json.JsonServiceProvider;

/**
 * Posts a status update to the event's photo feed: a picked photo with a text. Once posted, the
 * feed's first page is synced again, so the new photo shows first, and the screen closes.
 */
public class UpdateFragmentActivity extends AppCompatActivity {
    /**
     * Request code matched in onActivityResult to recognise the picker's result.
     */
    private static final int PICK_PHOTO = 1;

    /**
     * Null until a photo is picked; onActivityResult sets it only for a successful result that
     * carries a URI.
     */
    private Uri mPhotoUri;
    private ImageView mPhotoView;
    private Button mPostButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.products_update);
        setTitle(R.string.products_add_photo);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mPhotoView = (ImageView) findViewById(R.id.update_photo);
        mPostButton = (Button) findViewById(R.id.update_post);
        findViewById(R.id.update_choose_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_PHOTO);
            }
        });
        mPostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                post(((EditText) findViewById(R.id.update_text)).getText().toString());
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or one without a URI, changes nothing, so any earlier photo and the
        // button's state stay as they were.
        if (requestCode == PICK_PHOTO && resultCode == RESULT_OK && data != null && data.getData() != null) {
            mPhotoUri = data.getData();
            Picasso.with(this).load(mPhotoUri).fit().centerInside().into(mPhotoView);
            mPostButton.setEnabled(true);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Sends the text and the photo, as a data URL, to the server.
     */
    private void post(String text) {
        // Disabled first so that a second tap cannot post twice while the request runs; only the
        // error path enables it again.
        mPostButton.setEnabled(false);
        // Copied to a final local so the anonymous Work can capture it and uses the photo chosen
        // at the moment of the tap.
        final Uri photoUri = mPhotoUri;
        final JsonObject body = new JsonObject();
        body.addProperty("text", text);
        final String url = JsonServiceProvider.getInstance().getServiceInfo().getApiBaseUrl() + "/applications/"
                + EventConfigManager.getInstance(this).getEventConfig().getId() + "/photofeed";
        JsonServiceProvider.runInBackground(new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // Result codes other than 3 and 2 are ignored, which leaves the button disabled.
                if (resultCode == 3) {
                    ServerApi.getPhotoFeedImages(1, null);
                    finish();
                } else if (resultCode == 2) {
                    Toast.makeText(UpdateFragmentActivity.this, R.string.products_post_error, Toast.LENGTH_SHORT).show();
                    mPostButton.setEnabled(true);
                }
            }
        }, new JsonServiceProvider.Work() {
            @Override
            public void run() throws Exception {
                String type = getContentResolver().getType(photoUri);
                // A null MIME type from the resolver falls back to image/jpeg; a PNG gives
                // "data:image/png;base64,...", and NO_WRAP keeps the encoded data on one line.
                body.addProperty("image", "data:" + (type != null ? type : "image/jpeg") + ";base64,"
                        + Base64.encodeToString(readAll(photoUri), Base64.NO_WRAP));
                JsonServiceProvider.getInstance().execute("POST", url, body, null);
            }
        });
    }

    private byte[] readAll(Uri uri) throws Exception {
        // try-with-resources closes the stream even when reading throws, and any exception reaches
        // the background Work.
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // The loop ends when read returns 0 or -1, and each chunk of up to 8192 bytes is
            // appended; a 20000-byte photo takes reads of 8192, 8192 and 3616 bytes.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
