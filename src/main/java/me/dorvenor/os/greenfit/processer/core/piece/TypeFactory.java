/*
 * Writes JavaPoet code that rebuilds a Java type at runtime. Plain types become class literals,
 * while parameterized and array types become nested GreenParaType and GreenArrType constructor
 * calls.
 */
package me.dorvenor.os.greenfit.processer.core.piece;

import com.squareup.javapoet.ArrayTypeName;
import com.squareup.javapoet.CodeBlock;
import com.squareup.javapoet.MethodSpec;
import com.squareup.javapoet.ParameterizedTypeName;
import com.squareup.javapoet.TypeName;

import java.util.List;

import me.dorvenor.os.greenfit.processer.core.gf.GfClazz;
import me.dorvenor.os.greenfit.processer.util.Utils;

public class TypeFactory {

    /**
     * Emits .type(Raw.class, <response type>) into the method's code. The response type is built
     * in its own CodeBlock first and then appended before the closing paren.
     */
    public static void setType(MethodSpec.Builder builder, ReturnPiece rPiece) {
        builder.addCode(".type($T.class,", Utils.getRawTypeName(rPiece.type));
        CodeBlock.Builder cBuilder = CodeBlock.builder();
        create(cBuilder, rPiece.respType);
        builder.addCode(cBuilder.build()).addCode("$L", ")");
    }


    /**
     * Recursive, and appends into block; a null block is replaced by a fresh builder, which is
     * returned. For Map<String, List<Integer>>, with getRawTypeName giving Map and List, it writes
     * new GreenParaType(Map.class,String.class,new GreenParaType(List.class,Integer.class)).
     */
    public static CodeBlock.Builder create(CodeBlock.Builder block, TypeName t) {
        if (block == null) {
            block = CodeBlock.builder();
        }
        TypeName rawType = Utils.getRawTypeName(t);

        if (t instanceof ArrayTypeName) {
            block.add("new $T(", GfClazz.GreenArrType);
            create(block, rawType);
            block.add("$L", ")");
        } else if (t instanceof ParameterizedTypeName) {
            block.add("new $T($T.class", GfClazz.GreenParaType, rawType);
            List<TypeName> typeArgs = ((ParameterizedTypeName) t).typeArguments;
            // Each type argument gets a leading comma, because the raw class literal always comes
            // first.
            for (TypeName typeArg : typeArgs) {
                block.add("$L", ",");
                create(block, typeArg);
            }
            block.add("$L", ")");
        } else {
            block.add("$T.class", rawType);
        }

        return block;
    }

}
