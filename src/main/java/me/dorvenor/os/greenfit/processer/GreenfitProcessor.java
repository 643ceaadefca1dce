/*
 * Scans each round for elements annotated with the runtime Greenfit annotation and turns every
 * annotated type into a GfFile holding one GfMethod per enclosed method. Each method is assembled
 * from pieces: its annotations become MethodAnnPiece values, its parameters become ParameterPiece
 * values, and its return type becomes a ReturnPiece. All annotated types of a round are parsed
 * first and only then written, so a parse exception stops the round before any file is emitted.
 * Processor options are read once in init into static fields, which GfFile and GfMethod read while
 * writing.
 */
package me.dorvenor.os.greenfit.processer;

import com.google.auto.service.AutoService;
import com.squareup.javapoet.ClassName;
import com.squareup.javapoet.ParameterizedTypeName;
import com.squareup.javapoet.TypeName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.Filer;
import javax.annotation.processing.ProcessingEnvironment;
import javax.annotation.processing.Processor;
import javax.annotation.processing.RoundEnvironment;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.AnnotationMirror;
import javax.lang.model.element.AnnotationValue;
import javax.lang.model.element.Element;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.TypeElement;
import javax.lang.model.element.VariableElement;

import me.dorvenor.os.greenfit.processer.core.gf.GfClazz;
import me.dorvenor.os.greenfit.processer.core.gf.GfFile;
import me.dorvenor.os.greenfit.processer.core.gf.GfMethod;
import me.dorvenor.os.greenfit.processer.core.piece.MethodAnnPiece;
import me.dorvenor.os.greenfit.processer.core.piece.ParameterPiece;
import me.dorvenor.os.greenfit.processer.core.piece.ReturnPiece;
import me.dorvenor.os.greenfit.processer.core.rf.RfClazz;
import me.dorvenor.os.greenfit.processer.util.ElementUtil;
import me.dorvenor.os.greenfit.processer.util.StringUtil;
import me.dorvenor.os.greenfit.processer.util.Utils;

@AutoService(Processor.class)
@SuppressWarnings("unchecked")
public class GreenfitProcessor extends AbstractProcessor {

    /**
     * Keys looked up in the processor option map, so they are supplied to the compiler as
     * -AgreenFileSuffix=... and -AgreenMethodCache=....
     */
    public static final String OP_GREEN_FILE_SUFFIX = "greenFileSuffix";
    public static final String OP_GREEN_METHOD_CACHE = "greenMethodCache";

    private Filer filer;

    /**
     * Static so that GfFile.write and GfMethod.create can read the configuration without a
     * processor reference; both are set by prepareConfig before any round runs.
     */
    public static String fileSuffix;
    public static boolean cacheMethod;

    @Override
    public synchronized void init(ProcessingEnvironment processingEnvironment) {
        super.init(processingEnvironment);
        // Must follow super.init, because prepareConfig reads processingEnv, which super.init
        // assigns.
        prepareConfig();
    }

    @Override
    public Set<String> getSupportedAnnotationTypes() {
        Set<String> s = new HashSet<>();
        // The supported name comes from the Class that GfClazz resolves from the Greenfit
        // ClassName.
        s.add(GfClazz.GreenfitClazz.getCanonicalName());
        return s;
    }

    @Override
    public SourceVersion getSupportedSourceVersion() {
        return SourceVersion.RELEASE_7;
    }

    @Override
    public boolean process(Set<? extends TypeElement> set, RoundEnvironment env) {
        // Restarts at 0 on every call to process, and counts annotated elements in the order the
        // round environment returns them.
        int fileIndex = 0;
        Set<? extends Element> typeSet = env.getElementsAnnotatedWith(GfClazz.GreenfitClazz);
        List<GfFile> serviceFiles = new ArrayList<>(typeSet.size());
        for (Element e : typeSet) {
            serviceFiles.add(parseInterface(fileIndex++, e));
        }
        // Writing waits until every element is parsed, so an IllegalArgumentException from
        // parseReturnType leaves the round with no generated files.
        for (GfFile file : serviceFiles) {
            file.write(filer, processingEnv.getMessager());
        }
        // Returning true claims the Greenfit annotation, so other processors are not offered it.
        return true;
    }

    private GfFile parseInterface(int index, Element e) {
        // Only type or interface elements are accepted; anything else yields null.
        if (!ElementUtil.isType(e) && !ElementUtil.isInterface(e)) {
            return null;
        }
        // The generated class uses the annotated type's package, because the ClassName is guessed
        // from the element's qualified name.
        GfFile file = GfFile.builder()
                .clazz(ClassName.bestGuess(e.toString()))
                .setIndex(index)
                .build();
        TypeElement te = (TypeElement) e;
        List<? extends Element> methodList = te.getEnclosedElements();
        int methodIndex = 0;
        if (!Utils.empty(methodList)) {
            for (Element t : methodList) {
                // The index advances for every enclosed element, including fields and nested
                // types, so a method's index is its position among all members; parseMethod
                // returns null for non-methods, and GfFile.add drops those entries.
                file.add(parseMethod(methodIndex++, t));
            }
        }
        return file;
    }

    private GfMethod parseMethod(int index, Element element) {
        if (!ElementUtil.isMethod(element)) {
            return null;
        }
        ExecutableElement e = (ExecutableElement) element;
        GfMethod.Builder builder = GfMethod.builder()
                .setIndex(index)
                .setName(ElementUtil.methodName(e))
                .setReturn(parseReturnType(e));
        // Every annotation on the method is turned into a piece, and GfMethod.Builder.addMethod
        // discards any piece that is not valid.
        List<? extends AnnotationMirror> am = e.getAnnotationMirrors();
        if (!Utils.empty(am)) {
            for (AnnotationMirror t : am) {
                builder.addMethod(parseMethodAnnotation(t));
            }
        }
        // The parameter counter advances even for parameters that yield no piece, so a position
        // always matches the declared parameter index.
        int p = 0;
        List<? extends VariableElement> ve = e.getParameters();
        if (!Utils.empty(ve)) {
            for (VariableElement t : ve) {
                builder.addParam(parseParameter(p++, t));
            }
        }
        return builder.build();
    }

    private MethodAnnPiece parseMethodAnnotation(AnnotationMirror m) {
        Map<String, Object> valueMap = new HashMap();
        // getElementValues holds only the values written explicitly at the use site, so annotation
        // defaults are absent from the map.
        for (Map.Entry<? extends ExecutableElement, ? extends AnnotationValue> entry : m.getElementValues().entrySet()) {
            valueMap.put(ElementUtil.name(entry.getKey()), entry.getValue().getValue());
        }
        return MethodAnnPiece.builder()
                .setType(RfClazz.get(ElementUtil.annotationType(m)))
                .setValue(valueMap)
                .build();
    }

    private ParameterPiece parseParameter(int p, VariableElement e) {
        List<? extends AnnotationMirror> am = e.getAnnotationMirrors();
        ParameterPiece.Builder builder = ParameterPiece.builder()
                .setPosition(p)
                .setParamType(TypeName.get(e.asType()))
                .setParamValue(e.getSimpleName());
        // One builder is reused across the parameter's annotations, and each annotation overwrites
        // the annotation type and values. The first annotation that makes the piece valid is
        // returned; a parameter with no such annotation gives null and is dropped by addParam.
        if (!Utils.empty(am)) {
            for (AnnotationMirror t : am) {
                parseParameterAnnotation(builder, t);
                ParameterPiece piece;
                if ((piece = builder.build()).valid()) {
                    return piece;
                }
            }
        }
        return null;
    }

    private void parseParameterAnnotation(ParameterPiece.Builder builder, AnnotationMirror m) {
        if (m == null) {
            return;
        }
        Map<String, Object> valueMap = new HashMap();
        for (Map.Entry<? extends ExecutableElement, ? extends AnnotationValue> entry : m.getElementValues().entrySet()) {
            valueMap.put(ElementUtil.name(entry.getKey()), entry.getValue().getValue());
        }
        builder.setAnnType(RfClazz.get(ElementUtil.annotationType(m)))
                .setAnnValue(valueMap);
    }

    private ReturnPiece parseReturnType(ExecutableElement e) {
        // A declared return type such as Call<User> becomes a ParameterizedTypeName, and
        // Utils.responseType takes the response type from it. A raw or non-generic return type
        // throws and stops the processing of the round.
        TypeName t = ClassName.get(e.getReturnType());
        ReturnPiece.Builder builder = ReturnPiece.builder().type(t);
        if (t instanceof ParameterizedTypeName) {
            builder.responseType(Utils.responseType((ParameterizedTypeName) t));
        } else {
            throw new IllegalArgumentException("Call return type must be parameterized "
                    + "as Call<Foo> or Call<? extends Foo>");
        }
        return builder.build();
    }

    private void prepareConfig() {
        filer = processingEnv.getFiler();
        try {
            // An absent option gives null, which falls through to the default suffix, so interface
            // Api generates ApiImpl.
            fileSuffix = processingEnv.getOptions().get(OP_GREEN_FILE_SUFFIX);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        if (StringUtil.strictEmpty(fileSuffix)) {
            fileSuffix = "Impl";
        }
        try {
            // cacheMethod keeps its default of false if the conversion throws.
            cacheMethod = Utils.toBool(processingEnv.getOptions().get(OP_GREEN_METHOD_CACHE));
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }
}
