/*
 * Lets the user search the web for a picture for a list item, crop it and return its file path
 * through ImageSelectionListener. startSearch loads a results page into a WebView; on the first
 * page finish, injected JavaScript hands the whole HTML to SearchResultParser, which refills the
 * parallel thumbUrls and fullUrls lists that back the grid. Tapping a thumbnail loads the full
 * image with Glide into imageTarget, which pads it onto a square background, writes a PNG and
 * starts a crop activity whose result arrives in onActivityResult. photoPath and previousPath
 * track the current and replaced files, and they are mirrored in preferences so the crop result
 * can still clean up when the fields are empty. The save button, the cancel button and the crop
 * result each delete whichever of those files is no longer wanted.
 */
package com.ixlenor.listok.ui.activity_active_list.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixlenor.listok.App;
import com.ixlenor.listok.R;
import com.ixlenor.listok.model.image.ImageResult;
import com.ixlenor.listok.model.image.ImageResultDeserializer;
import com.ixlenor.listok.model.image.ImageSizes;
import com.ixlenor.listok.ui.activity_active_list.gallery.ImageGridAdapter;
import com.ixlenor.listok.utils.AppUtils;
import com.ixlenor.listok.utils.StorageDirs;
import com.soundcloud.android.crop.Crop;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Shown full screen over the list screen, and retained across configuration changes; the caller
 * must assign listener before the dialog resumes.
 */
public final class ImageSearchDialog extends DialogFragment {

    /**
     * Shared key for the item id in both the creation arguments and the saved instance state.
     */
    private static String EXTRA_ITEM_ID = "ITEM_ID";

    /**
     * Either "google" or "yandex", fixed in onCreate; startSearch picks the search URL from it and
     * SearchResultParser picks the markup format from the copy it receives.
     */
    private String engine;

    /**
     * Receives the chosen path from selectImage; onResume closes the dialog straight away if this
     * is still null.
     */
    public ImageSelectionListener listener;

    public interface ImageSelectionListener {
        /**
         * @param path - path to the chosen image, or null if none was chosen
         */
        void onImageSelected(String path);
    }
    
    /**
     * Created when the fragment is constructed, so it posts to that thread's looper;
     * SearchResultParser uses it to move grid updates off the WebView's JavaScript thread.
     */
    Handler handler = new Handler();
    ProgressDialog progressDialog;
    SharedPreferences prefs;

    String lang;
    boolean cached;
    Button cancelButton, saveButton;

    /**
     * photoPath is the file currently shown or being cropped; previousPath is the file it
     * replaced, kept until a crop succeeds, the user saves or the user cancels, so it can be
     * restored or deleted.
     */
    String photoPath, previousPath;
    String query;
    /**
     * Stops the same text from being searched twice; the clip-art checkbox clears it to force a
     * fresh search with the new filter.
     */
    String lastQuery;
    String itemId;
    String encodedEmail;
    CircleImageView previewImage;
    ImageButton searchButton;
    EditText searchField;
    WebView webView;
    /**
     * Counts page finishes since the last startSearch, so that only the first finish extracts the
     * HTML.
     */
    int loadCount = 0;

    AppCompatCheckBox clipArtCheckBox;
    ProgressBar progressBar;
    ImageGridAdapter adapter;
    GridView gridView;
    /**
     * thumbUrls and fullUrls are parallel, so the grid position i maps to fullUrls.get(i); both
     * are filled in place because the adapter holds the same thumbUrls instance.
     */
    ArrayList<String> thumbUrls;
    ArrayList<String> fullUrls;
    /**
     * Longest allowed side of the padded image in pixels, set in onCreate to 360 dp (a density of
     * 2.0 gives 720).
     */
    int thumbSize;

    // target to save
    SimpleTarget<Bitmap> imageTarget;

    /**
     * A null file means nothing was chosen; the listener is called before dismiss so it gets the
     * path while the fragment is still attached.
     */
    protected final void selectImage(String file) {
        listener.onImageSelected(file);
        dismiss();
    }

    /**
     * The argument keys must match the ones read in onCreate and written in onSaveInstanceState.
     */
    public static ImageSearchDialog newInstance(String id, String query, String email, String lang) {
        ImageSearchDialog fragment = new ImageSearchDialog();
        Bundle args = new Bundle();
        args.putString(EXTRA_ITEM_ID, id);
        args.putString("name", query);
        args.putString("ENCODED_EMAIL", email);
        args.putString("lang", lang);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // save the selected values so that screen rotation doesn't reset it
        outState.putString(EXTRA_ITEM_ID, itemId);
        // Stores the current, possibly edited query, so a restored dialog shows the last search
        // text rather than the original name.
        outState.putString("name", query);
        outState.putString("ENCODED_EMAIL", encodedEmail);
        outState.putString("lang", lang);
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the fragment and its fields through rotation; onDestroyView stops the dialog from
        // dismissing it when the view is torn down.
        setRetainInstance(true);
        float scale = getActivity().getResources().getDisplayMetrics().density;
        thumbSize = (int) (360 * scale);

        // Russian UI language chooses the "yandex" engine; every other language chooses "google".
        if (App.language.equals("RU")) {
            engine = "yandex";
        } else {
            engine = "google";
        }
        // on a Ukrainian network use Google
        TelephonyManager manager = (TelephonyManager) getActivity()
            .getSystemService(Context.TELEPHONY_SERVICE);
        if (manager.getNetworkCountryIso().equals("ua")) {
            engine = "google";
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        Bundle args = getArguments();

        itemId = args.getString(EXTRA_ITEM_ID);
        query = args.getString("name");
        encodedEmail = args.getString("ENCODED_EMAIL");
        lang = args.getString("lang");
        thumbUrls = new ArrayList<>();
        fullUrls = new ArrayList<>();
        // The item to image-name map is loaded once into the shared App field; cached then tells
        // onCreateDialog whether this item already has a stored picture to preview.
        if (App.imageNames == null) {
            App.imageNames = AppUtils.loadImageMap(getActivity(), encodedEmail, lang);
        }
        cached = App.imageNames.containsKey(itemId);

        progressDialog = new ProgressDialog(getActivity());
        // Turns a downloaded full-size image into a padded square PNG at AppUtils.getPhotoFile and
        // hands that file to the cropper.
        imageTarget = new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                // The pixel at (1, 1) gives the fill colour for the padding, so the border blends
                // with the image edge; pure black falls back to white below.
                int color = resource.getPixel(1, 1);
                int r = Color.red(color);
                int g = Color.green(color);
                int b = Color.blue(color);
                Bitmap.Config config = resource.getConfig();
                if (config == null) {
                    config = Bitmap.Config.ARGB_8888;
                }
                Point size = new Point(resource.getWidth(), resource.getHeight());
                // Only images with a side longer than thumbSize are shrunk; smaller ones keep
                // their size and are padded as they are.
                if (resource.getWidth() > thumbSize || resource.getHeight() > thumbSize) {
                    // get scaled image
                    size = AppUtils.computeScaledSize(resource.getWidth(), resource.getHeight(), thumbSize);
                }
                // The canvas side is the longer side and the image is centred on the shorter axis;
                // for example, 720x480 gives a 720 square with the image drawn at y = (720 - 480)
                // / 2 = 120.
                int bgSize = Math.max(size.x, size.y);
                Bitmap scaled = Bitmap.createScaledBitmap(resource, size.x, size.y, true);
                final Bitmap newBitmap = Bitmap.createBitmap(bgSize, bgSize, config);

                // create canvas with background
                Canvas canvas = new Canvas(newBitmap);
                if (!(r == 0 && g == 0 && b == 0)) {
                    canvas.drawColor(Color.rgb(r, g, b));
                }
                else {
                    // draw white background if the corner pixel is black
                    canvas.drawColor(Color.WHITE);
                }
                if (size.x > size.y) {
                    canvas.drawBitmap(scaled, 0,(size.x - size.y)/ 2, null);
                }
                else if (size.x < size.y) {
                    canvas.drawBitmap(scaled, (size.y - size.x)/ 2, 0, null);
                }
                else {
                    canvas.drawBitmap(scaled, 0, 0, null);
                }

                // Closes the progress dialog that the grid click opened.
                progressDialog.cancel();
                // Keeps the earlier result so onActivityResult can delete it after a good crop or
                // bring it back after a failed one.
                if (photoPath != null) {
                    previousPath = photoPath;
                }
                final File photoFile = AppUtils.getPhotoFile(encodedEmail, lang, itemId);
                // Writing and compressing the PNG runs off the main thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            photoPath = photoFile.getAbsolutePath();

                            // save the current photo path for reference
                            SharedPreferences.Editor e = prefs.edit();
                            // Persisted so that onActivityResult can still find and delete both
                            // files if photoPath is null when the crop returns.
                            e.putString("previousFilePath", previousPath).apply();
                            e.putString("mCurrentPhotoPath", photoPath).apply();

                            FileOutputStream out = new FileOutputStream(photoFile);
                            newBitmap.compress(Bitmap.CompressFormat.PNG, 60, out);
                            out.flush();
                            out.close();
                            Uri uri = Uri.fromFile(photoFile);
                            Context context = getActivity().getApplicationContext();
                            // Crops in place, because the source and destination are the same URI,
                            // to a square of at most 720 pixels; the result comes back to this
                            // fragment's onActivityResult with Crop.REQUEST_CROP.
                            Crop.of(uri, uri).asSquare().withMaxSize(720, 720).start(context, ImageSearchDialog.this);
                        } catch (IOException e) {
                            // Unable to create file
                            photoFile.delete();
                        }
                    }
                }).start();
            }

            @Override
            public void onLoadFailed(final Exception e, Drawable errorDrawable) {
                // The activity may already be gone when Glide reports the failure, hence the null
                // check before the toast.
                super.onLoadFailed(e, errorDrawable);
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "load failed", Toast.LENGTH_SHORT).show();
                }
                if (progressDialog != null) {
                    progressDialog.cancel();
                }
            }
        };
    }

    @Override
    public final void onResume() {
        super.onResume();
        // With nobody to receive a result, the dialog closes itself.
        if (listener == null) {
            dismiss();
        }
        else {
            // Dialog is transparent status bar, change color to default
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Reads colorPrimaryDark through obtainStyledAttributes, using white if it cannot
                // be resolved, and paints the status bar with it.
                final TypedValue value = new TypedValue();
                final int[] resId = {R.attr.colorPrimaryDark};
                TypedArray ta = getActivity().obtainStyledAttributes(value.data, resId);
                int color = ta.getColor(0, Color.WHITE);
                ta.recycle();
                Window window = getDialog().getWindow();
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(color);
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        // Saved state takes priority over the creation arguments, which still hold the original
        // query.
        if (savedInstanceState != null) {
            itemId = savedInstanceState.getString(EXTRA_ITEM_ID);
            query = savedInstanceState.getString("name");
            encodedEmail = savedInstanceState.getString("ENCODED_EMAIL");
            lang = savedInstanceState.getString("lang");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.CustomTheme_Dialog_FullScreen_BG_SET);
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.dialog_find_image, null);

        android.support.v7.widget.Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_nav_back);
        // Back navigation reports no selection through selectImage(null).
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectImage(null);
            }
        });
        toolbar.setTitle(query);
        webView = view.findViewById(R.id.myWebView);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setWebChromeClient(new WebChromeClient());
        // loadCount is reset only in startSearch, so any later page finishes for the same search
        // do not extract the HTML again.
        webView.setWebViewClient(new WebViewClient(){
            public void onPageFinished(WebView view, String url) {
                loadCount++;
                if (loadCount == 1) {
                    // Calls the object registered as "HtmlViewer" below with the document's inner
                    // HTML wrapped in html tags; SearchResultParser.showHTML then parses it.
                    webView.loadUrl("javascript:window.HtmlViewer.showHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
                }
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        // desktop browser user agent
        webView.getSettings().setUserAgentString("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/60.0.3112.113 Safari/537.36");
        // The parser is bound to the engine chosen in onCreate.
        webView.addJavascriptInterface(new SearchResultParser(engine), "HtmlViewer");
        clipArtCheckBox = view.findViewById(R.id.checkClipArt);
        progressBar = view.findViewById(R.id.progressBar);
        previewImage = view.findViewById(R.id.image);
        saveButton = view.findViewById(R.id.btnSave);
        cancelButton = view.findViewById(R.id.btnCancel);
        searchField = view.findViewById(R.id.searchField);
        searchButton = view.findViewById(R.id.btnSeacrh);

        // Clicking the search button after clearing lastQuery reruns the current text with the new
        // filter.
        clipArtCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // reset cause filter changed
                lastQuery = "";
                searchButton.callOnClick();
            }
        });

        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Triggers on the IME done action or on any key-down event, and always returns
                // true, so the editor never handles the action itself.
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    query = searchField.getText().toString().trim();
                    // Empty text and text equal to the last search are ignored.
                    if (!query.equals("") && !query.equals(lastQuery)) {
                        lastQuery = query;
                        startSearch(query);
                        AppUtils.hideKeyboardDelayed(ImageSearchDialog.this.searchField);
                    }
                }
                return true;
            }
        });

        searchField.setText(query);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                query = searchField.getText().toString().trim();
                if (!query.equals("") && !query.equals(lastQuery)) {
                    lastQuery = query;
                    startSearch(query);
                    AppUtils.hideKeyboardDelayed(ImageSearchDialog.this.searchField);
                }
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save removes the replaced file, unless it is the same file as the new one, and
                // returns photoPath, or null if no image was chosen.
                if (photoPath != null) {
                    if (previousPath != null && !previousPath.equals(photoPath)) {
                        // do not delete new file!
                        File fdelete = new File(previousPath);
                        fdelete.delete();
                    }
                    selectImage(photoPath);
                }
                else {
                    selectImage(null);
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel deletes both the current file and the replaced one before reporting no
                // selection.
                if (photoPath != null) {
                    File fdelete = new File(photoPath);
                    fdelete.delete();
                }
                if (previousPath != null) {
                    File fdelete = new File(previousPath);
                    fdelete.delete();
                }
                selectImage(null);
            }
        });

        // Shows the stored picture as the preview, read from cacheDir/encodedEmail/lang under the
        // name in App.imageNames; the directory is created if it is missing.
        if (cached) {
            File path = new File(StorageDirs.cacheDir + "/" + encodedEmail, lang);
            if (path.exists() || path.mkdirs()) {
                File imgFile = new File(path, App.imageNames.get(itemId));
                if (imgFile.exists()) {
                    Glide.with(getActivity()).load(imgFile).into(previewImage);
                }
            }
            else {
                Toast.makeText(getActivity(), "Load image error", Toast.LENGTH_SHORT).show();
                return null;
            }
        }
        gridView = view.findViewById(R.id.gridview);
        // The adapter shares the thumbUrls list, which the parser refills in place.
        adapter = new ImageGridAdapter(getActivity(), thumbUrls);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The cancelable progress dialog is closed by imageTarget's ready or failed
                // callback.
                progressDialog.setMessage(getString(R.string.progress_dialog_loading));
                progressDialog.setCancelable(true);
                progressDialog.show();

                // The full-size URL at the tapped position goes to imageTarget.
                Glide.with(getActivity())
                        .load(fullUrls.get(position))
                        .asBitmap()
                        .into(imageTarget);
            }
        });


        // Setting lastQuery first means that pressing search without changing the initial text
        // does not repeat the search.
        lastQuery = query;
        startSearch(query);

        builder.setView(view);
        return builder.create();
    }

    /**
     * Exposed to page JavaScript as "HtmlViewer"; showHTML runs on a WebView thread, so it only
     * fills the lists there and posts the UI refresh through handler.
     */
    final class SearchResultParser {
        String engine;

        public SearchResultParser(String engine) {
            this.engine  = engine;
        }

        @JavascriptInterface
        public final void showHTML(String html) {
            Document doc;
            int i;
            doc = Jsoup.parse(html);
            switch (engine) {
                case "google":
                    // Both lists are cleared before refilling, so results never mix with those of
                    // the previous search.
                    fullUrls.clear();
                    thumbUrls.clear();

                    i = 0;
                    // Each element with class rg_meta holds JSON text that becomes ImageSizes;
                    // small goes to the grid and big is loaded on tap, and at most 30 results are
                    // kept.
                    for (Element result : doc.getElementsByClass("rg_meta")) {
                        String jsonString = result.text();
                        ImageSizes imageSizes = new Gson().fromJson(jsonString, ImageSizes.class);
                        thumbUrls.add(imageSizes.small);
                        fullUrls.add(imageSizes.big);
                        i++;
                        if (i == 30) {
                            break;
                        }
                    }

                    handler.post(new Runnable() {
                        @Override public void run() {
                            // adapter is null once onDismiss has run, so results that arrive late
                            // are dropped.
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                progressBar.setVisibility(View.GONE);
                                gridView.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                    break;
                // Handles "yandex" and any other non-google engine: each serp-item_type_search
                // element carries JSON in its data-bem attribute, parsed with
                // ImageResultDeserializer, and there is no cap on the count.
                default:
                    fullUrls.clear();
                    thumbUrls.clear();

                    for (Element result : doc.getElementsByClass("serp-item_type_search")) {
                        String jsonString = result.attr("data-bem");
                        Gson gson = new GsonBuilder().registerTypeAdapter(ImageResult.class, new ImageResultDeserializer()).create();
                        ImageResult imageResult = gson.fromJson(jsonString, ImageResult.class);
                        thumbUrls.add(imageResult.thumb);
                        fullUrls.add(imageResult.url);
                    }

                    handler.post(new Runnable() {
                        @Override public void run() {
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                progressBar.setVisibility(View.GONE);
                                gridView.setVisibility(View.VISIBLE);
                            }
                        }
                    });
            }
        }
    }

     @Override
     public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from the crop started in imageTarget are handled here.
        if (requestCode == Crop.REQUEST_CROP) {
            if (photoPath != null) {
                // On success the cropped file is shown and the file it replaced is deleted,
                // leaving photoPath as the only kept result.
                if (resultCode == Activity.RESULT_OK) {
                    File imgFile = new File(photoPath);
                    Glide.with(getActivity())
                            .load(imgFile)
                            .dontAnimate()
                            .into(previewImage);
                    if (previousPath != null) {
                        File f = new File(previousPath);
                        f.delete();
                        previousPath = null;
                    }
                }
                else {
                    // cancelled or error occurred
                    File f = new File(photoPath);
                    f.delete();
                    // Restoring previousPath lets save return the earlier image.
                    photoPath = previousPath;
                }

            }
            else {
                // photoPath was lost, restore the paths from the preferences
                previousPath = prefs.getString("previousFilePath", null);
                // Both files are deleted and an error toast is shown, because the fragment can no
                // longer tell which image is current.
                photoPath = prefs.getString("mCurrentPhotoPath", null);
                // delete
                File f = new File(photoPath);
                f.delete();
                if (previousPath != null) {
                    f = new File(previousPath);
                    f.delete();
                }
                Toast.makeText(getActivity(),
                        getResources().getString(R.string.error_occurred),
                        Toast.LENGTH_SHORT).show();
            }
            // The persisted paths are cleared after every crop result, whatever the outcome.
            SharedPreferences.Editor e = prefs.edit();
            e.remove("mCurrentPhotoPath").apply();
            e.remove("previousFilePath").apply();
        }
    }

    /**
     * Encodes the query as UTF-8; if encoding fails, the raw text is used. tbs=isz:m asks for
     * medium images, and itp:clipart also limits them to clip art.
     */
    private void searchGoogle(String text, boolean clipArt) {
        String url = "";
        try {
            text = URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (clipArt) {
            url = App.server("https://www.google.com/search?q=" + text + "&tbm=isch&tbs=itp:clipart,isz:m");
        }
        else {
            url = App.server("https://www.google.com/search?q=" + text + "&tbm=isch&tbs=isz:m");
        }
        webView.loadUrl(url);

        com.loopj.android.http.AsyncHttpClient client = new com.loopj.android.http.AsyncHttpClient();
        // A separate GET is sent to the App.server address, and its response is ignored by
        // BlackholeHttpResponseHandler.
        client.get(App.server("http://shoplist.example/yandex/inc.php?key=YOUR_API_KEY"), new com.loopj.android.http.BlackholeHttpResponseHandler() {});
    }

    /**
     * Builds the search URL the same way as searchGoogle: isize=medium, plus type=clipart when the
     * filter is on.
     */
    private void searchYandex(String text, boolean clipArt) {
        String url = "";
        try {
            text = URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (clipArt) {
            url = App.server("https://yandex.ua/images/search?text=" + text + "&isize=medium&type=clipart");
        }
        else {
            url = App.server("https://yandex.ua/images/search?text=" + text + "&isize=medium");
        }
        webView.loadUrl(url);

        com.loopj.android.http.AsyncHttpClient client = new com.loopj.android.http.AsyncHttpClient();
        client.get(App.server("http://shoplist.example/yandex/inc.php?key=YOUR_API_KEY"), new com.loopj.android.http.BlackholeHttpResponseHandler() {});
    }
    
    /**
     * Resets the page counter and hides the grid behind the progress bar until the parser posts
     * new results; any unknown engine falls back to searchGoogle.
     */
    private void startSearch(String query) {
        loadCount = 0;
        progressBar.setVisibility(View.VISIBLE);
        gridView.setVisibility(View.GONE);
        boolean clipArt = clipArtCheckBox.isChecked();
        switch (engine) {
            case "yandex":
                searchYandex(query, clipArt);
                break;
            case "google":
                searchGoogle(query, clipArt);
                break;
            default:
                searchGoogle(query, clipArt);
                break;
        }
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        // Drops the adapter's references and clears Glide's memory cache, using both the adapter's
        // context and the activity; imageTarget becomes null, so later grid taps have no target.
        super.onDismiss(dialog);

        searchField.setCursorVisible(false);
        imageTarget = null;
        adapter.inflater = null;
        adapter.items = null;
        Glide.get(adapter.context).clearMemory();
        adapter = null;
        Glide.get(getActivity()).clearMemory();
    }

    // a retained instance must not let the dialog dismiss it when the view is destroyed
    @Override
    public void onDestroyView() {
        // getDialog can be null here, which is why it is checked before the dismiss message is
        // cleared.
        Dialog dialog = getDialog();
        if (dialog != null && getRetainInstance())
            dialog.setDismissMessage(null);
        super.onDestroyView();
    }
}
