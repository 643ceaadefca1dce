/*
 * Represents one generated source file: a public final class named after the annotated type plus
 * the configured suffix, placed in the same package, with one static method per GfMethod. write
 * must run after GreenfitProcessor.prepareConfig has set fileSuffix. An IOException is reported
 * through the Messager instead of being thrown.
 */
package me.dorvenor.os.greenfit.processer.core.gf;

import com.squareup.javapoet.ClassName;
import com.squareup.javapoet.JavaFile;
import com.squareup.javapoet.TypeSpec;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.annotation.processing.Filer;
import javax.annotation.processing.Messager;
import javax.lang.model.element.Modifier;
import javax.tools.Diagnostic;

import me.dorvenor.os.greenfit.processer.GreenfitProcessor;

public class GfFile {
    public final int index;

    public final ClassName clazz;
    public final Annotation annotation;
    /**
     * Insertion order is kept, so generated methods follow member order. GfMethod does not
     * override equals, so separate methods are never merged.
     */
    public final Set<GfMethod> set = new LinkedHashSet<>(32);

    private GfFile(Builder builder) {
        this.index = builder.index;
        this.clazz = builder.clazz;
        this.annotation = builder.annotation;
    }

    public GfFile add(GfMethod method) {
        // Null entries come from enclosed elements that are not methods.
        if (method != null) {
            set.add(method);
        }
        return this;
    }

    public final void write(Filer filer, Messager messager) {
        // An interface com.example.Api with the default suffix becomes com.example.ApiImpl.
        TypeSpec.Builder typeBuilder = TypeSpec.classBuilder(clazz.simpleName() + GreenfitProcessor.fileSuffix)
                .addModifiers(Modifier.PUBLIC, Modifier.FINAL);
        typeBuilder.addJavadoc("All ParameterizeType and GenericArrayType is the instance of {@link $T} / {@link $T}",
                GfClazz.GreenParaType, GfClazz.GreenArrType);
        for (GfMethod m : set) {
            // Each method receives this file so it can derive its cache key from the class name.
            typeBuilder.addMethod(m.create(this).build());
        }
        TypeSpec t = typeBuilder.build();
        JavaFile file = JavaFile.builder(this.clazz.packageName(), t)
                .addFileComment("Generated code by Greenfit. Do not modify!!!!").build();
        try {
            // An IOException is reported as a compile error, and the remaining files of the round
            // are still written.
            file.writeTo(filer);
        } catch (IOException e) {
            messager.printMessage(Diagnostic.Kind.ERROR,
                    "Greenfit could not write " + file.toJavaFileObject().getName() + ": " + e);
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private int index;
        private ClassName clazz;
        private Annotation annotation;

        private Builder() {
        }

        public Builder clazz(ClassName clazz) {
            this.clazz = clazz;
            return this;
        }

        public Builder annotation(Annotation annotation) {
            this.annotation = annotation;
            return this;
        }

        public Builder setIndex(int index) {
            this.index = index;
            return this;

        }

        public GfFile build() {
            return new GfFile(this);
        }
    }
}
