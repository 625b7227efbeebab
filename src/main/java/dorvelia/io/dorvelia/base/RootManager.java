package dorvelia.io.dorvelia.base;

import java.net.URI;

public class RootManager {

    /**
     * Created lazily by getInstance.
     */
    private static RootManager mInstance;

    /**
     * Root Api key
     */
    private String apiKey;

    /**
     * Get API Key
     */
    public String getApiKey(){
        return this.apiKey;
    }

    /**
     * Get Client End point
     */
    public String getClientEndpoint(){
        // Fixed endpoint, independent of the API key.
        return URI.create("https://service.example/").toString();
    }

    /**
     * Singleton Design pattern
     */
    public static RootManager getInstance(){
        // Locking on the class makes concurrent first calls share one instance.
        synchronized (RootManager.class){
            if (mInstance == null){
                mInstance = new RootManager();
            }
            return mInstance;
        }
    }

    /**
     * Initialize Api Key
     */
    public void from(String apiKey){
        // Until this is called, getApiKey returns null.
        this.apiKey = apiKey;
    }
}
