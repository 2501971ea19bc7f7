/*
 * Groups three repository settings, production, staging and tasks, into one object that Jackson
 * can read and write, with fluent getters and setters. Setters return this so calls chain.
 * Instances come from config() or from the public no-arg constructor, which Jackson can use and
 * which leaves all three fields null until they are set.
 */
package org.selrizo.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.ToString;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

/**
 * Configuration settings for a Grade application.
 */
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@NoArgsConstructor
@ToString
@EqualsAndHashCode
@Accessors(fluent = true)
@FieldDefaults(level = AccessLevel.PRIVATE)
public class Configuration {
	
	@Getter @JsonProperty @NonNull RepositoryConfiguration production;
	@Getter @JsonProperty @NonNull RepositoryConfiguration staging;
	@Getter @JsonProperty @NonNull RepositoryConfiguration tasks;
	
	public Configuration production(@NonNull RepositoryConfiguration production) {
		this.production = production;
		return this;
	}
	
	public Configuration staging(@NonNull RepositoryConfiguration staging) {
		this.staging = staging;
		return this;
	}
	
	public Configuration tasks(@NonNull RepositoryConfiguration tasks) {
		this.tasks = tasks;
		return this;
	}
	
	/**
	 * Static constructor.
	 * 
	 * @param production
	 * @param staging
	 * @param tasks
	 * @return
	 */
	public static Configuration config(@NonNull RepositoryConfiguration production,
			@NonNull RepositoryConfiguration staging, @NonNull RepositoryConfiguration tasks) {
		return new Configuration(production, staging, tasks);
	}
	
}
