/*
 * Converts key-value messages to XML bytes and back with JAXB, bound to the KVMessageImp class.
 * The constructor creates one marshaller and one unmarshaller, and every later call on the
 * instance reuses them. getBytes writes a message out and getKVMessage reads one in; both log
 * failures instead of throwing them.
 */
package infrastructure;

import common.messages.KVMessage;
import common.messages.KVMessage.MessageType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.log4j.Logger;

public class MarshallerKvMessage {
	private Logger 		logger = LoggingManager.CreateServerLogger(MarshallerKvMessage.class);
	private JAXBContext jaxbContext  = JAXBContext.newInstance(KVMessageImp.class);
	private Marshaller 	jaxbMarshaller ;
	private Unmarshaller jaxbUnmarshaller; 


	public MarshallerKvMessage() throws JAXBException {
		jaxbMarshaller = jaxbContext.createMarshaller();
		// Formatted output means the produced bytes carry indentation and line breaks between the
		// XML elements.
		jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
		jaxbUnmarshaller = jaxbContext.createUnmarshaller();
	}


	public KVMessage getKVMessage(byte[] bytes) {
		ByteArrayInputStream streamBytesInput= new ByteArrayInputStream(bytes);  
		// Returned as is when parsing fails, so callers get an UNKNOWN message with an empty value
		// rather than null.
		KVMessage message = new KVMessageImp(MessageType.UNKNOWN, "");
		try {
			// Reader without DTDs or external entities
			XMLInputFactory inputFactory = XMLInputFactory.newFactory();
			inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			XMLStreamReader reader = inputFactory.createXMLStreamReader(streamBytesInput);
			// The cast holds because the context was created for KVMessageImp only, so any
			// successful result is a KVMessageImp.
			message  = (KVMessage)jaxbUnmarshaller.unmarshal(reader); 			
		} catch (JAXBException e) {
			logger.error(e); 
		} catch (XMLStreamException e) {
			logger.error(e);
		}
		try {
			streamBytesInput.close();
		} catch (IOException e) {
			logger.error(e);
		}
		return message;  
	}



	public byte[] getBytes(KVMessage message) {

		ByteArrayOutputStream streamBytesOutput = new ByteArrayOutputStream(); 
		// Stays null when marshalling fails, so callers receive null rather than partial XML.
		byte[] returnBytes = null;  
		try {
			jaxbMarshaller.marshal(message, streamBytesOutput);
			returnBytes = streamBytesOutput.toByteArray() ;
		} catch (JAXBException e) {
			logger.error(e);
		}

		try {
			// Closing a ByteArrayOutputStream has no effect; the bytes were already copied out
			// above.
			streamBytesOutput.close();
		} catch (IOException e) {
		}


		return returnBytes; 
	}



}
