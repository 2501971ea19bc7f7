/*
 * Holds the endpoint and query lists for one repository; Configuration keeps three of these.
 * Instances come from repo() or from the no-arg constructor, which Jackson may use and which
 * leaves both lists null until they are filled.
 */
package org.selrizo.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.ToString;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

@ToString
@EqualsAndHashCode
@FieldDefaults(level = AccessLevel.PRIVATE)
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@NoArgsConstructor
@Accessors(fluent = true)
public class RepositoryConfiguration {
	
	@Getter @JsonProperty @NonNull List<EndpointConfiguration> endpoints;
	@Getter @JsonProperty @NonNull List<QueryConfiguration> queries;
	
	/**
	 * Lombok's checks throw NullPointerException for a null list, but empty lists are accepted.
	 */
	public static RepositoryConfiguration repo(@NonNull List<EndpointConfiguration> endpoints,
			@NonNull List<QueryConfiguration> queries) {
		return new RepositoryConfiguration(endpoints, queries);
	}

}
