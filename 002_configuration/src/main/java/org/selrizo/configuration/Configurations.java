/*
 * Loads one Configuration lazily on first request and hands out its parts through three CDI
 * producers, each under a different qualifier. Every producer goes through the synchronized
 * configuration() method, so the file is read once and then reused, even when several injections
 * race. A load failure is thrown unchecked and leaves config null, so the next request tries the
 * load again.
 */
package org.selrizo.configuration;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.FileInputStream;
import java.io.InputStream;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Produces;

import org.selrizo.common.GradeConstants;
import org.selrizo.common.GradeUtils;
import org.selrizo.common.annotation.Qualifiers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the {@link Configuration} from the file named by the system property
 * {@link GradeConstants#config_property}, or else from {@link GradeConstants#config_filename} on
 * the class path, and produces its three repository configurations.
 */
@ApplicationScoped
public class Configurations {

	private static final Logger log = LoggerFactory.getLogger(Configurations.class);

	private Configuration config;

	@Produces @Qualifiers.Production
	RepositoryConfiguration production() {
		return configuration().production();
	}

	@Produces @Qualifiers.Staging
	RepositoryConfiguration staging() {
		return configuration().staging();
	}

	@Produces @Qualifiers.Tasks
	RepositoryConfiguration tasks() {
		return configuration().tasks();
	}

	private synchronized Configuration configuration() {
		if (config == null) {
			String file = System.getProperty(GradeConstants.config_property);
			String source = file == null ? GradeConstants.config_filename : file;
			// With the property unset, the class-path resource is opened; when a file is named, it
			// is read from disk and the resource is ignored.
			try (InputStream in = file == null ?
					getClass().getClassLoader().getResourceAsStream(source) :
					new FileInputStream(file)) {
				config = new ObjectMapper().readValue(in, Configuration.class);
				log.info("loaded configuration from {}", source);
			} catch (Exception e) {
				// Any failure to open or parse, including a missing resource, ends up here wrapped
				// with the source name in the message.
				throw GradeUtils.unchecked("cannot load configuration " + source, e);
			}
		}
		return config;
	}
}
