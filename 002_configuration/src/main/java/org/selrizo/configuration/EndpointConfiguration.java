package org.selrizo.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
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

import org.selrizo.common.GradeUtils;

/**
 * Representation of an endpoint.
 */
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
@NoArgsConstructor
@ToString(exclude = "graphs")
@EqualsAndHashCode
@Accessors(fluent = true)
public class EndpointConfiguration {
	
	public static enum Status {
		system, data
	}

	/**
	 * Unique identifier. Assigned on construction.
	 */
	@Getter @JsonProperty("id") @NonNull private String id = UUID.randomUUID().toString();
	
	/**
	 * User-defined title for the endpoint.
	 */
	@Getter @JsonProperty("name") @NonNull private String name;

	/**
	 * A dereferenceable URI for the endpoint.
	 */
	@Getter @JsonProperty("uri") @NonNull String uri;

	/**
	 * If provided, the URI for create, update, and delete requests on the endpoint.
	 */
	@Getter @JsonProperty("update uri") String writeUri;

	/**
	 * Named graphs contained in the endpoint. May be empty.
	 */
	@Getter @JsonProperty("graph") Set<GraphConfiguration> graphs = new HashSet<GraphConfiguration>();

	/**
	 * Whether the endpoint holds system or user data.
	 */
	@Getter @JsonProperty("status") Status status = Status.data;
	
	/**
	 * Whether the endpoint is protected from deletion.
	 */
	@Getter @JsonProperty("locked") boolean locked = false;

	/**
	 * Construct an endpoint handle similar to the provided endpoint; populate only the name,
	 * read connection string, and status.
	 * 
	 * @param endpoint
	 * @return
	 */
	public static EndpointConfiguration endpoint(EndpointConfiguration endpoint) {
		// The copy gets a fresh id and leaves the write URI, graphs and locked flag at their
		// defaults, so it can neither add nor delete.
		return endpoint(endpoint.name(), endpoint.uri()).status(endpoint.status());
	}
	
	/**
	 * Static constructor.
	 * 
	 * @param name
	 * @param uri
	 * @param graphs
	 * @return
	 */
	public static EndpointConfiguration endpoint(String name, String uri, GraphConfiguration...graphs) {
		// The generated constructor takes name then uri in field order and rejects null. It stores
		// uri without the validUri check that uri(String) applies.
		EndpointConfiguration result = new EndpointConfiguration(name, uri);
		// Duplicate graphs collapse by equals, and a null array throws.
		result.graphs.addAll(Arrays.asList(graphs));
		return result;
	}
	
	public EndpointConfiguration id(@NonNull String id) {
		this.id = id;
		return this;
	}
	
	public EndpointConfiguration name(@NonNull String name) {
		this.name = name;
		return this;
	}
	
	public EndpointConfiguration writeUri(String uri) {
		GradeUtils.validUri("write uri", uri);
		this.writeUri = uri;
		return this;
	}
	
	public boolean canAdd() {
		return writeUri != null && !writeUri.isEmpty();
	}
	
	/**
	 * Deletion needs both a non-empty write URI and an unlocked endpoint.
	 */
	public boolean canDelete() {
		return canAdd() && !locked;
	}
	
	public EndpointConfiguration uri(String uri) {
		GradeUtils.validUri("read uri", uri);
		this.uri = uri;
		return this;
	}
	
	/**
	 * Graph configurations. This value is initialized as an empty set.
	 * 
	 * @return the graphs
	 */
	public Set<GraphConfiguration> graphs() {
		// Returns the live set, so changes made through it alter this endpoint. A graph edited
		// after insertion may no longer be found, since its hash depends on every field.
		return graphs;
	}
	
	public EndpointConfiguration graphs(Set<GraphConfiguration> graphs) {
		this.graphs = graphs;
		return this;
	}
	
	/**
	 * @param status the status to set
	 */
	public EndpointConfiguration status(Status status) {
		this.status = status;
		return this;
	}
	
	public EndpointConfiguration locked(boolean isLocked) {
		this.locked = isLocked;
		return this;
	}

	/**
	 * Static constructor.
	 * 
	 * @param name
	 * @param uri
	 * @return
	 */
	public static EndpointConfiguration endpoint(@NonNull String name, @NonNull String uri) {
		// A call with exactly two arguments picks this overload over the varargs one.
		return new EndpointConfiguration(name, uri);
	}

}
