/*
 * Declares a Retrofit service interface marked @Greenfit, which the test compile feeds to the
 * Greenfit processor. Its methods between them use path, query, header, body, form, multipart,
 * dynamic URL and map parameters, plus a nested generic return type. That gives the generated
 * implementation a wide set of request shapes to build.
 */
package me.dorvenor.os.greenfit;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Header;
import retrofit2.http.HeaderMap;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.QueryName;
import retrofit2.http.Url;

/**
 * Run through GreenfitProcessor by the test compile, which writes TestApiImpl.
 */
@Greenfit
public interface TestApi {

    @GET("users/{id}")
    Call<String> user(@Path("id") String id, @Query("q") List<String> q, @Header("X-A") String a);

    /**
     * The values contain escaped quotes and a Content-Type with a charset parameter; the processor
     * test shows Content-Type being emitted through contentType rather than in the headers array.
     */
    @Headers({"Accept: text/plain", "If-None-Match: \"v1\"", "Content-Type: text/x-note; charset=\"utf-8\""})
    @POST("notes")
    Call<String> note(@Body String note);

    @HTTP(method = "DELETE", path = "notes/{id}", hasBody = true)
    Call<String> remove(@Path("id") int id, @Body String reason);

    @FormUrlEncoded
    @POST("form")
    Call<String> form(@Field("a") String a, @FieldMap Map<String, String> rest);

    @Multipart
    @POST("upload")
    Call<String> upload(@Part("desc") String desc, @Part MultipartBody.Part file,
                        @PartMap Map<String, RequestBody> more);

    @GET
    Call<String> any(@Url String url, @QueryName String flag, @QueryMap Map<String, String> query,
                     @HeaderMap Map<String, String> headers);

    /**
     * A nested generic return type, so the processor must render Map<String, List<Integer>> in
     * full.
     */
    @GET("items")
    Call<Map<String, List<Integer>>> items();
}
