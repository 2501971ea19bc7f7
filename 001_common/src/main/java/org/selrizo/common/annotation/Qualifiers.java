/*
 * Groups four CDI qualifiers that tell apart beans of the same type: Production, Staging, Tasks
 * and Upload. Each keeps the same retention and targets, so producers and injection points can
 * pick the matching bean.
 */
package org.selrizo.common.annotation;

import static java.lang.annotation.ElementType.FIELD;
import static java.lang.annotation.ElementType.METHOD;
import static java.lang.annotation.ElementType.PARAMETER;
import static java.lang.annotation.ElementType.TYPE;
import static java.lang.annotation.RetentionPolicy.RUNTIME;

import java.lang.annotation.Retention;
import java.lang.annotation.Target;

import javax.inject.Qualifier;

/**
 * CDI qualifiers of the repositories (production, staging, tasks) and of the upload store.
 */
public class Qualifiers {

    /**
     * Runtime retention lets CDI read the qualifier when it matches producers to injection points;
     * Configurations marks its production repository producer with this one.
     */
    @Qualifier
    @Retention(RUNTIME)
    @Target({TYPE, METHOD, FIELD, PARAMETER})
    public @interface Production {
    }

    @Qualifier
    @Retention(RUNTIME)
    @Target({TYPE, METHOD, FIELD, PARAMETER})
    public @interface Staging {
    }

    @Qualifier
    @Retention(RUNTIME)
    @Target({TYPE, METHOD, FIELD, PARAMETER})
    public @interface Tasks {
    }

    @Qualifier
    @Retention(RUNTIME)
    @Target({TYPE, METHOD, FIELD, PARAMETER})
    public @interface Upload {
    }
}
