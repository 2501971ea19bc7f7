/*
 * Wraps a query configuration together with its form, CONSTRUCT, DESCRIBE or SELECT, found by
 * skipping the prologue of the expression. Evaluation parses the expression with the given
 * arguments, picks default graphs from the caller or else the configuration, runs it on an
 * endpoint and closes the execution. The remaining methods pass straight through to the
 * configuration.
 */
package org.selrizo.repo;

import com.hp.hpl.jena.query.QueryExecution;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.query.ResultSetFactory;
import com.hp.hpl.jena.rdf.model.Model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.NonNull;

import org.selrizo.configuration.QueryConfiguration;
import org.selrizo.repo.utils.RepositoryUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Query {

	/**
	 * Each form pairs a way to pull results out of an execution with the Java type of those
	 * results.
	 */
	public enum Type {
		CONSTRUCT($ -> $.execConstruct(), Model.class),
		DESCRIBE(	$ -> $.execDescribe(), Model.class),
		/**
		 * SELECT rows are copied so they stay readable after the execution is closed.
		 */
		SELECT( 	$ -> ResultSetFactory.copyResults($.execSelect()), ResultSet.class);

		private final Function<QueryExecution, Object> evaluator;
		private final Class<?> runtime_type;
		Type(Function<QueryExecution, Object> evaluator, Class<?> runtime_type) {
			this.evaluator = evaluator;
			this.runtime_type = runtime_type;
		}
		Object resultsOf(QueryExecution ex) {
			return evaluator.apply(ex);
		}
		/**
		 * True when this form's result type can be assigned to the given type; e.g. CONSTRUCT
		 * returns(Model.class) and returns(Object.class) are both true.
		 */
		public boolean returns(Class<?> type) {
			return type.isAssignableFrom(runtime_type);
		}
	}

	private static final Logger log = LoggerFactory.getLogger(Query.class);

	final QueryConfiguration cfg;

	final Type type;

	// the query form is the first keyword after the prologue: comments, base and prefix declarations
	private static final Pattern prologue = Pattern.compile("(?:\\s|#[^\\n]*|base\\s*<[^>]*>|prefix\\s+[^:\\s]*:\\s*<[^>]*>)*+");

	public static Query queryWith(@NonNull QueryConfiguration config){
		// Lowercased so keywords match in any case. The pattern can match nothing, so lookingAt
		// always succeeds and end() marks the first character past the prologue; for "PREFIX x:
		// <u> SELECT ..." that is the s of select.
		String ex = config.expression().toLowerCase();
		Matcher form = prologue.matcher(ex);
		form.lookingAt();
		for (Type type : Type.values()) {
			// Only these three forms pass; ASK or any other form falls through to the exception.
			if (ex.startsWith(type.name().toLowerCase(), form.end())) {
				return new Query(config, type);
			}
		}
		throw new IllegalArgumentException(
				"unsupported type for query: " + ex);
	}

	private Query(QueryConfiguration cfg, Type type) {
		this.cfg = cfg;
		this.type = type;
	}

	public <T> T evalAt(Endpoint e) {
		return evalAt(e, Collections.emptyMap());
	}

	public <T> T evalAt(Endpoint e, Map<String, String> args) {
		return evalAt(e, args, cfg.graphs());
	}

	/**
	 * Caller graphs take precedence; if empty, the configuration's graphs apply; if those are
	 * empty too, no default graphs are set. The cast to T is unchecked, so a mismatched T fails
	 * with ClassCastException at the caller.
	 */
	public <T> T evalAt(Endpoint e, Map<String, String> args, Collection<String> defaultGraphs) {
		com.hp.hpl.jena.query.Query q = RepositoryUtils.parse(expression(), args);
		log.trace("instantiated query '{}' in: \n\n{}\n\n", name(), q);
		if (defaultGraphs.isEmpty())
			defaultGraphs = cfg.graphs();
		if (defaultGraphs.isEmpty()) {
			// Try-with-resources closes the execution only after results are extracted.
			try (QueryExecution exec = e.executionFor(q)) {
				return (T)type.resultsOf(exec);
			}
		}
		log.trace("executing {} against default graphs {}", name(), defaultGraphs);
		// Copied because executionFor takes a List.
		try (QueryExecution exec = e.executionFor(q, new ArrayList<>(defaultGraphs))) {
			return (T)type.resultsOf(exec);
		}
	}

	public Type type() {
		return type;
	}

	@Override
	public String toString() {
		return cfg.toString();
	}


	// ----------- QueryConfig delegate

	public String id() {
		return cfg.id();
	}

	public String name() {
		return cfg.name();
	}

	public QueryConfiguration.Status status() {
		return cfg.status();
	}

	public String endpoint() {
		return cfg.endpoint();
	}

	public Set<String> graphs() {
		return cfg.graphs();
	}

	public String expression() {
		return cfg.expression();
	}

	public String note() {
		return cfg.note();
	}

	public QueryConfiguration id(String id) {
		return cfg.id(id);
	}

	public QueryConfiguration name(String name) {
		return cfg.name(name);
	}

	public QueryConfiguration status(QueryConfiguration.Status status) {
		return cfg.status(status);
	}

	public QueryConfiguration endpoint(String endpoint) {
		return cfg.endpoint(endpoint);
	}

	public QueryConfiguration graphs(Set<String> graphs) {
		return cfg.graphs(graphs);
	}

	public QueryConfiguration expression(String expression) {
		return cfg.expression(expression);
	}

	public QueryConfiguration note(String note) {
		return cfg.note(note);
	}

}
