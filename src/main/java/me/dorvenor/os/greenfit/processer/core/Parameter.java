/*
 * Collects per-method state while one generated method is being built: flags for parameter
 * annotations already seen, the HTTP method and relative URL, and a comma-separated list of new
 * P(...) source expressions. GfMethod.create makes a fresh instance for each method and passes it
 * to every method and parameter piece. It then reads hasP and getP to decide whether to emit a
 * ph(...) call.
 */
package me.dorvenor.os.greenfit.processer.core;

import com.squareup.javapoet.TypeName;

import me.dorvenor.os.greenfit.processer.util.StringUtil;
import me.dorvenor.os.greenfit.processer.util.ThrowsUtil;
import me.dorvenor.os.greenfit.processer.util.Utils;

public class Parameter {

    /**
     * Holds only the joined P constructor calls, with no surrounding braces; GfMethod wraps them
     * in an array initializer.
     */
    private final StringBuilder builder = new StringBuilder();

    public boolean gotUrl;
    public boolean gotPath;
    public boolean gotQuery;
    public boolean gotField;
    public boolean gotPart;
    public boolean isMultipart;
    public boolean isFormUrlEncoded;
    public boolean gotBody;
    public String relativeUrl;
    public String httpMethod;

    public Parameter setHttpMethod(String httpMethod) {
        this.httpMethod = httpMethod;
        return this;
    }

    public Parameter addP(TypeName t, String key, int f) {
        // A comma goes only between entries, so one entry produces no separator.
        if (builder.length() > 0) {
            builder.append(',');
        }
        builder.append(newP(t, key, f));
        return this;
    }

    public Parameter setGotUrl(boolean gotUrl) {
        this.gotUrl = gotUrl;
        return this;
    }

    public Parameter setGotPath(boolean gotPath) {
        this.gotPath = gotPath;
        return this;
    }

    public Parameter setGotQuery(boolean gotQuery) {
        this.gotQuery = gotQuery;
        return this;
    }

    public Parameter setGotField(boolean gotField) {
        this.gotField = gotField;
        return this;
    }

    public Parameter setGotPart(boolean gotPart) {
        this.gotPart = gotPart;
        return this;
    }

    public Parameter setGotBody(boolean gotBody) {
        this.gotBody = gotBody;
        return this;
    }


    public Parameter setRelativeUrl(String relativeUrl) {
        this.relativeUrl = relativeUrl;
        return this;
    }

    public Parameter setMultipart(boolean multipart) {
        isMultipart = multipart;
        return this;
    }

    public Parameter setFormUrlEncoded(boolean formUrlEncoded) {
        isFormUrlEncoded = formUrlEncoded;
        return this;
    }

    public void assertUrl() {
        RuntimeException error;
        if (gotUrl) {
            error = ThrowsUtil.parameterError(0, "Multiple @Url method annotations found.");
        } else if (gotPath) {
            error = ThrowsUtil.parameterError(0, "@Path parameters may not be used with @Url.");
        } else if (gotQuery) {
            error = ThrowsUtil.parameterError(0, "A @Url parameter must not come after a @Query");
        } else if (relativeUrl != null) {
            // httpMethod fills the %s, so a GET method with a relative URL reports "@Url cannot be
            // used with @GET URL".
            error = ThrowsUtil.parameterError(0, "@Url cannot be used with @%s URL", httpMethod);
        } else {
            return;
        }
        throw error;
    }

    public boolean hasP() {
        return builder.length() > 0;
    }

    public String getP() {
        return builder.toString();
    }

    /**
     * Builds source text, not an object. For a type whose raw simple name is Foo, key "id" and f
     * 35, it gives new P(Foo.class,"id",35); with a null type and an empty key it gives new P(35).
     */
    public static String newP(TypeName t, String key, int f) {
        final StringBuilder sb = new StringBuilder("new P(");
        if (t != null) {
            sb.append(Utils.rawSimpleName(t)).append(".class").append(',');
        }
        if (!StringUtil.strictEmpty(key)) {
            sb.append('"').append(key).append('"').append(',');
        }
        return sb.append(f).append(')').toString();
    }
}
