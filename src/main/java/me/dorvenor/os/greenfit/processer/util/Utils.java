/*
 * Provides helpers over JavaPoet TypeName values for an annotation processor: null-safe list
 * checks, flag parsing, and reducing generic, array, wildcard and primitive type names to a raw
 * form. getRawTypeName stays at the JavaPoet level. getRawType instead turns a type name into a
 * loaded Class through typeName2Class, which caches every lookup, failures included, in a shared
 * concurrent map. getParameterUpperBound and responseType read one type argument of a
 * parameterized type, unwrapping a wildcard to its upper bound.
 */
package me.dorvenor.os.greenfit.processer.util;

import com.squareup.javapoet.ArrayTypeName;
import com.squareup.javapoet.ClassName;
import com.squareup.javapoet.ParameterizedTypeName;
import com.squareup.javapoet.TypeName;
import com.squareup.javapoet.TypeVariableName;
import com.squareup.javapoet.WildcardTypeName;

import java.lang.reflect.Array;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.dorvenor.os.greenfit.processer.core.PoetClass;

public class Utils {

    /**
     * Shared cache for typeName2Class; a name that failed to load is stored as Object.class.
     */
    private static final Map<TypeName, Class> CLASS_MAP = new ConcurrentHashMap<>();

    public static boolean empty(List<?> l) {
        return l == null || l.isEmpty();
    }

    public static int size(List<?> l) {
        return l != null ? l.size() : 0;
    }

    /**
     * Boolean.valueOf accepts only "true", ignoring case. So Boolean.TRUE or "TRUE" give true,
     * while "yes", 1 or null give false.
     */
    public static boolean toBool(Object obj) {
        return obj == null ? false : Boolean.valueOf(String.valueOf(obj));
    }

    /**
     * A parameterized type is compared by its raw type, so its type arguments are ignored.
     */
    public static boolean isMap(TypeName t) {
        return t instanceof ParameterizedTypeName
                ? PoetClass.MAP.equals(((ParameterizedTypeName) t).rawType)
                : PoetClass.MAP.equals(t);
    }

    public static boolean isString(TypeName t) {
        return PoetClass.STRING.equals(t);
    }

    /**
     * Strips the package prefix from the raw name. So java.util.Map<String, Object> gives "Map", a
     * nested class gives "Outer.Inner", and int gives "Integer" because primitives are boxed
     * first.
     */
    public static String rawSimpleName(TypeName tn) {
        if (tn == null) return null;
        tn = getRawTypeName(tn);

        String name = tn.toString();
        if (tn instanceof ClassName) {
            name = name.replace(((ClassName) tn).packageName() + ".", "");
        }
        return name;
    }

    /**
     * Reads the first type argument, so a type written as Call<? extends User> yields User.
     */
    public static TypeName responseType(ParameterizedTypeName pt) {
        return getParameterUpperBound(0, pt);
    }

    public static Class<?> typeName2Class(TypeName t) {
        if (CLASS_MAP.containsKey(t)) return CLASS_MAP.get(t);

        Class clazz = null;
        try {
            // reflectionName uses '$' for nested classes, which is the form Class.forName expects.
            String name = t instanceof ClassName ? ((ClassName) t).reflectionName() : t.toString();
            return clazz = Class.forName(name);

        } catch (ClassNotFoundException e) {
            System.out.println("[Ignore] " + e);
            return clazz = Object.class;
        } finally {
            // Runs after either return, so the resolved class or the Object.class fallback is
            // cached and the same name is not looked up again.
            CLASS_MAP.put(t, clazz);
        }
    }

    /**
     * Arrays give their component type as it is, and type variables and wildcards follow their
     * first bound. Anything else, such as a primitive, is boxed.
     */
    public static TypeName getRawTypeName(TypeName type) {
        if (type == null) throw new NullPointerException("type == null");
        if (type instanceof ClassName) {
            return type;
        }
        if (type instanceof ParameterizedTypeName) {
            ParameterizedTypeName parameterizedType = (ParameterizedTypeName) type;
            return parameterizedType.rawType;
        }
        if (type instanceof ArrayTypeName) {
            ArrayTypeName componentType = (ArrayTypeName) type;
            return componentType.componentType;
        }
        if (type instanceof TypeVariableName) {
            return getRawTypeName(((TypeVariableName) type).bounds.get(0));
        }
        if (type instanceof WildcardTypeName) {
            return getRawTypeName(((WildcardTypeName) type).upperBounds.get(0));
        }
        return type.box();
    }

    public static Class<?> getRawType(TypeName type) {
        if (type == null) throw new NullPointerException("type == null");
        if (type instanceof ClassName) {
            return typeName2Class(type);
        }
        if (type instanceof ParameterizedTypeName) {
            ParameterizedTypeName parameterizedType = (ParameterizedTypeName) type;
            ClassName rawType = parameterizedType.rawType;
            if (rawType == null) {
                throw new IllegalArgumentException();
            }
            return getRawType(rawType);
        }
        if (type instanceof ArrayTypeName) {
            ArrayTypeName componentType = (ArrayTypeName) type;
            // A zero-length array of the component class yields the array class, so String[] gives
            // String[].class. A primitive component is boxed first, so int[] gives
            // Integer[].class.
            Object componentClass = Array.newInstance(getRawType(componentType.componentType), 0);
            return componentClass.getClass();
        }
        // Type variables are not resolved and map to Object.class.
        if (type instanceof TypeVariableName) {
            return Object.class;
        }
        if (type instanceof WildcardTypeName) {
            return getRawType(((WildcardTypeName) type).upperBounds.get(0));
        }
        return typeName2Class(type.box());
    }

    public static TypeName getParameterUpperBound(int index, ParameterizedTypeName type) {
        List<TypeName> types = type.typeArguments;
        // Rejects any index outside the argument list, for example index 1 on a type with one
        // argument.
        if (index < 0 || index >= types.size()) { throw new IllegalArgumentException("Index " + index + " not in range [0," + types.size() + ") for " + type);}
        TypeName paramType = types.get(index);
        if (paramType instanceof WildcardTypeName) {
            return ((WildcardTypeName) paramType).upperBounds.get(0);
        }
        return paramType;
    }

    /**
     * The eight primitive classes map to their wrappers; anything else, void included, comes back
     * unchanged.
     */
    public static Class<?> boxIfPrimitive(Class<?> type) {
        if (boolean.class == type) return Boolean.class;
        if (byte.class == type) return Byte.class;
        if (char.class == type) return Character.class;
        if (double.class == type) return Double.class;
        if (float.class == type) return Float.class;
        if (int.class == type) return Integer.class;
        if (long.class == type) return Long.class;
        if (short.class == type) return Short.class;
        return type;
    }
}
