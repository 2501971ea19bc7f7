/*
 * Lists the four phases of a task execution, each tied to a string that Jackson writes through
 * uri(); status turns such a string back into its constant after passing it to
 * GradeUtils.validUri.
 */
package org.selrizo.engine;

import com.fasterxml.jackson.annotation.JsonValue;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.selrizo.common.GradeUtils;

import static lombok.AccessLevel.PACKAGE;

/** a task execution phase (standard or dryrun) */
@RequiredArgsConstructor(access = PACKAGE)
public enum ExecutionPhase {
    startup("startup"),
    transformation("transformation"),
    difference("difference"),
    writeout("writeout");

    @NonNull String uri;
    @JsonValue public String uri() {return uri;}

    public static ExecutionPhase status(final String uri) {
        GradeUtils.validUri("invalid operation", uri);
        // Matching is exact and case-sensitive, so "Startup" falls to the default and throws.
        switch (uri) {
            case Names.startup_name: return startup;
            case Names.transformation_name: return transformation;
            case Names.difference_name: return difference;
            case Names.writeout_name: return writeout;
            default: throw new IllegalArgumentException("unknown phase "+uri);
        }
    }

    /**
     * Case labels must be compile-time constants, so the strings are repeated here; a new phase
     * needs its string in both places.
     */
    static class Names {
        final static String startup_name= "startup";
        final static String transformation_name= "transformation";
        final static String difference_name = "difference";
        final static String writeout_name = "writeout";
    }
}
