/*
 * Builds the XML request for a CTe distribution query by last NSU. getXmlEnvioConsultaDestFactory
 * fills an esquemaCTe.DistDFeInt and passes it to objectToXmlCTe, which marshals it with JAXB into
 * a string with its own XML declaration.
 */
package bussiness;

import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

public class BussinessCTe {
	final static String ZEROS = "000000000000000";

	public static String getXmlEnvioConsultaDestFactory(String tpAmbiente, String CNPJ, String ultNSU, String ufAutor)
			throws JAXBException {
		String xml = "";
		esquemaCTe.DistDFeInt distDFeIntCTe = new esquemaCTe.DistDFeInt();

		distDFeIntCTe.setVersao("1.00");
		distDFeIntCTe.setCNPJ(CNPJ);
		distDFeIntCTe.setCUFAutor(ufAutor);
		distDFeIntCTe.setTpAmb(tpAmbiente);

		esquemaCTe.DistDFeInt.DistNSU nsu = new esquemaCTe.DistDFeInt.DistNSU();

		// Left-pads the NSU to 15 digits, so "123" becomes "000000000000123"; more than 15
		// characters makes substring throw.
		nsu.setUltNSU(ZEROS.substring(ultNSU.length()) + ultNSU);

		distDFeIntCTe.setDistNSU(nsu);

		xml = objectToXmlCTe(distDFeIntCTe);

		return xml;

	}

	public static String objectToXmlCTe(Object obj) throws JAXBException {
		JAXBContext context = JAXBContext.newInstance(esquemaCTe.DistDFeInt.class);
		Marshaller marshaller = context.createMarshaller();

		marshaller.setProperty(Marshaller.JAXB_ENCODING, "Unicode");
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, false);
		// Fragment mode stops the marshaller from writing a declaration, so the one prepended
		// below is the only one.
		marshaller.setProperty(Marshaller.JAXB_FRAGMENT, true);

		StringWriter sw = new StringWriter();
		marshaller.marshal(obj, sw);

		StringBuilder xml = new StringBuilder();
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append(sw.toString());

		return xml.toString();
	}

}
