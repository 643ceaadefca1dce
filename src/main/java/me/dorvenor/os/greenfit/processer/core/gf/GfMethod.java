/*
 * Describes one interface method and generates its static counterpart. The generated method takes
 * a Retrofit as t and returns one chained expression: GreenMethod.builder(t), then .type(...),
 * then the calls emitted by each method and parameter piece, an optional .ph(...), then
 * .build().adapt(args). When caching is enabled, that expression is wrapped in a lookup on
 * GreenCache.I keyed by a per-method string.
 */
package me.dorvenor.os.greenfit.processer.core.gf;

import com.squareup.javapoet.MethodSpec;

import java.util.ArrayList;
import java.util.List;

import javax.lang.model.element.Modifier;

import me.dorvenor.os.greenfit.processer.GreenfitProcessor;
import me.dorvenor.os.greenfit.processer.core.Parameter;
import me.dorvenor.os.greenfit.processer.core.PoetClass;
import me.dorvenor.os.greenfit.processer.core.piece.MethodAnnPiece;
import me.dorvenor.os.greenfit.processer.core.piece.ParameterPiece;
import me.dorvenor.os.greenfit.processer.core.piece.ReturnPiece;
import me.dorvenor.os.greenfit.processer.core.piece.TypeFactory;
import me.dorvenor.os.greenfit.processer.core.rf.RfClazz;
import me.dorvenor.os.greenfit.processer.util.Utils;

public class GfMethod {
    public static final String P_RETROFIT = "t";

    public final String name;
    public final int index;
    public final List<MethodAnnPiece> mPieces;
    public final List<ParameterPiece> pPieces;
    public final ReturnPiece rPiece;

    private GfMethod(Builder builder) {
        this.name = builder.name;
        this.index = builder.index;
        this.mPieces = builder.methodPieces;
        this.pPieces = builder.paramsPieces;
        this.rPiece = builder.returnPiece;
    }

    public MethodSpec.Builder create(GfFile gf) {
        // Writes progress to standard output during compilation.
        System.out.println("GfMethod.create: " + gf.clazz + " [" + index + "] " + name + "()");
        final Parameter parameter = new Parameter();
        // Key format: hex hash of the package name, then simple class name, then member index. For
        // example, hash 1a2b, Api and 3 give "1a2b_Api_3".
        final String unique = Integer.toHexString(gf.clazz.packageName().hashCode())
                + "_" + gf.clazz.simpleName() + "_" + index;
        final MethodSpec.Builder builder = MethodSpec.methodBuilder(name)
                .addModifiers(Modifier.PUBLIC, Modifier.STATIC, Modifier.FINAL);
        builder.returns(rPiece.type)
                .addParameter(RfClazz.Retrofit, P_RETROFIT, Modifier.FINAL);

        final boolean cache = GreenfitProcessor.cacheMethod;
        if (cache) {
            builder.addStatement("final $T k = \"$L\"", PoetClass.STRING, unique);
            builder.addStatement("final $T cache = $T.I", GfClazz.GreenCache, GfClazz.GreenCache);
        }
        // The response Type is built once into the local resp and passed to type(...) both inside
        // the GreenParaType and on its own.
        builder.addStatement("final $T resp = $L", PoetClass.Type,
                TypeFactory.create(null, rPiece.respType).build());
        // With caching, this opens (cache.has(k)?cache.get(k):cache.put(k, and the "))" added in
        // the last addCode closes it; the two must stay paired. Without caching, both strings are
        // empty.
        builder.addCode("return ($T)$L", rPiece.type, cache ? "(cache.has(k)?cache.get(k):cache.put(k," : "");
        builder.addCode("$T.builder($L)", GfClazz.GreenMethod, P_RETROFIT);
        builder.addCode(".type(new $T($T.class,resp),resp)", GfClazz.GreenParaType, Utils.getRawTypeName(rPiece.type));

        // Method annotation pieces run before parameter pieces, so the shared Parameter already
        // holds state such as the HTTP method and relative URL when parameters are processed.
        for (MethodAnnPiece p : mPieces) {
            p.add(builder, parameter);
        }

        final int pbLen = Utils.size(pPieces);
        final StringBuilder pb = new StringBuilder();
        if (pbLen > 0) {
            pb.append("new Object[]{");
            // pb collects the parameter names in declared order for adapt, while each piece emits
            // its own chain calls and may add P entries.
            for (int i = 0; i < pbLen; i++) {
                ParameterPiece p = pPieces.get(i);
                if (i > 0) {
                    pb.append(",");
                }
                pb.append(p.paramValue);
                p.add(builder, parameter);
            }
            // ph(...) is emitted only if at least one parameter piece added a P entry.
            if (parameter.hasP()) {
                builder.addCode("\n.ph(new $T($L,new $T[]{$L}).get())\n", GfClazz.PHF, P_RETROFIT, GfClazz.P, parameter.getP());
            }
            pb.append("}");
        } else {
            // A method with no kept parameter pieces passes null to adapt.
            pb.append("null");
        }
        // Without caching and with no parameters, the statement ends with .build().adapt(null);.
        builder.addCode(".build()$L.adapt($L);", cache ? "))" : "", pb);
        return builder;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private int index;
        private String name;
        private ReturnPiece returnPiece;
        private List<MethodAnnPiece> methodPieces = new ArrayList<>(32);
        private List<ParameterPiece> paramsPieces = new ArrayList<>(32);

        private Builder() {
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder addMethod(MethodAnnPiece p) {
            // Null pieces and invalid pieces are dropped here, so create can iterate both lists
            // without checks.
            if (p != null && p.valid()) {
                methodPieces.add(p);
            }
            return this;
        }

        public Builder addParam(ParameterPiece p) {
            if (p != null && p.valid()) {
                paramsPieces.add(p);
            }
            return this;
        }

        public Builder setReturn(ReturnPiece p) {
            this.returnPiece = p;
            return this;
        }

        public Builder setIndex(int index) {
            this.index = index;
            return this;
        }

        public GfMethod build() {
            return new GfMethod(this);
        }
    }
}
