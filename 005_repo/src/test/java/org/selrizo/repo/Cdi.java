/*
 * Wraps a Weld SE container: the constructor starts the application lifecycle and close() stops
 * it, so try-with-resources boots and shuts down the back end. The two annotation literals pick
 * the production or staging repository.
 */
package org.selrizo.repo;

import java.lang.annotation.Annotation;

import javax.enterprise.util.AnnotationLiteral;

import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;
import org.selrizo.common.ApplicationLifecycle;
import org.selrizo.common.annotation.Qualifiers;

/**
 * A started back end in a Weld SE container, as a caller boots it.
 */
public class Cdi implements AutoCloseable {

	public static final Annotation production = new AnnotationLiteral<Qualifiers.Production>() {};
	public static final Annotation staging = new AnnotationLiteral<Qualifiers.Staging>() {};

	private final WeldContainer container = new Weld().initialize();

	public Cdi() {
		try {
			get(ApplicationLifecycle.class).start();
		} catch (RuntimeException e) {
			// A failed start closes the container before rethrowing, since the caller never gets
			// an object to close.
			container.close();
			throw e;
		}
	}

	public <T> T get(Class<T> type, Annotation... qualifiers) {
		return container.select(type, qualifiers).get();
	}

	@Override
	public void close() {
		get(ApplicationLifecycle.class).stop();
		container.close();
	}
}
