/*
 * Resolves endpoint names across the staging and production repositories and turns query templates
 * into parsed Jena queries. The repositories sit in static fields filled when the startup event
 * fires, so every call must come after it. Parsing substitutes arguments first, then endpoint
 * names, then applies an optional result limit.
 */
package org.selrizo.repo.utils;

import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryFactory;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.event.Observes;

import org.selrizo.common.GradeConstants;
import org.selrizo.common.annotation.Qualifiers;
import org.selrizo.common.events.ApplicationEvent;
import org.selrizo.repo.Endpoint;
import org.selrizo.repo.GenericRepository;

@ApplicationScoped
public class RepositoryUtils {

	private static GenericRepository staging;
	private static GenericRepository production;

	public static void configure(@Observes ApplicationEvent.Startup event, @Qualifiers.Staging GenericRepository r1, @Qualifiers.Production GenericRepository r2) {
		staging = r1;
		production = r2;
	}

	public static Endpoint resolve(String name) {
		Optional<Endpoint> ep = production.endpoints().resolveIfExists(name); 
		// Production is checked first, so a name present in both repositories resolves to the
		// production endpoint.
		if (!ep.isPresent())
			ep = staging.endpoints().resolveIfExists(name);
		if (ep.isPresent())
			return ep.get();
		else
			throw new IllegalStateException("unknown endpoint "+name);
	}

	private static String param_format = "!%s";
	// note: this pattern tacitly requires that a service name is enclosed in square brackets
	// e.g., "service [sources]"
	private static Pattern endpoint_regexp = Pattern.compile("service\\s+(\\[(.+?)\\])", Pattern.CASE_INSENSITIVE);

	public static Query parse(String query) {
		return parse(query,Collections.emptyMap());
	}

	public static Query parse(String query, Map<String,String> args) {


		String instance = query;

		// first, replace all args in query text
		for (Map.Entry<String,String> e : args.entrySet()) {
			String param = String.format(param_format, e.getKey());
			if (instance.contains(param))
				instance = instance.replace(param , e.getValue());
		}

		// next, replace all endpoint names with corresponding URIs
		Matcher m = endpoint_regexp .matcher(instance);
		while (m.find()) {
			// For "service [sources]", group 1 is "[sources]" and group 2 is "sources", and every
			// occurrence of the bracketed text becomes the endpoint URI in angle brackets. Because
			// arguments were substituted earlier, an argument value can itself carry a bracketed
			// endpoint name.
			instance = instance.replace(m.group(1), String.format("<%s>",resolve(m.group(2)).configuration().uri()));
		}

		// then, see what we've got
		Query parsed = QueryFactory.create(instance);

		// deal with limit if present
		String limit = GradeConstants.result_limit_param;
		
		if (args.containsKey(limit)) {
			try {
				int customLimit = Integer.valueOf(args.get(limit));
				// The requested limit is capped at the configured maximum, and the limit argument
				// also took part in the text substitution above.
				parsed.setLimit(Math.min(customLimit,Integer.valueOf(GradeConstants.max_result_limit)));
			}
			catch (NumberFormatException e) {
				throw new IllegalArgumentException("invalid value "+args.get(limit)+" for parameter "+limit);
			}
		}
		return parsed;
	}	
}
