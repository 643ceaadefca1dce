/*
 * Fetches one file over HTTP through a Greenfit-annotated Retrofit interface. main builds a
 * Retrofit from the base URL and calls get on the generated HelloApiImpl, which takes the Retrofit
 * and the file name, then prints the status code and the body.
 */
package hello;

import java.io.IOException;

import me.dorvenor.os.greenfit.Greenfit;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Path;

@Greenfit
interface HelloApi {

    @GET("{file}")
    Call<ResponseBody> get(@Path("file") String file);
}

/**
 * Usage: hello.Hello BASE_URL FILE. Fetches BASE_URL/FILE through the generated HelloApiImpl.
 */
public class Hello {

    public static void main(String[] args) throws IOException {
        Retrofit retrofit = new Retrofit.Builder().baseUrl(args[0]).build();
        Response<ResponseBody> response = HelloApiImpl.get(retrofit, args[1]).execute();
        // Retrofit leaves body() null on a non-2xx answer, so the error body is printed instead.
        ResponseBody body = response.isSuccessful() ? response.body() : response.errorBody();
        System.out.println(response.code() + "\n" + body.string());
    }
}
