/*
 * Builds a dialog for browsing folders on external storage, starting at its root. The ListView
 * shows the folders list through an ArrayAdapter. openDir refills that list for a new folder and
 * retitles the dialog, and tapping an entry calls openDir for the parent or for the child named.
 * currentDir is shared by the tap handler, openDir and the Choose button, which reports its
 * absolute path to the DirectoryResult set beforehand. With no listener set, both buttons only
 * close the dialog.
 */
package com.brinotra.forshared.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.brinotra.forshared.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lists the folders of external storage to walk into; Choose hands the folder shown to
 * DirectoryResult.onDirSelected as an absolute path, Cancel calls onDirCancel.
 */
public class DirectoryChooser extends DialogFragment {
    private DirectoryResult directoryResult;
    private File currentDir;
    /**
     * Entries on screen: ".." first when a parent exists, then the names of the subfolders in
     * sorted order.
     */
    private final ArrayList<String> folders = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    public void setDirectoryResult(DirectoryResult directoryResult) {
        this.directoryResult = directoryResult;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        currentDir = Environment.getExternalStorageDirectory();
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, folders);
        ListView listView = new ListView(getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String name = folders.get(position);
                // ".." moves to the parent folder. getParentFile can return null, and openDir
                // ignores that.
                openDir(name.equals("..") ? currentDir.getParentFile() : new File(currentDir, name));
            }
        });

        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(currentDir.getAbsolutePath())
                .setView(listView)
                .setPositiveButton(R.string.choose, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (directoryResult != null) {
                            directoryResult.onDirSelected(currentDir.getAbsolutePath());
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (directoryResult != null) {
                            directoryResult.onDirCancel();
                        }
                    }
                })
                .create();
        // This must come after the adapter is created, because openDir notifies it. getDialog is
        // still null at this point, so the title set by the builder stays.
        openDir(currentDir);
        return dialog;
    }

    private void openDir(File dir) {
        // A null folder, or a path that is no longer a folder, leaves the list and title
        // unchanged.
        if (dir == null || !dir.isDirectory()) {
            return;
        }
        currentDir = dir;
        folders.clear();
        if (dir.getParentFile() != null) {
            folders.add("..");
        }
        // listFiles returns null when the folder can't be read; the list then holds only "..", if
        // there is a parent.
        File[] dirs = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory();
            }
        });
        if (dirs != null) {
            // File compares whole paths, and all of these share one parent, so this sorts by name,
            // case-sensitively.
            Arrays.sort(dirs);
            for (File file : dirs) {
                folders.add(file.getName());
            }
        }
        adapter.notifyDataSetChanged();
        // Null during the first call from onCreateDialog, where the title from the builder is used
        // instead.
        if (getDialog() != null) {
            getDialog().setTitle(dir.getAbsolutePath());
        }
    }

    public interface DirectoryResult {
        void onDirSelected(String dirSelected);

        void onDirCancel();
    }
}
