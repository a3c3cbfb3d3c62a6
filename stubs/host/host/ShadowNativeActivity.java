package host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Host stand-in, not part of the game: NativeActivity.onCreate cannot run under Robolectric (it
 * casts the class loader to BaseDexClassLoader). This shadow does the host's part instead: it
 * loads the library named by the activity's android.app.lib_name meta-data and runs
 * Activity.onCreate.
 */
@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity
{
    @Implementation
    protected void onCreate(Bundle savedInstanceState) throws PackageManager.NameNotFoundException
    {
        Bundle metaData = realActivity.getPackageManager()
                .getActivityInfo(realActivity.getComponentName(), PackageManager.GET_META_DATA).metaData;
        System.loadLibrary(metaData.getString(NativeActivity.META_DATA_LIB_NAME));
        reflector(ActivityReflector.class, realActivity).onCreate(savedInstanceState);
    }
    
    @ForType(Activity.class)
    interface ActivityReflector
    {
        @Direct
        void onCreate(Bundle savedInstanceState);
    }
}
