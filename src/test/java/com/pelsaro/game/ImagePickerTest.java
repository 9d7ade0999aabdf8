/*
 * Tests ImagePicker under Robolectric by starting a pick, answering the gallery or camera request
 * that the activity started, then decoding what getImageData returns and checking the game events
 * that were recorded. A gallery answer is faked by putting a cursor on the content resolver for a
 * row URI. A camera answer that uses EXTRA_OUTPUT relies on MediaScanner, which is registered
 * under the media store authority and records the path it is asked about, so the test can write
 * the photo there before answering. JUnit builds a fresh instance, picker and temporary folder for
 * each test.
 */
package com.pelsaro.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import org.cocos2dx.javascript.AppTestBase;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Native graphics mode makes Bitmap, Canvas and BitmapFactory really draw, encode and decode
 * pixels, so the sizes and colours read back are the ones that were drawn.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagePickerTest extends AppTestBase {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final ImagePicker picker = new ImagePicker();

    /** The media scanner Android asks about a camera's file: output for an app that targets 23. */
    public static class MediaScanner extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance, not the test; the chooser test
         * reads it as the file path where the camera photo must be written.
         */
        static String scanned;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            scanned = arg;
            Bundle out = new Bundle();
            // Whatever it is asked, it answers with the same fixed media URI.
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/8"));
            return out;
        }

        // The scanner answers nothing else.
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** A blue image with a red square in its middle. */
    private static Bitmap image(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        // The red square's side is the shorter edge and it is centred: for 300x100, side is 100
        // and the square spans x 100 to 200 over the full height.
        int side = Math.min(width, height);
        new Canvas(bitmap).drawRect((width - side) / 2f, (height - side) / 2f, (width + side) / 2f, (height + side) / 2f, red);
        return bitmap;
    }

    private static void save(Bitmap bitmap, File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private ShadowActivity.IntentForResult request() {
        // Robolectric returns null when no activity was started for a result, which the refusal
        // test relies on.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private void answer(ShadowActivity.IntentForResult request, int resultCode, Intent data) {
        shadowOf(activity).receiveResult(request.intent, resultCode, data);
        // idle() runs after the result is delivered, so the picker's response has happened before
        // the caller reads data or events.
        idle();
    }

    /** The gallery answers with a content row that holds the picked file's path among other columns. */
    private void answerGallery(final String path) {
        ShadowActivity.IntentForResult request = request();
        // The picker must have started a pick intent with its photo-library request code, or the
        // fake answer would go to the wrong request.
        assertEquals(Intent.ACTION_PICK, request.intent.getAction());
        assertEquals(ImagePicker.IntentRequestPhotoLibrary, request.requestCode);
        Uri row = Uri.parse("content://com.android.gallery3d.provider/picasa/item/7");
        final List<String> columns = Arrays.asList("_id", "_display_name", MediaStore.Images.Media.DATA);
        // Any query the picker makes on the returned data URI gets this cursor.
        shadowOf(activity.getContentResolver()).setCursor(row, new BaseCursor() {
            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public int getColumnIndexOrThrow(String column) {
                return columns.indexOf(column);
            }

            @Override
            public String getString(int column) {
                // Only the DATA column, index 2, yields the file path; the others yield a display
                // name, so the picker gets the file only by looking DATA up by name.
                return column == 2 ? path : "photo.png";
            }

            @Override
            public void close() {
            }
        });
        answer(request, Activity.RESULT_OK, new Intent().setData(row));
    }

    private Bitmap pickFromGallery(Bitmap image, int size) throws IOException {
        File file = folder.newFile();
        save(image, file);
        // Gallery only, no camera; with the last two arguments true,false the chooser test gets
        // PNG bytes back.
        assertTrue(picker.startPick(true, false, size, true, false));
        answerGallery(file.getPath());
        byte[] data = picker.getImageData();
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    @Test
    public void chooserPicksFromTheGalleryOrTheCamera() throws IOException {
        // Declaring a camera makes the chooser offer Camera as well as the gallery.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // Calls to the media store authority now reach MediaScanner, which is how the test learns
        // the camera output path.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        File photo = folder.newFile();
        save(image(768, 192), photo);

        assertTrue(picker.startPick(true, true, 256, true, false));
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // Item order fixes the click indexes used below: 0 gallery, 1 camera, 2 cancel.
        assertArrayEquals(new CharSequence[] {"Photo", "Camera", "Cancel"}, shadowOf(chooser).getItems());
        shadowOf(chooser).clickOnItem(0);
        answerGallery(photo.getPath());
        byte[] png = picker.getImageData();
        // 0x89 is the first byte of the PNG signature.
        assertEquals((byte) 0x89, png[0]);
        Bitmap picked = BitmapFactory.decodeByteArray(png, 0, png.length);
        // 768x192 at size 256 keeps its 4:1 shape: the long side becomes 256 and the short side
        // 192 × 256 / 768 = 64.
        assertEquals(256, picked.getWidth());
        assertEquals(64, picked.getHeight());

        // With the last two arguments false,true, the camera request carries EXTRA_OUTPUT and the
        // result comes back as JPEG.
        assertTrue(picker.startPick(true, true, 256, false, true));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult capture = request();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        assertTrue(capture.intent.hasExtra(MediaStore.EXTRA_OUTPUT));
        // The photo must be at the scanned path before the answer, since the picker reads the file
        // from there; 192x768 scales to 64x256.
        save(image(192, 768), new File(MediaScanner.scanned));
        answer(capture, Activity.RESULT_OK, new Intent());
        byte[] jpeg = picker.getImageData();
        // 0xFF 0xD8 is the JPEG start-of-image marker.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        assertEquals(64, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());

        assertTrue(picker.startPick(true, true, 96, true, false));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        capture = request();
        // Without EXTRA_OUTPUT the picker takes the bitmap from the "data" extra instead.
        assertFalse(capture.intent.hasExtra(MediaStore.EXTRA_OUTPUT));
        answer(capture, Activity.RESULT_OK, new Intent().putExtra("data", image(120, 90)));
        // Size 96 is at or below 192, so the 90-pixel middle square of 120x90 is kept and scaled
        // to 96x96; keeping the shape would have given 96x72.
        assertEquals(96, BitmapFactory.decodeByteArray(picker.getImageData(), 0, picker.getImageData().length).getHeight());

        assertTrue(picker.startPick(true, true, 256, true, false));
        // Cancel sends IMAGE_PICKER_CANCELED, the last of the four events.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(Arrays.asList(GameEvent.IMAGE_PICKER_DONE, GameEvent.IMAGE_PICKER_DONE,
                GameEvent.IMAGE_PICKER_DONE, GameEvent.IMAGE_PICKER_CANCELED), events());
    }

    @Test
    public void pickedImagesAreShrunkCroppedOrKept() throws IOException {
        Bitmap wide = pickFromGallery(image(1000, 600), 500);
        // 1000x600 at 500 is halved to 500x300.
        assertEquals(500, wide.getWidth());
        assertEquals(300, wide.getHeight());

        Bitmap tall = pickFromGallery(image(300, 900), 300);
        // Here the height is the long side: 300x900 at 300 becomes 100x300.
        assertEquals(100, tall.getWidth());
        assertEquals(300, tall.getHeight());

        // At 192 or below the middle square is kept: the red square of a blue image.
        Bitmap square = pickFromGallery(image(300, 100), 64);
        assertEquals(64, square.getWidth());
        assertEquals(64, square.getHeight());
        // Corner pixels would be blue if anything outside the middle square had been kept.
        assertEquals(Color.RED, square.getPixel(0, 0));
        assertEquals(Color.RED, square.getPixel(63, 63));

        // A size of -1 returns the image at its own 300x100.
        Bitmap kept = pickFromGallery(image(300, 100), -1);
        assertEquals(300, kept.getWidth());
        assertEquals(100, kept.getHeight());
    }

    @Test
    public void cancelledUnreadableOrRefusedPicksSendNoImage() throws IOException {
        assertTrue(picker.startPick(true, false, 128, true, false));
        // A cancelled gallery result with no data sends IMAGE_PICKER_CANCELED.
        answer(request(), Activity.RESULT_CANCELED, null);

        File notAnImage = folder.newFile();
        assertTrue(picker.startPick(true, false, 128, true, false));
        // An empty file can't be decoded, so this pick is cancelled as well.
        answerGallery(notAnImage.getPath());
        assertEquals(Arrays.asList(GameEvent.IMAGE_PICKER_CANCELED, GameEvent.IMAGE_PICKER_CANCELED), events());
        ShadowLog.clear();

        // A size of 4 is refused and startPick returns false.
        assertFalse(picker.startPick(true, true, 4, true, false));
        // No camera on this device: the camera alone can't start, both start the gallery alone.
        assertFalse(picker.startPick(false, true, 128, true, false));
        // None of the refused starts opened an activity.
        assertNull(request());
        assertTrue(picker.startPick(true, true, 128, true, false));
        // Without a camera no chooser is shown; the gallery pick starts directly.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Intent.ACTION_PICK, request().intent.getAction());
        // Refused starts and a pick left unanswered send no events.
        assertTrue(events().isEmpty());
    }
}
