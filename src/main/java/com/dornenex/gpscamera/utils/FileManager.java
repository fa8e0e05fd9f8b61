/*
 * Keeps an in-memory list of absolute paths for the files in the public Pictures subfolder named
 * by folder_name, which callers read by index. initPhotosPaths rebuilds the list from disk.
 * addPhoto and addVideo put new captures at index 0 and fall back to a rescan when given null.
 */
package com.dornenex.gpscamera.utils;

import android.os.Environment;

import com.dornenex.gpscamera.NVApplication;
import com.dornenex.gpscamera.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class FileManager {
    private static FileManager instance = null;

    private ArrayList<String> arrFiles = new ArrayList<>();
    public boolean fileDeleted = false;

    public static FileManager getInstance() {
        if(instance == null) {
            instance = new FileManager();
        }
        return instance;
    }

    public String getFilesPath() {
        return NVApplication.getContext().getApplicationContext().getFilesDir().toString();
    }

    public static String createFileNameFromUrl(String url) {
        if(url == null) return "";

        return url.replaceAll("[^a-zA-Z0-9]", "");
    }

    public void initPhotosPaths() {
        arrFiles.clear();
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                NVApplication.getContext().getString(R.string.folder_name));

        // A newly created folder holds no files, so the list stays empty.
        if (!folder.exists()) {
            folder.mkdirs();
            return;
        }

        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                arrFiles.add(file.getAbsolutePath());
            }
        }
        // Reverse string order puts the name that sorts last at index 0.
        Collections.sort(arrFiles, Collections.reverseOrder());
    }

    public void addPhoto(File file) {
        if(file == null)
            initPhotosPaths();
        else
            arrFiles.add(0, file.toString());
    }

    public void addVideo(File file) {
        if(file == null)
            initPhotosPaths();
        else
            arrFiles.add(0, file.getAbsolutePath());
    }

    /**
     * Removes only the list entry, leaving the file on disk untouched, and this class never resets
     * the flag. Out-of-range positions throw.
     */
    public void deleteFile(int position) {
        fileDeleted = true;
        arrFiles.remove(position);
    }

    public String getNewPhotoUri() {
        return getUriForPosition(0);
    }

    public String getUriForPosition(int pos) {
        if(arrFiles.isEmpty()) return null;
        // Only emptiness is checked here. A position at or past the size throws
        // IndexOutOfBoundsException, whereas getPath returns null.
        return "file:///" + arrFiles.get(pos);
    }

    public String getPath(int pos) {
        if(arrFiles.isEmpty()) return null;
        if(arrFiles.size() <= pos) return null;
        return arrFiles.get(pos);
    }

    public int getFilesCount() {
        return arrFiles.size();
    }
}
