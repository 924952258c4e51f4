/*
 * Turns an XML reply stream from the distribution server into descriptors by walking it with a
 * pull parser. Each public method names the root element it expects, and parse checks that root
 * before choosing a reader. The folio and ticket roots are read directly, while the folio list and
 * the entitlement share one child loop that collects folio elements and the nonce. readFolio and
 * readArticle fill descriptor fields by element name through readText, which consumes each
 * element, so names they do not know are passed over. Parser, I/O, date and number failures reach
 * the caller wrapped in a DistributionParserException.
 */
package com.elretor.zombie.distribution;

import com.google.common.base.Strings;
import com.elretor.zombie.foliomodel.SupportedOrientations;
import com.elretor.zombie.foliomodel.TargetDimension;
import com.elretor.zombie.model.DistributionState;
import com.elretor.zombie.model.vo.ArticleDescriptor;
import com.elretor.zombie.model.vo.DownloadPriority;
import com.elretor.zombie.model.vo.FolioDescriptor;
import com.elretor.zombie.model.vo.SectionDescriptor;
import com.elretor.zombie.utils.BaseXmlParser;
import com.elretor.zombie.utils.Version;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the distribution server's replies: the folio list ({@code <folios>}), a folio's manifest or metadata
 * ({@code <folio>}), a download entitlement ({@code <entitlement>}) and a sign-in ticket ({@code <ticket>}). Element
 * names are the descriptor field names, values are the element text. The stream is closed on every path.
 */
@Singleton
public class DistributionXmlParser extends BaseXmlParser
{
    /**
     * Nothing to initialise; the readers below keep all their state in local variables and in the
     * parser passed to them.
     */
    @Inject
    public DistributionXmlParser()
    {
    }

    /**
     * Each folio child is read as a catalogue entry, so one entry lacking id, formatVersion or
     * targetDimensions fails the whole list. An empty folios element gives an empty list.
     */
    public List<FolioDescriptor> parseFolios(InputStream in) throws DistributionParserException
    {
        return (List<FolioDescriptor>) parse(in, "folios");
    }

    /**
     * A lone folio root is read as a manifest or metadata reply, so only its id is required and
     * absent fields stay null.
     */
    public FolioDescriptor parseFolio(InputStream in) throws DistributionParserException
    {
        return (FolioDescriptor) parse(in, "folio");
    }

    /**
     * Only the last folio child and the last nonce are kept, and the reply fails unless both are
     * present.
     */
    public EntitlementVerificationResponse parseEntitlement(InputStream in) throws DistributionParserException
    {
        return (EntitlementVerificationResponse) parse(in, "entitlement");
    }

    public String parseTicket(InputStream in) throws DistributionParserException
    {
        return (String) parse(in, "ticket");
    }

    /**
     * The casts in the public methods hold because each root leads to one return type: folio gives
     * a FolioDescriptor, ticket a String, folios a List, and any other root an
     * EntitlementVerificationResponse.
     */
    private Object parse(InputStream in, String root) throws DistributionParserException
    {
        try
        {
            XmlPullParser parser = createParser(in);
            // nextTag skips the prolog and whitespace to the first start tag. require then rejects
            // a reply with a different root, for example a folio document handed to parseFolios,
            // with an XmlPullParserException that is wrapped below.
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, root);
            if (root.equals("folio"))
            {
                return readFolio(parser, false);
            }
            else if (root.equals("ticket"))
            {
                return readXmlText(parser);
            }
            // Both collectors are built for the folios and entitlement roots alike; the root
            // decides afterwards which one is returned.
            List<FolioDescriptor> folios = new ArrayList<FolioDescriptor>();
            EntitlementVerificationResponse entitlement = new EntitlementVerificationResponse();
            while (nextChild(parser))
            {
                if (parser.getName().equals("folio"))
                {
                    // The assignment both appends the folio and records it as the entitlement's
                    // folio, so with several folio children the last one wins. Only a folios root
                    // asks readFolio for the catalogue checks and defaults.
                    folios.add(entitlement.folioDescriptor = readFolio(parser, root.equals("folios")));
                }
                else if (parser.getName().equals("nonce"))
                {
                    entitlement.downloadCompleteNonce = readXmlText(parser);
                }
                else
                {
                    // skipTag has to consume the whole unknown child, end tag included, because
                    // nextChild expects the previous child to be fully read.
                    skipTag(parser);
                }
            }
            if (root.equals("folios"))
            {
                return folios;
            }
            // Reached only for the entitlement root, since the folio, ticket and folios roots have
            // returned above.
            if (entitlement.folioDescriptor == null || entitlement.downloadCompleteNonce == null)
            {
                throw new DistributionParserException("Entitlement reply without folio or nonce");
            }
            return entitlement;
        }
        catch (XmlPullParserException | IOException | ParseException | IllegalArgumentException e)
        {
            // IllegalArgumentException covers the NumberFormatException that Integer.valueOf and
            // Long.valueOf throw on text such as "12a".
            throw new DistributionParserException(e);
        }
        finally
        {
            // The caller never has to close the stream. A failure to close is dropped so it cannot
            // replace the result or the parse error.
            try { if (in != null) in.close(); } catch (IOException e) { }
        }
    }

    /** Moves to the next child start tag of the current element; false at its end tag. */
    private static boolean nextChild(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        int event;
        // Text, comments and other events between children are passed over. The first END_TAG ends
        // the loop, and it belongs to the current element only if the previous child was read
        // through its own end tag.
        while ((event = parser.next()) != XmlPullParser.END_TAG)
        {
            if (event == XmlPullParser.START_TAG)
            {
                return true;
            }
            // A reply cut off before its closing tags becomes a parse error rather than a short
            // result.
            if (event == XmlPullParser.END_DOCUMENT)
            {
                throw new XmlPullParserException("Unexpected end of document");
            }
        }
        return false;
    }

    /** A catalogue entry must bring what the library unboxes and lays out; manifest, metadata and entitlement replies carry only what they update. */
    private static FolioDescriptor readFolio(XmlPullParser parser, boolean catalogueEntry) throws XmlPullParserException, IOException, ParseException, DistributionParserException
    {
        FolioDescriptor d = new FolioDescriptor();
        while (nextChild(parser))
        {
            String name = parser.getName();
            // sections and articles hold nested elements, so they are read here; readText would
            // skip them and give null.
            if (name.equals("sections"))
            {
                // Each child of sections becomes one SectionDescriptor whatever its name. Within
                // it only name and serverVersion are kept, and a missing serverVersion becomes 0
                // through toInteger.
                while (nextChild(parser))
                {
                    SectionDescriptor section = new SectionDescriptor();
                    while (nextChild(parser))
                    {
                        if (parser.getName().equals("name")) section.name = readXmlText(parser);
                        else if (parser.getName().equals("serverVersion")) section.serverVersion = toInteger(readXmlText(parser), 0);
                        else skipTag(parser);
                    }
                    d.sectionDescriptors.add(section);
                }
            }
            else if (name.equals("articles"))
            {
                while (nextChild(parser))
                {
                    d.articleDescriptors.add(readArticle(parser));
                }
            }
            else
            {
                // readText consumes the element through its end tag, so names the switch ignores
                // need no skipTag. Empty or whitespace-only text arrives as null, which the null
                // checks below keep as null instead of parsing it.
                String v = readText(parser);
                switch (name)
                {
                    case "id": d.id = v; break;
                    case "issueId": d.issueId = v; break;
                    case "productId": d.productId = v; break;
                    case "isFree": d.isFree = v == null ? null : convertToBoolean(v); break;
                    // The number must be plain digits after trimming: "3" gives 3, while "3.0"
                    // throws NumberFormatException, which parse wraps.
                    case "serverVersion": d.serverVersion = toInteger(v, null); break;
                    case "formatVersion": d.formatVersion = v == null ? null : Version.fromString(v); break;
                    case "targetViewerVersion": d.targetViewerVersion = v == null ? null : Version.fromString(v); break;
                    case "targetDimensions": d.targetDimensions = v == null ? null : TargetDimension.fromString(v); break;
                    case "orientation": d.orientation = v == null ? null : SupportedOrientations.fromString(v); break;
                    case "isRightBinding": d.isRightBinding = v == null ? null : convertToBoolean(v); break;
                    case "hasSections": d.hasSections = v == null ? null : convertToBoolean(v); break;
                    case "date": d.date = parseDateString(v); break;
                    case "coverDate": d.coverDate = parseDateString(v); break;
                    case "lastUpdated": d.lastUpdated = parseDateString(v); break;
                    case "magazineTitle": d.magazineTitle = v; break;
                    case "folioNumber": d.folioNumber = v; break;
                    case "description": d.description = v; break;
                    case "issueTitle": d.issueTitle = v; break;
                    case "subpath": d.subpath = v; break;
                    case "filter": d.filter = v; break;
                    case "downloadSize": d.downloadSize = v == null ? null : Long.valueOf(v); break;
                    case "distributionState": d.distributionState = v == null ? null : DistributionState.fromString(v); break;
                    case "portraitPreviewVersion": d.portraitPreviewVersion = toInteger(v, null); break;
                    case "landscapePreviewVersion": d.landscapePreviewVersion = toInteger(v, null); break;
                    default: break;
                }
            }
        }
        // && binds tighter than ||. A missing id always fails, while a missing formatVersion or
        // targetDimensions fails only a catalogue entry. A manifest with an id and no
        // formatVersion passes, but the same entry inside a folio list throws.
        if (d.id == null || catalogueEntry && (d.formatVersion == null || d.targetDimensions == null))
        {
            throw new DistributionParserException("Folio entry " + d.id + " lacks id, formatVersion or targetDimensions");
        }
        // Defaults are filled only for catalogue entries; in the other replies absent fields stay
        // null.
        if (catalogueEntry)
        {
            d.productId = Strings.nullToEmpty(d.productId);
            // When isFree is absent, a folio is free exactly when it has no productId: with no
            // productId it gets productId "" and isFree true, and with any non-empty productId
            // isFree is false.
            if (d.isFree == null) d.isFree = d.productId.isEmpty();
            if (d.serverVersion == null) d.serverVersion = 0;
            if (d.portraitPreviewVersion == null) d.portraitPreviewVersion = 0;
            if (d.landscapePreviewVersion == null) d.landscapePreviewVersion = 0;
        }
        return d;
    }

    /**
     * Expects a flat list of children. A child that has its own children is skipped by readText,
     * and a known field is then set to null.
     */
    private static ArticleDescriptor readArticle(XmlPullParser parser) throws XmlPullParserException, IOException, ParseException
    {
        ArticleDescriptor a = new ArticleDescriptor();
        while (nextChild(parser))
        {
            String name = parser.getName();
            String v = readText(parser);
            switch (name)
            {
                // The server id doubles as the local id, so both start equal.
                case "id": a.id = v; a.serverId = v; break;
                // Unlike the folio's serverVersion, a missing article serverVersion becomes 0
                // rather than null.
                case "serverVersion": a.serverVersion = toInteger(v, 0); break;
                case "section": a.section = v; break;
                case "downloadSize": a.downloadSize = v == null ? null : Long.valueOf(v); break;
                case "uncompressedSize": a.uncompressedSize = v == null ? null : Long.valueOf(v); break;
                case "md5": a.md5 = v; break;
                case "downloadPriority": a.downloadPriority = DownloadPriority.fromString(v); break;
                case "index": a.index = toInteger(v, null); break;
                case "title": a.title = v; break;
                case "description": a.description = v; break;
                case "author": a.author = v; break;
                case "kicker": a.kicker = v; break;
                case "tocThumbnail": a.tocThumbnail = v; break;
                case "isAdvertisement": a.isAdvertisement = v == null ? null : convertToBoolean(v); break;
                case "hideFromToc": a.hideFromToc = v == null ? null : convertToBoolean(v); break;
                case "isTrustedContent": a.isTrustedContent = v == null ? null : convertToBoolean(v); break;
                case "orientations": a.orientations = v == null ? null : SupportedOrientations.fromString(v); break;
                case "targetDimensions": a.targetDimensions = v == null ? null : TargetDimension.fromString(v); break;
                case "formatVersion": a.formatVersion = v == null ? null : Version.fromString(v); break;
                case "targetViewerVersion": a.targetViewerVersion = v == null ? null : Version.fromString(v); break;
                case "lastUpdated": a.lastUpdated = parseDateString(v); break;
                default: break;
            }
        }
        return a;
    }

    /** The text of a leaf element (null when empty); an element with children is skipped and gives null. */
    private static String readText(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        String text = null;
        int event;
        while ((event = parser.next()) != XmlPullParser.END_TAG)
        {
            // Each text event replaces the previous one and a child element resets it, so only
            // text after the last child counts. For example "<a> 5 </a>" gives "5" and "<a>  </a>"
            // gives null.
            if (event == XmlPullParser.TEXT) text = parser.getText();
            else if (event == XmlPullParser.START_TAG) { skipTag(parser); text = null; }
        }
        return Strings.emptyToNull(text == null ? null : text.trim());
    }

    /**
     * Only null falls back to the default. Integer.valueOf takes an optional sign and digits, so
     * "-2" gives -2 and anything else throws NumberFormatException.
     */
    private static Integer toInteger(String value, Integer defaultValue)
    {
        return value == null ? defaultValue : Integer.valueOf(value);
    }
}
