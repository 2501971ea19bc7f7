/*
 * Picks a registered RawTransform for an uploaded object and runs it to get an RDF model. Every
 * injected RawTransform bean is copied into a list once at construction. transform then takes the
 * first one whose type() accepts the source's runtime class, so a source matched by several
 * transforms goes to whichever was registered first.
 */
package org.selrizo.io;

import com.hp.hpl.jena.rdf.model.Model;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Instance;
import javax.inject.Inject;

import org.selrizo.common.GradeUtils;
import org.selrizo.io.transforms.RawTransform;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
public class Transformer
{
  private final static Logger log = LoggerFactory.getLogger(Transformer.class);

  List<RawTransform<?>> transforms = new ArrayList<RawTransform<?>>();

  @Inject
  public Transformer(Instance<RawTransform<?>> transforms)
  {
    transforms.forEach(rawTransform -> {
      log.info("registering {}", toString(rawTransform)); //$NON-NLS-1$
      this.transforms.add(rawTransform);
    });
  }

  @SuppressWarnings({"rawtypes", "unchecked"})
  public <T> Model transform(T source) throws IllegalStateException, RuntimeException
  {
    // isInstance also accepts subclasses and implementations, so any javax.xml.transform.Source
    // implementation reaches the Source-typed transform.
    Optional<RawTransform<?>> lookup = transforms.stream()
        .filter(candidate -> candidate.type().isInstance(source))
        .findFirst();

    if (!lookup.isPresent())
      throw new IllegalStateException("no transform for " + source.getClass()); //$NON-NLS-1$

    RawTransform<T> transform = (RawTransform<T>)lookup.get();
    try
    {
      Model model = transform.triplify(source);
      log.trace("produced " + model.size() + " triples with transform " + transform); //$NON-NLS-1$ //$NON-NLS-2$
      return model;
    }
    catch (Throwable t)
    {
      // Any failure, checked or not, is passed to GradeUtils.unchecked with the transform named in
      // the message, and the result is thrown.
      throw GradeUtils.unchecked("cannot transform source with " + toString(transform), t); //$NON-NLS-1$
    }
  }

  private String toString(RawTransform<?> rawTransform)
  {
    return String.format("Transform %s (%s)", rawTransform.toString(), rawTransform.type()); //$NON-NLS-1$
  }

  public Transformer()
  {
  }
}
