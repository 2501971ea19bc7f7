package org.selrizo.common;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Comparator;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers: uri checks, unchecked exceptions, timing and file cleanup.
 */
public class GradeUtils {
    private static Logger log = LoggerFactory.getLogger(GradeUtils.class);

    /**
     * Throws IllegalArgumentException naming 'name' unless 'uri' is a non-empty (possibly
     * relative) URI.
     */
    public static void validUri(String name, String uri) {
        if (uri == null || uri.isEmpty())
            throw new IllegalArgumentException(name + " is null or empty");
        try {
            new URI(uri);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(name + " is not a valid uri: " + uri, e);
        }
    }

    public static void validUris(String name, Collection<String> uris) {
        for (String uri : uris)
            validUri(name, uri);
    }

    /**
     * The throwable itself if it is unchecked, else a wrapper.
     */
    public static RuntimeException unchecked(Throwable t) {
        return t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
    }

    public static RuntimeException unchecked(String message, Throwable t) {
        return new RuntimeException(message, t);
    }

    public static void rethrowUnchecked(String message, Throwable t) {
        throw unchecked(message, t);
    }

    /**
     * Runs 'work', handing it the start time in milliseconds, and logs how long it took.
     */
    public static void time(String activity, Consumer<Long> work) {
        long start = System.currentTimeMillis();
        work.accept(start);
        log.info("{} in {} msecs", activity, System.currentTimeMillis() - start);
    }

    /**
     * Deletes a folder with all it holds.
     */
    public static void deleteDir(Path dir) throws IOException {
        try (Stream<Path> paths = Files.walk(dir)) {
            for (Path path : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator)
                Files.delete(path);
        }
    }
}
