/*
 * Lets the user browse folders, starting at the saved target folder, and keeps the folder they end
 * on. The current folder is held in path. The up button and taps on list rows change it, and each
 * then puts a new adapter built from FileUtils.getDirectoryNames for that folder on the list. Each
 * navigation also checks storage read permission and asks for it when it is missing. The
 * permission callback lists the current folder again once permission is granted. Pressing back
 * saves path through PreferenceUtil as the new target folder, which the settings screen reads when
 * it resumes.
 */
package com.calridex.watermark;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calridex.watermark.util.FileUtils;
import com.calridex.watermark.util.PreferenceUtil;

import java.io.File;
import java.util.ArrayList;

public class FileExplorer extends AppCompatActivity {

    private ListView listView;
    private TextView txtPath;
    private Button btnUp;
    private CustomAdapter customAdapter;
    /**
     * After navigation the path has no trailing separator. The separator is added only when the
     * path is shown and when a folder is listed.
     */
    private String path = null;

    /**
     * Request code that ties the request made in showPermissionDialog to the matching case in
     * onRequestPermissionsResult.
     */
    private final int MY_PERMISSIONS_READ_EXTERNAL_STORAGE = 60;

    /**
     * Keeps the row's TextView in the row's tag, so recycled rows do not need another
     * findViewById.
     */
    private static class ViewHolder {
        private TextView txtName;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_explorer);

        listView = (ListView) findViewById(R.id.lstNames);
        txtPath = (TextView) findViewById(R.id.txtPath);
        btnUp = (Button) findViewById(R.id.btnUp);

        path = PreferenceUtil.getTargetFolder();
        txtPath.setText(path);

        ArrayList<String> files = FileUtils.getDirectoryNames(path, null, 1);
        customAdapter = new CustomAdapter(files, FileExplorer.this);
        listView.setAdapter(customAdapter);

        btnUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigation goes on even without permission. The toast only warns, and the
                // permission result later lists the folder again.
                boolean hasPermission = showPermissionDialog();
                if (!hasPermission) {
                    Toast.makeText(FileExplorer.this, "Storage permission needed for the app to work properly.", Toast.LENGTH_LONG).show();
                }
                // A null path is left unchanged, and so is a one-character path such as "/".
                if (path != null && path.length() > 1) {
                    // Cutting at the last separator moves up one level, e.g.
                    // "/storage/emulated/0/Pictures" becomes "/storage/emulated/0". For "/storage"
                    // the index is 0, so path becomes empty and the next press fails the length
                    // check and does nothing.
                    int index = path.lastIndexOf(File.separator);

                    if (index != -1) {
                        path = path.substring(0, index);
                        txtPath.setText(path + File.separator);
                        ArrayList<String> files = FileUtils.getDirectoryNames(path + File.separator, null, 1);
                        customAdapter = new CustomAdapter(files, FileExplorer.this);
                        listView.setAdapter(customAdapter);
                    }
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                boolean hasPermission = showPermissionDialog();
                if (!hasPermission) {
                    Toast.makeText(FileExplorer.this, "Storage permission needed for the app to work properly.", Toast.LENGTH_LONG).show();
                }

                // Appending the tapped name to the current folder moves the path one level deeper.
                String folderName = listView.getItemAtPosition(position).toString();
                if (folderName != null) {
                    path = path + File.separator + folderName;
                    txtPath.setText(path + File.separator);
                    ArrayList<String> files = FileUtils.getDirectoryNames(path + File.separator, null, 1);
                    customAdapter = new CustomAdapter(files, FileExplorer.this);
                    listView.setAdapter(customAdapter);
                }
            }
        });
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_background));
        }
    }

    /**
     * Returns whether READ_EXTERNAL_STORAGE is already granted. When it is not, the method starts
     * the system request and returns false at once; the answer arrives later in
     * onRequestPermissionsResult.
     */
    private boolean showPermissionDialog() {
        boolean granted = true;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            granted = false;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_READ_EXTERNAL_STORAGE);
        }
        return granted;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_READ_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getApplicationContext(), "Permission granted.", Toast.LENGTH_SHORT).show();
                    // The folder listed without the permission is listed again.
                    ArrayList<String> files = FileUtils.getDirectoryNames(path + File.separator, null, 1);
                    customAdapter = new CustomAdapter(files, FileExplorer.this);
                    listView.setAdapter(customAdapter);
                }
                // Any other request code falls out of the switch and nothing is done.
                return;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The folder shown when the user leaves becomes the saved target folder, which
        // GeneralSettings shows on resume.
        PreferenceUtil.saveTargetFolder(path);
    }

    private class CustomAdapter extends BaseAdapter {

        private LayoutInflater inflater = null;
        /**
         * Raw list of directory names. It may be null, and the count and item methods then treat
         * it as an empty list.
         */
        private ArrayList fileNames;

        public CustomAdapter(ArrayList<String> fileNames, Context context) {
            this.fileNames = fileNames;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return fileNames != null ? fileNames.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return fileNames != null ? fileNames.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions. The list gets a new adapter on every folder change, so
            // ids never have to stay stable across folders.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            // A null convertView means there is no row to recycle, so one is inflated and its
            // holder is stored in the tag. Otherwise the holder saved earlier is reused.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.file_list_item, null);
                viewHolder = new ViewHolder();
                viewHolder.txtName = (TextView) convertView.findViewById(R.id.txtName);
                convertView.setTag(viewHolder);
            }
            else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.txtName.setText(fileNames.get(position).toString());

            return convertView;
        }
    }
}
