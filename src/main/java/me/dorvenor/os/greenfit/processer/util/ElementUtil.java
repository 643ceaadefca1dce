/*
 * Provides small null-tolerant kind checks and name helpers for javax.lang.model elements and
 * annotation mirrors.
 */
package me.dorvenor.os.greenfit.processer.util;

import javax.lang.model.element.AnnotationMirror;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.TypeElement;

public class ElementUtil {

    public static boolean isClass(Element e) {
        return e != null && e.getKind() == ElementKind.CLASS;
    }

    public static boolean isInterface(Element e) {
        return e != null && e.getKind() == ElementKind.INTERFACE;
    }

    public static boolean isType(Element e) {
        return e instanceof TypeElement;
    }

    public static boolean isMethod(Element e) {
        return e != null && e.getKind() == ElementKind.METHOD;
    }

    /**
     * Gives the annotation's qualified type name, taken from its type element, or an empty string
     * for null.
     */
    public static String annotationType(AnnotationMirror am) {
        return am != null ? am.getAnnotationType().asElement().toString() : "";
    }

    /**
     * Takes the text before the first '(' of the element's toString, so "load(int)" gives "load".
     * Text without '(' is returned whole, and null gives "".
     */
    public static String methodName(ExecutableElement ee) {
        String signStr = ee != null ? ee.toString() : "";
        int end = signStr.indexOf('(');
        return end >= 0 ? signStr.substring(0, end) : signStr;
    }

    public static String name(Element e) {
        return e.getSimpleName().toString();
    }
}
