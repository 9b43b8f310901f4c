/*
 * Builds a Volley RequestQueue on a disk cache in a "volley" folder under the app cache directory,
 * and a BasicNetwork. The HTTP stack is picked by platform level. The user agent built from the
 * package name and version code is used only by the older client stack. The queue is started
 * before it is returned, so callers can add requests at once.
 */
package com.net.json;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.http.AndroidHttpClient;
import android.os.Build;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpClientStack;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

public final class RequestQueueFactory {

    public static RequestQueue create(Context context) {
        File cacheDir = new File(context.getCacheDir(), "volley");

        // Used when the package lookup below fails.
        String userAgent = "volley/0";
        try {
            String packageName = context.getPackageName();
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            // For example, package "com.example.app" with versionCode 12 gives
            // "com.example.app/12".
            userAgent = packageName + "/" + info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            /* keep the default user agent */
        }

        HttpStack stack;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            stack = new HurlStack();
        } else {
            // Older platforms use the client stack with the app's user agent.
            stack = new HttpClientStack(AndroidHttpClient.newInstance(userAgent));
        }

        BasicNetwork network = new BasicNetwork(stack);
        RequestQueue queue = new RequestQueue(new DiskBasedCache(cacheDir), network);
        // Starting here means callers never need to call start themselves.
        queue.start();

        return queue;
    }
}
