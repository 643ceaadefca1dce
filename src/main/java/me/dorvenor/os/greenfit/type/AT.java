package me.dorvenor.os.greenfit.type;

import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Type;

/**
 * The GenericArrayType that generated code builds for an array response type, for example new
 * AT(String.class) for String[].
 */
public final class AT implements GenericArrayType {

    private final Type component;

    public AT(Type component) {
        this.component = component;
    }

    @Override
    public Type getGenericComponentType() {
        return component;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GenericArrayType
                && component.equals(((GenericArrayType) o).getGenericComponentType());
    }

    @Override
    public int hashCode() {
        return component.hashCode();
    }

    @Override
    public String toString() {
        return component.getTypeName() + "[]";
    }
}
