/*
 * JavaPoet names for platform types used in generated code; android.net.Uri is named by package
 * and simple name, so the processor does not need Android classes to refer to it.
 */
package me.dorvenor.os.greenfit.processer.core;

import com.squareup.javapoet.ClassName;

import java.net.URI;
import java.util.Map;

public class PoetClass {

    public static final ClassName MAP = ClassName.get(Map.class);
    public static final ClassName STRING = ClassName.get(String.class);
    public static final ClassName URI = ClassName.get(URI.class);
    public static final ClassName Uri = ClassName.get("android.net", "Uri");

    public static final ClassName Type = ClassName.get("java.lang.reflect", "Type");
}
