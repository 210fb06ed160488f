/*
 * Declares three annotations kept at runtime for reflection, targeting classes, methods and
 * parameters. The class and method forms default DomELName and description to the two constants
 * below, so an omitted value reads back as a fixed marker.
 */
package com.brirenex.commons.dataset.expr;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotations describing functions, their parameters and their classes, with their default values.
 */
public class FunctionMetadata {

    public final static String USE_JAVA_NAME = "useJavaName";
    public final static String MISSING_DESCRIPTION = "missingDescription";

    @Target(ElementType.TYPE)
    @Retention(RetentionPolicy.RUNTIME)
    @interface ClassDef {
        public String DomELName() default USE_JAVA_NAME;
        public String description() default MISSING_DESCRIPTION;
    }

    @Target(ElementType.METHOD)
    @Retention(RetentionPolicy.RUNTIME)
    @interface FunctionDef {
        public String DomELName() default USE_JAVA_NAME;
        public String description() default MISSING_DESCRIPTION;
    }

    @Target(ElementType.PARAMETER)
    @Retention(RetentionPolicy.RUNTIME)
    @interface ParamDef {
        /**
         * Has no default, so every ParamDef use must name a class.
         */
        public Class<?> collectionType();
    }
}
