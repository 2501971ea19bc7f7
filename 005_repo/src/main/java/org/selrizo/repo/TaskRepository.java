package org.selrizo.repo;

import javax.inject.Inject;

import org.selrizo.common.GradeConstants;
import org.selrizo.common.GradeUtils;
import org.selrizo.configuration.GraphConfiguration;
import org.selrizo.repo.impl.AbstractRepositoryDelegate;

/**
 * Stores each task in its own named graph, derived from the task URI by Task.toGraphUri.
 */
public class TaskRepository extends AbstractRepositoryDelegate<Task> {

    final Endpoint base;

    @Inject
    public TaskRepository(final RdfRepository repo) {

        super(repo, Task::new);

        Query tasks = queries().resolve(GradeConstants.all_tasks);

        // lookup, save and remove all use the endpoint of the "all_tasks" query.
        base = endpoints().resolve(tasks.endpoint());
    }

    public Task lookup(String uri) {
        try {
            // Also fails when the stored resource cannot be parsed as a task.
            return new Task(repo.lookup(uri, base));

        } catch (Exception e) {
            throw GradeUtils.unchecked("cannot lookup task '" + uri + "'", e);
        }
    }

    /**
     * Save a task. Normally you want to validate the task before saving it to the repository:
     * <pre>
     *     {@code
     *     try {
     *         task.validate();
     *         taskRepository.save(task);
     *
     *     } catch (IllegalStateException e) {
     *         ...
     *     }
     *     }
     * </pre>
     *
     * @param task the task to save.
     */
    public void save(Task task) {
        try {
            // The URI has to be set before validation because the graph name below is derived from
            // it.
            if (task.uri() == null || task.uri().isEmpty()) {
                task.generateUri();
            }
            // raises exception on invalid task
            task.validate();

            GraphConfiguration graph = GraphConfiguration.graph(task.graphUri()).label(task.label());

            // resource() validates the task again before building the model.
            repo.update(graph, task.resource(), base);

        } catch (Exception e) {
            GradeUtils.rethrowUnchecked("cannot save task '" + task.uri() + "'", e);
        }
    }

    public void remove(String uri) {
        try {
            // Deletes the whole graph derived with the same rule save() uses, so the task URI
            // given here must be the one it was saved under.
            repo.delete(Task.toGraphUri(uri), base);
        } catch (Exception e) {
            GradeUtils.rethrowUnchecked("cannot delete task '" + uri + "'", e);
        }
    }
}
