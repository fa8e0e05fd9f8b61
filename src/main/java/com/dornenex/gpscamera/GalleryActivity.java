package com.dornenex.gpscamera;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.dornenex.gpscamera.utils.AppManager;
import com.dornenex.gpscamera.utils.FileManager;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Grid of the files listed by FileManager, newest first. A tap opens PhotoViewActivity, which may
 * delete files, so the grid is rebuilt from the current list each time it shows.
 */
public class GalleryActivity extends AppCompatActivity {

    private GridView gridView;
    private GalleryAdapter adapter;
    /**
     * The viewer's last index ("newPosition"), shown when the grid is rebuilt.
     */
    private int position = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        FileManager.getInstance().initPhotosPaths();

        findViewById(R.id.btnBack).setOnClickListener(view -> finish());

        adapter = new GalleryAdapter();
        gridView = findViewById(R.id.gridView);
        gridView.setOnItemClickListener((parent, view, pos, id) -> {
            Intent intent = new Intent(GalleryActivity.this, PhotoViewActivity.class);
            intent.putExtra("pos", pos);
            startActivityForResult(intent, 1);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Setting the adapter again drops the old item count, so setSelection is not undone.
        gridView.setAdapter(adapter);
        gridView.setSelection(position);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            position = data.getIntExtra("newPosition", 0);
        }
    }

    /**
     * Count and paths are read live from FileManager. Anything not ending in jpg or png is a
     * video and gets the play mark.
     */
    class GalleryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return FileManager.getInstance().getFilesCount();
        }

        @Override
        public Object getItem(int i) {
            return FileManager.getInstance().getPath(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            String path = FileManager.getInstance().getUriForPosition(i);

            FrameLayout frameLayout = new FrameLayout(GalleryActivity.this);
            ImageView imageView = new ImageView(GalleryActivity.this);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            frameLayout.addView(imageView, FrameLayout.LayoutParams.MATCH_PARENT, (int) AppManager.getInstance().pxFromDp(110));
            ImageLoader.getInstance().displayImage(path, imageView);

            if (!path.endsWith("jpg") && !path.endsWith("png")) {
                ImageView icPlay = new ImageView(GalleryActivity.this);
                icPlay.setImageResource(R.drawable.ic_play);
                frameLayout.addView(icPlay, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            }
            return frameLayout;
        }
    }
}
