package org.selrizo.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;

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
 * Configuration settings for a named graph.
 */
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
@NoArgsConstructor
@ToString
@EqualsAndHashCode
@Accessors(fluent = true)
public class GraphConfiguration {

	/**
	 * A known named graph URI.
	 */
	@Getter @JsonProperty("uri") @NonNull String uri;

	/**
	 * An auxiliary, human-readable label. Optional.
	 */
	@Getter @JsonProperty("label") String label;

	/**
	 * The size of the graph. Defaults to 0. Optional.
	 */
	@Getter @JsonProperty("size") int size;

	/**
	 * Static constructor.
	 * 
	 * @param uri
	 * @return
	 */
	public static GraphConfiguration graph(@NonNull String uri) {
		// The constructor rejects a null uri but skips the validUri check that uri(String)
		// applies. Size starts at 0.
		return new GraphConfiguration(uri);
	}
	
	/**
	 * Equality and hash cover uri, label and size, so changing any of them while the graph sits in
	 * a HashSet breaks lookup there.
	 */
	public GraphConfiguration uri(String uri) {
		GradeUtils.validUri("graph uri", uri);
		this.uri = uri;
		return this;
	}

	public GraphConfiguration label(String label) {
		this.label = label;
		return this;
	}
	
	public GraphConfiguration size(int size) {
		this.size = size;
		return this;
	}
	
}
