/*
 * Parses the entitlement service's XML responses with a pull parser and turns error responses into
 * typed exceptions. The two public parse methods read a root element's children into
 * TicketResponse or EntitlementsResponse. They hand nested elements to private helpers that each
 * check their start tag, loop to the matching end tag and skip unknown children. The three throw
 * methods share parseError, then try their own codes, then throwGenericEntitlementError, then fall
 * back to UNKNOWN_ERROR, so each one always ends by throwing. Every entry point closes the given
 * stream and ignores any failure to close it.
 */
package com.elretor.zombie.entitlement;

import com.elretor.zombie.ViewerExceptionCode;
import com.elretor.zombie.entitlement.exceptions.EntitlementException;
import com.elretor.zombie.entitlement.exceptions.EntitlementsRetrievalException;
import com.elretor.zombie.entitlement.exceptions.ReceiptRegistrationException;
import com.elretor.zombie.logging.LoggingService;
import com.elretor.zombie.logging.LoggingService.ClientEvent;
import com.elretor.zombie.logging.LoggingService.ClientEventErrorType;
import com.elretor.zombie.logging.LoggingService.ClientEventPayload;
import com.elretor.zombie.logging.LoggingService.ClientEventUnderlyingReason;
import com.elretor.zombie.logging.LoggingServiceParameterBuilder;
import com.elretor.zombie.utils.BaseXmlParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@Singleton
public class EntitlementXmlParser extends BaseXmlParser {
	
	/**
	 * Typed as Object but holding Strings, so equals against an error code still compares text.
	 */
	private static final Object VERIFICATION_FAILED = "VERIFICATION_FAILED";
	private static final Object PUBLICATION_CONFIGURATION = "PUBLICATION_CONFIGURATION";
	
	// Constructor
	@Inject
	public EntitlementXmlParser(LoggingService loggingService) {
		this._loggingService = loggingService;
	}
	
	/**
	 * Field initializers run before the constructor body, so this null never overwrites the
	 * injected service.
	 */
	private LoggingService _loggingService = null;

	public TicketResponse parseTicketResponse(InputStream xmlIn)
			throws EntitlementParserException {	

		TicketResponse response = new TicketResponse();

		try {
			XmlPullParser parser = createParser(xmlIn);

			// Moves to the root element; require then throws XmlPullParserException, reported as
			// EntitlementParserException, when the root is not response.
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, "response");
			
			// Ends at the first end tag reached at this level, so each child handler must consume
			// its element through its own end tag or the loop stops early.
			while (parser.next() != XmlPullParser.END_TAG) {
				        
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				
				// An absent ticket or isLoggedIn element leaves ticket null or isLoggedIn false.
				String name = parser.getName();
				if (name.equals("ticket")) {
					response.ticket = readXmlTextNoFail(parser);
				} else if (name.equals("isLoggedIn")) {
					response.isLoggedIn = readTextAsBoolean(parser, false);
				} else {
					skipTag(parser);
				}
			}
		} catch (IOException ioe) {
			throw new EntitlementParserException(ioe);
		} catch (XmlPullParserException xppe) {
			throw new EntitlementParserException(xppe);
		} finally {
			// Closing here means callers must not reuse the stream; close failures are swallowed
			// so they cannot mask the parse result or exception.
			if (xmlIn != null) {
				try {
					xmlIn.close();
				} catch (Exception exc) {
				}
			}
		}
		
		return response;
	}	
	
	public EntitlementsResponse parseEntitlementsResponse(InputStream xmlIn)
			throws EntitlementParserException {	
		
		EntitlementsResponse response = new EntitlementsResponse();
		// Created up front so ticket fields can be assigned directly; entitlements and integrators
		// stay null unless their elements appear, while an empty element yields an empty list.
		response.ticketResponse = new TicketResponse();

		try {
			XmlPullParser parser = createParser(xmlIn);

			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, "entitlementsDetailsResponse");
			
			while (parser.next() != XmlPullParser.END_TAG) {
				        
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				
				String name = parser.getName();
				if (name.equals("ticket")) {
					response.ticketResponse.ticket = readXmlTextNoFail(parser);
				} else if (name.equals("isLoggedIn")) {
					response.ticketResponse.isLoggedIn = readTextAsBoolean(parser, false);
				} else if (name.equals("entitlements")) {
					response.entitlements = parseEntitlements(parser);
				} else if (name.equals("integrators")) {
					response.integrators = parseIntegrators(parser);
				} else {
					skipTag(parser);
				}
			}
		} catch (IOException ioe) {
			throw new EntitlementParserException(ioe);
		} catch (XmlPullParserException xppe) {
			throw new EntitlementParserException(xppe);
		} finally {
			if (xmlIn != null) {
				try {
					xmlIn.close();
				} catch (Exception exc) {
				}
			}
		}
		
		return response;
	}	

	public void throwReceiptRegistrationError(InputStream xmlIn)
			throws EntitlementException {
		
		// parseError closes the stream and leaves defaults for any missing fields.
		ResponseError error = parseError(xmlIn);
		
		// The builder is prepared once; only the matched cases below add a reason and send it
		// before throwing.
		ClientEventPayload payload = new ClientEventPayload();
		payload.httpStatusCode = error.errorCode;
		LoggingServiceParameterBuilder b = this._loggingService.createLogBuilder()
			.setClientEvent(ClientEvent.VIEWER_ENTITLEMENT_REJECTION)
			.setClientEventErrorType(ClientEventErrorType.ENTITLEMENT)
			.setPayload(payload);
		
		// Receipt-specific codes are checked first; for example, status 400 with INVALID_TICKET
		// matches nothing here, breaks out and gets INVALID_TICKET from the generic handler.
		switch (error.responseCode) {
		case 400:
			if ("INVALID_PURCHASE".equals(error.errorCode)) {
				b.setClientEventUnderlyingReason(ClientEventUnderlyingReason.INVALID_PURCHASE)
					.send();
				throw new ReceiptRegistrationException(ViewerExceptionCode.INVALID_PURCHASE, error.errorMessage, true);
			} else if ("INVALID_BROKER".equals(error.errorCode)) {
				b.setClientEventUnderlyingReason(ClientEventUnderlyingReason.INVALID_BROKER)
					.send();
				throw new ReceiptRegistrationException(ViewerExceptionCode.INVALID_BROKER, error.errorMessage, true);
			} else if (PUBLICATION_CONFIGURATION.equals(error.errorCode)) {
				b.setClientEventUnderlyingReason(ClientEventUnderlyingReason.PUBLICATION_CONFIGURATION)
					.send();
				throw new ReceiptRegistrationException(ViewerExceptionCode.PUBLICATION_CONFIGURATION, error.errorMessage, true);
			} 
			break;
		case 503:
			if ("STORE_DOWN".equals(error.errorCode)) {
				b.setClientEventUnderlyingReason(ClientEventUnderlyingReason.CANNOT_CONTACT_STORE)
					.send();
				throw new ReceiptRegistrationException(ViewerExceptionCode.STORE_DOWN, error.errorMessage, true);
			}
			break;
		}
		
		// Returns normally only when nothing matched there, which leaves the UNKNOWN_ERROR throw
		// below.
		throwGenericEntitlementError(error);
		
		// Else, we can only throw a generic error
		throw new ReceiptRegistrationException(ViewerExceptionCode.UNKNOWN_ERROR, error.errorMessage);
	}
	
	public void throwEntitlementsRetrievalError(InputStream xmlIn)
			throws EntitlementException {
		
		ResponseError error = parseError(xmlIn);
		
		switch (error.responseCode) {
		case 503:
			// This case throws without sending a client event.
			if (VERIFICATION_FAILED.equals(error.errorCode)) {
				throw new EntitlementsRetrievalException(ViewerExceptionCode.VERIFICATION_FAILED, error.errorMessage, true);
			}
			break;
		}
		
		throwGenericEntitlementError(error);
		
		// Else, we can only throw a generic error
		throw new EntitlementsRetrievalException(ViewerExceptionCode.UNKNOWN_ERROR, error.errorMessage);
	}
	
	public void throwTicketParseError(InputStream xmlIn)
			throws EntitlementException {
		
		ResponseError error = parseError(xmlIn);
		
		// Only the shared mapping applies; anything unmatched becomes an UNKNOWN_ERROR
		// EntitlementsRetrievalException.
		throwGenericEntitlementError(error);
		
		// Else, we can only throw a generic error
		throw new EntitlementsRetrievalException(ViewerExceptionCode.UNKNOWN_ERROR, error.errorMessage);
	}
	
	private void throwGenericEntitlementError(final ResponseError error) throws EntitlementException {
		
		ClientEventPayload payload = new ClientEventPayload();
		payload.httpStatusCode = error.errorCode;
		LoggingServiceParameterBuilder b = this._loggingService.createLogBuilder()
			.setClientEvent(ClientEvent.VIEWER_ENTITLEMENT_REJECTION)
			.setClientEventErrorType(ClientEventErrorType.ENTITLEMENT)
			.setPayload(payload);
		
		// Returns without throwing for a 400 with any other code and for statuses outside these
		// five, including 0 when httpStatus was missing; the two 400 cases throw without sending
		// the event.
		switch (error.responseCode) {
		case 400:
			if ("INVALID_TICKET".equals(error.errorCode)) {
				throw new EntitlementException(ViewerExceptionCode.INVALID_TICKET, error.errorMessage, true);
			} else if ("INVALID_ARGUMENTS".equals(error.errorCode)) {
				throw new EntitlementException(ViewerExceptionCode.INVALID_ARGUMENTS, error.errorMessage, true);
			}
			break;
		case 401:
			b.setClientEventUnderlyingReason(ClientEventUnderlyingReason.USER_NOT_SIGNED_IN)
				.send();
			throw new EntitlementException(ViewerExceptionCode.UNAUTHORIZED, error.errorMessage, false);
		case 404:
			b.setClientEventUnderlyingReason(ClientEventUnderlyingReason.ENTITLEMENT_SERVICE_UNAVAILABLE)
				.send();
			throw new EntitlementException(ViewerExceptionCode.NOT_FOUND, error.errorMessage, true);
		case 500:
			b.setClientEventUnderlyingReason(ClientEventUnderlyingReason.ENTITLEMENT_SERVICE_UNAVAILABLE)
				.send();
			throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, error.errorMessage, true);
		case 503:
			b.setClientEventUnderlyingReason(ClientEventUnderlyingReason.ENTITLEMENT_SERVICE_UNAVAILABLE)
				.send();
			throw new EntitlementException(ViewerExceptionCode.SERVICE_UNAVAILABLE, error.errorMessage, true);
		}
	}
	

	
	private ResponseError parseError(InputStream xmlIn)
			throws EntitlementException {

		ResponseError response = new ResponseError();
		
		try {
			XmlPullParser parser = createParser(xmlIn);

			// No root name is required, so the httpStatus, errorCode and errorMessage children of
			// any root are read.
			parser.nextTag();
			
			while (parser.next() != XmlPullParser.END_TAG) {

				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				
				String name = parser.getName();
				if (name.equals("httpStatus")) {
					// A non-numeric status raises NumberFormatException, which neither catch
					// clause below handles.
					response.responseCode = Integer.parseInt(readXmlTextNoFail(parser));
				} else if (name.equals("errorCode")) {
					response.errorCode = readXmlTextNoFail(parser);
				} else if (name.equals("errorMessage")) {
					response.errorMessage = readXmlTextNoFail(parser);
				} else {
					skipTag(parser);
				}
			}

		} catch (XmlPullParserException xppe) {
			// The parser exception is replaced by a fixed message, and its cause is not passed on.
			throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, "Unable to parse server error message");
		} catch (IOException ioe) {
			throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, "Trouble reading server error message");
		} finally {
			if (xmlIn != null) {
				try {
					xmlIn.close();
				} catch (Exception exc) {
				}
			}
		}
		
		return response;
	}
	
	private List<Entitlement> parseEntitlements(XmlPullParser parser)
					throws XmlPullParserException, IOException {
		// Called with the parser on the entitlements start tag; it returns on that element's end
		// tag, so the caller's loop resumes with the next sibling.
		parser.require(XmlPullParser.START_TAG, null, "entitlements");

		List<Entitlement> entitlements = new ArrayList<Entitlement>();
		while (parser.next() != XmlPullParser.END_TAG) {

			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			
			if (parser.getName().equals("entitlement")) {
				// Each entitlement child adds one entry in document order; other children are
				// skipped.
				entitlements.add(parseEntitlement(parser));
			} else {
				skipTag(parser);
			}
		}
		
		return entitlements;
	}
	
	private Entitlement parseEntitlement(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, null, "entitlement");
		
		Entitlement entitlement = new Entitlement();
		while (parser.next() != XmlPullParser.END_TAG) {

			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			
			String name = parser.getName();
			if (name.equals("productId")) {
				entitlement.productId = readXmlTextNoFail(parser);
			} else if (name.equals("source")) {
				// The source element fills the type field.
				entitlement.type = readXmlTextNoFail(parser);
			} else if (name.equals("subscriberInfo")){
				// Subscriber fields are written onto this same entitlement; a repeated element
				// overwrites earlier values.
				parseSubscriberInfo(entitlement, parser);
			} else {
				skipTag(parser);
			}
		}
		
		return entitlement;
	}
	
	private List<IntegratorDetails> parseIntegrators(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		List<IntegratorDetails> integrators = new LinkedList<IntegratorDetails>();
		
		parser.require(XmlPullParser.START_TAG, null, "integrators");
		
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			
			if (parser.getName().equals("integratorDetails")) {
				// Integrator entries keep document order; non-matching children are skipped.
				integrators.add(parseIntegratorDetails(parser));
			} else {
				skipTag(parser);
			}
		}

		return integrators;
	}
	
	private IntegratorDetails parseIntegratorDetails(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, null, "integratorDetails");
		
		IntegratorDetails details = new IntegratorDetails();
		while (parser.next() != XmlPullParser.END_TAG) {

			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			
			String name = parser.getName();
			if (name.equals("integratorId")) {
				details.id = readXmlTextNoFail(parser);
			} else if (name.equals("authToken")) {
				details.authToken = readXmlTextNoFail(parser);
			} else {
				skipTag(parser);
			}
		}
		
		return details;
	}
	
	/**
	 * Mutates the given entitlement instead of returning a value.
	 */
	private void parseSubscriberInfo(Entitlement entitlement, XmlPullParser parser) throws XmlPullParserException, IOException
	{
		parser.require(XmlPullParser.START_TAG, null, "subscriberInfo");
		

		while (parser.next() != XmlPullParser.END_TAG) {

			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			
			String name = parser.getName();
			if (name.equals("id")) {
				entitlement.subscriberId = readXmlTextNoFail(parser);
			} else if (name.equals("type")) {
				entitlement.subscriberType = readXmlTextNoFail(parser);
			} else {
				skipTag(parser);
			}
		}
	}
	
	/**
	 * When an element is missing these defaults hold: status 0 and empty strings, which match no
	 * case in the switches above.
	 */
	private class ResponseError {
		public int responseCode = 0;
		public String errorCode = "";
		public String errorMessage = "";
	}
}
