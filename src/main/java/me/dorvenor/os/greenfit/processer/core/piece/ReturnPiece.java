/*
 * Holds a method's declared return type and the response type nested in it, for
 * TypeFactory.setType to turn into a runtime type description. respType may be null; the
 * constructor's log prints NULL for it, and valid ignores it.
 */
package me.dorvenor.os.greenfit.processer.core.piece;

import com.squareup.javapoet.TypeName;

import me.dorvenor.os.greenfit.processer.util.StringUtil;
import me.dorvenor.os.greenfit.processer.util.Utils;

public class ReturnPiece extends AbstractPiece {

    /**
     * Declared return type; setType emits only its raw class.
     */
    public final TypeName type;
    /**
     * Type handed to TypeFactory.create for the nested description; also returned by value().
     */
    public final TypeName respType;

    private ReturnPiece(Builder builder) {
        this.type = builder.type;
        this.respType = builder.respType;

        print("init returnType=" + Utils.getRawTypeName(type)
                + " respType="
                + (respType == null ? "NULL" : respType + "(" + respType.getClass().getSimpleName() + ", " + Utils.getRawTypeName(respType) + ")")
        );
    }

    @Override
    public TypeName type() {
        return type;
    }

    @Override
    public Object value() {
        return respType;
    }


    /**
     * Overrides the base check to look only at the return type, so a piece with a null response
     * type still counts as valid.
     */
    @Override
    public boolean valid() {
        return !StringUtil.strictEmpty(type);
    }


    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private TypeName type;
        private TypeName respType;

        public Builder type(TypeName type) {
            this.type = type;
            return this;
        }

        public Builder responseType(TypeName ptName) {
            this.respType = ptName;
            return this;
        }

        public ReturnPiece build() {
            return new ReturnPiece(this);
        }

    }

}
