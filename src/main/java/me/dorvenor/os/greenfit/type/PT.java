package me.dorvenor.os.greenfit.type;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;

/**
 * The ParameterizedType that generated code builds for a response type, with no owner. For
 * example, Map<String, List<Integer>> is new PT(Map.class,String.class,new
 * PT(List.class,Integer.class)).
 */
public final class PT implements ParameterizedType {

    private final Class<?> raw;
    private final Type[] args;

    public PT(Class<?> raw, Type... args) {
        this.raw = raw;
        this.args = args.clone();
    }

    @Override
    public Type[] getActualTypeArguments() {
        return args.clone();
    }

    @Override
    public Type getRawType() {
        return raw;
    }

    @Override
    public Type getOwnerType() {
        return null;
    }

    /**
     * Equal to any ParameterizedType with the same raw type, no owner and equal arguments.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ParameterizedType)) {
            return false;
        }
        ParameterizedType p = (ParameterizedType) o;
        return raw.equals(p.getRawType()) && p.getOwnerType() == null
                && Arrays.equals(args, p.getActualTypeArguments());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(args) ^ raw.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(raw.getTypeName());
        for (int i = 0; i < args.length; i++) {
            sb.append(i == 0 ? "<" : ", ").append(args[i].getTypeName());
        }
        return args.length > 0 ? sb.append('>').toString() : sb.toString();
    }
}
