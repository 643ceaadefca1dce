/*
 * Packs a parameter descriptor into one int: bit 0 marks encoded, bits 1 to 2 hold the count kind,
 * and bits 3 to 6 hold the annotation kind. flag combines the annotation kind, shifted into place,
 * with the count.
 */
package me.dorvenor.os.greenfit.processer.core.gf;

import com.squareup.javapoet.TypeName;

import me.dorvenor.os.greenfit.processer.core.rf.RfClazz;

public class GfFlags {

    public static final int BIT_ENCODE = 0;
    /**
     * MASK_NUM is 3 << 1 = 6, which covers bits 1 and 2.
     */
    public static final int MASK_ENCODE = 1 << BIT_ENCODE;

    public static final int BITS_NUM = 1;
    public static final int MASK_NUM = 3 << BITS_NUM;

    public static final int BITS_P = 3;
    /**
     * MASK_P is 15 << 3 = 120, which covers bits 3 to 6.
     */
    public static final int MASK_P = 15 << BITS_P;


    /**
     * Values 1 to 3 fit in the two count bits.
     */
    public static final int NUM_SINGLE = 1;
    public static final int NUM_ITERABLE = 2;
    public static final int NUM_ARRAY = 3;

    /**
     * Values 1 to 13 fit in the four annotation bits.
     */
    public static final int P_RELATIVEURL = 1;
    public static final int P_HEADER = 2;
    public static final int P_PATH = 3;
    public static final int P_QUERY = 4;
    public static final int P_QUERYNAME = 5;
    public static final int P_QUERYMAP = 6;
    public static final int P_HEADERMAP = 7;
    public static final int P_FIELD = 8;
    public static final int P_FIELDMAP = 9;
    public static final int P_PART = 10;
    public static final int P_RAWPART = 11;
    public static final int P_PARTMAP = 12;
    public static final int P_BODY = 13;

    private static int encoded(int flags) {
        // Sets bit 0 whatever its earlier value was.
        return (flags & ~MASK_ENCODE) | MASK_ENCODE;
    }

    public static int count(int flags, int flag) {
        // Any value other than NUM_ARRAY or NUM_ITERABLE, including 0, is stored as NUM_SINGLE.
        if (flag != NUM_ARRAY && flag != NUM_ITERABLE) {
            flag = NUM_SINGLE;
        }
        // The old count bits are cleared before the new ones are set, so a second call replaces
        // the count.
        return (flags & ~MASK_NUM) | (flag << BITS_NUM);
    }

    private static int type(TypeName annType, boolean encoded) {
        int flag;
        if (annType.equals(RfClazz.Url)) {
            flag = P_RELATIVEURL;
        } else if (annType.equals(RfClazz.Header)) {
            flag = P_HEADER;
        } else if (annType.equals(RfClazz.Path)) {
            flag = P_PATH;
        } else if (annType.equals(RfClazz.Query)) {
            flag = P_QUERY;
        } else if (annType.equals(RfClazz.QueryName)) {
            flag = P_QUERYNAME;
        } else if (annType.equals(RfClazz.QueryMap)) {
            flag = P_QUERYMAP;
        } else if (annType.equals(RfClazz.HeaderMap)) {
            flag = P_HEADERMAP;
        } else if (annType.equals(RfClazz.Field)) {
            flag = P_FIELD;
        } else if (annType.equals(RfClazz.FieldMap)) {
            flag = P_FIELDMAP;
        } else if (annType.equals(RfClazz.Part)) {
            flag = P_PART;
        } else if (annType.equals(RfClazz.MultipartBodyPart)) {
            flag = P_RAWPART;
        } else if (annType.equals(RfClazz.PartMap)) {
            flag = P_PARTMAP;
        } else if (annType.equals(RfClazz.Body)) {
            flag = P_BODY;
        } else {
            // An annotation type not listed gives 0, so flag returns only count bits; for example,
            // flag(other) is 0 | 1 << 1 = 2.
            return 0;
        }
        return encoded ? encoded(flag << BITS_P) : flag << BITS_P;
    }

    public static int flag(TypeName name) {
        return flag(name, 0, false);
    }

    public static int flag(TypeName name, int count) {
        return flag(name, count, false);
    }

    public static int flag(TypeName name, boolean en) {
        return flag(name, 0, en);
    }

    /**
     * For example, flag(Query, 0, true): the type gives 4 << 3 = 32, encoding makes it 33, and
     * count adds 1 << 1 for a result of 35.
     */
    public static int flag(TypeName name, int count, boolean en) {
        return count(type(name, en), count);
    }
}
