package co.almenia.mar;

import android.app.Application;

import co.almenia.mar.network.VolleySingleton;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Starts what the screens use without starting it themselves: the Volley queue and Universal
 * Image Loader.
 */
public class AlmeNiaApplication extends Application {

    /**
     * Id of the conversation shown by ChatWindowActivity while it is in front, else null.
     */
    public static String OPEN_CONVERSATION_ID;

    @Override
    public void onCreate() {
        super.onCreate();
        VolleySingleton.init(this);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }
}
