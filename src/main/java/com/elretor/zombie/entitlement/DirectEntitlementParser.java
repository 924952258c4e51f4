/*
 * Builds the XML body sent with a sign-in and reads the XML sign-in reply into a
 * DirectEntitlementResponse. createCredentialsPayload escapes both values and places them in a
 * fixed template. parseSignInResponse reads events from a parser made by the inherited
 * createParser: it takes httpResponseCode and errorCode from the result element and the token text
 * from authToken. Any I/O, XML or number failure is wrapped in DirectEntitlementParserException,
 * and the input stream is closed whether parsing succeeds or not.
 */
package com.elretor.zombie.entitlement;

import com.google.common.escape.Escaper;
import com.google.common.xml.XmlEscapers;
import com.elretor.zombie.utils.BaseXmlParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@Singleton
public class DirectEntitlementParser extends BaseXmlParser
{
    @Inject
    DirectEntitlementParser()
    {
    }

    /**
     * A null value becomes an empty string, so a null username produces an empty emailAddress
     * element.
     */
    public String createCredentialsPayload(String username, String password) throws DirectEntitlementParserException
    {
        // Escaping stops markup in a value from breaking the document: a password a<b&c is written
        // as a&lt;b&amp;c.
        Escaper escaper = XmlEscapers.xmlContentEscaper();
        String cleanUser = escaper.escape(username == null ? "" : username);
        String cleanPassword = escaper.escape(password == null ? "" : password);
        final String CREDENTIALS_TEMPLATE = "<credentials><emailAddress>%s</emailAddress><password>%s</password></credentials>";

        // With a null locale no localization is applied, and the template uses only %s, so the
        // escaped values go in exactly as they are.
        String payload = String.format(
                (Locale) null,
                CREDENTIALS_TEMPLATE,
                cleanUser,
                cleanPassword);
        return payload;
    }

    /**
     * A null stream gives an empty response: httpResponseCode -1, with token and errorCode null.
     * Any element missing from the reply also leaves its field at these defaults.
     */
    public DirectEntitlementResponse parseSignInResponse(InputStream inputStream) throws DirectEntitlementParserException
    {
        DirectEntitlementResponse response = new DirectEntitlementResponse();
        if(inputStream != null)
        {
            try
            {
                XmlPullParser parser = createParser(inputStream);

                // The loop ends at the first END_TAG event that next() returns here, or at the end
                // of a document whose root is not result. Tags handled by skipTag are consumed inside it.
                while (parser.next() != XmlPullParser.END_TAG && parser.getEventType() != XmlPullParser.END_DOCUMENT)
                {
                    // Text, whitespace and other events between tags are passed over.
                    if (parser.getEventType() != XmlPullParser.START_TAG)
                    {
                        continue;
                    }
                    String name = parser.getName();
                    if (name.equals("result"))
                    {
                        // result has httpResponseCode attribute
                        String responseCode = parser.getAttributeValue(null, "httpResponseCode");
                        // If result has no httpResponseCode, parseInt receives null and throws
                        // NumberFormatException, which is wrapped below.
                        response.httpResponseCode = Integer.parseInt(responseCode);
                        response.errorCode = parser.getAttributeValue(null,"errorCode");
                    }
                    else if (name.equals("authToken"))
                    {
                        // authToken has the token string
                        response.token = readXmlTextNoFail(parser);
                    }
                    else
                    {
                        skipTag(parser);
                    }
                }
            }
            catch(IOException ex)
            {
                // All three failures wrap the cause, and the partly filled response is thrown
                // away.
                throw new DirectEntitlementParserException(ex);
            }
            catch(XmlPullParserException ex)
            {
                throw new DirectEntitlementParserException(ex);
            }
            catch(NumberFormatException ex)
            {
                throw new DirectEntitlementParserException(ex);
            }
            finally
            {
                // Errors from close are swallowed so they cannot replace a parse exception or the
                // returned response.
                if(inputStream != null)
                {
                    // quietly close the stream in a finally.
                    try { inputStream.close(); } catch(Exception ex) { };
                }
            }

        }
        return response;
    }
}
