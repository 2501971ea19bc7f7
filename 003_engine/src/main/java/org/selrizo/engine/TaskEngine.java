/*
 * Starts task executions and keeps them for lookup and removal, standard ones and dry runs in two
 * insertion-ordered maps keyed by execution id. Starting resolves source and target endpoints from
 * the staging and production repositories, checks the target graph exists unless the task
 * publishes, and for a dry run swaps the target for an in-memory copy before registering and
 * starting the execution. Entries are evicted as new ones arrive, by pool size for both maps and
 * by age for dry runs; eviction and remove both dispose the execution.
 */
package org.selrizo.engine;

import com.hp.hpl.jena.rdf.model.Model;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.selrizo.common.GradeConstants;
import org.selrizo.common.GradeUtils;
import org.selrizo.common.annotation.Qualifiers;
import org.selrizo.configuration.EndpointConfiguration;
import org.selrizo.configuration.GraphConfiguration;
import org.selrizo.repo.Endpoint;
import org.selrizo.repo.GenericRepository;
import org.selrizo.repo.Task;
import org.selrizo.repo.impl.DefaultEndpoint;
import org.selrizo.repo.impl.memory.MemoryEndpoint;

/**
 * Application scope gives one shared instance, so all callers see the same two maps.
 */
@Slf4j
@ApplicationScoped
public class TaskEngine {

    /**
     * start an execution of the task against a sandbox copy of its target
     */
    public TaskExecution dryExecute(@NonNull final Task task) {
        return $execute(task, true);
    }

    /**
     * create ('start') a new task execution; the execution can be (and is) started, and it can be
     * queried from this engine.
     */
    public TaskExecution execute(@NonNull final Task task) {
        return $execute(task, false);
    }

    /**
     * get all running standard executions
     */
    public List<TaskExecution> all() {
        // Copies the values, so the list does not change with later starts or removals; dry runs
        // are left out.
        return new ArrayList<>(running.values());
    }

    /**
     * get a task execution by its 'id'. Never returns null;
     * throw an exception if no such execution is found...
     */
    public TaskExecution lookup(@NonNull final String id) {
        // Ids are searched in the standard map first, then among dry runs.
        TaskExecution execution= running.get(id);
        if (null == execution) {
            execution= dryrunning.get(id);
        }
        if (null == execution)
            throw new IllegalStateException("no running execution "+id);
        return execution;
    }


    /**
     * remove an execution, and dispose it given a 'id' ;
     * simply logs a message if no such execution is found
     */
    public void remove(@NonNull final String id) {
        // The entry leaves its map before dispose is called, so a failing dispose does not leave
        // it registered.
        TaskExecution execution= running.remove(id);
        if (null == execution)
            execution= dryrunning.remove(id);

        if (null == execution)
            log.warn("execution {} cannot be removed as it does not exist", id);
        else {
            execution.dispose();
            log.trace("removed {} execution of '{}'", execution.dryrun()?"sandboxed":"standard", execution.task().label());
        }
    }

    /**
     * Every failure, including the checks below, is wrapped through GradeUtils.unchecked with a
     * message naming the task.
     */
    private TaskExecution $execute(@NonNull final Task task, final boolean dryrun) {
        try {

            /** resolve source and target endpoints */
            Endpoint source= resolveSourceFor(task);
            Endpoint target= resolveTargetFor(task);

            // The check runs against the real target even for a dry run, since the sandbox swap
            // comes after; publish skips it, any other operation on a missing graph is rejected.
            if (task.operation() != Task.Operation.publish && ! target.exists(task.targetGraph())) {
                throw new IllegalArgumentException(
                        "invalid task: operation is " +
                        task.operation() +  " " +
                        "yet target graph "+task.targetGraph()+" does not exist");
            }

            /** run against a sandbox copy of the target */
            if (dryrun)
                target= sandboxFor(task, source, target);

            /** set up a task execution context */
            final TaskExecution execution = new TaskExecution(task, dryrun);

            /** track the execution for later retrieval */
            if (dryrun)
                dryrunning.put(execution.id(), execution);
            else
                running.put(execution.id(), execution);

            /** start it */
            execution.start(source, target);

            return execution;
        } catch (final Exception e) {
            throw GradeUtils.unchecked("cannot execute '"+task.label()+"'", e);
        }
    }

    /**
     * create a sandbox for the execution of 'task', coming from 'source', going to 'target'
     * unless publishing, copy the target graph to the sandbox, and return the sandbox as an endpoint
     */
    private Endpoint sandboxFor(
            final Task task,
            final Endpoint source,
            final Endpoint target) {
        log.info("[executing '{}']: creating sandbox for executing '{}' @ {}",
                task.label(), task.targetEndpoint(), task.targetGraph());
        // The sandbox is named after the target configuration, e.g. a target named main gives
        // "main (sandbox)".
        final Endpoint sandbox= new MemoryEndpoint(target.configuration().name()+" (sandbox)");
        // For publish the sandbox starts empty; otherwise the whole target graph is read and
        // stored under the same graph uri, so the execution writes to the copy, not the target.
        if (task.operation() != Task.Operation.publish) {
            final Model sourcemodel = target.get(task.targetGraph());
            sandbox.create(GraphConfiguration.graph(task.targetGraph()), sourcemodel);
        }
        return sandbox;
    }

    /**
     * resolve a source endpoint by uri, or infer one by its uri
     */
    private Endpoint resolveSourceFor(final Task task) {
        // Staging is searched before production; if neither knows the key, it must pass as a uri
        // and is used directly as the endpoint.
        final String key= task.sourceEndpoint();
        //@formatter:off
        final Endpoint ep=
                staging.
                    endpoints().resolveIfExists(key).
                orElseGet(() ->
                production.
                    endpoints().
                    resolveIfExists(key).
                orElseGet(() -> {
            try {
                GradeUtils.validUri("source endpoint", key);
                log.warn("unresolved source endpoint, using directly {}", key);
                // The key serves as both arguments of the configuration.
                return new DefaultEndpoint(EndpointConfiguration.endpoint(key, key));
            } catch (final Exception e) {
                throw new IllegalArgumentException("cannot resolve or use source endpoint "+key);
            }
        }));
        //@formatter:on
        log.info("[executing '{}']: resolved source endpoint to '{}'", task.label(), ep.configuration().name());
        return ep;
    }

    /**
     * resolve a target endpoint by uri, or infer one by its uri
     */
    private Endpoint resolveTargetFor(final Task task) {
        // Production is searched before staging, the reverse of the source order.
        final String key= task.targetEndpoint();
        //@formatter:off
        final Endpoint ep=
                production.
                    endpoints().
                    resolveIfExists(key).
                orElseGet(() ->
                staging.
                    endpoints().resolveIfExists(key).
                orElseGet(() -> {
            try {
                GradeUtils.validUri("target endpoint", key);
                log.warn("unresolved target endpoint, using directly {}", key);
                // The second argument is empty here and the key is set as the write uri instead.
                final EndpointConfiguration epc = EndpointConfiguration.endpoint(key, "");
                epc.writeUri(key);
                return new DefaultEndpoint(epc);
            } catch (final Exception e) {
                throw new IllegalArgumentException("cannot resolve or use target endpoint "+key);
            }
        }));
        //@formatter:on
        log.info("[executing '{}']: resolved target endpoint to '{}'", task.label(), ep.configuration().name());
        return ep;
    }

    /**
     * LinkedHashMap keeps insertion order, so the entry offered to removeEldestEntry after each
     * put is the oldest execution; at most one is evicted per put, and the synchronized wrapper
     * makes each access take the map's lock.
     */
    private Map<String, TaskExecution> dryrunning= Collections.synchronizedMap(new LinkedHashMap<String, TaskExecution>() {
        @Override
        protected boolean removeEldestEntry(final Map.Entry<String, TaskExecution> eldest) {
            final TaskExecution execution= eldest.getValue();
            final boolean outcome= removeEldest(execution, size());

            if (outcome) {
                log.trace("evicting sandboxed execution '{}''", execution.task().label());
                // remove takes the execution out by id and disposes it; it reenters this map's
                // lock, which the ongoing put already holds.
                TaskEngine.this.remove(execution.id());
            }
            return outcome;
        }
    });

    /**
     * Same eviction scheme as dryrunning, for standard executions.
     */
    private Map<String, TaskExecution> running= Collections.synchronizedMap(new LinkedHashMap<String, TaskExecution>() {
        @Override
        protected boolean removeEldestEntry(final Map.Entry<String, TaskExecution> eldest) {
            final TaskExecution execution= eldest.getValue();
            final boolean outcome= removeEldest(execution, size());

            if (outcome) {
                log.trace("evicting standard execution of '{}''", execution.task().label());
                TaskEngine.this.remove(execution.id());
            }
            return outcome;
        }
    });

    /**
     * size is the map size after the insertion. Above the pool cap for the eldest's kind, it is
     * evicted; otherwise only a started dry run older than the dry-run lifetime is. With a
     * 30-minute lifetime and a dry run started 40 minutes ago, 30 − 40 is negative, so it goes; a
     * standard execution under the cap always stays.
     */
    protected boolean removeEldest(final TaskExecution eldest, final long size) {
        if (size > (eldest.dryrun()? GradeConstants.dryrun_execution_max_pool_size : GradeConstants.execution_max_pool_size))
            return true;
        else {
            final Date start = eldest.startTime();
            // An execution with no start time yet is never evicted for age.
            if (null == start)
                return false;

            else if (eldest.dryrun()) {
                final Duration duration= Duration.between(eldest.startTime().toInstant(), Calendar.getInstance().toInstant());
                return GradeConstants.max_dryrun_execution_lifetime.minus(duration).isNegative();
            } else
                return false;
        }
    }

    /**
     * Both repositories feed the two resolvers, in opposite search orders.
     */
    @Inject @Qualifiers.Production GenericRepository production;
    @Inject @Qualifiers.Staging GenericRepository staging;
}
