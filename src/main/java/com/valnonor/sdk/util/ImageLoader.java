package com.valnonor.sdk.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import com.valnonor.sdk.ValnonorSDKAppService;
import com.valnonor.sdk.floatwindow.FloatWebActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads images from the network and opens the platform's user-centre pages.
 */
public class ImageLoader {

    /**
     * Adding 0.5 rounds to the nearest pixel before the int cast drops the fraction. At density
     * 1.5, 3 dp gives 4.5 + 0.5 = 5 px.
     */
    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Fetches the image off the UI thread and sets it on the view. The kind (0 picture, 1 avatar,
     * 2 game icon) is shown as fetched; when the fetch fails the view is left as it is.
     */
    public static void loadImage(final String url, final ImageView imageView, int kind) {
        // Each call starts its own thread, so the connection and decode never block the caller.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    InputStream in = connection.getInputStream();
                    // decodeStream gives null for data that is not an image. The view then keeps
                    // what it shows.
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    if (bitmap != null) {
                        // The bitmap is set through post because views may only be changed on the
                        // UI thread.
                        imageView.post(new Runnable() {
                            @Override
                            public void run() {
                                imageView.setImageBitmap(bitmap);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Opens the platform's user-centre page, with the bundle's actionId choosing the section
     * (6: apply for rebate).
     */
    public static void openActivity(Context context, Bundle bundle) {
        Intent intent = new Intent(context, FloatWebActivity.class);
        // A bundle without actionId gives 0 from getInt, so the address ends in "&actionId=0".
        intent.putExtra("url", "https://mobile.gamebox.example/float/v1/Home/sdkuser?gameid="
                + ValnonorSDKAppService.gameId + "&actionId=" + bundle.getInt("actionId"));
        intent.putExtra("title", "个人中心");
        // This flag is needed when the context is not an Activity, e.g. the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
