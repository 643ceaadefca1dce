/*
 * Turns one annotated parameter of an interface method into a parameter of the generated method.
 * It registers the parameter on a shared Parameter through addP, with an element type, a name and
 * flags built by GfFlags. add dispatches on the annotation type and checks rules between
 * annotations using state on the Parameter: gotQuery, gotUrl, gotBody, relativeUrl and the
 * encoding flags set by MethodAnnPiece. That state accumulates, so pieces must be added in
 * declared parameter order, after the method annotations, for ordering checks such as
 * @Path-before-@Query to work. Each broken rule throws through ThrowsUtil.parameterError with the
 * parameter position.
 */
package me.dorvenor.os.greenfit.processer.core.piece;

import com.squareup.javapoet.ClassName;
import com.squareup.javapoet.MethodSpec;
import com.squareup.javapoet.ParameterSpec;
import com.squareup.javapoet.ParameterizedTypeName;
import com.squareup.javapoet.TypeName;

import java.util.Map;

import me.dorvenor.os.greenfit.processer.core.Parameter;
import me.dorvenor.os.greenfit.processer.core.PoetClass;
import me.dorvenor.os.greenfit.processer.core.gf.GfFlags;
import me.dorvenor.os.greenfit.processer.core.rf.RfAnnValue;
import me.dorvenor.os.greenfit.processer.core.rf.RfClazz;
import me.dorvenor.os.greenfit.processer.util.StringUtil;
import me.dorvenor.os.greenfit.processer.util.ThrowsUtil;
import me.dorvenor.os.greenfit.processer.util.Utils;

public class ParameterPiece extends AbstractPiece {

    /**
     * Parameter index passed to every error, so each message names the parameter it concerns.
     */
    private int position;
    /**
     * Annotation found on the parameter; it chooses the branch taken in add.
     */
    private final TypeName annType;
    /**
     * Annotation element values; value, encoded and encoding are read from it.
     */
    private final Map<String, Object> annValue;
    /**
     * Declared parameter type. Its shape (single, Iterable, array, Map) decides which type reaches
     * addP.
     */
    private final TypeName paramType;
    /**
     * Parameter name, used as the generated parameter's name and returned by value().
     */
    public final Object paramValue;

    private ParameterPiece(Builder builder) {
        this.position = builder.position;
        this.annType = builder.type;
        this.annValue = builder.value;
        this.paramType = builder.paramType;
        this.paramValue = builder.paramValue;
        // Every piece logs its inputs to standard output when it is built.
        print(String.format("p=%d, annType=%s, annValue=%s, paramType=%s, paramValue=%s",
                position, annType, annValue, paramType, paramValue));
    }

    @Override
    public TypeName type() {
        return paramType;
    }

    @Override
    public Object value() {
        return paramValue;
    }


    /**
     * Always returns true. The generated method gets the parameter before any check runs, so when
     * a check throws, the builder already holds it. Annotation types not listed add only the
     * parameter.
     */
    public boolean add(MethodSpec.Builder builder, Parameter para) {

        print("add    @" + annType + ": " + paramType + " (" + paramType.getClass().getSimpleName() + ")");

        // paramValue + "" turns a null name into the text "null" instead of throwing.
        builder.addParameter(ParameterSpec.builder(paramType, paramValue + "").build());

        if (annType.equals(RfClazz.Url)) {
            parseUrl(para);
        } else if (annType.equals(RfClazz.Path)) {
            parsePath(para);
        } else if (annType.equals(RfClazz.Query) || annType.equals(RfClazz.QueryName)) {
            parse(para);
            // Set after parsing, so only @Path parameters that come later see it and fail.
            para.setGotQuery(true);
        } else if (annType.equals(RfClazz.QueryMap)) {
            parseMap(para);
            para.setGotQuery(true);
        } else if (annType.equals(RfClazz.Header)) {
            parse(para);
        } else if (annType.equals(RfClazz.HeaderMap)) {
            parseMap(para);
        } else if (annType.equals(RfClazz.Field)) {
            // isFormUrlEncoded is marked through setFormUrlEncoded in MethodAnnPiece.add for a
            // FormUrlEncoded method annotation. If the method annotations have not been added yet,
            // a valid @Field is rejected here.
            if (!para.isFormUrlEncoded) {
                throw ThrowsUtil.parameterError(position,
                        "@Field parameters can only be used with form encoding.");
            }
            para.setGotField(true);
            parse(para);
        } else if (annType.equals(RfClazz.FieldMap)) {
            if (!para.isFormUrlEncoded) {
                throw ThrowsUtil.parameterError(position,
                        "@FieldMap parameters can only be used with form encoding.");
            }
            para.setGotField(true);
            parseMap(para);
        } else if (annType.equals(RfClazz.Part)) {
            parsePart(para);
        } else if (annType.equals(RfClazz.PartMap)) {
            parsePartMap(para);
        } else if (annType.equals(RfClazz.Body)) {
            parseBody(para);
        }

        return true;
    }

    /**
     * Accepts only the four types named in the error message. The URL argument is registered with
     * a null name and just the annotation flag.
     */
    private void parseUrl(Parameter para) {
        para.assertUrl();
        // Marked before the type check; a @Path later in the parameter list then fails in
        // parsePath.
        para.setGotUrl(true);
        if (!(paramType.equals(RfClazz.HttpUrl) || paramType.equals(PoetClass.STRING) ||
                paramType.equals(PoetClass.URI) || paramType.equals(PoetClass.Uri))) {
            throw ThrowsUtil.parameterError(position, "@Url must be okhttp3.HttpUrl, String, java.net.URI, or android.net.Uri type.");
        }
        para.addP(paramType, null, GfFlags.flag(annType));
    }

    private void parsePath(Parameter para) {
        if (para.gotQuery) {
            throw ThrowsUtil.parameterError(position, "A @Path parameter must not come after a @Query.");
        }
        if (para.gotUrl) {
            throw ThrowsUtil.parameterError(position, "@Path parameters may not be used with @Url.");
        }
        if (para.relativeUrl == null) {
            throw ThrowsUtil.parameterError(position, "@Path can only be used with relative url on @%s", para.httpMethod);
        }
        para.setGotPath(true);
        para.addP(paramType, String.valueOf(RfAnnValue.v(annValue)),
                GfFlags.flag(annType, RfAnnValue.encoded(annValue)));
    }

    /**
     * Shared by Query, QueryName, Header and Field. It registers the element type rather than the
     * declared one, with a count flag for how many values the argument holds. For example,
     * List<String> registers String with NUM_ITERABLE, int[] registers Integer with NUM_ARRAY, and
     * String registers String with NUM_SINGLE.
     */
    private void parse(Parameter para) {
        String name = (String) RfAnnValue.v(annValue);
        boolean encoded = RfAnnValue.encoded(annValue);

        Class<?> rawParameterType = Utils.getRawType(paramType);
        if (Iterable.class.isAssignableFrom(rawParameterType)) {
            // A raw Iterable such as a plain List gives no element type and is rejected.
            if (!(paramType instanceof ParameterizedTypeName)) {
                throw ThrowsUtil.parameterError(
                        position, rawParameterType.getSimpleName()
                                + " must include generic type (e.g., "
                                + rawParameterType.getSimpleName()
                                + "<String>)");
            }
            ParameterizedTypeName ptn = (ParameterizedTypeName) paramType;
            TypeName iterableType = ptn.typeArguments.get(0);
            para.addP(iterableType, name, GfFlags.flag(annType, GfFlags.NUM_ITERABLE, encoded));

        } else if (rawParameterType.isArray()) {
            // Primitive components are boxed first, so an int[] registers Integer.
            Class<?> arrayComponentType = Utils.boxIfPrimitive(rawParameterType.getComponentType());
            para.addP(TypeName.get(arrayComponentType), name, GfFlags.flag(annType, GfFlags.NUM_ARRAY, encoded));
        } else {
            // Any other type is registered by its raw class, so a generic non-collection type
            // loses its type arguments here.
            para.addP(TypeName.get(rawParameterType), name, GfFlags.flag(annType, GfFlags.NUM_SINGLE, encoded));
        }
    }

    /**
     * Shared by QueryMap, HeaderMap and FieldMap. Only a parameterized map with String keys
     * passes, and its value type is registered with a null name. For example, Map<String, Integer>
     * registers Integer, while Map<Integer, String> and a raw Map throw.
     */
    private void parseMap(Parameter para) {
        if (paramType instanceof ParameterizedTypeName
                && Utils.isMap(paramType)) {
            ParameterizedTypeName ptn = (ParameterizedTypeName) paramType;
            TypeName keyTypeName = ptn.typeArguments.get(0);
            if (!Utils.isString(keyTypeName)) {
                throw ThrowsUtil.parameterError(
                        position,
                        "@" + Utils.rawSimpleName(annType)
                                + " keys must be of type String: "
                                + keyTypeName);
            }
            boolean encoded = RfAnnValue.encoded(annValue);
            para.addP(ptn.typeArguments.get(1), null, GfFlags.flag(annType, encoded));
        } else {
            throw ThrowsUtil.parameterError(
                    position, "@"
                            + Utils.rawSimpleName(annType)
                            + " parameter type must be Map. "
                            + "Map must include generic types (e.g., Map<String, String>)");
        }
    }

    /**
     * Works in two modes, depending on whether the annotation names the part. Without a name, the
     * argument must already be a MultipartBody.Part, alone or in an Iterable or array. With a
     * name, the argument must not be a Part in any form, and the registered name is a header list
     * built from the part name and encoding.
     */
    private void parsePart(Parameter para) {
        if (!para.isMultipart) {
            throw ThrowsUtil.parameterError(position, "@Part parameters can only be used with multipart encoding.");
        }
        para.setGotPart(true);
        // annotation value
        String name = String.valueOf(RfAnnValue.v(annValue));
        Class<?> rawParameterType = Utils.getRawType(paramType);
        if (StringUtil.strictEmpty(name)) {
            // EMPTY part name returned from value()

            final int flags = GfFlags.flag(RfClazz.MultipartBodyPart);

            if (Iterable.class.isAssignableFrom(rawParameterType)) {
                if (!(paramType instanceof ParameterizedTypeName)) {
                    throw ThrowsUtil.parameterError(
                            position, rawParameterType.getSimpleName()
                                    + " must include generic type (e.g., "
                                    + rawParameterType.getSimpleName()
                                    + "<String>)");
                }
                ParameterizedTypeName ptn = (ParameterizedTypeName) paramType;
                TypeName childType = ptn.typeArguments.get(0);
                // Checks the element's raw class: List<MultipartBody.Part> passes and List<String>
                // fails.
                if (!RfClazz.sMultipartBodyPart.isAssignableFrom(Utils.getRawType(childType))) {
                    throw ThrowsUtil.parameterError(
                            position, "@Part annotation must supply a name or use MultipartBody.Part parameter type.");
                }

                // The registered type is MultipartBody.Part itself, so a subtype element is
                // registered as the base type.
                para.addP(RfClazz.MultipartBodyPart, null, GfFlags.count(flags, GfFlags.NUM_ITERABLE));

            } else if (rawParameterType.isArray()) {
                // Not boxed here; a primitive component cannot match MultipartBody.Part and falls
                // to the error.
                Class<?> arrayComponentType = rawParameterType.getComponentType();
                if (!RfClazz.sMultipartBodyPart.isAssignableFrom(arrayComponentType)) {
                    throw ThrowsUtil.parameterError(
                            position, "@Part annotation must supply a name or use MultipartBody.Part parameter type.");
                }
                para.addP(RfClazz.MultipartBodyPart, null, GfFlags.count(flags, GfFlags.NUM_ARRAY));

            } else if (RfClazz.sMultipartBodyPart.isAssignableFrom(rawParameterType)) {
                para.addP(RfClazz.MultipartBodyPart, null, flags);
            } else {
                throw ThrowsUtil.parameterError(
                        position, "@Part annotation must supply a name or use MultipartBody.Part parameter type.");
            }


        } else {
            // The result is a list of name/value pairs separated by commas. Backslashes are
            // escaped before quotes, so the backslashes added for quotes are not doubled. With
            // name f and the default encoding,
            // Content-Disposition,form-data;name="f",Content-Transfer-Encoding,binary ends up with
            // each quote preceded by a backslash.
            String header = new StringBuilder()
                    .append("Content-Disposition,")
                    .append("form-data;name=\"")
                    .append(name)
                    .append("\",")
                    .append("Content-Transfer-Encoding,")
                    .append(RfAnnValue.get(annValue, "encoding", "binary"))
                    .toString()
                    .replace("\\", "\\\\")
                    .replace("\"", "\\\"");
            print("Part " + annValue + " " + header);
            // In the named mode the flags come from the annotation type itself.
            int flags = GfFlags.flag(annType);
            if (Iterable.class.isAssignableFrom(rawParameterType)) {
                if (!(paramType instanceof ParameterizedTypeName)) {
                    throw ThrowsUtil.parameterError(
                            position, rawParameterType.getSimpleName()
                                    + " must include generic type (e.g., "
                                    + rawParameterType.getSimpleName()
                                    + "<String>)");
                }
                ParameterizedTypeName ptn = (ParameterizedTypeName) paramType;
                TypeName iterableType = ptn.typeArguments.get(0);
                // A named part rejects MultipartBody.Part elements here, and the array and single
                // branches below reject them the same way.
                if (RfClazz.sMultipartBodyPart.isAssignableFrom(Utils.getRawType(iterableType))) {
                    throw ThrowsUtil.parameterError(
                            position, "@Part parameters using the MultipartBody.Part must not "
                                    + "include a part name in the annotation.");
                }

                //todo ContentType
                para.addP(iterableType, header, GfFlags.count(flags, GfFlags.NUM_ITERABLE));
            } else if (rawParameterType.isArray()) {
                // Components are boxed, so a long[] registers Long with NUM_ARRAY.
                Class<?> arrayComponentType = Utils.boxIfPrimitive(rawParameterType.getComponentType());
                if (RfClazz.sMultipartBodyPart.isAssignableFrom(arrayComponentType)) {
                    throw ThrowsUtil.parameterError(
                            position, "@Part parameters using the MultipartBody.Part must not "
                                    + "include a part name in the annotation.");
                }
                // todo contentType
                para.addP(ClassName.get(arrayComponentType), header, GfFlags.count(flags, GfFlags.NUM_ARRAY));
            } else if (RfClazz.sMultipartBodyPart.isAssignableFrom(rawParameterType)) {
                throw ThrowsUtil.parameterError(
                        position, "@Part parameters using the MultipartBody.Part must not "
                                + "include a part name in the annotation.");
            } else {
                // A single non-Part type is registered as declared, keeping its type arguments,
                // unlike the single case in parse.
                para.addP(paramType, header, flags);
            }
        }
    }

    /**
     * Works like parseMap, but requires multipart encoding and rejects MultipartBody.Part values.
     * The value type is registered with the encoding element, default "binary", in place of a
     * name, so Map<String, String> registers String with "binary".
     */
    private void parsePartMap(Parameter para) {
        if (!para.isMultipart) {
            throw ThrowsUtil.parameterError(
                    position, "@PartMap parameters can only be used with multipart encoding.");
        }
        // Set before the type checks, so it is marked even when they throw.
        para.setGotPart(true);

        if (paramType instanceof ParameterizedTypeName
                && Utils.isMap(paramType)) {
            ParameterizedTypeName ptn = (ParameterizedTypeName) paramType;
            TypeName keyTypeName = ptn.typeArguments.get(0);
            if (!Utils.isString(keyTypeName)) {
                throw ThrowsUtil.parameterError(
                        position,
                        "@" + Utils.rawSimpleName(annType)
                                + " keys must be of type String: "
                                + keyTypeName);
            }
            TypeName valueTypeName = ptn.typeArguments.get(1);
            if (RfClazz.sMultipartBodyPart.isAssignableFrom(Utils.getRawType(valueTypeName))) {
                throw ThrowsUtil.parameterError(
                        position, "@PartMap values cannot be MultipartBody.Part. "
                                + "Use @Part List<Part> or a different value type instead.");
            }

            // todo contentType
            para.addP(valueTypeName, String.valueOf(RfAnnValue.get(annValue, "encoding", "binary")),
                    GfFlags.flag(annType));
        } else {
            throw ThrowsUtil.parameterError(
                    position, "@" + Utils.rawSimpleName(annType)
                            + " parameter type must be Map. "
                            + "Map must include generic types (e.g., Map<String, String>)");
        }

    }

    private void parseBody(Parameter para) {
        if (para.isFormUrlEncoded || para.isMultipart) {
            throw ThrowsUtil.parameterError(
                    position,
                    "@Body parameters cannot be used with form or multi-part encoding.");
        }
        if (para.gotBody) {
            throw ThrowsUtil.parameterError(position, "Multiple @Body method annotations found.");
        }
        para.addP(paramType, null, GfFlags.flag(annType));
        para.setGotBody(true);
    }


    public static Builder builder() {
        return new Builder();
    }

    /**
     * build copies the fields with no checks; position defaults to 0 and every other field to
     * null.
     */
    public static class Builder {

        private int position;
        private TypeName type;
        private Map<String, Object> value;
        private Object paramValue;
        private TypeName paramType;

        public Builder setPosition(int position) {
            this.position = position;
            return this;
        }

        public Builder setAnnType(TypeName type) {
            this.type = type;
            return this;
        }

        public Builder setAnnValue(Map<String, Object> value) {
            this.value = value;
            return this;
        }

        public Builder setParamType(TypeName paramType) {
            this.paramType = paramType;
            return this;
        }

        public Builder setParamValue(Object paramValue) {
            this.paramValue = paramValue;
            return this;
        }

        public ParameterPiece build() {
            return new ParameterPiece(this);
        }

    }

}
