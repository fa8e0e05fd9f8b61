/*
 * Shows the media list held by FileManager as a full-screen swipeable pager, with share, delete
 * and play actions for each page. The adapter reads its count and paths from FileManager on every
 * call, and because it returns POSITION_NONE, notifyDataSetChanged rebuilds every live page from
 * the current list. Deletion takes two steps: delete() records the position and scrolls to a
 * neighbour, then the page-change listener removes the file only once scrolling goes idle,
 * reloads, and jumps back to the same index. Tapping a page toggles the top and bottom bars, and
 * leaving with back returns the current position as the activity result.
 */
package com.dornenex.gpscamera;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.github.chrisbanes.photoview.PhotoView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dornenex.gpscamera.utils.FileManager;

import java.io.File;
import java.util.Locale;

public class PhotoViewActivity extends AppCompatActivity {

    private TextView txtTitle;
    private ViewPager pager;
    private SamplePagerAdapter adapter;
    private View layBar, bottomBar;

    /**
     * Set together with deletePos by the delete confirmation and consumed by
     * onPageScrollStateChanged, so the file is removed only after the scroll to a neighbour
     * finishes.
     */
    private boolean needReload = false;
    /**
     * Index of the file waiting for removal; only meaningful while needReload is true.
     */
    private int deletePos = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, which is why the window setup
        // comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_photo_view);

        txtTitle = findViewById(R.id.txtTitle);
        layBar = findViewById(R.id.layBar);
        bottomBar = findViewById(R.id.bottomBar);

        findViewById(R.id.btnBack).setOnClickListener(view -> onBackPressed());

        txtTitle.setOnLongClickListener(view -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(PhotoViewActivity.this);
            // The dialog's title and message are built at runtime by hexToText from hex strings
            // rather than from resources.
            builder.setTitle(hexToText("436f7079726967687473"));
            builder.setMessage(hexToText("546869732070726f64756374206372656174656420616e6420636f707972696768746564206279202250737963686f7322"));
            builder.setPositiveButton("OK", null);
            builder.show();
            return true;
        });

        pager = findViewById(R.id.viewPager);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                updateTitleText(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Remove the pending file once the pager has settled on a neighbouring page
                if (state == ViewPager.SCROLL_STATE_IDLE && needReload) {
                    // The flag is cleared before any work, so a later idle event cannot delete a
                    // second file.
                    needReload = false;
                    deleteFile(deletePos);
                    adapter.notifyDataSetChanged();
                    // Jumping back to the old index shows the neighbour. Example with 5 files,
                    // deleting index 2: the pager moved to 3, file 2 is removed, the old file 3
                    // now sits at 2. Deleting the last index 4: the pager moved to 3, and after
                    // removal ViewPager clamps setCurrentItem(4) to the new last index 3.
                    pager.setCurrentItem(deletePos, false);
                    // Reads the current item after the jump, since clamping may have changed it,
                    // and the total now reflects the smaller list.
                    updateTitleText(pager.getCurrentItem());
                }
            }
        });

        adapter = new SamplePagerAdapter();
        pager.setAdapter(adapter);

        // The start page comes from the "pos" extra and is 0 when there are no extras; the title
        // is set directly for it.
        int pos = 0;
        if (getIntent() != null && getIntent().getExtras() != null)
            pos = getIntent().getIntExtra("pos", 0);

        updateTitleText(pos);
        pager.setCurrentItem(pos);

        findViewById(R.id.btnShare).setOnClickListener(view -> share());

        findViewById(R.id.btnDelete).setOnClickListener(view -> delete());

        // Sends NVApplication.SHOW_AD as a local broadcast; onBackPressed sends the same broadcast
        // when leaving.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(NVApplication.SHOW_AD));
    }

    private void updateTitleText(int pos) {
        // Shows a 1-based index over the list size, e.g. pos 2 with 5 files gives "3/5"; Locale.US
        // keeps the digits ASCII.
        txtTitle.setText(String.format(Locale.US, "%d/%d", pos + 1, FileManager.getInstance().getFilesCount()));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Showing the bars on every resume restores them after share() hid them to open the
        // chooser.
        showBars();
    }

    private void share() {
        // Bars are hidden before the chooser opens; they come back either in the catch block or in
        // onResume.
        hideBars();
        try {
            String path = FileManager.getInstance().getPath(pager.getCurrentItem());

            // FileProvider throws IllegalArgumentException for a path outside its configured
            // roots, which lands in the catch below together with any other failure.
            Uri uri = FileProvider.getUriForFile(PhotoViewActivity.this, "com.dornenex.gpscamera.provider", new File(path));

            // Only a path ending in "jpg" or "png" is shared as an image; any other suffix is sent
            // with a video MIME type.
            if (path.endsWith("jpg") || path.endsWith("png")) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(Intent.createChooser(shareIntent, "Share Image"));
            } else {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("video/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(Intent.createChooser(shareIntent, "Share Video"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            showBars();
            Toast.makeText(PhotoViewActivity.this, "Sorry something went wrong", Toast.LENGTH_LONG).show();
        }
    }

    private void delete() {
        String path = FileManager.getInstance().getPath(pager.getCurrentItem());
        // A null or empty path returns before any dialog is shown.
        if (TextUtils.isEmpty(path)) return;
        String type = "video";
        if (path.endsWith("jpg") || path.endsWith("png"))
            type = "photo";
        new AlertDialog.Builder(this)
                .setTitle("Delete " + type)
                .setMessage("Are you sure you want to delete this " + type + "?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        int pos = pager.getCurrentItem();

                        // With one file left there is no neighbour to scroll to, so it is deleted
                        // at once and the screen closes.
                        if (FileManager.getInstance().getFilesCount() == 1) {
                            deleteFile(pos);

                            finish();

                        } else {
                            // Otherwise removal is deferred: the pager scrolls away first and the
                            // idle-state listener performs the deletion.
                            needReload = true;
                            deletePos = pos;

                            // The last page scrolls left and every other page scrolls right, so
                            // the target always exists when there are at least two files.
                            if (pos == FileManager.getInstance().getFilesCount() - 1) {
                                pager.setCurrentItem(pos - 1);
                            } else {
                                pager.setCurrentItem(pos + 1);
                            }
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    private void deleteFile(int pos) {
        // The path is read before FileManager drops the entry at pos.
        String path = FileManager.getInstance().getPath(pos);

        // The boolean result of File.delete is not checked, and the list entry is removed either
        // way.
        new File(path).delete();

        FileManager.getInstance().deleteFile(pos);
    }

    @Override
    public void onBackPressed() {
        Intent returnIntent = new Intent();
        // Hands the current index back to the caller under "newPosition".
        returnIntent.putExtra("newPosition", pager.getCurrentItem());
        setResult(Activity.RESULT_OK, returnIntent);

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(NVApplication.SHOW_AD));

        super.onBackPressed();
    }

    /**
     * Builds each page on demand from FileManager: a zoomable PhotoView for images, or a thumbnail
     * with a centred play button for videos.
     */
    class SamplePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return FileManager.getInstance().getFilesCount();
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            // This string feeds ImageLoader and the suffix check, while the video branch uses
            // getPath for the FileProvider file path.
            String path = FileManager.getInstance().getUriForPosition(position);

            if (path.endsWith("jpg") || path.endsWith("png")) {
                PhotoView photoView = new PhotoView(container.getContext());
                ImageLoader.getInstance().displayImage(path, photoView);
                photoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toggleViewVisible();
                    }
                });
                container.addView(photoView, ViewPager.LayoutParams.MATCH_PARENT, ViewPager.LayoutParams.MATCH_PARENT);
                return photoView;
            } else {
                // A video page stacks the ImageLoader thumbnail and a centred play icon inside one
                // frame.
                FrameLayout frameLayout = new FrameLayout(container.getContext());
                ImageView imageView = new ImageView(container.getContext());
                ImageView icPlay = new ImageView(container.getContext());
                icPlay.setImageResource(R.drawable.ic_play);

                frameLayout.addView(imageView, ViewPager.LayoutParams.MATCH_PARENT, ViewPager.LayoutParams.MATCH_PARENT);

                ImageLoader.getInstance().displayImage(path, imageView);

                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.CENTER;
                icPlay.setLayoutParams(lp);
                frameLayout.addView(icPlay);

                // The file path is kept in the icon's tag, and the click listener reads it back
                // from the view it receives.
                icPlay.setTag(FileManager.getInstance().getPath(position));
                icPlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            File file = new File((String) view.getTag());

                            Uri uri = FileProvider.getUriForFile(PhotoViewActivity.this, "com.dornenex.gpscamera.provider", file);

                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            intent.setDataAndType(uri, "video/*");
                            // The read grant lets the receiving player open the content URI.
                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(PhotoViewActivity.this, "Sorry something went wrong", Toast.LENGTH_LONG).show();
                        }
                    }
                });

                // Taps on the frame toggle the bars, while taps on the play icon are handled by
                // the icon's own listener.
                frameLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toggleViewVisible();
                    }
                });

                container.addView(frameLayout, ViewPager.LayoutParams.MATCH_PARENT, ViewPager.LayoutParams.MATCH_PARENT);
                return frameLayout;
            }
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE marks every page as changed, so after a deletion all pages are
            // destroyed and rebuilt with their new contents.
            return POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // instantiateItem returns the page view itself as the key object, so it can be removed
            // directly here; isViewFromObject relies on the same identity.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    private void toggleViewVisible() {
        // layBar's visibility is the only state checked; both bars are always shown and hidden
        // together.
        if (layBar.getVisibility() == View.VISIBLE) {
            hideBars();
        } else {
            showBars();
        }
    }

    private void showBars() {
        layBar.setVisibility(View.VISIBLE);
        bottomBar.setVisibility(View.VISIBLE);
        // The pager is white while the bars are visible and black while they are hidden.
        pager.setBackgroundColor(Color.WHITE);
    }

    // Decodes a string of hex byte pairs into characters
    public String hexToText(String input) {
        // Each two-character pair is parsed as base 16 and appended as one char. A trailing odd
        // character is skipped because the loop stops at length - 1, e.g. a five-character input
        // yields two characters. A non-hex pair throws NumberFormatException.
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < input.length() - 1; i += 2) {
            String output = input.substring(i, (i + 2));
            int decimal = Integer.parseInt(output, 16);
            builder.append((char) decimal);
        }
        return builder.toString();
    }

    private void hideBars() {
        layBar.setVisibility(View.GONE);
        bottomBar.setVisibility(View.GONE);
        pager.setBackgroundColor(Color.BLACK);
    }
}
