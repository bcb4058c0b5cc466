/*
 * Opens the system content picker for images, for one image or several, and turns its answer into
 * this screen's result. A single pick passes the picked Uri through unchanged. A multiple pick
 * resolves each Uri to a file path and packs the paths into "all_path" with actionCode 200; it
 * reports cancelled if none resolved. A non-OK or data-less answer keeps the picker's result code
 * and returns an empty intent.
 */
package com.calridex.watermark;

import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import java.util.ArrayList;

/**
 * Picks the photos to watermark. One photo comes back as the result's data; several come back as
 * their file paths in all_path, with actionCode 200. A cancelled pick cancels this screen too.
 */
public class SelectImage extends AppCompatActivity {

    /**
     * Request codes. onActivityResult treats any code other than PICK_ONE as a multiple pick.
     */
    private static final int PICK_ONE = 1;
    private static final int PICK_SEVERAL = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_image);

        findViewById(R.id.btnOnePhoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pick(false);
            }
        });

        findViewById(R.id.btnSeveralPhotos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pick(true);
            }
        });

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_background));
        }
    }

    private void pick(boolean several) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // Even with this flag set, a single Uri may come back in data rather than in ClipData, and
        // onActivityResult handles both.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, several);
        startActivityForResult(Intent.createChooser(intent, several ? "Select Pictures" : "Select Picture"),
                several ? PICK_SEVERAL : PICK_ONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Intent result = new Intent();
        if (resultCode == RESULT_OK && data != null) {
            if (requestCode == PICK_ONE) {
                result.setData(data.getData());
            } else {
                ArrayList<String> paths = new ArrayList<String>();
                ClipData clipData = data.getClipData();
                // A multi-select answer carries its items in ClipData; when that is null, the lone
                // Uri in getData is used instead.
                if (clipData != null) {
                    for (int i = 0; i < clipData.getItemCount(); i++)
                        addPath(paths, clipData.getItemAt(i).getUri());
                } else {
                    addPath(paths, data.getData());
                }
                result.putExtra("actionCode", 200);
                result.putExtra("all_path", paths.toArray(new String[paths.size()]));
                // SaveBatchTask needs at least one photo.
                resultCode = paths.isEmpty() ? RESULT_CANCELED : RESULT_OK;
            }
        }
        // Every picker answer, cancel included, closes this screen right after its result is set.
        setResult(resultCode, result);
        finish();
    }

    /**
     * A file Uri gives its own path; any other is looked up in MediaStore by the id at the end of
     * its first column, as Watermark.getImagePath does.
     */
    private void addPath(ArrayList<String> paths, Uri uri) {
        // A null Uri adds nothing, so the list never holds a null entry.
        if (uri == null)
            return;
        String path = null;
        // File Uris skip the query. A null cursor from the resolver also falls back to the Uri's
        // own path.
        Cursor cursor = "file".equals(uri.getScheme()) ? null : getContentResolver().query(uri, null, null, null, null);
        if (cursor == null) {
            path = uri.getPath();
        } else {
            // Only the first column of the first row is read. The cursor is closed before the
            // second query opens another.
            String id = cursor.moveToFirst() ? cursor.getString(0) : null;
            cursor.close();
            if (id != null) {
                cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[] {MediaStore.Images.Media.DATA}, MediaStore.Images.Media._ID + " = ? ",
                        new String[] {id.substring(id.lastIndexOf(":") + 1)}, null);
                if (cursor != null) {
                    if (cursor.moveToFirst())
                        path = cursor.getString(0);
                    cursor.close();
                }
            }
        }
        // Uris that resolve to no path are dropped, which is how the list can end up empty.
        if (path != null)
            paths.add(path);
    }
}
