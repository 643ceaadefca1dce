/*
 * Holds everything fixed about one service method: the URL parts, the verb, the headers, the
 * parameter handlers, the call adapter and the response converter. All are resolved once through a
 * Builder from a Retrofit. adapt wraps each argument array in a new GreenCall. That call asks
 * toRequest for the okhttp Request, which runs each handler against a fresh RequestBuilder, then
 * passes the raw answer to toResponse. RequestBuilder and GreenCall read the package-private
 * fields.
 */
package me.dorvenor.os.greenfit;

import java.io.IOException;
import java.lang.reflect.Type;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.ResponseBody;
import retrofit2.CallAdapter;
import retrofit2.Converter;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * One generated method, built once from the chain that GfMethod writes. Each adapt makes a new
 * retrofit2.Call of its arguments and hands it to the Retrofit call adapter.
 */
public final class GreenMethod {

    final HttpUrl baseUrl;
    final okhttp3.Call.Factory callFactory;
    final String relativeUrl;
    final String httpMethod;
    final boolean hasBody;
    final boolean isMultipart;
    final boolean isFormEncoded;
    final Headers headers;
    final MediaType contentType;
    private final PHF.Handler[] handlers;
    private final CallAdapter<Object, Object> callAdapter;
    private final Converter<ResponseBody, Object> responseConverter;

    @SuppressWarnings("unchecked")
    private GreenMethod(Builder builder) {
        this.baseUrl = builder.retrofit.baseUrl();
        this.callFactory = builder.retrofit.callFactory();
        this.relativeUrl = builder.relativeUrl;
        this.httpMethod = builder.httpMethod;
        this.hasBody = builder.hasBody;
        this.isMultipart = builder.isMultipart;
        this.isFormEncoded = builder.isFormEncoded;
        // builder.headers is a flat name,value array that Headers.of pairs up, so an odd length
        // fails here, at build time.
        this.headers = Headers.of(builder.headers);
        // Null means no fixed content type, and a malformed string makes MediaType.get throw at
        // build time.
        this.contentType = builder.contentType == null ? null : MediaType.get(builder.contentType);
        this.handlers = builder.handlers;
        // returnType is the whole method return type, such as Call<String>, for the adapter.
        // responseType is the body type the converter yields. The unchecked cast lets adapt pass a
        // Call<Object> whatever the declared type.
        this.callAdapter = (CallAdapter<Object, Object>)
                builder.retrofit.callAdapter(builder.returnType, PHF.NO_ANNOTATIONS);
        this.responseConverter = builder.retrofit.responseBodyConverter(builder.responseType, PHF.NO_ANNOTATIONS);
    }

    /**
     * Args holds the generated method's arguments in the order of its P entries, or is null when
     * it has none.
     */
    public Object adapt(Object[] args) {
        return callAdapter.adapt(new GreenCall(this, args));
    }

    Request toRequest(Object[] args) throws IOException {
        RequestBuilder rb = new RequestBuilder(this);
        // handlers[i] takes args[i]. With no handlers, args is never read, which is why adapt
        // accepts null.
        for (int i = 0; i < handlers.length; i++) {
            handlers[i].apply(rb, args[i]);
        }
        return rb.build();
    }

    /**
     * A 2xx answer goes through the response converter, but 204 and 205 have a null body. Other
     * codes give Response.error with the raw body.
     */
    Response<Object> toResponse(okhttp3.Response raw) throws IOException {
        ResponseBody body = raw.body();
        if (!raw.isSuccessful()) {
            // body.bytes reads and closes the raw body, and the copy keeps those bytes and the
            // content type for errorBody.
            return Response.error(ResponseBody.create(body.contentType(), body.bytes()), raw);
        }
        // For example, a 204 answer gives Response.success(null), and its body is closed unread.
        if (raw.code() == 204 || raw.code() == 205) {
            body.close();
            return Response.success(null, raw);
        }
        return Response.success(responseConverter.convert(body), raw);
    }

    public static Builder builder(Retrofit retrofit) {
        return new Builder(retrofit);
    }

    /**
     * Setters may come in any order and each returns the builder. Until set, the relative url is
     * empty and headers and handlers are empty arrays, while the verb and the types stay null.
     */
    public static class Builder {

        private final Retrofit retrofit;
        private Type returnType;
        private Type responseType;
        private String relativeUrl = "";
        private String httpMethod;
        private boolean hasBody;
        private boolean isMultipart;
        private boolean isFormEncoded;
        private String[] headers = new String[0];
        private String contentType;
        private PHF.Handler[] handlers = new PHF.Handler[0];

        private Builder(Retrofit retrofit) {
            this.retrofit = retrofit;
        }

        public Builder type(Type returnType, Type responseType) {
            this.returnType = returnType;
            this.responseType = responseType;
            return this;
        }

        public Builder rUrl(String relativeUrl) {
            this.relativeUrl = relativeUrl;
            return this;
        }

        /**
         * Passed unchanged to Request.Builder.method when RequestBuilder builds the request.
         */
        public Builder m(String httpMethod) {
            this.httpMethod = httpMethod;
            return this;
        }

        /**
         * When true and no form, multipart or body argument supplies a body, RequestBuilder sends
         * an empty one.
         */
        public Builder body(boolean hasBody) {
            this.hasBody = hasBody;
            return this;
        }

        /**
         * Name,value pairs, for example {"Accept","text/plain"}.
         */
        public Builder headers(String[] headers) {
            this.headers = headers;
            return this;
        }

        public Builder contentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public Builder multipart(boolean multipart) {
            this.isMultipart = multipart;
            return this;
        }

        public Builder formEncoded(boolean formEncoded) {
            this.isFormEncoded = formEncoded;
            return this;
        }

        /**
         * One handler per argument of the generated method, in argument order, as PHF.get returns
         * them.
         */
        public Builder ph(PHF.Handler[] handlers) {
            this.handlers = handlers;
            return this;
        }

        /**
         * Resolves the call adapter and the response converter once.
         */
        public GreenMethod build() {
            return new GreenMethod(this);
        }
    }
}
