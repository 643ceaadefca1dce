/*
 * Renders javax.lang.model elements as debug text and prints it to standard output during
 * annotation processing. parseElement drives one pass in a fixed order: kind, annotation mirrors,
 * variable details, executable details, then enclosed members. Each step starts its own line
 * through newParse, which appends a line break and an arrow marker to the shared builder. Sections
 * with several values go through ApdUtil, which drops empty values and writes its header block
 * only if anything was added. Enclosed members recurse into parseElement with a fresh builder, so
 * their text nests inside the parent's section.
 */
package me.dorvenor.os.greenfit.processer.util;

import java.lang.annotation.Annotation;
import java.util.Map;
import java.util.Set;

import javax.annotation.processing.RoundEnvironment;
import javax.lang.model.element.AnnotationMirror;
import javax.lang.model.element.AnnotationValue;
import javax.lang.model.element.Element;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.VariableElement;
import javax.lang.model.type.TypeMirror;

import me.dorvenor.os.greenfit.processer.core.gf.GfFile;
import me.dorvenor.os.greenfit.processer.core.gf.GfMethod;

public class ElementPrinter {

    /**
     * Collects "key : value" pairs joined by " , " and writes them under a header only if at least
     * one pair was kept.
     */
    public static class ApdUtil {

        private final String header;
        private final StringBuilder sb;

        private boolean added;

        public static ApdUtil build(String header) {
            return new ApdUtil(header);
        }

        private ApdUtil(String header) {
            this.header = header;
            this.sb = new StringBuilder();
        }

        /**
         * Skips any value that StringUtil.strictEmpty treats as empty, and an empty key writes the
         * value alone. For example, add("a", 1).add("b", null).add("", "x") yields "a : 1 , x".
         */
        public ApdUtil add(String key, Object value) {
            boolean empty = StringUtil.strictEmpty(key);
            if (sb != null && !StringUtil.strictEmpty(value)) {
                sb.append(added ? " , " : "")
                        .append(empty ? "" : key)
                        .append(!empty ? " : " : "")
                        .append(value);
                added = true;
                return this;
            }
            return this;
        }

        /**
         * With nothing added the target comes back unchanged; otherwise it appends text such as
         * "Header: { a : 1 }". Callers pass newParse(sb), so the line break and arrow are already
         * written even when the section stays empty.
         */
        public StringBuilder attach(StringBuilder target) {
            if (!added) return target;

            return target.append(header)
                    .append(": { ")
                    .append(sb).append(" }");
        }

    }


    public static final String parseElement(Element e, StringBuilder sb) {
        if (e == null) return "";
        // Only a builder created here gets the "[ElementClass] element" header line; a builder
        // passed in by the caller is appended to without it.
        sb = sb != null ? sb : new StringBuilder()
                .append("[")
                .append(e.getClass().getSimpleName())
                .append("] ")
                .append(e);

        parseKind(e, sb);
        parseAnnotationMirrors(e, sb);
        parseVariableElement(e, sb);
        parseExecutableElement(e, sb);
        parseEnclosedElements(e, sb);
        return sb.toString();
    }

    /**
     * Besides the ExecutableElement block, parseReturn adds a second section holding the return
     * type, so the return type appears twice in the output.
     */
    public static final String parseExecutableElement(Element e, StringBuilder sb) {
        if (!(e instanceof ExecutableElement)) return "";
        ExecutableElement ee = ((ExecutableElement) e);
        ApdUtil.build("ExecutableElement")
                .add("Parameters", ee.getParameters())
                .add("ReceiverType", ee.getReceiverType())
                .add("default", ee.getDefaultValue())
                .add("ThrownTypes", ee.getThrownTypes())
                .add("ReturnType", ee.getReturnType())
                .attach(newParse(sb));

        parseReturn(e, sb);
        return sb.toString();
    }

    public static final void parseVariableElement(Element e, StringBuilder sb) {
        if (!(e instanceof VariableElement)) return;
        VariableElement ve = ((VariableElement) e);
        ApdUtil.build("VariableElement")
                .add("ConstantValue", ve.getConstantValue())
                .attach(newParse(sb));
    }

    /**
     * Each mirror becomes a line of the form "[annotation type], Values:{key=[value](value
     * class),...}". getElementValues holds only the values written explicitly on the annotation,
     * so defaults are not shown.
     */
    public static void parseAnnotationMirrors(Element e, StringBuilder sb) {
        if (e == null || Utils.empty(e.getAnnotationMirrors())) return;
        if (sb == null) return;
        StringBuilder child = new StringBuilder();

        for (AnnotationMirror m : e.getAnnotationMirrors()) {
            child.append("\n[" + ElementUtil.annotationType(m) + "], ");

            child.append("Values:{");
            boolean start = false;
            // start makes the comma appear only between entries, not before the first one.
            for (Map.Entry<? extends ExecutableElement, ? extends AnnotationValue> entry : m.getElementValues().entrySet()) {
                Object v = entry.getValue().getValue();
                String key = entry.getKey().getSimpleName().toString();
                child.append(!start ? "" : ",")
                        .append(key).append("=[")
                        .append(v).append("]")
                        .append("(").append(v.getClass().getCanonicalName()).append(")");
                start = true;
            }
            child.append("}");
        }

        ApdUtil.build("AnnotationMirrors")
                .add("", child)
                .attach(newParse(sb));
    }

    /**
     * Elements of kind CLASS are skipped, so classes do not list their members, while interfaces
     * and other kinds do.
     */
    public static void parseEnclosedElements(Element e, StringBuilder sb) {
        if (ElementUtil.isClass(e)) return;
        if (Utils.empty(e.getEnclosedElements())) return;
        if (sb == null) return;
        StringBuilder child = new StringBuilder();
        int i = 0;
        // Each member is parsed with a null builder, so it gets its own header and nests its own
        // sections; indexes start at [0].
        for (Element m : e.getEnclosedElements()) {
            child.append(i == 0 ? "" : " , \n").append("[" + (i++) + "]")
                    .append(parseElement(m, null));
        }

        ApdUtil.build("EnclosedElements")
                .add("", child)
                .attach(newParse(sb));
    }

    /**
     * Not part of parseElement's pass. It wraps the parsed element in braces after an
     * "EnclosingElement:" marker, and because sb is passed in, the element's header line is not
     * written.
     */
    public static void parseEnclosingElement(Element e, StringBuilder sb) {
        if (e == null || sb == null) return;
        newParse(sb, "EnclosingElement:").append('\n').append("{");
        parseElement(e, sb);
        sb.append('\n').append('}');
    }

    public static void parseKind(Element e, StringBuilder sb) {
        if (e == null || e.getKind() == null) return;
        if (sb == null) return;
        newParse(sb, "kind:").append(e.getKind());
    }

    public static void parseReturn(Element e, StringBuilder sb) {
        if (!(e instanceof ExecutableElement) || e.getKind() == null) return;
        if (sb == null) return;
        TypeMirror returnType = ((ExecutableElement) e).getReturnType();
        StringBuilder child = new StringBuilder();
        child.append(returnType);
        ApdUtil.build("parseReturn")
                .add("", child)
                .attach(newParse(sb));
    }

    public static StringBuilder newParse(StringBuilder sb) {
        return newParse(sb, "");
    }

    /**
     * Every section starts with this prefix, so each one begins a new line marked by an arrow.
     */
    public static StringBuilder newParse(StringBuilder sb, String name) {
        sb.append('\n').append(" ➜ ").append(name);
        return sb;
    }


    /**
     * Prints a START line, one parsed description per annotated element, and a closing line.
     * Nothing is printed when no element carries the annotation in this round.
     */
    public static final void clazzByClass(RoundEnvironment env, Class<? extends Annotation> cls, Map<GfFile, GfMethod[]> methods) {
        Set<? extends Element> elements = env.getElementsAnnotatedWith(cls);
        if (elements.isEmpty()) return;
        print("clazzByClass START [" + cls.getCanonicalName() + "]");
        for (Element e : elements) {
            print("clazzByClass [" + e.getClass().getCanonicalName() + "] : " + parseElement(e, null));
        }
        print("clazzByClass STOOP [" + cls + "]");
    }

    private static final void print(String msg) {
        System.out.println(msg);
    }
}
