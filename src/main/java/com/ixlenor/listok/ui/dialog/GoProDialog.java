/*
 * Shows a full-screen offer of a monthly subscription, a yearly subscription and a one-time
 * purchase, each started through the billing processor held by MainActivity. On first creation the
 * product details are fetched on a private serial background thread, and their price texts are
 * posted back to the main thread through a Handler made in onCreate. On recreation the prices come
 * from the saved state, which holds the text views' current text, so no query runs. The thread is
 * started in onCreate, before onCreateDialog posts to it, and is quit in onDestroy.
 */
package com.ixlenor.listok.ui.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.anjlab.android.iab.v3.SkuDetails;
import com.ixlenor.listok.App;
import com.ixlenor.listok.R;
import com.ixlenor.listok.ui.activity_main.MainActivity;
import com.ixlenor.listok.utils.thread.SerialHandlerThread;

public final class GoProDialog extends DialogFragment {

    /**
     * Assigned in onCreateDialog by casting the host activity, so the host must be MainActivity;
     * the click listeners and the background query reach billingProcessor through it.
     */
    MainActivity mainActivity;
    TextView priceMonthly;
    TextView priceYearly;
    TextView priceForever;
    /**
     * These three are written on the background thread and read in the runnable posted to the main
     * thread. Null means the lookup returned nothing, and that price keeps the layout's text.
     */
    SkuDetails monthlyProduct;
    SkuDetails yearlyProduct;
    SkuDetails foreverProduct;
    private SerialHandlerThread backgroundThread;
    private Handler mainHandler;

    public static GoProDialog newInstance() {
        return new GoProDialog();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys "price1" to "price3" must match those read back in onCreateDialog. Whatever
        // text is visible is saved, even if no price has loaded yet.
        outState.putString("price1", priceMonthly.getText().toString());
        outState.putString("price2", priceYearly.getText().toString());
        outState.putString("price3", priceForever.getText().toString());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        backgroundThread = new SerialHandlerThread("thread-gopro-dialog");
        backgroundThread.start();
        // A Handler built with no looper binds to the calling thread's looper; onCreate runs on
        // the main thread, so the price updates land on the UI thread.
        mainHandler = new Handler();
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.CustomTheme_Dialog_FullScreen);
        // The root is null because the AlertDialog supplies the parent once setView is called.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_go_pro, null);

        mainActivity = (MainActivity) getActivity();

        priceMonthly = view.findViewById(R.id.tvPrice);
        priceYearly = view.findViewById(R.id.tvPriceYear);
        priceForever = view.findViewById(R.id.tvPriceBuy);

        LinearLayout linearLayout = view.findViewById(R.id.btnSubscribe);
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v1) {
                // The product ids "subscribe_m", "subscribe_y" and "forever" are each used both to
                // start a flow and to query details below, so they must stay in step.
                mainActivity.billingProcessor.subscribe(getActivity(), "subscribe_m");
            }
        });

        linearLayout = view.findViewById(R.id.btnSubscribeYear);
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v1) {
                mainActivity.billingProcessor.subscribe(getActivity(), "subscribe_y");
            }
        });

        linearLayout = view.findViewById(R.id.btnBuy);
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v1) {
                // The lifetime product goes through purchase rather than subscribe.
                mainActivity.billingProcessor.purchase(getActivity(), "forever");
            }
        });

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_nav_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoProDialog.this.dismiss();
            }
        });

        toolbar.setTitle(getString(R.string.title_go_pro));

        // A null bundle means the dialog is created for the first time, so prices are queried;
        // otherwise the saved text is reused.
        if (savedInstanceState == null) {
            // Query product details off the main thread, then show prices on the main thread
            backgroundThread.post(new Runnable() {

                @Override
                public void run() {
                    // All three lookups run one after another on the single background thread
                    // before a single post updates the views.
                    monthlyProduct = mainActivity.billingProcessor.getSubscriptionListingDetails("subscribe_m");
                    yearlyProduct = mainActivity.billingProcessor.getSubscriptionListingDetails("subscribe_y");
                    foreverProduct = mainActivity.billingProcessor.getPurchaseListingDetails("forever");

                    mainHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            // Each price is set on its own, so one missing product does not stop
                            // the others from showing.
                            if (monthlyProduct != null) {
                                priceMonthly.setText(monthlyProduct.priceText);
                            }
                            if (yearlyProduct != null) {
                                priceYearly.setText(yearlyProduct.priceText);
                            }
                            if (foreverProduct != null) {
                                priceForever.setText(foreverProduct.priceText);
                            }
                        }
                    });
                }
            });
        } else {
            priceMonthly.setText(savedInstanceState.getString("price1"));
            priceYearly.setText(savedInstanceState.getString("price2"));
            priceForever.setText(savedInstanceState.getString("price3"));
        }

        builder.setView(view);
        return builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();
        // App.keepAwake is a global setting; the flag keeps the screen on only while this dialog's
        // window is shown.
        if (App.keepAwake) {
            getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Window.setStatusBarColor exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            TypedValue typedValue = new TypedValue();
            int[] attributes = new int[]{R.attr.colorPrimaryDark};
            TypedArray typedArray = getActivity().obtainStyledAttributes(typedValue.data, attributes);
            // When the attribute does not resolve, getColor returns -1, which as an ARGB value is
            // opaque white.
            int color = typedArray.getColor(0, -1);
            typedArray.recycle();
            Window window = getDialog().getWindow();
            // The status bar color set below takes effect only once the translucent flag is
            // cleared and the window draws system bar backgrounds.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // For a retained fragment, clearing the dismiss message stops tearing down the view during
        // recreation from being reported as a dismissal that would remove the fragment.
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Ends the looper started in onCreate; anything posted to it afterwards does not run.
        backgroundThread.quit();
        super.onDestroy();
    }
}
