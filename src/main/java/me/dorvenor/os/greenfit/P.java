package me.dorvenor.os.greenfit;

import me.dorvenor.os.greenfit.processer.core.gf.GfFlags;

/**
 * One parameter of a generated method, as Parameter.newP writes it. The flags are packed as
 * GfFlags says; its constants are inlined at compile time, so the processor is not loaded at run
 * time.
 */
public final class P {

    /**
     * The value type: the element type of an Iterable or array, the value type of a map.
     */
    public final Class<?> type;
    /**
     * The name for Path, Query, Header and Field; the comma-joined header name,value pairs of a
     * named Part; the transfer encoding of a PartMap.
     */
    public final String key;
    public final int flags;

    public P(Class<?> type, int flags) {
        this(type, null, flags);
    }

    public P(Class<?> type, String key, int flags) {
        this.type = type;
        this.key = key;
        this.flags = flags;
    }

    public boolean encoded() {
        return (flags & GfFlags.MASK_ENCODE) != 0;
    }

    /**
     * One of GfFlags.NUM_SINGLE, NUM_ITERABLE and NUM_ARRAY.
     */
    public int count() {
        return (flags & GfFlags.MASK_NUM) >> GfFlags.BITS_NUM;
    }

    /**
     * One of GfFlags.P_RELATIVEURL to P_BODY.
     */
    public int kind() {
        return (flags & GfFlags.MASK_P) >> GfFlags.BITS_P;
    }
}
