/*
 * Shows one folder at a time: showFolder rebuilds names and sets a new adapter over it, so list
 * positions match indexes into names. A tap on ".." or on a name ending in "/" calls showFolder
 * again, while a file tap or a typed name ends the activity through returnPath. The result starts
 * as cancelled, so Back returns no path.
 */
package com.galrabex.android.traftermab;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * File chooser. Extras: START_PATH, the folder it opens in; TITLE_TXT; SELECTION_MODE 1, an
 * existing file only (without it the user may also type a new name). Returns RESULT_PATH, the
 * chosen file's full path.
 */
public class FileDialog extends ListActivity implements View.OnClickListener {
    private File folder;
    private final List<String> names = new ArrayList<String>();
    private EditText fileName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_dialog);
        setTitle(getIntent().getStringExtra("TITLE_TXT"));
        setResult(RESULT_CANCELED);
        fileName = (EditText) findViewById(R.id.file_name);
        findViewById(R.id.create_button).setOnClickListener(this);
        // The new_file view is shown only when SELECTION_MODE is absent or not 1.
        if (getIntent().getIntExtra("SELECTION_MODE", 0) == 1) {
            findViewById(R.id.new_file).setVisibility(View.GONE);
        }
        // START_PATH must be given, since new File with a null path throws.
        showFolder(new File(getIntent().getStringExtra("START_PATH")));
    }

    /** Lists the parent (".."), the folders (ending in "/") and the files. */
    private void showFolder(File newFolder) {
        folder = newFolder;
        names.clear();
        // A folder with no parent, such as the root, lists no "..".
        if (folder.getParentFile() != null) {
            names.add("..");
        }
        File[] files = folder.listFiles();
        // listFiles gives null when the folder cannot be read, which leaves only "..".
        if (files != null) {
            // Sorted once; the two passes then put all folders before all files, each group in
            // sorted order.
            Arrays.sort(files);
            for (File file : files) {
                if (file.isDirectory()) {
                    names.add(file.getName() + "/");
                }
            }
            for (File file : files) {
                if (file.isFile()) {
                    names.add(file.getName());
                }
            }
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        String name = names.get(position);
        if (name.equals("..")) {
            showFolder(folder.getParentFile());
        } else if (name.endsWith("/")) {
            showFolder(new File(folder, name));
        } else {
            returnPath(new File(folder, name));
        }
    }

    /** Create: the typed name in the folder shown. */
    public void onClick(View v) {
        String name = fileName.getText().toString().trim();
        // Blank input does nothing; the name need not exist yet, so it can name a new file.
        if (!name.isEmpty()) {
            returnPath(new File(folder, name));
        }
    }

    private void returnPath(File file) {
        Intent result = new Intent();
        result.putExtra("RESULT_PATH", file.getPath());
        setResult(RESULT_OK, result);
        finish();
    }
}
