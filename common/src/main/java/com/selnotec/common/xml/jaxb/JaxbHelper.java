package com.selnotec.common.xml.jaxb;

import java.io.Reader;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.JAXBIntrospector;

/**
 * JAXB helper bound to one JAXB context.
 */
public class JaxbHelper {
    private final JAXBContext context;

    private JaxbHelper(JAXBContext context) {
        this.context = context;
    }

    /**
     * Creates a helper over a JAXB context of the supplied classes (e.g. an <code>ObjectFactory</code>).
     *
     * @param classes classes to bind.
     * @return the helper.
     * @throws JAXBException if the context cannot be created.
     */
    public static JaxbHelper newInstance(Class<?>... classes) throws JAXBException {
        return new JaxbHelper(JAXBContext.newInstance(classes));
    }

    /**
     * Unmarshals XML read from the supplied reader; a <code>JAXBElement</code> result is unwrapped to its value.
     *
     * @param reader XML source.
     * @return the unmarshalled object.
     * @throws JAXBException on unmarshalling failure.
     */
    public Object unmarshal(Reader reader) throws JAXBException {
        return JAXBIntrospector.getValue(context.createUnmarshaller().unmarshal(reader));
    }
}
