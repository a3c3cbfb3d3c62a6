package com.torvono.MagicWingdom;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;

/**
 * FacebookRequestUserPic's thread: asks the graph for the user's picture address without
 * redirect, loads and decodes the image there and sends its ARGB pixels to native code. A failure
 * sends nothing.
 */
class MagicWingdomActivity$8 extends Thread {

        final String user_id;

        MagicWingdomActivity$8(String user_id) {
                this.user_id = user_id;
        }

        @Override
        public void run() {
                try {
                        Bundle params = new Bundle();
                        params.putString("redirect", "false");
                        String reply = MagicWingdomActivity.my_static_activity_ref.facebook.request(user_id + "/picture", params, "GET");
                        String url = new JSONObject(reply).getJSONObject("data").getString("url");

                        InputStream is = new URL(url).openStream();
                        Bitmap bitmap = BitmapFactory.decodeStream(is);
                        is.close();

                        final int w = bitmap.getWidth();
                        final int h = bitmap.getHeight();
                        final int[] pixels = new int[w * h];
                        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);

                        MagicWingdomActivity.my_static_activity_ref.queueEventRender(new Runnable() { public void run() {
                                MagicWingdomActivity.ndkFacebookAddFriendPic(user_id, w, h, pixels); } });
                } catch (Exception e) {
                        // No picture for the game
                }
        }
}
