/*
 * Holds one transformation task (what it reads, how it transforms it, where the result goes and
 * who wrote it) and converts it to and from a Jena RDF resource. Tasks are built with task() and
 * chainable setters, each of which checks its own value, or read back from a resource through the
 * constructor and from(). validate() re-runs every setter check on a throwaway copy and adds the
 * rules linking the operation to the difference query. resource() calls validate() before writing
 * triples, so an invalid task never becomes a resource. The static vocabulary model serves only to
 * create the Property constants used both when writing and when reading.
 */
package org.selrizo.repo;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.hp.hpl.jena.query.QueryFactory;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.RDF;
import com.hp.hpl.jena.vocabulary.RDFS;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import lombok.NonNull;

import org.selrizo.common.GradeUtils;
import org.selrizo.repo.utils.RepositoryUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fields stay unchecked until validate() or resource() runs, so a half-built task is a normal
 * state here.
 */
public class Task {

    //region logger
    /**
     * The Constant log.
     */
    private static final Logger log = LoggerFactory.getLogger(Task.class);

//endregion

    //region beans

    public static final String task_namespace = "http://data.gradesystem.eu/entity/task/",
            graph_namespace = "http://data.gradesystem.eu/graphs/catalogue/task/",
            task_operation = "operation",
            task_note = "note",
            task_source_endpoint = "source endpoint",
            task_source_graph = "source graph",
            task_target_endpoint = "target endpoint",
            task_target_graph = "target graph",
            task_transform_query = "transform",
            task_diff_query = "difference",
            task_creator = "author";
    /**
     * Used only as a factory for the Property constants below; no statements are ever added to it.
     */
    private static Model voc = ModelFactory.createDefaultModel();
    public static final String task_vocab = "http://data.gradesystem.eu/onto/task.owl";
    private static final String skoschema = "http://www.w3.org/2004/02/skos/core";
    /**
     * Built by appending a fragment to task_vocab, for example task_vocab + "#add". These
     * concatenations of constants are compile-time constants, which is what lets
     * Operation.operation use them as switch case labels.
     */
    public static final String task_root = task_vocab + "#Task",
            task_publish_operation = task_vocab + "#publish",
            task_add_operation = task_vocab + "#add",
            task_remove_operation = task_vocab + "#remove";
    /**
     * Type, label and creator come from standard RDF, RDFS and Dublin Core terms; the others are
     * minted under the task vocabulary or SKOS.
     */
    public static final Property type_prop = RDF.type,
            label_prop = RDFS.label,
            note_prop = voc.createProperty(skoschema + "#editorialNote"),
            operation_prop = voc.createProperty(task_vocab + "#operation"),
            source_endpoint_prop = voc.createProperty(task_vocab + "#source_endpoint"),
            source_graph_prop = voc.createProperty(task_vocab + "#source_graph"),
            target_endpoint_prop = voc.createProperty(task_vocab + "#target_endpoint"),
            target_graph_prop = voc.createProperty(task_vocab + "#target_graph"),
            transform_query_prop = voc.createProperty(task_vocab + "#transform"),
            diff_query_prop = voc.createProperty(task_vocab + "#difference"),
            creator_prop = DCTerms.creator;
    /**
     * Uri
     */
    @JsonProperty("uri")
    private String uri = generated();
    /**
     * The label describes the task in a short sentence.
     */
    @JsonProperty("label")
    @NonNull
    private String label;
    /**
     * The operation describes what the task does: add, remove or publish.
     */
    @JsonProperty("operation")
    @NonNull
    private Operation operation;
    /**
     * The source endpoint, where the input of the transformation is retrieved.
     */
    @JsonProperty("source endpoint")
    private String sourceEndpoint;
    /**
     * The graphs to read as input to the transformation.
     */
    @JsonProperty("source graph")
    private Set<String> sourceGraphs = new HashSet<>();
    /**
     * The target endpoint, where a successul transformation persists its results.
     */
    @JsonProperty("target endpoint")
    private String targetEndpoint;
    /**
     * The named graph update (write) into by the transformation.
     */
    @JsonProperty("target graph")
    private String targetGraph;
    /**
     * A note describing the task in full length.
     */
    @JsonProperty("note")
    private String note;
    /**
     * A query, other than a SELECT, transforming source graphs into the contents of the target graph.
     */
    @JsonProperty("transform")
    @NonNull
    private String transformQuery;
    /**
     * A SPARQL query, other than a SELECT, calculating the difference between the source and target.
     */
    @JsonProperty("difference")
    private String diffQuery;
    /**
     * The author of the task.
     */
    @JsonProperty("author")
    private String creator;

    //endregion

    //region static constructors

    private static final String generated() {
        // The random UUID becomes the last path segment, which is the part toGraphUri keeps.
        return task_namespace + UUID.randomUUID();
    }

    /**
     * Generate the graph uri from the task uri.
     *
     * @param taskuri a task entity uri.
     * @return the graph URI for the given task.
     */
    public static final String toGraphUri(String taskuri) {
        // Keeps only the text after the last slash, so task_namespace + "abc" maps to
        // graph_namespace + "abc". A URI with no slash gives -1 + 1 = 0, so the whole string is
        // kept, and a null URI fails here with a NullPointerException.
        String local = taskuri.substring(taskuri.lastIndexOf("/") + 1);
        return graph_namespace + local;
    }

    /**
     * Construct a task from the given resource. This is the inverse getter to {@link #resource()}.
     *
     * @param resource
     * @throws IllegalArgumentException If the parameter is not valid.
     */
    public Task(Resource resource) {
        // Any parse failure reaches the caller as IllegalArgumentException, so no partly built
        // Task escapes.
        from(resource);
    }

    /**
     * The uri field initializer still runs, so every task created this way starts out with a
     * generated URI.
     */
    private Task() {
    }

//endregion

    //region modifiers

    public Task uri(String taskUri) {
        // Null is accepted and clears the URI, which lets validate() copy a task whose URI is
        // unset; only non-null values are checked.
        if (taskUri != null) {
            GradeUtils.validUri("task uri", taskUri);
        }
        this.uri = taskUri;
        return this;
    }

//endregion

    //region default parameter values

    /**
     * Infer the target graph from the task uri.
     *
     * @return the graph uri.
     */
    public String graphUri() {
        return toGraphUri(uri);
    }

    /**
     * Goes through uri(String), so the generated value passes the same check as one supplied by a
     * caller.
     */
    public void generateUri() {
        this.uri(generated());
    }

//endregion

    //region chainable setters

    public Task creator(@NonNull String _creator) {
        if (_creator == null) {
            throw new IllegalArgumentException("creator is null");
        }
        GradeUtils.validUri("task creator", _creator);
        this.creator = _creator;
        return this;
    }

    public Task sourceEndpoint(@NonNull String _sourceEndpoint) {
        if (_sourceEndpoint == null) {
            throw new IllegalArgumentException("sourceEndpoint is null");
        }
        this.sourceEndpoint = _sourceEndpoint;
        return this;
    }

    /**
     * Stores the caller's set itself, so later changes to that set change this task and its
     * hashCode.
     */
    public Task sourceGraphs(Set<String> uris) {
        GradeUtils.validUris("source graph", uris);
        this.sourceGraphs = uris;
        return this;
    }

    public Task targetEndpoint(@NonNull String _targetEndpoint) {
        if (_targetEndpoint == null) {
            throw new IllegalArgumentException("targetEndpoint is null");
        }
        this.targetEndpoint = _targetEndpoint;
        return this;
    }

    public Task targetGraph(@NonNull String _targetGraph) {
        if (_targetGraph == null) {
            throw new IllegalArgumentException("targetGraph is null");
        }
        GradeUtils.validUri("target graph", _targetGraph);
        this.targetGraph = _targetGraph;
        return this;
    }

    public Task transformQuery(@NonNull String transform) {
        if (transform == null) {
            throw new IllegalArgumentException("transform is null");
        }
        try {
            // The SELECT rejection is thrown inside the try, so the catch below rewraps it and the
            // caller sees "invalid transformation query" with the SELECT message as the cause. The
            // transform text is kept exactly as given.
            if (RepositoryUtils.parse(transform).isSelectType()) {
                throw new IllegalArgumentException("transforms cannot be SELECT queries");
            }

            this.transformQuery = transform;
            return this;

        } catch (Exception e) {
            throw new IllegalArgumentException("invalid transformation query", e);
        }
    }

    /**
     * Unlike transformQuery, the stored value is Jena's re-serialization of the query. Two tasks
     * whose difference queries differ only in formatting may therefore compare equal once set
     * through here.
     */
    public Task diffQuery(@NonNull String difference) {
        if (difference == null) {
            throw new IllegalArgumentException("difference is null");
        }
        try {
            // As in transformQuery, this exception and any parse error both leave the method as
            // "invalid difference query".
            if (RepositoryUtils.parse(difference).isSelectType()) {
                throw new IllegalArgumentException("differences cannot be SELECT queries");
            }
            // store the serialized form of the parsed query
            this.diffQuery = QueryFactory.create(difference).toString();
            return this;

        } catch (Exception e) {
            throw new IllegalArgumentException("invalid difference query", e);
        }
    }

    public Task label(@NonNull String _label) {
        if (_label == null) {
            throw new IllegalArgumentException("label is null");
        }
        this.label = _label;
        return this;
    }

    public Task operation(@NonNull Operation _operation) {
        if (_operation == null) {
            throw new IllegalArgumentException("operation is null");
        }
        this.operation = _operation;
        return this;
    }

    public Task note(String _note) {
        this.note = _note;
        return this;
    }

    /**
     * Validate the task. This validation test incorporates the contraints on the setter methods except that no
     * constraint can be relaxed through the validator.
     *
     * @throws IllegalStateException If the task is invalid.
     */
    public void validate() throws IllegalStateException {

        try {

            // Copies every field through its setter onto a fresh Task, so each setter check runs
            // again; the copy is thrown away and this task's fields are left untouched. The checks
            // run in chain order and stop at the first failure.
            Task check = new Task()
                    .uri(uri)
                    .label(label)
                    .sourceEndpoint(sourceEndpoint)
                    .sourceGraphs(sourceGraphs)
                    .targetEndpoint(targetEndpoint)
                    .targetGraph(targetGraph)
                    .operation(operation)
                    .transformQuery(transformQuery)
                    .creator(creator);

            // add and remove tasks need a difference query, and publish tasks must not have one.
            // For example, operation add with diffQuery null fails here, and publish with a
            // non-null diffQuery fails just below.
            if (operation != Operation.publish && diffQuery == null) {
                throw new IllegalStateException("not a publish task, yet no diff query either.");
            }

            if (diffQuery != null) {
                if (operation == Operation.publish) {
                    throw new IllegalStateException("publish tasks have no diff queries.");
                }
                // The difference query is parsed only after the operation rules pass, so a publish
                // task with an unparsable query is reported for its operation.
                check.diffQuery(diffQuery);
            }

        } catch (IllegalArgumentException e) {
            // Turns setter argument errors into the IllegalStateException the method documents,
            // keeping the setter's message.
            throw new IllegalStateException(e.getMessage(), e); //  if the constraints do not hold.
        }
    }


//endregion

    //region getters

    public String uri() {
        return uri;
    }

    @NonNull
    public String label() {
        return label;
    }

    @NonNull
    public Operation operation() {
        return operation;
    }

    public String sourceEndpoint() {
        return sourceEndpoint;
    }

    public Set<String> sourceGraphs() {
        return sourceGraphs;
    }

    public String targetEndpoint() {
        return targetEndpoint;
    }

    public String targetGraph() {
        return targetGraph;
    }

    public String note() {
        return note;
    }

    @NonNull
    public String transformQuery() {
        return transformQuery;
    }

    public String diffQuery() {
        return diffQuery;
    }

    public String creator() {
        return creator;
    }

//endregion

    //region resource

    /**
     * Create a Resource of RdfRepository semantics from this Task plainold object.
     *
     * @return a Resource instance or IllegalStateException is validation fails.
     * @throws IllegalStateException If the task is invalid.
     */
    public Resource resource() throws IllegalStateException {
        // validate the POJO and throw the Exception raised by the validator.
        validate();

        // A fresh model is made on each call, so the returned resource brings its own graph
        // holding only this task's triples.
        Model model = ModelFactory.createDefaultModel();

        Resource task = model.createResource(uri);

        // Operation and creator are written as resource nodes and the other values as literals;
        // from() reads both kinds back as strings through valueOf.
        task.addProperty(type_prop, model.createResource(task_root))
                .addProperty(label_prop, label)
                .addProperty(operation_prop, model.createResource(operation.uri()))
                .addProperty(source_endpoint_prop, sourceEndpoint)
                .addProperty(target_endpoint_prop, targetEndpoint)
                .addProperty(transform_query_prop, transformQuery)
                .addProperty(creator_prop, model.createResource(creator));

        // Writes one triple per source graph; an empty set writes none.
        for (String graph : sourceGraphs) {
            task.addProperty(source_graph_prop, model.createResource(graph));
        }

        // Optional values are written only when present, so a missing value and an absent triple
        // mean the same thing when the task is read back.
        if (targetGraph != null) {
            task.addProperty(target_graph_prop, model.createResource(targetGraph));
        }

        if (note != null) {
            task.addProperty(note_prop, note);
        }

        if (diffQuery != null) {
            task.addProperty(diff_query_prop, diffQuery);
        }

        return task;
    }

    /**
     * Parse the resource.
     *
     * @param resource
     */
    private void from(Resource resource) throws IllegalArgumentException {
        // Read before the try so the error log below can name the task even when later fields
        // fail.
        this.uri = resource.getURI();

        try {
            // value() returns null for an absent property, and nothing here checks for that, so a
            // resource with no label still parses. Call validate() to enforce the required fields.
            this.label = value(resource, label_prop);

            // The one field enforced while parsing: a missing operation raises
            // IllegalStateException and an unknown one raises IllegalArgumentException, and the
            // catch below turns both into "invalid task model".
            this.operation = Operation.operation(value(resource, operation_prop));

            this.sourceEndpoint = value(resource, source_endpoint_prop);
            this.creator = value(resource, creator_prop);
            // All matching objects go into a new set, so repeated values collapse into one entry.
            this.sourceGraphs = values(resource, source_graph_prop);

            this.targetEndpoint = value(resource, target_endpoint_prop);
            this.targetGraph = value(resource, target_graph_prop);

            this.transformQuery = value(resource, transform_query_prop);
            // Read back as stored, without the re-parsing that diffQuery(String) applies.
            this.diffQuery = value(resource, diff_query_prop);

            this.note = value(resource, note_prop);

        } catch (Exception e) {
            // Falls back to the exception itself when it carries no message, so the log line never
            // shows a bare "null".
            log.error("could not parse task {}: {}", uri, e.getMessage() == null ? e : e.getMessage());
            throw new IllegalArgumentException("invalid task model", e);
        }
    }

    //endregion

    //region helpers

    private String value(Resource r, Property p) {
        // getProperty yields a single statement, picked arbitrarily when several exist, or null
        // when none does; valueOf turns null into null.
        return valueOf(r.getProperty(p));
    }

    private Set<String> values(Resource r, Property p) {
        Set<String> values = new HashSet<>();
        StmtIterator it = r.listProperties(p);
        while (it.hasNext()) {
            values.add(valueOf(it.next()));
        }
        return values;
    }

    /**
     * Return either the given statement's literal value or the resource URI.
     *
     * @param stmt
     * @return the string value or null if no statement is passed.
     */
    String valueOf(Statement stmt) {
        // A literal gives its lexical string and a resource gives its URI, which is null for a
        // blank node.
        return stmt == null
                ? null
                : stmt.getObject().isLiteral() ? stmt.getString() : stmt.getResource().getURI();
    }

//endregion

    //region object methods

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Task)) {
            return false;
        }
        Task other = (Task) o;
        // Asking the other object's canEqual keeps equals symmetric if a subclass narrows what it
        // can be equal to.
        if (!other.canEqual(this)) {
            return false;
        }
        return Objects.equals(uri(), other.uri())
                && Objects.equals(label(), other.label())
                && Objects.equals(operation(), other.operation())
                && Objects.equals(sourceEndpoint(), other.sourceEndpoint())
                && Objects.equals(sourceGraphs(), other.sourceGraphs())
                && Objects.equals(targetEndpoint(), other.targetEndpoint())
                && Objects.equals(targetGraph(), other.targetGraph())
                && Objects.equals(note(), other.note())
                && Objects.equals(transformQuery(), other.transformQuery())
                && Objects.equals(diffQuery(), other.diffQuery())
                && Objects.equals(creator(), other.creator());
    }

    protected boolean canEqual(Object other) {
        return other instanceof Task;
    }

    @Override
    public int hashCode() {
        // Combines the same fields as equals, in the same order, so equal tasks always get equal
        // hash codes.
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + Objects.hashCode(uri());
        result = result * PRIME + Objects.hashCode(label());
        result = result * PRIME + Objects.hashCode(operation());
        result = result * PRIME + Objects.hashCode(sourceEndpoint());
        result = result * PRIME + Objects.hashCode(sourceGraphs());
        result = result * PRIME + Objects.hashCode(targetEndpoint());
        result = result * PRIME + Objects.hashCode(targetGraph());
        result = result * PRIME + Objects.hashCode(note());
        result = result * PRIME + Objects.hashCode(transformQuery());
        result = result * PRIME + Objects.hashCode(diffQuery());
        result = result * PRIME + Objects.hashCode(creator());
        return result;
    }

    @Override
    public String toString() {
        return "Task(uri=" + uri() + ", label=" + label() + ", operation=" + operation() + ", sourceEndpoint="
                + sourceEndpoint() + ", sourceGraphs=" + sourceGraphs() + ", targetEndpoint=" + targetEndpoint()
                + ", targetGraph=" + targetGraph() + ", note=" + note() + ", transformQuery=" + transformQuery()
                + ", diffQuery=" + diffQuery() + ", creator=" + creator() + ")";
    }

//endregion

    //region type

    /**
     * The possible task operations.
     */
    public static enum Operation {

        /**
         * Each constant carries the vocabulary URI that resource() writes and Operation.operation
         * maps back.
         */
        add(task_add_operation), remove(task_remove_operation), publish(task_publish_operation);

        private String uri;

        private Operation(String uri) {
            this.uri = uri;
        }

        /**
         * Jackson writes an operation as its URI string, not as its constant name.
         */
        @JsonValue
        public String uri() {
            return uri;
        }

        /**
         * The reverse of uri(): a null argument throws IllegalStateException and any other
         * unmatched string throws IllegalArgumentException.
         */
        public static Operation operation(String uri) {
            if (uri == null) {
                throw new IllegalStateException("missing operation on task");
            }
            switch (uri) {
                case task_add_operation:
                    return add;
                case task_remove_operation:
                    return remove;
                case task_publish_operation:
                    return publish;
                default:
                    throw new IllegalArgumentException("unknown operation " + uri);
            }
        }
    }

    /**
     * Entry point for building a task with the chainable setters; the result already has a
     * generated URI but no other value set.
     */
    public static Task task() {
        return new Task();
    }

//endregion
}
