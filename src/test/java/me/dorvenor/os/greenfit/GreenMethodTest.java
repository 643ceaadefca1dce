/*
 * Exercises generated TestApiImpl methods end to end against a MockWebServer. Each test enqueues a
 * canned answer and calls a generated static method with the test's Retrofit. It then checks the
 * recorded request line, headers and body, or the decoded answer. Retrofit is rebuilt before each
 * test with the scalars converter ahead of Gson, so String values go through scalars and other
 * types, such as a Map, reach Gson.
 */
package me.dorvenor.os.greenfit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Calls TestApiImpl, which the test compile generated, against MockWebServer on loopback.
 */
public class GreenMethodTest {

    /**
     * The rule starts the server before each test and shuts it down afterwards.
     */
    @Rule
    public final MockWebServer server = new MockWebServer();

    private Retrofit retrofit;

    @Before
    public void setUp() {
        // server.url("/") ends in a slash, which Retrofit requires of a base URL, and the
        // interface's relative paths resolve against it.
        retrofit = new Retrofit.Builder().baseUrl(server.url("/"))
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    private static Map<String, String> map(String key, String value) {
        // With a single entry, the order in which map entries are applied cannot change the
        // asserted output.
        return Collections.singletonMap(key, value);
    }

    @Test
    public void getWithPathQueryAndHeader() throws Exception {
        server.enqueue(new MockResponse().setBody("ok"));
        // The null in the query list is skipped. The path value "a b/c" is URL encoded to
        // "a+b%2Fc", and the plus then becomes %20, giving a%20b%2Fc.
        assertEquals("ok", TestApiImpl.user(retrofit, "a b/c", Arrays.asList("1", null, "2"), "x").execute().body());
        RecordedRequest request = server.takeRequest();
        assertEquals("GET /users/a%20b%2Fc?q=1&q=2 HTTP/1.1", request.getRequestLine());
        assertEquals("x", request.getHeader("X-A"));
    }

    @Test
    public void postWithHeadersAndBody() throws Exception {
        server.enqueue(new MockResponse());
        TestApiImpl.note(retrofit, "hello").execute();
        RecordedRequest request = server.takeRequest();
        assertEquals("POST /notes HTTP/1.1", request.getRequestLine());
        assertEquals("text/plain", request.getHeader("Accept"));
        assertEquals("\"v1\"", request.getHeader("If-None-Match"));
        assertEquals("text/x-note; charset=\"utf-8\"", request.getHeader("Content-Type"));
        assertEquals("hello", request.getBody().readUtf8());
    }

    @Test
    public void httpWithBody() throws Exception {
        server.enqueue(new MockResponse());
        // The id 7 fills the path and "old" becomes the DELETE request's body.
        TestApiImpl.remove(retrofit, 7, "old").execute();
        RecordedRequest request = server.takeRequest();
        assertEquals("DELETE /notes/7 HTTP/1.1", request.getRequestLine());
        assertEquals("old", request.getBody().readUtf8());
    }

    @Test
    public void formWithFieldAndFieldMap() throws Exception {
        server.enqueue(new MockResponse());
        // Field a comes first, in handler order, with "x y" form-encoded as x%20y, followed by the
        // map's b=2.
        TestApiImpl.form(retrofit, "x y", map("b", "2")).execute();
        RecordedRequest request = server.takeRequest();
        assertEquals("application/x-www-form-urlencoded", request.getHeader("Content-Type"));
        assertEquals("a=x%20y&b=2", request.getBody().readUtf8());
    }

    @Test
    public void multipartWithPartRawPartAndPartMap() throws Exception {
        server.enqueue(new MockResponse());
        MultipartBody.Part file = MultipartBody.Part.createFormData("file", "f.txt",
                RequestBody.create(MediaType.get("text/plain"), "abc"));
        TestApiImpl.upload(retrofit, "about", file,
                Collections.singletonMap("more", RequestBody.create(null, "m1"))).execute();
        RecordedRequest request = server.takeRequest();
        // A multipart call gets a form-data body with a random boundary, so only the prefix is
        // compared.
        assertTrue(request.getHeader("Content-Type").startsWith("multipart/form-data; boundary="));
        String body = request.getBody().readUtf8();
        // The desc part's headers are the name,value pairs split from its P key, checked verbatim.
        // Content-Length 5 is the length of "about".
        assertTrue(body, body.contains("Content-Disposition: form-data;name=\"desc\"\r\n"
                + "Content-Transfer-Encoding: binary\r\n"
                + "Content-Type: text/plain; charset=UTF-8\r\nContent-Length: 5\r\n\r\nabout\r\n"));
        assertTrue(body, body.contains("Content-Disposition: form-data; name=\"file\"; filename=\"f.txt\"\r\n"));
        assertTrue(body, body.contains("\r\n\r\nabc\r\n"));
        // The map part gets the Content-Disposition that PHF writes from the entry key and the
        // transfer encoding from its P key. Its RequestBody has a null type, so no Content-Type
        // appears, and Content-Length 2 is the length of "m1".
        assertTrue(body, body.contains("Content-Disposition: form-data; name=\"more\"\r\n"
                + "Content-Transfer-Encoding: binary\r\nContent-Length: 2\r\n\r\nm1\r\n"));
    }

    @Test
    public void urlWithQueryNameQueryMapAndHeaderMap() throws Exception {
        server.enqueue(new MockResponse());
        // The @Url argument is a full URL with its own query a=1. QueryName then appends flag with
        // no value, and the map appends k with "v w" encoded as v%20w.
        TestApiImpl.any(retrofit, server.url("/other/x?a=1").toString(), "flag", map("k", "v w"),
                map("X-H", "h")).execute();
        RecordedRequest request = server.takeRequest();
        assertEquals("GET /other/x?a=1&flag&k=v%20w HTTP/1.1", request.getRequestLine());
        assertEquals("h", request.getHeader("X-H"));
    }

    @Test
    public void genericAnswerThroughGson() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"a\":[1,2]}"));
        // Integer elements, not Gson's default doubles, show that the full generic response type
        // reached the converter.
        Map<String, List<Integer>> body = TestApiImpl.items(retrofit).execute().body();
        assertEquals(Arrays.asList(1, 2), body.get("a"));
    }

    @Test
    public void errorAnswerCallbackAndNullPath() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404).setBody("nope"));
        // A 404 goes through toResponse's error branch, which gives a null body and the raw bytes
        // as errorBody.
        Response<String> missing = TestApiImpl.note(retrofit, "b").execute();
        assertEquals(404, missing.code());
        assertNull(missing.body());
        assertEquals("nope", missing.errorBody().string());

        server.enqueue(new MockResponse().setBody("later"));
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicReference<String> delivered = new AtomicReference<>();
        // enqueue answers on another thread, so the latch waits for either callback. A failure
        // leaves delivered null and fails the check below.
        TestApiImpl.note(retrofit, "c").enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                delivered.set(response.body());
                latch.countDown();
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                latch.countDown();
            }
        });
        assertTrue(latch.await(10, TimeUnit.SECONDS));
        assertEquals("later", delivered.get());

        try {
            // The null path throws inside execute while the request is being built, before
            // anything is sent, so no answer is enqueued for this call.
            TestApiImpl.user(retrofit, null, null, null).execute();
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Path parameter \"id\" value must not be null.", e.getMessage());
        }
    }
}
