/*
 * Starts a Weld CDI container, starts the application lifecycle, prints the production and then
 * the staging repository, and stops the lifecycle. The try-with-resources closes the container
 * when main leaves the block. Printing syncs each endpoint and then lists its name, its URI and
 * each of its graphs.
 */
package org.selrizo.example;

import javax.enterprise.util.AnnotationLiteral;

import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;
import org.selrizo.common.ApplicationLifecycle;
import org.selrizo.common.annotation.Qualifiers;
import org.selrizo.configuration.GraphConfiguration;
import org.selrizo.repo.Endpoint;
import org.selrizo.repo.GenericRepository;

/**
 * Starts the back end in a CDI container, prints the endpoints of the production and staging
 * repositories with their graphs, and stops it.
 */
public class Main {

    public static void main(String[] args) {
        try (WeldContainer container = new Weld().initialize()) {
            ApplicationLifecycle lifecycle = container.select(ApplicationLifecycle.class).get();
            lifecycle.start();
            // Anonymous AnnotationLiteral subclasses supply qualifier instances, so the container
            // returns the GenericRepository bean marked Production or Staging.
            print("production", container.select(GenericRepository.class,
                    new AnnotationLiteral<Qualifiers.Production>() {}).get());
            print("staging", container.select(GenericRepository.class,
                    new AnnotationLiteral<Qualifiers.Staging>() {}).get());
            lifecycle.stop();
        }
    }

    private static void print(String name, GenericRepository repository) {
        System.out.println(name + ":");
        for (Endpoint ep : repository.endpoints().all()) {
            // Each endpoint is synced before its configuration is read, so the printed graph sizes
            // are taken after the sync.
            ep.sync();
            System.out.println("  endpoint " + ep.configuration().name() + " @ "
                    + (ep.configuration().uri().isEmpty() ? "(memory)" : ep.configuration().uri()));
            for (GraphConfiguration graph : ep.configuration().graphs())
                System.out.println("    " + graph.uri() + " '" + graph.label() + "' (" + graph.size() + " triples)");
        }
    }
}
