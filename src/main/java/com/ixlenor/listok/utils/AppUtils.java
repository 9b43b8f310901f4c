/*
 * Static helpers for a shared shopping-list app that talks to a realtime database, plus Android
 * UI, bitmap, file, alarm and purchase-check utilities. The put* methods only fill a caller's map
 * with multi-path writes under /userLists and /userChats, so many users' copies can change in one
 * updateChildren call; syncListItems is the main user of this, combining calculateItemPrice,
 * putUserListTimestamp and a single batched write. loadObject/saveObject keep small serialized
 * state in app-private files, which scheduleListChangedAlert uses to keep per-list alarm request
 * codes stable across calls. Several methods read the static App fields (encodedEmail, database,
 * user, anonymousUser), which must be set before they are called. PurchaseValidator runs its HTTP
 * checks on SerialHandlerThread instances it starts and quits itself.
 */
package com.ixlenor.listok.utils;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BlackholeHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.ixlenor.listok.App;
import com.ixlenor.listok.R;
import com.ixlenor.listok.model.Product;
import com.ixlenor.listok.model.UserList;
import com.ixlenor.listok.model.Unit;
import com.ixlenor.listok.model.UserProfile;
import com.ixlenor.listok.ui.sharing.change_notification.ListChangedBroadcast;
import com.ixlenor.listok.utils.thread.SerialHandlerThread;
import com.ixlenor.listok.widget.MyWidgetProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Has no fields; every helper is static, and shared state comes only from the App statics, the
 * database and app-private files.
 */
public class AppUtils {



	/**
	 * Replaces the characters that may not appear in database keys with substitute sequences; for
	 * example "a.b/c" becomes "a,b\c" (one backslash). decodeKey reverses it only for keys that
	 * held none of the substitutes beforehand: a literal comma in the input comes back as a dot.
	 */
	public static String encodeKey(String key){
		return key.replace(".", ",").replace("#", "<~>").replace("$", ">~<").replace("[", "~{").replace("]", "}~").replace("/", "\\");
	}

	/**
	 * Applies the inverse substitutions. It turns "," back into "." first, which is harmless
	 * because no other substitute sequence contains a comma.
	 */
	public static String decodeKey(String key){
		return key.replace(",", ".").replace("<~>", "#").replace(">~<", "$").replace("~{", "[").replace("}~", "]").replace("\\", "/");
	}

	/**
	 * Writes the same value to the owner's copy at /userLists/<email>/<shop>/<key>/<node> and to
	 * every other member's copy under their shareShop branch. For example, users {A, B}, email A,
	 * shop s1, key k and node n give /userLists/A/s1/k/n and /userLists/B/shareShop/k/n. With null
	 * users only the owner path is added. The map is changed in place and returned for chaining.
	 */
	public static HashMap<String, Object> putUserListEntries(HashMap<String, UserProfile> users, String shop, String key, String email, HashMap<String, Object> map, String node, Object object){
		map.put("/userLists/" + email + "/" + shop + "/" + key + "/" + node, object);
		if (users != null) {
			for (UserProfile userProfile : users.values()) {
				if(!userProfile.getEmail().equals(email)) {
					map.put("/userLists/" + userProfile.getEmail() + "/shareShop/" + key + "/" + node, object);
				}
			}
		}
		return map;
	}

	/**
	 * Uses the ServerValue.TIMESTAMP placeholder so the database server writes its own clock
	 * value, not the device's, into tsChanged.timestamp for the owner and all sharers.
	 */
	public static HashMap<String, Object> putUserListTimestamp(HashMap<String, UserProfile> users, String shop, String key, String email, HashMap<String, Object> map){
		HashMap<String, Object> ts = new HashMap<>();
		ts.put("timestamp", ServerValue.TIMESTAMP);
		putUserListEntries(users, shop, key, email, map, "tsChanged", ts);
		return map;
	}

	/**
	 * users must be non-null, because it is iterated without a check. It skips the given
	 * exceptEmail rather than the current user, so the caller can leave out whoever triggered the
	 * change.
	 */
	public static HashMap<String, Object> putUserChatEntriesExcept(HashMap<String, UserProfile> users, String listId, String lang, HashMap<String, Object> map, String node, Object value, String exceptEmail){
		for (UserProfile userProfile : users.values()) {
			if (!userProfile.getEmail().equals(exceptEmail)) {
				map.put("/userChats/" + userProfile.getEmail() + "/" + lang + "/" + listId + "/" + node, value);
			}
		}
		return map;
	}

	/**
	 * The loop skips App.encodedEmail, so the current user's path is written once, and only when
	 * includeSelf is true, even if that user is also in users.
	 */
	public static HashMap<String, Object> putUserChatEntries(HashMap<String, UserProfile> users, String listId, String lang, HashMap<String, Object> map, String node, Object value, boolean includeSelf){
		if(includeSelf) {
			map.put("/userChats/" + App.encodedEmail + "/" + lang + "/" +  listId + "/" + node, value);
		}
		if(users != null) {
			for (UserProfile userProfile : users.values()) {
				if(!userProfile.getEmail().equals(App.encodedEmail)) {
					map.put("/userChats/" + userProfile.getEmail() + "/" + lang + "/" + listId + "/" + node, value);
				}
			}
		}
		return map;
	}

	/**
	 * Counts are rounded half-up to 3 decimals and prices to 2, working from the exact binary
	 * value of the doubles. gTax == -1 means no tax; any other value is a percentage. pType 1
	 * treats the price as the line total whatever the count; other types multiply. For example,
	 * count 2.5, price 1.99 and gTax 20 give 4.975, tax 0.0995 rounded to 1.00, then 5.975 rounded
	 * up to 5.98. Without tax the result is 4.975 rounded up to 4.98.
	 */
	public static double calculateItemPrice(double count, double price, int pType, double gTax){
		BigDecimal countBig = new BigDecimal(count).setScale(3, BigDecimal.ROUND_HALF_UP);
		BigDecimal priceBig = new BigDecimal(price).setScale(2, BigDecimal.ROUND_HALF_UP);
		double total;
		// Fixed-price line: for count 3, price 2.50 and no tax the result is 2.5; only a zero
		// count makes it 0.
		if(pType == 1){
			if(countBig.signum() != 0) {
				total = (gTax == -1) ? priceBig.doubleValue() :
						priceBig.add(
								priceBig.divide(BigDecimal.valueOf(100))
										.multiply(BigDecimal.valueOf(gTax))
										.setScale(2, BigDecimal.ROUND_HALF_UP))
						.doubleValue();
			} else {
				total = 0;
			}
		} else {
			// A zero count or zero price gives 0 before any tax, which is how new items with price
			// 0.0 always total 0.
			if(countBig.signum() != 0 && priceBig.signum() != 0) {
				if (gTax == -1) {
					// ROUND_UP moves any fraction of a cent away from zero, so a line total is
					// never under-stated.
					total = countBig.multiply(priceBig).setScale(2, BigDecimal.ROUND_UP).doubleValue();
				} else {
					BigDecimal tmp = countBig.multiply(priceBig);
					total = tmp.add(tmp.divide(BigDecimal.valueOf(100))
							.multiply(BigDecimal.valueOf(gTax)).setScale(2, BigDecimal.ROUND_HALF_UP))
							.setScale(2, BigDecimal.ROUND_UP).doubleValue();
				}
			} else {
				total = 0;
			}
		}
		return total;
	}

	/**
	 * setStatusBarColor exists only from API 21; the annotation only silences lint, so callers
	 * must check the version first.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static void setDialogStatusBarColor(Dialog dialog, int primaryDark) {
		if (dialog != null) {
			Window window = dialog.getWindow();
			if (window != null) {
				// The status bar colour is drawn only when the window paints system bar
				// backgrounds and is not translucent, so both flag changes must come before
				// setStatusBarColor.
				window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				window.setStatusBarColor(darkenColor(primaryDark, 0.7f));
			}
		}
	}

	/**
	 * Scales only the HSV value (brightness): factor 0.7 turns value 1.0 into 0.7, and hue and
	 * saturation stay the same. HSVToColor(float[]) returns a fully opaque colour, so any alpha in
	 * the input is lost.
	 */
	public static int darkenColor(int color, float factor) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		hsv[2] *= factor; // value component
		color = Color.HSVToColor(hsv);
		return color;
	}

	/**
	 * Returns false, so the touch still reaches the view's normal handling; hiding the keyboard is
	 * a side effect.
	 */
	public static void setHideKeyboardOnTouch(final View target){
		target.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideKeyboardDelayed(target);
				return false;
			}
		});
	}

	/**
	 * The 100 ms delay runs the hide after the current touch has been handled. It uses whatever
	 * window token the view has when the Runnable runs.
	 */
	public static void hideKeyboardDelayed(final View view){
		view.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}, 100);
	}

	/**
	 * Registered users send the token to the backend with their encoded email, and the blackhole
	 * handler throws the response away. Anonymous users store it in the database under
	 * lastVisitTime/<email>/token.
	 */
	public static void sendFcmToken(String token){
		if(!App.anonymousUser) {
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			params.put("email", App.encodedEmail);
			params.put("token", token);
			String url = App.server("https://app-backend.example/add_fcm_token.php");
			client.post(url, params, new BlackholeHttpResponseHandler() {
			});
		} else {
			FirebaseDatabase.getInstance(App.database).getReference("lastVisitTime").child(App.encodedEmail)
					.child("token").setValue(token);
		}
	}

	/**
	 * Returns a new filtered bitmap and leaves the input unrecycled. For angles that are not
	 * multiples of 90 the bounds grow to fit the rotated image.
	 */
	public static Bitmap rotateBitmap(Bitmap bitmap, float angle){
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		return bitmap;
	}

	/**
	 * Returns true only when the permission is already granted. Otherwise it returns false at
	 * once, and the grant arrives later in the fragment's onRequestPermissionsResult with request
	 * code 2, either straight away or after the user agrees in the rationale dialog.
	 */
	public static boolean checkStoragePermission(final Fragment fragment){
		int permissionCheck = ContextCompat.checkSelfPermission(fragment.getActivity(),
				Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if(permissionCheck != PackageManager.PERMISSION_GRANTED){
			if (fragment.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
				builder.setMessage(R.string.allow_ext_storage_message)
					.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							fragment.requestPermissions(
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
						}
					}).setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							return;
						}
					}).show();
			} else {
				fragment.requestPermissions(
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
			}
		} else {
			return true;
		}
		return false;
	}

	/**
	 * Opens the system details screen for this package via a "package:" URI. The flags keep that
	 * screen out of the back stack and recents. A null activity is ignored.
	 */
	public static void openAppSettings(Activity activity) {
		if(activity == null) {
			return;
		}
		final String SCHEME = "package";
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setData(Uri.parse(SCHEME + ":" + activity.getPackageName()));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		activity.startActivity(intent);
	}

	/**
	 * Expects options filled by a bounds-only decode. For 4000x3000 and maxSize 1000 the scale is
	 * min(0.25, 0.333) = 0.25, the target is 1000x750, and inSampleSize is min(4000/1000,
	 * 3000/750) = 4. Images smaller than maxSize give 0, which BitmapFactory treats as 1. Clearing
	 * inJustDecodeBounds makes the next decode load pixels.
	 */
	public static BitmapFactory.Options setSampleSize(BitmapFactory.Options options, float maxSize){
		float bitmapScale = Math.min(maxSize / options.outWidth, maxSize / options.outHeight);
		int scaledWidth = Math.round(options.outWidth * bitmapScale);
		int scaledHeight = Math.round(options.outHeight * bitmapScale);
		int size = Math.min(options.outWidth / scaledWidth, options.outHeight / scaledHeight);
		options.inJustDecodeBounds = false;
		options.inSampleSize = size;
		return options;
	}

	/**
	 * Keeps the aspect ratio and makes the longer side equal maxSize, scaling small images up too;
	 * for example, 4000x3000 with 1000 gives 1000x750.
	 */
	public static Point computeScaledSize(int originalWidth, int originalHeight, float maxSize){
		float bitmapScale = Math.min(maxSize / originalWidth, maxSize / originalHeight);
		int scaledWidth = Math.round(originalWidth * bitmapScale);
		int scaledHeight = Math.round(originalHeight * bitmapScale);
		return new Point(scaledWidth, scaledHeight);
	}

	/**
	 * Reads the DATA column of the first row of the query. The finally block closes the cursor
	 * even when reading throws.
	 */
	public static String getFilePathFromUri(Context context, Uri uri){
		Cursor cursor = null;
		try {
			String[] proj = { MediaStore.Images.Media.DATA };
			cursor = context.getContentResolver().query(uri, proj, null, null, null);
			assert cursor != null;
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * push().getKey() only creates a unique key locally and writes nothing, so each call gives a
	 * new .jpg name. The file goes in the per-email, per-shop folder under StorageDirs.cacheDir,
	 * and the method returns null when that folder cannot be created.
	 */
	public static File getPhotoFile(String email, String shopKey, String key){
		String name = FirebaseDatabase.getInstance(App.database).getReference("pImages").child(email).child(shopKey)
				.child(key).push().getKey() + ".jpg";
		File fileDir = new File(StorageDirs.cacheDir + "/" + email, shopKey);
		if (!fileDir.exists() && !fileDir.mkdirs()) {
			return null;
		}
		return new File(fileDir, name);
	}

	/**
	 * Uses the same key-based naming but puts the file straight into StorageDirs.dataDir without
	 * creating any folder; email, shopKey and key only shape the database path used to make the
	 * key.
	 */
	public static File getPhotoCacheFile(String email, String shopKey, String key){
		String name = FirebaseDatabase.getInstance(App.database).getReference("pImages").child(email).child(shopKey)
				.child(key).push().getKey() + ".jpg";
		return new File(StorageDirs.dataDir, name);
	}

	/**
	 * A local broadcast reaches only receivers in this process registered with
	 * LocalBroadcastManager for "clear-item-cache".
	 */
	public static void broadcastItemCacheClear(Context context, String itemId){
		Intent intent = new Intent("clear-item-cache");
		intent.putExtra("ITEM_ID", itemId);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/**
	 * Works on a copy of the configuration, so the given context's locale is unchanged; the
	 * derived context resolves the string in the requested locale.
	 */
	public static String getLocalizedShopName(Context context, Locale locale){
		Configuration conf = new Configuration(context.getResources().getConfiguration());
		conf.setLocale(locale);
		Context newContext = context.createConfigurationContext(conf);
		return newContext.getText(R.string.shared_shop_name).toString();
	}

	/**
	 * Returns true only when there is an active network and it reports being connected.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		return activeNetwork != null && activeNetwork.isConnected();
	}

	/**
	 * app must be the App instance, because of the cast. Setting "&cd" on the tracker sets the
	 * screen name for this hit and for every later hit from the same tracker.
	 */
	public static void sendAnalyticsHit(Application app, String dimension){
		Tracker tracker = ((App)app).getTracker();
		tracker.set("&cd", dimension);
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	/**
	 * Crash-report identity is set only in non-debug builds.
	 */
	public static void trackUser(String email, String name){
		if(!App.isDebug) {
			com.crashlytics.android.Crashlytics.setUserIdentifier(email);
			com.crashlytics.android.Crashlytics.setUserEmail(email);
			com.crashlytics.android.Crashlytics.setUserName(name);
		}
	}

	/**
	 * One file per email and language in app-private storage, matching saveImageMap. It never
	 * returns null: a missing, unreadable or null-content file gives an empty map.
	 */
	public static HashMap<String, String> loadImageMap(Context context, String email, String lang){
		ObjectInputStream input;
		String filename = "imgMap_" + email + "_" + lang;
		try {
			FileInputStream fis = context.openFileInput(filename);
			input = new ObjectInputStream(fis);
			HashMap<String, String> im = (HashMap<String, String>) input.readObject();
			input.close();
			if(im == null){
				return new HashMap<>();
			}
			return im;
		} catch (Exception ignored) {
		}
		return new HashMap<>();
	}

	/**
	 * Overwrites the file that loadImageMap reads; any write or serialization error makes it
	 * return false.
	 */
	public static boolean saveImageMap(Context context, String email, String lang, HashMap<String, String> imageMap){
		ObjectOutputStream output;
		String filename = "imgMap_" + email + "_" + lang;
		try {
			FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
			output = new ObjectOutputStream(fos);
			output.writeObject(imageMap);
			output.close();
			return true;
		} catch (Exception ignored) {
		}
		return false;
	}

	/**
	 * Returns null when the file is missing or cannot be deserialized, so callers must null-check
	 * and cast.
	 */
	public static Object loadObject(Context context, String filename){
		Object object = null;
		ObjectInputStream input;
		try {
			FileInputStream fis = context.openFileInput(filename);
			input = new ObjectInputStream(fis);
			object = input.readObject();
			input.close();
		} catch (Exception ignored) {
		}
		return object;
	}

	/**
	 * The object must be Serializable; otherwise the exception is swallowed and false is returned.
	 */
	public static boolean saveObject(Context context, String filename, Object object){
		ObjectOutputStream output;
		try {
			FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
			output = new ObjectOutputStream(fos);
			output.writeObject(object);
			output.close();
			return true;
		} catch (Exception ignored) {
		}
		return false;
	}

	/**
	 * Paints an opaque oval and then draws the bitmap with SRC_IN, so only pixels inside the oval
	 * survive; only the mask colour's alpha matters. A non-square input gives an ellipse.
	 */
	public static Bitmap makeCircularBitmap(Bitmap bitmap){
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final int color = 0xffff0000;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawOval(rectF, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}

	/**
	 * A one-shot alarm three minutes (180 s) ahead. Using widgetId as the request code keeps each
	 * widget's PendingIntent separate, and FLAG_CANCEL_CURRENT drops the earlier one, so repeated
	 * calls leave only the latest alarm for that widget.
	 */
	public static void scheduleWidgetSync(Context context, int widgetId){
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, MyWidgetProvider.class);
		intent.setAction("com.ixlenor.listok.widget_dark.syncoff");
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		PendingIntent alarmIntent = PendingIntent.getBroadcast(context, widgetId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (180 * 1000), alarmIntent);
	}

	/**
	 * Does nothing unless at least one other member shares the list. Receivers are every member
	 * except the current user, passed as a JSON array. The alarm fires ten minutes later and
	 * carries the scheduling time in milliseconds.
	 */
	public static void scheduleListChangedAlert(Context context, String userName,  String email,  String shopId, String listId, HashMap<String, UserProfile> users, String photoUrl) {
		if(users.size() < 2){
			return;
		}
		ArrayList<String> receivers = new ArrayList<>();
		for (UserProfile userProfile : users.values()) {
			if (!userProfile.getEmail().equals(App.encodedEmail)) {
				receivers.add(userProfile.getEmail());
			}
		}
		String userReceivers = new Gson().toJson(receivers);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, ListChangedBroadcast.class);
		intent.setAction("com.ixlenor.listok.sharing.fcm.list_changed");
		intent.putExtra("USER_NAME", userName);
		intent.putExtra("LIST_ID", listId);
		intent.putExtra("ENCODED_EMAIL", email);
		intent.putExtra("SHOP_ID", shopId);
		intent.putExtra("PHOTO_URL", photoUrl);
		intent.putExtra("TIMESTAMP", String.valueOf(new Date().getTime()));
		intent.putExtra("jsonEmails", userReceivers);
		// The file maps list ids to request codes; it is null the first time or after a read
		// failure.
		@SuppressWarnings("unchecked")
		HashMap<String, Integer> idMap = (HashMap<String, Integer>) loadObject(context, "changeAlertMapIds");
		if(idMap == null){
			idMap = new HashMap<>();
		}
		int listRequestId;
		// A new list gets a random code from 0 to 999 that no other list uses. Keeping the code
		// stable per list lets FLAG_CANCEL_CURRENT replace that list's pending alert, so a burst
		// of edits produces one alert ten minutes after the last one.
		if(!idMap.containsKey(listId)) {
			Random random = new Random();
			listRequestId = random.nextInt(1000);
			while (idMap.containsValue(listRequestId)){
				listRequestId = random.nextInt(1000);
			}
			idMap.put(listId, listRequestId);
		}
		// Saved on every call, even when no new id was added.
		saveObject(context, "changeAlertMapIds", idMap);
		listRequestId = idMap.get(listId);
		PendingIntent alarmIntent = PendingIntent.getBroadcast(context, listRequestId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (10 * 60 * 1000), alarmIntent);
	}

	/**
	 * Each key is suffixed with the widget id, and so is the widgetData file. Every apply()
	 * commits asynchronously.
	 */
	public static void removeWidgetPrefs(Context context, SharedPreferences.Editor prefsEdit, Integer appWidgetId){
		context.deleteFile("widgetData" + String.valueOf(appWidgetId));
		prefsEdit.remove("SHOP_ID" + String.valueOf(appWidgetId)).apply();
		prefsEdit.remove("SHOP_NAME" + String.valueOf(appWidgetId)).apply();
		prefsEdit.remove("LIST_ID" + String.valueOf(appWidgetId)).apply();
		prefsEdit.remove("LIST_NAME" + String.valueOf(appWidgetId)).apply();
		prefsEdit.remove("LIST_OWNER_EMAIL" + String.valueOf(appWidgetId)).apply();
		prefsEdit.remove("lang" + String.valueOf(appWidgetId)).apply();
		prefsEdit.remove("active" + String.valueOf(appWidgetId)).apply();
		prefsEdit.remove("priceLine" + String.valueOf(appWidgetId)).apply();
		prefsEdit.remove("alert" + String.valueOf(appWidgetId)).apply();
	}

	/**
	 * The PendingIntent is matched by component, action and request code 0, not by extras, so
	 * calls with the same action share one PendingIntent whose extras FLAG_UPDATE_CURRENT replaces
	 * with the latest.
	 */
	public static void sendWidgetBroadcast(Context context, String action, Bundle extras){
		Intent intent = new Intent(context, MyWidgetProvider.class);
		intent.setAction(action);
		if(extras != null) {
			intent.putExtras(extras);
		}
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		try {
			pendingIntent.send();
		} catch (PendingIntent.CanceledException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uppercases only the first character of the first word, using the default locale, and leaves
	 * the rest unchanged; for example "green apples" becomes "Green apples". The string must start
	 * with a non-space character: for "" or a leading space the first element is empty and
	 * substring(0, 1) throws.
	 */
	public static String capitalizeFirst(String string){
		String[] wordsArr = string.split(" ");
		wordsArr[0] = wordsArr[0].substring(0, 1).toUpperCase() + wordsArr[0].substring(1);
		return TextUtils.join(" ", wordsArr).trim();
	}

	/**
	 * Reads a serialized object bundled in the app's assets. It returns null after logging on I/O
	 * or class errors.
	 */
	public static Object loadAssetObject(Context context, String filename){
		Object object = null;
		AssetManager mngr = context.getAssets();
		InputStream is;
		ObjectInputStream input;
		try {
			is = mngr.open(filename);
			input = new ObjectInputStream(is);
			object = input.readObject();
			input.close();
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * True if any ASCII digit occurs anywhere in the string.
	 */
	public static boolean containsDigit(String toSearch){
		Pattern pattern = Pattern.compile("([0-9])");
		Matcher matcher = pattern.matcher(toSearch);
		return matcher.find();
	}

	/**
	 * True only when every filter term is a case-sensitive prefix of at least one query word; an
	 * empty filter gives false. For example, query ["red", "apple"] with filter ["ap", "r"] is
	 * true, and with ["ap", "x"] it is false.
	 */
	public static boolean matchesPrefixes(String[] query, String[] filter){
		int isMatch = 0;
		int j = 0;
		for (String b : filter) {
			int matchPart = 0;
			for (String aQuery : query) {
				if (aQuery.startsWith(b)) {
					matchPart = 1;
					break;
				}
			}
			if (j > 0) {
				isMatch = isMatch * matchPart > 0 ? 1 : 0;
			} else {
				isMatch = matchPart;
			}
			j++;
		}
		return isMatch != 0;
	}

	/**
	 * Cancels the notification with id 999 only when it is the single active notification of this
	 * app; the check runs only on API 24 and above.
	 */
	public static void cancelLegacyNotification(NotificationManager manager) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			StatusBarNotification[] activeNotifications = manager.getActiveNotifications();
			if (activeNotifications.length != 1) return;
			int id = activeNotifications[0].getId();
			if (id == 999) {
				manager.cancel(999);
			}
		}
	}

	/**
	 * Does a one-shot read of the list owner's units ordered by name and takes the first as the
	 * default unit for new products. It then clears the list's items node and rewrites every
	 * product. Known products keep their stored category, unit, favourite flag, description and
	 * per-shop price maps. New products get defaults and are also added to the owner's catalog.
	 */
	public static void syncListItems(final UserList shoppingList, final ArrayList<Product> products, final HashMap<String, Product> listProductsMap, final UserProfile userProfile, final HashMap<String, UserProfile> users){
		final FirebaseDatabase firebaseDb = FirebaseDatabase.getInstance(App.database);
		firebaseDb.getReference("userUnits").child(shoppingList.getOwner())
				.child(shoppingList.getLang()).orderByChild("name").limitToFirst(1).addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot snapshot) {
				// Assumes the owner has at least one unit for the list's language.
				Unit unit = snapshot.getChildren().iterator().next().getValue(Unit.class);
				HashMap<String, Object> updatesMap = new HashMap<>();
				DatabaseReference rootRef = firebaseDb.getReference();
				HashMap<String, Object> deleteItemsMap = new HashMap<>();
				// The delete is issued before the batched rewrite, so products missing from the
				// new list are removed rather than left behind.
				deleteItemsMap.put("listItems/" + shoppingList.getOwner() + "/" + shoppingList.getShop() + "/" + shoppingList.key, null);
				rootRef.updateChildren(deleteItemsMap);

				for (Product newItem : products) {
					if (listProductsMap.containsKey(newItem.key)) {
						Product oldItem = listProductsMap.get(newItem.key);
						HashMap<String, Double> pMap = oldItem.getpMap();
						HashMap<String, Integer> pTMap = oldItem.getpTMap();
						// Missing maps or shop entries default to price 0.0 and type 0, so the
						// unboxing lookups below never meet null.
						if (pMap == null) {
							pMap = new HashMap<>();
						}
						if (!pMap.containsKey(shoppingList.getShop())) {
							pMap.put(shoppingList.getShop(), 0.0);
						}
						if (pTMap == null) {
							pTMap = new HashMap<>();
						}
						if (!pTMap.containsKey(shoppingList.getShop())) {
							pTMap.put(shoppingList.getShop(), 0);
						}
						double price = pMap.get(shoppingList.getShop());
						int ptype = pTMap.get(shoppingList.getShop());
						// Tax applies only when the profile enables it; -1 tells
						// calculateItemPrice to skip tax.
						double total = userProfile.isTaxEnable() ? AppUtils.calculateItemPrice(newItem.getCount(), price, ptype, userProfile.getTaxRate())
								: AppUtils.calculateItemPrice(newItem.getCount(), price, ptype, -1);
						newItem.setPrice(price);
						newItem.setTotalP(total);
						newItem.setCatId(oldItem.getCatId());
						newItem.setpType(ptype);
						newItem.setUnit(oldItem.getUnit());
						newItem.setFavorite(oldItem.isFavorite());
						newItem.setpMap(pMap);
						newItem.setpTMap(pTMap);
						// Author fields are filled with the current user's name only when they are
						// absent.
						if(newItem.getAddedBy() == null){
							newItem.setAddedBy(App.user.getName());
						}
						if(newItem.isBought() && newItem.getBoughtBy() == null){
							newItem.setBoughtBy(App.user.getName());
						}
						newItem.setDescr(oldItem.getDescr());
					} else {
						HashMap<String, Double> prMap = new HashMap<>();
						HashMap<String, Integer> ptMap = new HashMap<>();
						prMap.put(shoppingList.getShop(), 0.0);
						ptMap.put(shoppingList.getShop(), 0);

						// With price 0.0 this total is always 0, because calculateItemPrice
						// returns 0 for a zero price.
						double total = userProfile.isTaxEnable() ? AppUtils.calculateItemPrice(newItem.getCount(), 0.0, 0, userProfile.getTaxRate())
								: AppUtils.calculateItemPrice(newItem.getCount(), 0.0, 0, -1);

						newItem.setPrice(0.0);
						newItem.setTotalP(total);
						newItem.setCatId("0");
						newItem.setpType(0);
						newItem.setUnit(unit.getName());
						newItem.setFavorite(false);
						newItem.setpMap(prMap);
						newItem.setpTMap(ptMap);
						if(newItem.getAddedBy() == null){
							newItem.setAddedBy(App.user.getName());
						}
						if(newItem.isBought() && newItem.getBoughtBy() == null){
							newItem.setBoughtBy(App.user.getName());
						}
						// Only new products go into the owner's per-language userItems catalog.
						updatesMap.put("userItems/" + shoppingList.getOwner() + "/" + shoppingList.getLang() + "/" + newItem.key, newItem.toUserItemsMap());
					}
					// Every product is written into the list, keyed by its own key.
					updatesMap.put("listItems/" + shoppingList.getOwner() + "/" + shoppingList.getShop() + "/" + shoppingList.key + "/" + newItem.key, newItem.toMap());
				}
				// The change timestamp for the owner and all sharers goes into the same batch as
				// the items.
				putUserListTimestamp(users, shoppingList.getShop(), shoppingList.key, shoppingList.getOwner(), updatesMap);
				rootRef.updateChildren(updatesMap);
			}

			// A failed read ends the sync with no effect, since the delete happens only inside
			// onDataChange.
			@Override
			public void onCancelled(DatabaseError error) {
			}
		});
	}

	/**
	 * Compares the lowercase network country code with the list; for example, "de" gives true.
	 * When there is no TelephonyManager it assumes true.
	 */
	public static boolean isEuCountry(Context context){
		final String[] EU_COUNTRIES = {"at", "be", "bg", "cz", "cy", "dk", "ee", "fi", "fr", "de",
										"gr", "hu", "is", "ie", "it", "lv", "li", "lt", "lu", "mt",
										"nl", "no", "pl", "pt", "ro", "sk", "si", "es", "se",
										"gb", "hr"};
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if(tm != null) {
			String networkCountry = tm.getNetworkCountryIso();
			return Arrays.asList(EU_COUNTRIES).contains(networkCountry);
		}
		return true;
	}

	/**
	 * Checks a purchase token with the server; on success it also records the order id with the
	 * backend.
	 */
	public static final class PurchaseValidator{

		com.anjlab.android.iab.v3.TransactionDetails purchase;
		private ValidationCallback listener;

		public PurchaseValidator(final com.anjlab.android.iab.v3.TransactionDetails purchase, final ValidationCallback listener){
			this.purchase = purchase;
			this.listener = listener;
		}

		/**
		 * Posts the purchase token as "pToken" from a new SerialHandlerThread and quits that
		 * thread afterwards. A 2xx response gives onResult(true, true) and then saves the order
		 * id. A 400 or 404 gives (false, false), and any other status gives (true, false). An
		 * IOException produces no callback at all.
		 */
		public final void validate(){
			String product_id = purchase.purchaseInfo.purchaseData.purchaseToken;
			final String orderId = purchase.purchaseInfo.purchaseData.orderId;
			final OkHttpClient client = new OkHttpClient();
			FormBody formBody = new FormBody.Builder()
					.add("pToken", product_id)
					.build();
			final Request request = new Request.Builder()
					.url(App.server("https://cloud-functions.example/isValidPurchase"))
					.post(formBody)
					.build();
			final SerialHandlerThread serialHandlerThread = new SerialHandlerThread("check-task");
			serialHandlerThread.start();
			serialHandlerThread.post(new Runnable() {
				@Override
				public void run() {
					try {
						Response response = client.newCall(request).execute();
						if(response.isSuccessful()){
							listener.onResult(true, true);
							saveTransactionId(App.encodedEmail, orderId);

						} else {
							if(response.code() == 404 || response.code() == 400){
								listener.onResult(false, false);
							} else {
								listener.onResult(true, false);
							}
						}
						serialHandlerThread.quit();
					} catch (IOException e) {
						e.printStackTrace();
						serialHandlerThread.quit();
					}
				}
			});
		}

		/**
		 * A fire-and-forget POST of email and orderId on its own thread; the response and any
		 * IOException are only logged or ignored.
		 */
		private void saveTransactionId(final String email, final String orderId){

			final OkHttpClient client = new OkHttpClient();
			FormBody formBody = new FormBody.Builder()
					.add("email", email)
					.add("orderId", orderId)
					.build();
			final Request request = new Request.Builder()
					.url(App.server("http://app-backend.example/add_order_id.php"))
					.post(formBody)
					.build();
			final SerialHandlerThread serialHandlerThread = new SerialHandlerThread("save-p-token");
			serialHandlerThread.start();
			serialHandlerThread.post(new Runnable() {
				@Override
				public void run() {
					try {
						client.newCall(request).execute();
						serialHandlerThread.quit();
					} catch (IOException e) {
						serialHandlerThread.quit();
						e.printStackTrace();
					}
				}
			});
		}

		/**
		 * valid is true only for a successful response. answer is false only for a 400 or 404
		 * status.
		 */
		public interface ValidationCallback{
			void onResult(boolean answer, boolean valid);
		}
	}

}
