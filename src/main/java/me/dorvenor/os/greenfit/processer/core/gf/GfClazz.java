/*
 * JavaPoet names for the Greenfit runtime classes that generated code calls, all in one base
 * package or its type subpackage.
 */
package me.dorvenor.os.greenfit.processer.core.gf;

import com.squareup.javapoet.ClassName;

import java.lang.annotation.Annotation;

import me.dorvenor.os.greenfit.processer.util.Utils;

/**
 * runtime: GreenFit;
 */
public class GfClazz {

    public static final String greenfitPkg = "me.dorvenor.os.greenfit";

    public static final ClassName P = ClassName.get(greenfitPkg, "P");
    public static final ClassName PHF = ClassName.get(greenfitPkg, "PHF");
    public static final ClassName Greenfit = ClassName.get(greenfitPkg, "Greenfit");
    public static final ClassName GreenCache = ClassName.get(greenfitPkg, "GreenCache");
    public static final ClassName GreenMethod = ClassName.get(greenfitPkg, "GreenMethod");

    /**
     * Loads the Greenfit annotation as a Class through Utils.getRawType, so the runtime annotation
     * must be on the processor's classpath. The cast assumes that class is an annotation type.
     */
    public static final Class<? extends Annotation> GreenfitClazz = (Class<? extends Annotation>)
            Utils.getRawType(Greenfit);


    public static final ClassName GreenArrType = ClassName.get(greenfitPkg + ".type", "AT");
    public static final ClassName GreenParaType = ClassName.get(greenfitPkg + ".type", "PT");

}
