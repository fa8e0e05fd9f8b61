/*
 * Drives the photo viewer and the gallery against four real files in the picture folder that
 * TestSupport empties and refills for each test. The list that these screens show runs a4, a3, a2,
 * a1: position 0 is a4.jpg and position 1 is a3.mp4. The tests check paging, tapping to hide and
 * show the bars, sharing, playing a video, deleting, and the result the viewer hands back to the
 * gallery. The viewer is always built by hand from an intent that another screen started.
 */
package com.dornenex.gpscamera;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.dornenex.gpscamera.utils.FileManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhotosTest {
    private File folder;

    @Before
    public void files() throws Exception {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        folder = TestSupport.pictures();
        // Files are written oldest first. Each gets a 4x4 JPEG, a3.mp4 included, so the app can
        // tell the video only by its name.
        for (String name : new String[]{"a1.jpg", "a2.jpg", "a3.mp4", "a4.jpg"}) {
            try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
    }

    private static void idle() {
        // Moves the main looper's clock on by 2 s and runs every task that falls due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Lets the pager's scroll finish: frames are not drawn here, so computeScroll runs by hand. */
    private static void settle(ViewPager pager) {
        idle();
        // A scroll can need more than one step to reach its end, so computeScroll is called twice,
        // and the idle that follows runs whatever the finished scroll posted.
        pager.computeScroll();
        pager.computeScroll();
        idle();
    }

    private static String title(Activity viewer) {
        return ((TextView) viewer.findViewById(R.id.txtTitle)).getText().toString();
    }

    /**
     * Taps Share, takes the chooser it starts, and returns the intent wrapped in it. This also
     * removes that start from the queue, so a later call sees only newer starts.
     */
    private static Intent shared(Activity viewer) {
        viewer.findViewById(R.id.btnShare).performClick();
        return shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void galleryButtonOpensTheViewerAtTheNewestToSwipeTapShareAndPlay() throws Exception {
        MainActivity main = TestSupport.startMain().get();
        // The newest file is the thumbnail from the start.
        ImageView thumb = main.findViewById(R.id.imgGallery);
        // The thumbnail arrives later than setup, and advancing the looper's clock alone does not
        // deliver it. The loop sleeps in real time, for up to 100 × 50 ms = 5 s, and idles after
        // each sleep.
        for (int i = 0; i < 100 && !(thumb.getDrawable() instanceof BitmapDrawable); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(thumb.getDrawable() instanceof BitmapDrawable);
        main.findViewById(R.id.imgGallery).performClick();
        // One tap starts two screens. The first start taken is the viewer intent at position 0,
        // and the second must be GalleryActivity.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, open.getIntExtra("pos", -1));
        PhotoViewActivity viewer = Robolectric.buildActivity(PhotoViewActivity.class, open).setup().get();
        assertEquals("1/4", title(viewer));
        ViewPager pager = viewer.findViewById(R.id.viewPager);
        // Tapping a page toggles the bars: the first tap hides the top and bottom bars, and the
        // second shows them again.
        pager.getChildAt(0).performClick();
        assertEquals(View.GONE, viewer.findViewById(R.id.layBar).getVisibility());
        assertEquals(View.GONE, viewer.findViewById(R.id.bottomBar).getVisibility());
        pager.getChildAt(0).performClick();
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.bottomBar).getVisibility());

        Intent image = shared(viewer);
        assertEquals("image/*", image.getType());
        Uri uri = image.getParcelableExtra(Intent.EXTRA_STREAM);
        // Position 0 is the newest file, a4.jpg, shared through the app's FileProvider authority
        // under the pictures root.
        assertEquals("content://com.dornenex.gpscamera.provider/pictures/a4.jpg", uri.toString());

        pager.setCurrentItem(1);
        idle();
        assertEquals("2/4", title(viewer));
        assertEquals("video/*", shared(viewer).getType());

        // Each page's view is tagged with its file path. Tapping the video page starts an external
        // player that is granted read access to the URI.
        pager.findViewWithTag(new File(folder, "a3.mp4").getPath()).performClick();
        Intent play = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/*", play.getType());
        assertTrue((play.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void deleteFromTheGalleryAndComeBack() {
        ActivityController<GalleryActivity> controller = Robolectric.buildActivity(GalleryActivity.class).setup();
        GalleryActivity gallery = controller.get();
        GridView grid = gallery.findViewById(R.id.gridView);
        assertEquals(4, grid.getCount());
        // Tapping grid position 1 (a3.mp4) starts the viewer. Pausing and stopping the gallery
        // then copies what happens when the viewer covers it.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent open = shadowOf(gallery).getNextStartedActivity();
        controller.pause().stop();

        PhotoViewActivity viewer = Robolectric.buildActivity(PhotoViewActivity.class, open).setup().get();
        assertEquals("2/4", title(viewer));
        viewer.findViewById(R.id.btnDelete).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(viewer.findViewById(R.id.viewPager));
        assertFalse(new File(folder, "a3.mp4").exists());
        // The index stays at 1, which now holds a2.jpg, out of 3 files.
        assertEquals("2/3", title(viewer));

        viewer.findViewById(R.id.btnBack).performClick();
        Intent result = shadowOf(viewer).getResultIntent();
        assertEquals(1, result.getIntExtra("newPosition", -1));
        // Gives the viewer's result back to the gallery and brings the gallery to the front again.
        // After that the grid must hold 3 items, with a2.jpg at position 1 selected.
        shadowOf(gallery).receiveResult(open, Activity.RESULT_OK, result);
        controller.restart().resume();
        idle();
        assertEquals(3, grid.getCount());
        assertEquals(new File(folder, "a2.jpg").getPath(), grid.getItemAtPosition(1));
        assertEquals(1, grid.getSelectedItemPosition());
    }

    @Test
    public void deletingTheOnlyFileClosesTheViewer() {
        new File(folder, "a1.jpg").delete();
        new File(folder, "a2.jpg").delete();
        new File(folder, "a3.mp4").delete();
        // Rebuilds FileManager's path list, because the files were deleted outside the app and
        // only a4.jpg is left.
        FileManager.getInstance().initPhotosPaths();
        // Built with no intent, the viewer opens at the first file, 1/1.
        PhotoViewActivity viewer = Robolectric.buildActivity(PhotoViewActivity.class).setup().get();
        assertEquals("1/1", title(viewer));
        viewer.findViewById(R.id.btnDelete).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Deleting the last file closes the viewer, and both the folder and FileManager's count
        // fall to zero.
        assertTrue(viewer.isFinishing());
        assertEquals(0, folder.listFiles().length);
        assertEquals(0, FileManager.getInstance().getFilesCount());
    }
}
