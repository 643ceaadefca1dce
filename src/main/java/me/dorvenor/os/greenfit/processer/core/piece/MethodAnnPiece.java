/*
 * Turns one method-level annotation, given as its type and a map of its element values, into
 * chained calls appended to a generated method's code, and records matching facts on a shared
 * Parameter. add picks the handling by annotation type. HTTP-method annotations emit the relative
 * URL, method name and body flag. Headers emits a content type and a flat header array. Multipart
 * and FormUrlEncoded set their flag on the Parameter and emit it. ParameterPiece later reads these
 * flags and the relative URL, so method annotations have to be added to the Parameter before any
 * parameter piece.
 */
package me.dorvenor.os.greenfit.processer.core.piece;

import com.squareup.javapoet.CodeBlock;
import com.squareup.javapoet.MethodSpec;
import com.squareup.javapoet.TypeName;

import java.util.List;
import java.util.Map;

import javax.lang.model.element.AnnotationValue;

import me.dorvenor.os.greenfit.processer.core.Parameter;
import me.dorvenor.os.greenfit.processer.core.rf.RfAnnValue;
import me.dorvenor.os.greenfit.processer.core.rf.RfClazz;
import me.dorvenor.os.greenfit.processer.util.StringUtil;
import me.dorvenor.os.greenfit.processer.util.ThrowsUtil;
import me.dorvenor.os.greenfit.processer.util.Utils;

public class MethodAnnPiece extends AbstractPiece {

    /**
     * Annotation type that add dispatches on; also returned by type().
     */
    private final TypeName type;
    /**
     * Annotation element values by name, read through RfAnnValue and returned by value(); the
     * builder's map is kept by reference.
     */
    private final Map<String, Object> values;

    private MethodAnnPiece(Builder builder) {
        this.type = builder.type;
        this.values = builder.value;
    }

    @Override
    public TypeName type() {
        return type;
    }

    @Override
    public Object value() {
        return values;
    }

    /**
     * Always returns true. Annotation types it does not handle leave both builder and p untouched.
     * Each branch appends its call after whatever code the builder already holds, so the order of
     * add calls is the order of the chain.
     */
    public boolean add(MethodSpec.Builder builder, Parameter p) {
        if (RfClazz.isMethod(type)) {
            parseMethod(builder, p);
        } else if (type.equals(RfClazz.Headers)) {
            parseHeaders(builder);
        } else if (type.equals(RfClazz.Multipart)) {
            p.setMultipart(true);
            builder.addCode(".multipart(true)");
        } else if (type.equals(RfClazz.FormUrlEncoded)) {
            p.setFormUrlEncoded(true);
            builder.addCode(".formEncoded(true)");
        }
        return true;
    }

    private void parseMethod(MethodSpec.Builder builder, Parameter p) {
        boolean isHttp = type.equals(RfClazz.HTTP);
        // An HTTP annotation names path and method as separate elements. Any other method
        // annotation carries the URL as its default value and gets its method from
        // Utils.rawSimpleName of the annotation type.
        String url = String.valueOf(isHttp ? RfAnnValue.get(values, "path") : RfAnnValue.v(values));
        String method = String.valueOf(isHttp ? RfAnnValue.get(values, "method") : Utils.rawSimpleName(type));
        // The body flag comes from the hasBody element for HTTP, and otherwise from
        // RfClazz.hasBody for the annotation type.
        boolean hasBody = isHttp ? Utils.toBool(RfAnnValue.get(values, "hasBody")) : RfClazz.hasBody(type);
        // An empty URL emits no rUrl call and does not call setRelativeUrl, which leaves
        // ParameterPiece.parsePath with no relative URL to accept a @Path against.
        if (!StringUtil.strictEmpty(url)) {
            p.setRelativeUrl(url);
            builder.addCode(".rUrl(\"$L\")", url);
        }
        if (!StringUtil.strictEmpty(method)) {
            p.setHttpMethod(method);
            builder.addCode(".m(\"$L\")", method);
        }
        if (hasBody) {
            builder.addCode(".body(true)");
        }
    }

    /**
     * Header name, matched ignoring case, that is sent to .contentType instead of the header
     * array.
     */
    private static final String sContentType = "Content-Type";

    /**
     * Does nothing unless the annotation value is a List of AnnotationValue, each giving its string
     * through getValue(). Content-Type entries become a separate .contentType(...) call. Every
     * other entry is added as a name/value pair to one flat array. For example, {"Accept: a",
     * "X: b"} gives .headers(new String[] { "Accept","a","X","b"}).
     */
    private void parseHeaders(MethodSpec.Builder builder) {
        Object list = RfAnnValue.v(values);
        if (!(list instanceof List)) {
            return;
        }
        List headers = (List) list;
        final int len = headers.size();
        StringBuilder sb = new StringBuilder("new String[] {");
        for (int i = 0; i < len; i++) {
            String header = String.valueOf(((AnnotationValue) headers.get(i)).getValue());
            final int colon = header.indexOf(':');
            // Rejects a missing colon, an empty name before it, or nothing after it: "Accept:"
            // fails, while "Accept: " passes and gives an empty value after trimming.
            if (colon == -1 || colon == 0 || colon == header.length() - 1) {
                throw ThrowsUtil.parameterError(
                        0, "@Headers values must be in the form \"Name: Value\". Found: \"%s\"", header);
            }
            String name = header.substring(0, colon).trim();
            String value = header.substring(colon + 1).trim();
            // Case-insensitive, so "content-type: text/plain" also becomes
            // .contentType("text/plain") and is left out of the array.
            if (sContentType.equalsIgnoreCase(name)) {
                builder.addCode(".contentType($S)", value);
            } else {
                // separate entries only after one has been written; $S escapes quotes and backslashes
                sb.append(sb.charAt(sb.length() - 1) != '{' ? ',' : ' ')
                        .append(CodeBlock.of("$S,$S", name, value));
            }
        }
        // Always emitted, even when the list is empty or every entry was Content-Type, which gives
        // .headers(new String[] {}).
        builder.addCode(".headers($L)", sb.append("}"));
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * build copies the fields as set, with no checks; any field not set stays null.
     */
    public static class Builder {

        private TypeName type;
        private Map<String, Object> value;

        public Builder setType(TypeName type) {
            this.type = type;
            return this;
        }

        public Builder setValue(Map<String, Object> value) {
            this.value = value;
            return this;
        }

        public MethodAnnPiece build() {
            return new MethodAnnPiece(this);
        }
    }

}
