/*
 * Marshals an object to a compact XML string through a JAXB context built for DistDFeInt, with one
 * UTF-8 declaration put in front.
 */
package util;

import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import br.inf.portalfiscal.nfe.DistDFeInt;

public class XmlUtil {

	public static String objectToXml(Object obj) throws JAXBException {
		JAXBContext context = JAXBContext.newInstance(DistDFeInt.class);
		Marshaller marshaller = context.createMarshaller();

		marshaller.setProperty(Marshaller.JAXB_ENCODING, "Unicode");
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, false);
		// Fragment mode leaves out the marshaller's own declaration, so the one appended below is
		// the only one in the result.
		marshaller.setProperty(Marshaller.JAXB_FRAGMENT, true);

		StringWriter sw = new StringWriter();
		marshaller.marshal(obj, sw);

		StringBuilder xml = new StringBuilder();
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append(sw.toString());

		return xml.toString();
	}

}
