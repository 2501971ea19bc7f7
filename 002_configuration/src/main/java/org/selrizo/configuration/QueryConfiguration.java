package org.selrizo.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
@NoArgsConstructor
@ToString
@EqualsAndHashCode
@Accessors(fluent = true)
@FieldDefaults(level = AccessLevel.PRIVATE)
public class QueryConfiguration {
	
	/**
	 * Possible status values for queries.
	 */
	public static enum Status {published, unpublished, system};
	
	/**
	 * Unique identifier. Initialized on construction but mutable via {@link QueryConfiguration#id(String)}.
	 */
	@Getter @JsonProperty("id") @NonNull String id = UUID.randomUUID().toString();
	
	/**
	 * User-readable title. No length constraint. Passed on construction. Mutable.
	 */
	@Getter @JsonProperty("name") @NonNull String name;
	
	/**
	 * (Default = {@link Status#unpublished}).
	 */
	@Getter @JsonProperty("status") @NonNull Status status = Status.unpublished;
	
	/**
	 * The target endpoint of the query.
	 */
	@Getter @JsonProperty("target") @NonNull String endpoint;
	
	/**
	 * A set of named graphs within the endpoint that are the focus of the query.
	 */
	@Getter @JsonProperty("graph") @NonNull Set<String> graphs = new HashSet<String>();
	
	/**
	 * The query expression.
	 */
	@Getter @JsonProperty("expression") @NonNull String expression;
	
	/**
	 * An auxiliary note. No length restriction.
	 */
	@Getter @JsonProperty("note") String note;
	

	/**
	 * @param id the id to set
	 */
	public QueryConfiguration id(@NonNull String id) {
		// Equality includes id, so two queries with identical content still differ unless their
		// ids match.
		this.id = id;
		return this;
	}
	
	public QueryConfiguration name(@NonNull String name) {
		this.name = name;
		return this;
	}
	
	public QueryConfiguration status(@NonNull Status status) {
		this.status = status;
		return this;
	}

	public QueryConfiguration endpoint(@NonNull String endpoint) {
		this.endpoint = endpoint;
		return this;
	}
	
	/**
	 * Stores the caller's set itself, so later changes to it show up in this query.
	 */
	public QueryConfiguration graphs(@NonNull Set<String> graphs) {
		this.graphs = graphs;
		return this;
	}

	public QueryConfiguration expression(@NonNull String expression) {
		this.expression = expression;
		return this;
	}

	public QueryConfiguration note(String text) {
		this.note = text;
		return this;
	}

	/**
	 * Static constructor.
	 * 
	 * @param name
	 * @param target
	 * @param expression
	 * @return
	 */
	public static QueryConfiguration query(@NonNull String name, @NonNull String target, @NonNull String expression) {
		// Rejects null arguments. Id, status and graphs keep their initial values, and note stays
		// null.
		return new QueryConfiguration(name, target, expression);
	}

}
