/*
 * Streams an XML document through StAX and maps its elements to triples. Each element mints a
 * resource from its local name and gets its attributes as literals, and mapComplex recurses into
 * its children. An element with neither attributes nor child elements returns null, so its parent
 * adds no link and its text becomes a literal on the parent instead.
 */
package org.selrizo.io.transforms;

import static org.selrizo.io.transforms.TransformUtils.emit;
import static org.selrizo.io.transforms.TransformUtils.emitLiteral;
import static org.selrizo.io.transforms.TransformUtils.mintA;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Source;

@ApplicationScoped
public class XmlTransform implements RawTransform<Source>
{
  @Inject
  private XMLInputFactory factory;

  @Override
  public Class<Source> type()
  {
    return Source.class;
  }

  @Override
  public Model triplify(Source xml) throws Exception
  {
    XMLStreamReader reader = factory.createXMLStreamReader(xml);
    try
    {
      Model model = ModelFactory.createDefaultModel();

      // Moves to the root start element, where mapComplex expects the reader to be positioned.
      reader.nextTag();

      mapComplex(model, reader, null);

      return model;
    }
    finally
    {
      reader.close();
    }
  }

  private String mapComplex(Model model, XMLStreamReader reader,
      String parentUri) throws Exception
  {
    QName name = reader.getName();

    String uri = mintA(name.getLocalPart());

    if (parentUri == null)
      parentUri = uri;

    boolean complex = false;

    for (int i = 0; i < reader.getAttributeCount(); i++)
    {
      complex = true;

      emitLiteral(model, uri, reader.getAttributeName(i).getLocalPart(),
          reader.getAttributeValue(i));
    }

    loop:
    while (reader.hasNext())
    {
      switch (reader.next())
      {
        case XMLStreamConstants.START_ELEMENT:
          QName childName = reader.getName();
          String childURI = mapComplex(model, reader, uri);
          if (childURI != null)
            emit(model, uri, childName.getLocalPart(), childURI);
          complex = true;
          break;

        case XMLStreamConstants.END_ELEMENT:
          // This is the current element's own end tag, since nested end tags are consumed by the
          // recursive calls.
          break loop;

        case XMLStreamConstants.CHARACTERS:
          // skip whitespace-only text between elements
          if (!reader.getText().trim().isEmpty())
            emitLiteral(model, complex ? uri : parentUri, name.getLocalPart(),
                reader.getText());
      }
    }

    return complex ? uri : null;
  }

  @Override
  public String toString()
  {
    return "Xml -> Raw";
  }
}
