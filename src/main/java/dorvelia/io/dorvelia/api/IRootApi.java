/*
 * Declares a streamed GET whose full URL is given per call, with the passed value sent as the
 * Cookie header.
 */
package dorvelia.io.dorvelia.api;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface IRootApi {

    /**
     * Download file
     */
    @GET
    @Streaming
    Call<ResponseBody> fileDownload(@Url String url, @Header("Cookie") String token);
}
