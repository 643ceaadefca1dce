package me.dorvenor.os.greenfit;

import java.io.IOException;
import java.net.URLEncoder;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okio.BufferedSink;

/**
 * The request of one call while the handlers fill it in, as Retrofit documents each annotation.
 */
final class RequestBuilder {

    private final GreenMethod method;
    private String relativeUrl;
    private HttpUrl.Builder url;
    private final Headers.Builder headers;
    private MediaType contentType;
    private RequestBody body;
    private final FormBody.Builder form;
    private final MultipartBody.Builder multipart;

    RequestBuilder(GreenMethod method) {
        this.method = method;
        this.relativeUrl = method.relativeUrl;
        this.headers = method.headers.newBuilder();
        this.contentType = method.contentType;
        this.form = method.isFormEncoded ? new FormBody.Builder() : null;
        this.multipart = method.isMultipart ? new MultipartBody.Builder().setType(MultipartBody.FORM) : null;
    }

    void url(String relativeUrl) {
        this.relativeUrl = relativeUrl;
    }

    /**
     * Replaces {name} in the relative url. A value that is not encoded is URL encoded, "/" included.
     */
    void path(String name, String value, boolean encoded) throws IOException {
        relativeUrl = relativeUrl.replace("{" + name + "}",
                encoded ? value : URLEncoder.encode(value, "UTF-8").replace("+", "%20"));
    }

    /**
     * A null value adds the name alone, as @QueryName does. The url is resolved at the first query,
     * since @Path and @Url may not come after a @Query.
     */
    void query(String name, String value, boolean encoded) {
        if (url == null) {
            url = resolve();
        }
        if (encoded) {
            url.addEncodedQueryParameter(name, value);
        } else {
            url.addQueryParameter(name, value);
        }
    }

    void header(String name, String value) {
        if ("Content-Type".equalsIgnoreCase(name)) {
            contentType = MediaType.get(value);
        } else {
            headers.add(name, value);
        }
    }

    void field(String name, String value, boolean encoded) {
        if (encoded) {
            form.addEncoded(name, value);
        } else {
            form.add(name, value);
        }
    }

    void part(MultipartBody.Part part) {
        multipart.addPart(part);
    }

    void body(RequestBody body) {
        this.body = body;
    }

    private HttpUrl.Builder resolve() {
        HttpUrl.Builder b = method.baseUrl.newBuilder(relativeUrl);
        if (b == null) {
            throw new IllegalArgumentException(
                    "Malformed URL. Base: " + method.baseUrl + ", Relative: " + relativeUrl);
        }
        return b;
    }

    /**
     * A method with a body that nothing filled sends an empty one. The content type overrides the
     * body's own, or goes in a header when there is no body.
     */
    Request build() {
        RequestBody b = body;
        if (form != null) {
            b = form.build();
        } else if (multipart != null) {
            b = multipart.build();
        } else if (b == null && method.hasBody) {
            b = RequestBody.create(null, new byte[0]);
        }
        final MediaType type = contentType;
        if (type != null && b != null) {
            final RequestBody delegate = b;
            b = new RequestBody() {
                @Override
                public MediaType contentType() {
                    return type;
                }

                @Override
                public long contentLength() throws IOException {
                    return delegate.contentLength();
                }

                @Override
                public void writeTo(BufferedSink sink) throws IOException {
                    delegate.writeTo(sink);
                }
            };
        } else if (type != null) {
            headers.add("Content-Type", type.toString());
        }
        return new Request.Builder()
                .url((url != null ? url : resolve()).build())
                .headers(headers.build())
                .method(method.httpMethod, b)
                .build();
    }
}
