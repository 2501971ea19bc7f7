package org.selrizo.engine;

import com.hp.hpl.jena.query.Dataset;
import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryExecution;
import com.hp.hpl.jena.query.QueryExecutionFactory;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.tdb.TDBFactory;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.event.Observes;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.selrizo.common.GradeUtils;
import org.selrizo.common.events.ApplicationEvent;
import org.selrizo.repo.QueryTarget;

/**
 * All instances share one static TDB dataset in a temporary directory. Each instance owns one
 * named graph in it. Writes to the dataset, and reads through ResultAdapter, lock Sandbox.class.
 */
@Slf4j
@ApplicationScoped
public class Sandbox implements QueryTarget {
    /**
     * Both fields are set only by createSandbox on the startup event, and stay null until then.
     */
    private static Dataset dataset;
    private static Path location;

    @Override
    public synchronized QueryExecution executionFor(
            final Query query) {
        // Executions can be created only after createSandbox has set the location.
        if (location == null)
            throw new IllegalStateException("cannot use sandbox, it's been disposed already");
        // The query sees the whole shared dataset, so callers must address their graph by name, as
        // ResultAdapter does with GRAPH.
        return QueryExecutionFactory.create(query, dataset);
    }

    /**
     * Stores 'model' under 'graph' in the shared dataset. This needs the startup event to have
     * created the dataset. The store is timed and logged.
     */
    public Sandbox(@NonNull final String graph, @NonNull final Model model) {
        this.graph= graph;

        synchronized (Sandbox.class) {
            GradeUtils.time(String.format("stored sandbox %s", graph),
                    time -> dataset.addNamedModel(graph, model));
        }
    }

    /**
     * indicate we are done with the underlying retrieved data, and remove it
     */
    public void dispose() {
        // Disposal never throws to the caller; failures are only logged. The containsNamedModel
        // check makes repeated calls do nothing.
        synchronized (Sandbox.class) {
            try {
                if (dataset.containsNamedModel(graph)) {
                    dataset.removeNamedModel(graph);
                    log.trace("disposed sandbox {}", graph);
                }
            } catch (final Exception e) {
                log.warn("cannot dispose sandbox " + graph, e);
            }
        }
    }

    /**
     * return the uri for the named graph (and 'model') in this 'box'
     */
    public String graph() {
        return graph;
    }
    private String graph;

    /**
     * Runs on application startup. A failure is rethrown unchecked, so the sandbox is unusable if
     * the directory or dataset cannot be made.
     */
    static void createSandbox(@Observes final ApplicationEvent.Startup event) {
        try {
            location= Files.createTempDirectory("grade-sandbox-");
            dataset= TDBFactory.createDataset(location.toString());
            log.info("created sandbox @ {}", location);
        } catch (final Exception e) {
            throw GradeUtils.unchecked("cannot create sandbox at startup", e);
        }
    }

    /**
     * dispose of whatever's still left in the sandbox on application shutdown
     */
    static void disposeSandbox(@Observes final ApplicationEvent.Shutdown event) {
        // The dataset is closed before its files are deleted. Errors are logged, not rethrown, so
        // shutdown continues.
        try {
            dataset.close();
            if (location != null && Files.exists(location)) GradeUtils.deleteDir(location);
            log.info("disposed sandbox @ {}", location);
        } catch (final Exception e) {
            log.warn("cannot dispose sandbox on shutdown", e);
        }
    }

    private Sandbox() {
    }
}
