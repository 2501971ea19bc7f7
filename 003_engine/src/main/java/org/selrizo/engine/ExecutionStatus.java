/*
 * Lists the seven states of a task execution, serialized through uri() and parsed back by status,
 * which rejects unknown strings with IllegalArgumentException; completed, failed and stopped are
 * built with the two-argument constructor and so report isFinal() as true, the other four as
 * false.
 */
package org.selrizo.engine;

import com.fasterxml.jackson.annotation.JsonValue;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.selrizo.common.GradeUtils;

import static lombok.AccessLevel.PACKAGE;

/** a task execution status (standard or dryrun) */
@RequiredArgsConstructor(access = PACKAGE)
public enum ExecutionStatus {
    submitted("submitted"),
    started("started"),
    transformed("transformed"),
    modified("modified"),
    completed("completed", true),
    failed("failed", true),
    stopped("stopped", true);

    @NonNull String uri;
    @JsonValue public String uri() {return uri;}

    boolean terminal= false;
    /**
     * The one-argument constructor from Lombok runs the field initializer, so the assignment after
     * this(uri) overrides the default false.
     */
    ExecutionStatus(final String uri, final boolean terminal) {
        this(uri);
        this.terminal= terminal;
    }
    public boolean isFinal() { return terminal; }

    public static ExecutionStatus status(final String uri) {
        GradeUtils.validUri("invalid operation", uri);
        switch (uri) {
            case Names.submitted_name: return submitted;
            case Names.started_name: return started;
            case Names.transformed_name: return transformed;
            case Names.modified_name: return modified;
            case Names.completed_name: return completed;
            case Names.failed_name: return failed;
            case Names.stopped_name: return stopped;
            default: throw new IllegalArgumentException("unknown status "+uri);
        }
    }

    /**
     * Mirrors the enum strings as constants for the switch case labels; both copies must match.
     */
    static class Names {
        final static String submitted_name= "submitted";
        final static String started_name= "started";
        final static String transformed_name= "transformed";
        final static String modified_name= "modified";
        final static String completed_name= "completed";
        final static String failed_name = "failed";
        final static String stopped_name = "stopped";
    }
}
