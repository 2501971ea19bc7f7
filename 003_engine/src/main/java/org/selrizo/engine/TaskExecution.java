/*
 * Tracks one execution of a Task through its phases, keeping status, phase and start time readable
 * from other threads while start() runs in the caller's thread. start() evaluates the transform
 * query at the source; for add and remove it then evaluates the diff query over the transformed
 * model held in memory; finally it writes to the target graph. Between phases advance() checks
 * whether dispose() has stopped the run. Both are synchronized on the instance, so a stop takes
 * effect at the next phase boundary.
 */
package org.selrizo.engine;

import com.hp.hpl.jena.rdf.model.Model;

import java.util.Date;
import java.util.UUID;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.selrizo.configuration.GraphConfiguration;
import org.selrizo.configuration.QueryConfiguration;
import org.selrizo.repo.Endpoint;
import org.selrizo.repo.Query;
import org.selrizo.repo.Task;
import org.selrizo.repo.impl.memory.MemoryEndpoint;

/**
 * One run of a task (standard or dryrun): transformation at the source, difference for add and
 * remove tasks, then writeout to the target graph. Intermediate models are kept in sandboxes.
 */
@Slf4j
public class TaskExecution {

    public TaskExecution(@NonNull final Task task, final boolean dryrun) {
        this.task= task;
        this.dryrun= dryrun;
    }

    /**
     * run the task in the caller's thread, from 'source' into 'target'; a failure is rethrown
     */
    public void start(@NonNull final Endpoint source, @NonNull final Endpoint target) {
        // Kept so results(writeout) can read the target graph and dispose() can close a dry run's
        // target.
        this.target= target;
        startTime= new Date();
        status= ExecutionStatus.started;
        try {
            phase= ExecutionPhase.transformation;
            final QueryConfiguration transform= QueryConfiguration.query(
                    task.label(), task.sourceEndpoint(), task.transformQuery()).graphs(task.sourceGraphs());
            final Model transformed= Query.queryWith(transform).evalAt(source);
            transformation= new Sandbox(graphFor(phase), transformed);
            // A false return means dispose() stopped the run meanwhile and has already released
            // what it made, so returning leaves the status stopped.
            if (!advance(ExecutionStatus.transformed)) return;

            // Stays null for publish, which writes the whole transformed model instead of a change
            // set.
            Model changes= null;
            if (task.operation() != Task.Operation.publish) {
                phase= ExecutionPhase.difference;
                final QueryConfiguration diff= QueryConfiguration.query(task.label(), id, task.diffQuery());
                // The diff query runs against an in-memory endpoint that wraps the transformed
                // model under this execution's id, the same id given to the diff query
                // configuration as its endpoint.
                changes= Query.queryWith(diff).evalAt(new MemoryEndpoint(transformed, id));
                difference= new Sandbox(graphFor(phase), changes);
                if (!advance(ExecutionStatus.modified)) return;
            }

            phase= ExecutionPhase.writeout;
            switch (task.operation()) {
                case publish: target.create(GraphConfiguration.graph(task.targetGraph()), transformed); break;
                case add: target.addTo(task.targetGraph(), changes); break;
                case remove: target.removeFrom(task.targetGraph(), changes); break;
            }
            if (advance(ExecutionStatus.completed))
                log.info("[executing '{}']: completed {} execution", task.label(), dryrun ? "sandboxed" : "standard");
        } catch (final RuntimeException e) {
            // Status is set to failed before rethrowing, so a caller sees the failure both as the
            // exception and through status().
            status= ExecutionStatus.failed;
            log.error("[executing '{}']: failed in {}", task.label(), phase, e);
            throw e;
        }
    }

    /**
     * the triples of a phase that has run, else {@link Results#empty}
     */
    public Results results(@NonNull final ExecutionPhase phase) {
        switch (phase) {
            case transformation: return transformation == null ? Results.empty : ResultAdapter.adapt(transformation);
            case difference: return difference == null ? Results.empty : ResultAdapter.adapt(difference);
            // Writeout reads the live target graph, and only once the run completed; for a dry run
            // that is the target copy that dispose() closes.
            case writeout: return status == ExecutionStatus.completed ? ResultAdapter.adapt(target, task.targetGraph()) : Results.empty;
            default: return Results.empty;
        }
    }

    /**
     * stop the run if still going, release its sandboxes, and a dry run's target copy; never throws
     */
    public synchronized void dispose() {
        // Statuses that isFinal() reports as final are kept; any other status becomes stopped,
        // which advance() then sees.
        if (!status.isFinal()) status= ExecutionStatus.stopped;
        if (transformation != null) transformation.dispose();
        if (difference != null) difference.dispose();
        try {
            // Only a dry run owns its target, so a standard run's target endpoint is left open.
            if (dryrun && target != null) target.close();
        } catch (final Exception e) {
            log.warn("cannot close sandbox of '" + task.label() + "'", e);
        }
    }

    /**
     * move on to 'next' unless the run was stopped meanwhile, in which case release what it made
     */
    private synchronized boolean advance(final ExecutionStatus next) {
        if (status == ExecutionStatus.stopped) {
            dispose();
            return false;
        }
        status= next;
        return true;
    }

    private String graphFor(final ExecutionPhase phase) {
        // With an id of abc and a phase whose uri() is x, the graph is urn:execution:abc:x, so
        // each run's sandboxes get their own graph names.
        return "urn:execution:" + id + ":" + phase.uri();
    }

    public String id() { return id; }
    public Task task() { return task; }
    public boolean dryrun() { return dryrun; }
    public Date startTime() { return startTime; }
    public ExecutionStatus status() { return status; }
    public ExecutionPhase phase() { return phase; }

    /**
     * A random UUID per instance. It names the sandbox graphs and the in-memory diff endpoint.
     */
    private final String id= UUID.randomUUID().toString();
    private final Task task;
    private final boolean dryrun;
    /**
     * Volatile because other threads read these while start() writes them.
     */
    private volatile Date startTime;
    private volatile ExecutionStatus status= ExecutionStatus.submitted;
    private volatile ExecutionPhase phase;
    /**
     * Set at the start of start() and null before that, which dispose() checks.
     */
    private Endpoint target;
    private Sandbox transformation, difference;
}
