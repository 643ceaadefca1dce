package me.dorvenor.os.greenfit;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.dorvenor.os.greenfit.processer.core.gf.GfFlags;
import okhttp3.Headers;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Parameter handler factory: turns the P entries of one generated method into the handlers that
 * GreenMethod.Builder.ph takes, one per P, in order.
 */
public final class PHF {

    static final Annotation[] NO_ANNOTATIONS = new Annotation[0];

    private final Retrofit retrofit;
    private final P[] ps;

    public PHF(Retrofit retrofit, P[] ps) {
        this.retrofit = retrofit;
        this.ps = ps;
    }

    /**
     * Looks up the converter of each P once: a string converter for names and values in the url,
     * headers and form, a request body converter for the body and parts, none for the relative url
     * and a raw MultipartBody.Part.
     */
    public Handler[] get() {
        Handler[] handlers = new Handler[ps.length];
        for (int i = 0; i < ps.length; i++) {
            handlers[i] = new Handler(ps[i], converter(ps[i]));
        }
        return handlers;
    }

    private Converter<?, ?> converter(P p) {
        switch (p.kind()) {
            case GfFlags.P_RELATIVEURL:
            case GfFlags.P_RAWPART:
                return null;
            case GfFlags.P_PART:
            case GfFlags.P_PARTMAP:
            case GfFlags.P_BODY:
                return retrofit.requestBodyConverter(p.type, NO_ANNOTATIONS, NO_ANNOTATIONS);
            default:
                return retrofit.stringConverter(p.type, NO_ANNOTATIONS);
        }
    }

    /**
     * Applies one argument of the generated method to the request: each element of an Iterable or
     * array, each entry of a map. Null values are skipped, but for a Path, a Body, a Url and a map,
     * which are refused as Retrofit refuses them.
     */
    public static final class Handler {

        private final P p;
        private final Converter<Object, ?> converter;
        /**
         * The name of a map kind in Retrofit's messages, or null when the P is not a map.
         */
        private final String map;

        @SuppressWarnings("unchecked")
        private Handler(P p, Converter<?, ?> converter) {
            this.p = p;
            this.converter = (Converter<Object, ?>) converter;
            final int kind = p.kind();
            this.map = kind == GfFlags.P_QUERYMAP ? "Query" : kind == GfFlags.P_HEADERMAP ? "Header"
                    : kind == GfFlags.P_FIELDMAP ? "Field" : kind == GfFlags.P_PARTMAP ? "Part" : null;
        }

        void apply(RequestBuilder rb, Object value) throws IOException {
            final int kind = p.kind();
            if (value == null) {
                if (kind == GfFlags.P_PATH) {
                    throw new IllegalArgumentException("Path parameter \"" + p.key + "\" value must not be null.");
                } else if (kind == GfFlags.P_BODY) {
                    throw new IllegalArgumentException("Body parameter value must not be null.");
                } else if (kind == GfFlags.P_RELATIVEURL) {
                    throw new NullPointerException("@Url parameter is null.");
                } else if (map != null) {
                    throw new IllegalArgumentException(map + " map was null.");
                }
            } else if (map != null) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    if (entry.getKey() == null) {
                        throw new IllegalArgumentException(map + " map contained null key.");
                    }
                    if (entry.getValue() == null) {
                        throw new IllegalArgumentException(
                                map + " map contained null value for key '" + entry.getKey() + "'.");
                    }
                    one(rb, (String) entry.getKey(), entry.getValue());
                }
            } else {
                for (Object o : values(value)) {
                    if (o != null) {
                        one(rb, p.key, o);
                    }
                }
            }
        }

        /**
         * The elements of an Iterable or array, primitive arrays included, or the single value.
         */
        private Iterable<?> values(Object value) {
            if (p.count() == GfFlags.NUM_ITERABLE) {
                return (Iterable<?>) value;
            }
            List<Object> values = new ArrayList<>();
            if (p.count() == GfFlags.NUM_ARRAY) {
                for (int i = 0, len = Array.getLength(value); i < len; i++) {
                    values.add(Array.get(value, i));
                }
            } else {
                values.add(value);
            }
            return values;
        }

        private void one(RequestBuilder rb, String name, Object value) throws IOException {
            switch (p.kind()) {
                case GfFlags.P_RELATIVEURL:
                    rb.url(value.toString());
                    break;
                case GfFlags.P_PATH:
                    rb.path(name, string(value), p.encoded());
                    break;
                case GfFlags.P_QUERY:
                case GfFlags.P_QUERYMAP:
                    rb.query(name, string(value), p.encoded());
                    break;
                case GfFlags.P_QUERYNAME:
                    rb.query(string(value), null, p.encoded());
                    break;
                case GfFlags.P_HEADER:
                case GfFlags.P_HEADERMAP:
                    rb.header(name, string(value));
                    break;
                case GfFlags.P_FIELD:
                case GfFlags.P_FIELDMAP:
                    rb.field(name, string(value), p.encoded());
                    break;
                case GfFlags.P_PART:
                    // The key holds the part's headers as name,value pairs.
                    rb.part(MultipartBody.Part.create(Headers.of(p.key.split(",")), body(value)));
                    break;
                case GfFlags.P_PARTMAP:
                    rb.part(MultipartBody.Part.create(Headers.of(
                            "Content-Disposition", "form-data; name=\"" + name + "\"",
                            "Content-Transfer-Encoding", p.key), body(value)));
                    break;
                case GfFlags.P_RAWPART:
                    rb.part((MultipartBody.Part) value);
                    break;
                case GfFlags.P_BODY:
                    rb.body(body(value));
                    break;
                default:
                    break;
            }
        }

        private String string(Object value) throws IOException {
            return String.valueOf(converter.convert(value));
        }

        private RequestBody body(Object value) throws IOException {
            return (RequestBody) converter.convert(value);
        }
    }
}
