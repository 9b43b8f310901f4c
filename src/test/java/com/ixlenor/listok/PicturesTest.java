/*
 * Exercises an item's picture end to end under Robolectric, with every wait and database read
 * going through Robo. In the first test the edit dialog asks for the camera, the test plays the
 * camera by writing a JPEG at the path the app saved, and feeds the capture and crop results back
 * to the dialog. That makes the app record the picture and start ImageUploadService. Robolectric
 * only records started services, so nextService finds the wanted intent and the test builds and
 * starts the service itself. The other tests cover caching a confirmed friend's pictures and a
 * reused row not taking a late picture.
 */
package com.ixlenor.listok;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;

import com.google.firebase.database.FirebaseDatabase;
import com.ixlenor.listok.image_service.FriendImageLoadService;
import com.ixlenor.listok.image_service.ImageDeleteService;
import com.ixlenor.listok.image_service.ImageUploadService;
import com.ixlenor.listok.model.Product;
import com.ixlenor.listok.model.UserList;
import com.ixlenor.listok.ui.activity_active_list.ListActiveActivity;
import com.ixlenor.listok.ui.activity_active_list.dialogs.EditItemDialog;
import com.ixlenor.listok.ui.activity_active_list.dialogs.ImageDialog;
import com.ixlenor.listok.utils.StorageDirs;
import com.ixlenor.listok.utils.list_view_loader.ImageLoader;
import com.ixlenor.listok.utils.list_view_loader.MyCircleImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import uk.co.senab.photoview.PhotoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An item's picture: taken, cropped, uploaded, cached, shown full screen and deleted. */
public class PicturesTest extends AppTest {


    /**
     * Polls the application's started-service queue until an intent whose component is the given
     * class appears. Each poll takes an intent off the queue, so intents for other services are
     * dropped and a later call will not see them; Robo.until fails after 10 s without a match.
     */
    private static Intent nextService(Class<?> type) throws Exception {
        // A one-element array lets the lambda hand its result out, since captured locals must be
        // effectively final.
        final Intent[] found = new Intent[1];
        Robo.until(() -> {
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (intent != null && intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
                found[0] = intent;
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void aPhotoIsCroppedUploadedCachedShownAndDeleted() throws Exception {
        Robo.signInAnonymously();
        String me = App.encodedEmail;
        UserList list = Robo.ownList("Weekend");
        // The same item "Milk" is written both in list l1 and in the user's catalogue, so the list
        // screen and the edit dialog find it under one key.
        Robo.write("listItems/" + me + "/shopEN/l1/Milk", new Product("Milk", "", 1, 1, "0", 0, 1, "l", false, "me", null).toMap());
        Robo.write("userItems/" + me + "/EN/Milk", new Product("Milk", "0", "l").toUserItemsMap());
        // Storage permission is granted and a capture activity is registered in the shadow package
        // manager, so an ACTION_IMAGE_CAPTURE intent resolves to an activity here.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "camera.Capture";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        ListActiveActivity screen = Robolectric.buildActivity(ListActiveActivity.class, Robo.forList(ListActiveActivity.class, list)).setup().get();
        Robo.idle();
        Product milk = new Product("Milk", "", 1, 1, "0", 0, 1, "l", false, "me", null);
        // The key must match the database key written above, since the picture record is stored
        // under pImages/<me>/EN/Milk.
        milk.key = "Milk";
        EditItemDialog.newInstance("l1", milk, 0, list, App.user).show(screen.getSupportFragmentManager(), "EditItem_DialogFragment");
        Dialog editor = Robo.dialog(screen, "EditItem_DialogFragment");
        EditItemDialog edit = (EditItemDialog) screen.getSupportFragmentManager().findFragmentByTag("EditItem_DialogFragment");
        editor.findViewById(R.id.image).performClick();
        Dialog options = Robo.dialog(screen, "AddPictureDialog");
        options.findViewById(R.id.fromCamera).performClick();
        Intent capture = Robo.nextStarted(1000);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // Before starting the camera the app saved the target photo path in default shared
        // preferences; writing an 800x600 JPEG there stands in for the camera's output.
        String taken = PreferenceManager.getDefaultSharedPreferences(screen).getString("mCurrentPhotoPath", null);
        try (FileOutputStream out = new FileOutputStream(taken)) {
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The capture result comes back with request code 0 and no data intent; the app is
        // expected to start the crop screen and delete the full-size capture file, as checked
        // next.
        edit.onActivityResult(0, Activity.RESULT_OK, null);
        Intent crop = Robo.nextStarted(1000);
        assertTrue(crop.getComponent().getClassName().endsWith("CropImageActivity"));
        assertFalse(new File(taken).exists());
        // The crop screen's intent is handed back as the result data.
        edit.onActivityResult(6709, Activity.RESULT_OK, crop);

        // The file name is written before the upload runs, and the url only after the service the
        // test starts has finished, so these two waits also check that order.
        Robo.until(() -> Robo.value("pImages/" + me + "/EN/Milk/iName") != null);
        String name = (String) Robo.value("pImages/" + me + "/EN/Milk/iName");
        // startCommand(0, 1) passes no flags and start id 1.
        Robolectric.buildService(ImageUploadService.class, nextService(ImageUploadService.class)).create().startCommand(0, 1);
        Robo.until(() -> Robo.value("pImages/" + me + "/EN/Milk/url") != null);

        // The picture is also kept in the local cache directory under <me>/EN with the same name,
        // so the full-screen dialog can load it without the network.
        File cached = new File(StorageDirs.cacheDir + "/" + me + "/EN", name);
        assertTrue(cached.length() > 0);
        ImageDialog full = ImageDialog.newInstance(name, me, "EN");
        full.show(screen.getSupportFragmentManager(), "ShowImage_DialogFragment");
        Dialog shown = Robo.dialog(screen, "ShowImage_DialogFragment");
        Robo.until(() -> ((PhotoView) shown.findViewById(R.id.ivPicture)).getDrawable() != null);
        // A name with no cached or stored file: the dialog is expected to hide its progress layout
        // and show the error_occurred toast.
        ImageDialog.newInstance("missing.png", me, "EN").show(screen.getSupportFragmentManager(), "Missing_DialogFragment");
        Dialog missing = Robo.dialog(screen, "Missing_DialogFragment");
        Robo.until(() -> missing.findViewById(R.id.progressLayout).getVisibility() == View.GONE);
        assertEquals(screen.getString(R.string.error_occurred), ShadowToast.getTextOfLatestToast());

        Intent delete = new Intent(screen, ImageDeleteService.class)
                .putStringArrayListExtra("IMG_NAMES_LIST", new ArrayList<>(Collections.singletonList(name)))
                .putExtra("ENCODED_EMAIL", me).putExtra("lang", "EN");
        // new File(URI) accepts only file URIs, so the stored url here is a file on this machine;
        // the test checks it exists, runs the delete service on it, and waits for it to go.
        String url = (String) Robo.value("pImages/" + me + "/EN/Milk/url");
        assertTrue(new File(java.net.URI.create(url)).exists());
        Robolectric.buildService(ImageDeleteService.class, delete).create().startCommand(0, 1);
        Robo.until(() -> !new File(java.net.URI.create(url)).exists());
    }

    @Test
    public void aConfirmedFriendsPicturesAreCachedOnce() throws Exception {
        Robo.signInAnonymously();
        // The friend's picture is a real 4x4 PNG in a temp file, and its url is that file's URI.
        File picture = File.createTempFile("tea", ".png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Map<String, Object> image = new HashMap<>();
        image.put("iName", "tea.png");
        image.put("url", picture.toURI().toString());
        Robo.write("pImages/friend/EN/Tea", image);
        Map<String, Object> friend = App.user.toMap();
        friend.put("email", "friend");
        friend.put("confirmByFriend", true);
        // Writing a friend with confirmByFriend true is what makes the app start
        // FriendImageLoadService for that friend's encoded email, as asserted below.
        Robo.write("userFriends/" + App.encodedEmail + "/friend", friend);
        Intent load = nextService(FriendImageLoadService.class);
        assertEquals("friend", load.getStringExtra("ENCODED_EMAIL"));
        FriendImageLoadService first = Robolectric.buildService(FriendImageLoadService.class, load).create().startCommand(0, 1).get();
        File cached = new File(StorageDirs.cacheDir + "/friend/EN", "tea.png");
        // Both conditions are needed: the file is written before the service calls stopSelf, so
        // waiting only for the stop could pass before the copy is complete.
        Robo.until(() -> cached.length() > 0 && shadowOf(first).isStoppedBySelf());
        // A second start with start id 2 and the same intent, with the picture already cached,
        // must still end by stopping itself.
        FriendImageLoadService again = Robolectric.buildService(FriendImageLoadService.class, load).create().startCommand(0, 2).get();
        Robo.until(() -> shadowOf(again).isStoppedBySelf());
    }

    @Test
    public void aRowReusedForAnotherItemKeepsThatItemsPicture() throws Exception {
        File dir = new File(StorageDirs.cacheDir + "/someone/EN");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "milk.png"))) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Only "Milk" has a picture name; "Bread" has none and so gets the placeholder.
        App.imageNames = new HashMap<>(Collections.singletonMap("Milk", "milk.png"));
        ImageLoader loader = new ImageLoader(RuntimeEnvironment.getApplication());
        MyCircleImageView row = new MyCircleImageView(RuntimeEnvironment.getApplication());
        // The same view is bound to Milk, whose load goes to the executor, and at once to Bread,
        // as happens when a list row is reused.
        loader.loadImage("someone", "EN", "Milk", row, false);
        loader.loadImage("someone", "EN", "Bread", row, false);
        // The bitmap right after binding Bread is the placeholder, since Bread has no picture to
        // load.
        Bitmap placeholder = ((BitmapDrawable) row.getDrawable()).getBitmap();
        // Shutting the executor down and waiting lets the queued Milk load finish; idle then runs
        // whatever it posted to the main thread. assertSame compares bitmap objects, so any Milk
        // bitmap set on the view would fail.
        loader.executor.shutdown();
        loader.executor.awaitTermination(5, TimeUnit.SECONDS);
        Robo.idle();
        assertSame(placeholder, ((BitmapDrawable) row.getDrawable()).getBitmap());
    }
}
