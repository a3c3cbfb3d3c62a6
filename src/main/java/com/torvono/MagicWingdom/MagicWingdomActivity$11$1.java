package com.torvono.MagicWingdom;

import android.os.Bundle;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

/**
 * Listener for the ask-coins request dialog. It reports 1 to native code only when the dialog
 * returns a request id, and 0 on a Facebook error, a dialog error or cancel. All results are
 * posted to the render queue.
 */
class MagicWingdomActivity$11$1 implements Facebook.DialogListener {

        final MagicWingdomActivity$11 outer;

        MagicWingdomActivity$11$1(MagicWingdomActivity$11 outer) {
                this.outer = outer;
        }

        @Override
        public void onComplete(Bundle values) {
                String requestId = values.getString("request");
                // A completed dialog without a "request" value still counts as failure.
                final boolean success = (requestId!=null);


                MagicWingdomActivity.my_static_activity_ref.queueEventRender(new Runnable() { public void run() {
                        if ( success ) MagicWingdomActivity.ndkFacebookOnAskCoinsResult(1);
                        else MagicWingdomActivity.ndkFacebookOnAskCoinsResult(0);} });
        }


        @Override
        public void onFacebookError(FacebookError error) {
                MagicWingdomActivity.my_static_activity_ref.queueEventRender(new Runnable() { public void run() { MagicWingdomActivity.ndkFacebookOnAskCoinsResult(0); } });
        }


        @Override
        public void onError(DialogError e) {
                MagicWingdomActivity.my_static_activity_ref.queueEventRender(new Runnable() { public void run() { MagicWingdomActivity.ndkFacebookOnAskCoinsResult(0); } });
        }


        @Override
        public void onCancel() {
                MagicWingdomActivity.my_static_activity_ref.queueEventRender(new Runnable() { public void run() { MagicWingdomActivity.ndkFacebookOnAskCoinsResult(0); } });
        }
}
