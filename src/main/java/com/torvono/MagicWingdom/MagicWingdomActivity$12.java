package com.torvono.MagicWingdom;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;

/**
 * Reply to FacebookDeleteAppRequest's DELETE: true reports 1 to native code, anything else or an
 * error 0, on the render queue.
 */
class MagicWingdomActivity$12 implements AsyncFacebookRunner.RequestListener {

        @Override
        public void onComplete(String response, Object state) {
                final boolean success = "true".equals(response);

                MagicWingdomActivity.my_static_activity_ref.queueEventRender(new Runnable() { public void run() {
                        if ( success ) MagicWingdomActivity.ndkFacebookOnAcceptCoinsResult(1);
                        else MagicWingdomActivity.ndkFacebookOnAcceptCoinsResult(0);} });
        }


        @Override
        public void onFacebookError(FacebookError error, Object state) {
                onComplete(null, state);
        }
}
