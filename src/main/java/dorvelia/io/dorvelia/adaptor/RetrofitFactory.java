package dorvelia.io.dorvelia.adaptor;

import android.os.Handler;
import android.os.Looper;

import retrofit2.Retrofit;

import dorvelia.io.dorvelia.base.RootManager;

/**
 * Builds the Retrofit that RootService uses
 */
public class RetrofitFactory {

    /**
     * Get Retrofit
     */
    public Retrofit getRetrofit(){
        // Callbacks are posted to the main thread, where RootService shows its Toasts; Retrofit
        // does that by itself only on a device.
        return new Retrofit.Builder()
                .baseUrl(RootManager.getInstance().getClientEndpoint())
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build();
    }
}
