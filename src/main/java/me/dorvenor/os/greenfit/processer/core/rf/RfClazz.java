/*
 * Holds JavaPoet ClassName constants for Retrofit's HTTP annotations and a few Retrofit and OkHttp
 * types. Three arrays group the constants: HTTP method annotations, parameter annotations, and all
 * annotations together. A static block sorts the method array so it can be binary searched, and
 * indexes every annotation by reflection name so it can be looked up by string. The same block
 * tries to load the OkHttp multipart part class reflectively. The helpers tell whether a type is a
 * method annotation, resolve a name to a ClassName, and tell whether a method annotation carries a
 * body.
 */
package me.dorvenor.os.greenfit.processer.core.rf;

import com.squareup.javapoet.ClassName;
import com.squareup.javapoet.TypeName;

import java.util.Arrays;
import java.util.HashMap;

public class RfClazz {

    public static final ClassName GET = ClassName.get("retrofit2.http", "GET");
    public static final ClassName HEAD = ClassName.get("retrofit2.http", "HEAD");
    public static final ClassName PATCH = ClassName.get("retrofit2.http", "PATCH");
    public static final ClassName POST = ClassName.get("retrofit2.http", "POST");
    public static final ClassName PUT = ClassName.get("retrofit2.http", "PUT");
    public static final ClassName OPTIONS = ClassName.get("retrofit2.http", "OPTIONS");
    public static final ClassName HTTP = ClassName.get("retrofit2.http", "HTTP");
    public static final ClassName DELETE = ClassName.get("retrofit2.http", "DELETE");

    public static final ClassName Headers = ClassName.get("retrofit2.http", "Headers");
    public static final ClassName Multipart = ClassName.get("retrofit2.http", "Multipart");
    public static final ClassName FormUrlEncoded = ClassName.get("retrofit2.http", "FormUrlEncoded");
    public static final ClassName Url = ClassName.get("retrofit2.http", "Url");
    public static final ClassName Path = ClassName.get("retrofit2.http", "Path");
    public static final ClassName Query = ClassName.get("retrofit2.http", "Query");
    public static final ClassName QueryName = ClassName.get("retrofit2.http", "QueryName");
    public static final ClassName QueryMap = ClassName.get("retrofit2.http", "QueryMap");
    public static final ClassName Header = ClassName.get("retrofit2.http", "Header");
    public static final ClassName HeaderMap = ClassName.get("retrofit2.http", "HeaderMap");
    public static final ClassName Field = ClassName.get("retrofit2.http", "Field");
    public static final ClassName FieldMap = ClassName.get("retrofit2.http", "FieldMap");
    public static final ClassName Part = ClassName.get("retrofit2.http", "Part");
    public static final ClassName PartMap = ClassName.get("retrofit2.http", "PartMap");
    public static final ClassName Body = ClassName.get("retrofit2.http", "Body");

    public static final ClassName Retrofit = ClassName.get("retrofit2", "Retrofit");
    public static final ClassName RCall = ClassName.get("retrofit2", "Call");

    /**
     * Must stay sorted for isMethod's binary search. The static block sorts it in place, so after
     * class loading its order is ClassName's natural ordering, not the declared order.
     */
    public static final ClassName[] sMethods = {
            GET, HEAD, PATCH, POST, PUT, OPTIONS, HTTP, DELETE,
    };

    public static final ClassName[] sParameters = {
            Url, Path, Query, QueryName, QueryMap,
            Header, HeaderMap, Field, FieldMap, Part, PartMap, Body
    };

    /**
     * Holds the eight method annotations plus Headers and the parameter annotations. Multipart and
     * FormUrlEncoded are not in it, so get falls back to bestGuess for their names.
     */
    public static final ClassName[] sAnnotations = {
            GET, HEAD, PATCH, POST, PUT, OPTIONS, HTTP, DELETE,
            Headers, Url, Path, Query, QueryName, QueryMap,
            Header, HeaderMap, Field, FieldMap, Part, PartMap, Body
    };


    public static final ClassName HttpUrl = ClassName.get("okhttp3", "HttpUrl");

    /**
     * Stays null when okhttp3.MultipartBody$Part cannot be loaded by the processor's class loader;
     * the failure is only printed.
     */
    public static Class<?> sMultipartBodyPart;
    public static final ClassName MultipartBodyPart = ClassName.get("okhttp3", "MultipartBody", "Part");

    /**
     * Keyed by reflection name, for example "retrofit2.http.GET", and filled once in the static
     * block from sAnnotations.
     */
    private static final HashMap<String, ClassName> CLASS_NAME_MAP = new HashMap<>(64);

    static {
        Arrays.sort(sMethods);
        Arrays.sort(sAnnotations);

        for (ClassName cn : sAnnotations) {
            CLASS_NAME_MAP.put(cn.reflectionName(), cn);
        }

        try {
            sMultipartBodyPart = Class.forName("okhttp3.MultipartBody$Part");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * True only for one of the eight method annotations, found by binary search over the sorted
     * sMethods.
     */
    public static boolean isMethod(TypeName name) {
        return Arrays.binarySearch(RfClazz.sMethods, name) >= 0;
    }

    /**
     * Returns the shared constant for a known annotation name. Any other name is parsed by
     * JavaPoet, so "java.util.List" becomes a new ClassName.
     */
    public static ClassName get(String name) {
        return CLASS_NAME_MAP.containsKey(name) ? CLASS_NAME_MAP.get(name) : ClassName.bestGuess(name);
    }

    /**
     * Only PATCH, PUT and POST count as carrying a body; HTTP and the rest give false.
     */
    public static boolean hasBody(TypeName name) {
        return name.equals(PATCH) || name.equals(PUT) || name.equals(POST);
    }

}
