/*
 * Supplies the single application-scoped XMLInputFactory that XmlTransform injects.
 */
package org.selrizo.io.aux;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Produces;
import javax.xml.stream.XMLInputFactory;

public class Producers
{
  @Produces
  @ApplicationScoped
  XMLInputFactory xfactory()
  {
    XMLInputFactory factory = XMLInputFactory.newInstance();
    // Coalescing merges adjacent text and CDATA into one event, so XmlTransform emits one literal
    // per text run rather than fragments.
    factory.setProperty(XMLInputFactory.IS_COALESCING, true);
    // uploaded documents must not pull in external entities
    factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
    return factory;
  }
}
