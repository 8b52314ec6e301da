package backup.importer;

import annotations.NotNull;

import java.io.InputStream;
import java.util.NoSuchElementException;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.UnmarshalException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Reads the elements named by T's {@link XmlRootElement} one at a time from a stream, so a large
 * file is never held whole. next() throws the UnmarshalException of an element that can't be
 * read; a broken XML stream is a JAXBException too.
 */
public class JaxbXmlIterator<T> implements AutoCloseable {

    private final @NotNull XMLStreamReader reader;
    private final @NotNull Unmarshaller unmarshaller;
    private final @NotNull Class<T> type;
    private final @NotNull String elementName;

    /**
     * @param secure true to read without DTDs and external entities
     */
    public JaxbXmlIterator(final @NotNull InputStream inputStream, final @NotNull Class<T> type, final boolean secure)
            throws JAXBException {
        this.type = type;
        final XmlRootElement root = type.getAnnotation(XmlRootElement.class);
        this.elementName = root != null ? root.name() : type.getSimpleName();
        this.unmarshaller = JAXBContext.newInstance(type).createUnmarshaller();
        final XMLInputFactory factory = XMLInputFactory.newInstance();
        if (secure) {
            factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        }
        try {
            this.reader = factory.createXMLStreamReader(inputStream);
        } catch (final XMLStreamException e) {
            throw new JAXBException(e);
        }
    }

    public boolean hasNext() throws JAXBException {
        try {
            while (true) {
                if (reader.getEventType() == XMLStreamConstants.START_ELEMENT && elementName.equals(reader.getLocalName())) {
                    return true;
                }
                if (!reader.hasNext()) {
                    return false;
                }
                reader.next();
            }
        } catch (final XMLStreamException e) {
            throw new UnmarshalException(e);
        }
    }

    public @NotNull T next() throws JAXBException {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return unmarshaller.unmarshal(reader, type).getValue();
    }

    @Override
    public void close() {
        try {
            reader.close();
        } catch (final XMLStreamException ignored) {
            // nothing left to read
        }
    }
}
