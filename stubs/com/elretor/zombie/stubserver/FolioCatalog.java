/*
 * Stand-in for the content/distribution server's catalogue (part of LocalServer, the local replacement of the
 * distribution server): reads a folder of sample folios and computes from its files the folio list, manifests,
 * metadata and the zipped article parts. Layout and XML: stubs/FORMAT.md.
 */
package com.elretor.zombie.stubserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Builds the catalogue answers from a root folder in which each subfolder is one folio, re-read on
 * each call. A Folio loads an optional folio.properties, takes its article order from the articles
 * property or else from its sorted subfolders, and falls back to fixed defaults for missing
 * fields. Each article folder is zipped with sorted relative entry names and one fixed entry time.
 * The bytes are cached under a key made of the folder path and each file's path, length and
 * modification time, so an edited file gives a new zip. The list, manifest, metadata and
 * entitlement XML are built by string concatenation, escaping only &, < and >.
 */
final class FolioCatalog
{
    private static final String[] LIST_FIELDS = {"magazineTitle", "folioNumber", "description", "issueTitle", "subpath",
            "filter", "formatVersion", "targetViewerVersion", "targetDimensions", "orientation", "isRightBinding", "date",
            "coverDate", "distributionState", "portraitPreviewVersion", "landscapePreviewVersion"};
    private static final String[] ARTICLE_FIELDS = {"title", "description", "author", "kicker", "isAdvertisement",
            "hideFromToc", "orientations", "isTrustedContent", "tocThumbnail"};

    private final File _root;
    /** Zipped parts keyed by folder path and a signature of its files, so a changed folder is zipped again. */
    private final Map<String, byte[]> _zips = new ConcurrentHashMap<String, byte[]>();

    FolioCatalog(File root)
    {
        _root = root;
    }

    List<Folio> folios() throws IOException
    {
        List<Folio> folios = new ArrayList<Folio>();
        File[] dirs = _root.listFiles(File::isDirectory);
        if (dirs != null)
        {
            Arrays.sort(dirs);
            for (File dir : dirs)
            {
                folios.add(new Folio(dir));
            }
        }
        return folios;
    }

    /** The folio with that id, or null. */
    Folio folio(String id) throws IOException
    {
        File dir = new File(_root, id);
        return id.contains("/") || id.startsWith(".") || !dir.isDirectory() ? null : new Folio(dir);
    }

    /** Newest modification time (ms, whole seconds) of any file in the catalogue. */
    long lastModified()
    {
        return newest(_root) / 1000 * 1000;
    }

    private static long newest(File file)
    {
        long newest = file.lastModified();
        File[] children = file.listFiles();
        if (children != null)
        {
            for (File child : children)
            {
                newest = Math.max(newest, newest(child));
            }
        }
        return newest;
    }

    final class Folio
    {
        final String id;
        final File dir;
        final Properties props = new Properties();
        final List<String> articleIds = new ArrayList<String>();

        Folio(File dir) throws IOException
        {
            this.dir = dir;
            this.id = dir.getName();
            File descriptor = new File(dir, "folio.properties");
            if (descriptor.isFile())
            {
                try (InputStream in = new FileInputStream(descriptor))
                {
                    props.load(in);
                }
            }
            String order = props.getProperty("articles", "").trim();
            if (order.isEmpty())
            {
                File[] articles = dir.listFiles(File::isDirectory);
                if (articles != null)
                {
                    Arrays.sort(articles);
                    for (File article : articles) articleIds.add(article.getName());
                }
            }
            else
            {
                for (String articleId : order.split("\\s*,\\s*")) articleIds.add(articleId);
            }
        }

        String get(String key)
        {
            String value = props.getProperty(key, defaultValue(key)).trim();
            return value;
        }

        private String defaultValue(String key)
        {
            switch (key)
            {
                case "issueId": return id;
                case "serverVersion": case "portraitPreviewVersion": case "landscapePreviewVersion": return "1";
                case "formatVersion": return "2.0.0";
                case "targetViewerVersion": return "20.0.0";
                case "targetDimensions": return "1024x768";
                case "orientation": return "always";
                case "isRightBinding": return "false";
                case "date": return "2024-01-01T00:00:00Z";
                case "distributionState": return "production";
                default: return "";
            }
        }

        String productId()
        {
            return get("productId");
        }

        boolean isFree()
        {
            return productId().isEmpty();
        }

        String article(String articleId, String field)
        {
            String value = props.getProperty("article." + articleId + "." + field);
            if (value != null) return value.trim();
            switch (field)
            {
                case "title": return articleId;
                case "section": return "main";
                case "downloadPriority": return articleIds.indexOf(articleId) == 0 ? "high" : "medium";
                default: return "";
            }
        }

        File articleDir(String articleId)
        {
            File article = new File(dir, articleId);
            return articleIds.contains(articleId) && article.isDirectory() ? article : null;
        }

        /** The article folder as a zip: entries relative to the folder, sorted, with fixed times. */
        byte[] zip(String articleId) throws IOException
        {
            File article = articleDir(articleId);
            List<File> files = new ArrayList<File>();
            collect(article, files);
            StringBuilder signature = new StringBuilder(article.getPath());
            for (File file : files) signature.append('|').append(file.getPath()).append(file.length()).append('@').append(file.lastModified());
            byte[] zip = _zips.get(signature.toString());
            if (zip == null)
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (ZipOutputStream out = new ZipOutputStream(bytes))
                {
                    for (File file : files)
                    {
                        ZipEntry entry = new ZipEntry(article.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/'));
                        entry.setTime(Instant.parse("2024-01-01T00:00:00Z").toEpochMilli());
                        out.putNextEntry(entry);
                        out.write(Files.readAllBytes(file.toPath()));
                        out.closeEntry();
                    }
                }
                zip = bytes.toByteArray();
                _zips.put(signature.toString(), zip);
            }
            return zip;
        }

        private void collect(File dir, List<File> into)
        {
            File[] children = dir.listFiles();
            if (children == null) return;
            Arrays.sort(children);
            for (File child : children)
            {
                if (child.isDirectory()) collect(child, into);
                else into.add(child);
            }
        }

        private long uncompressedSize(String articleId)
        {
            List<File> files = new ArrayList<File>();
            collect(articleDir(articleId), files);
            long size = 0;
            for (File file : files) size += file.length();
            return size;
        }

        long downloadSize() throws IOException
        {
            long size = 0;
            for (String articleId : articleIds) size += zip(articleId).length;
            return size;
        }

        /** A folio-list entry: the folio's fields and its sections. */
        String listEntryXml() throws IOException
        {
            StringBuilder xml = new StringBuilder("<folio>");
            head(xml);
            for (String field : LIST_FIELDS) element(xml, field, get(field));
            element(xml, "lastUpdated", props.getProperty("lastUpdated", Instant.ofEpochSecond(newest(dir) / 1000).toString()));
            element(xml, "hasSections", "true");
            sections(xml);
            return xml.append("</folio>").toString();
        }

        /** The manifest: sections and every article's download, TOC and layout data. */
        String manifestXml() throws IOException
        {
            StringBuilder xml = new StringBuilder("<folio>");
            head(xml);
            sections(xml);
            xml.append("<articles>");
            for (int index = 0; index < articleIds.size(); index++)
            {
                String articleId = articleIds.get(index);
                byte[] zip = zip(articleId);
                xml.append("<article>");
                element(xml, "id", articleId);
                element(xml, "serverVersion", get("serverVersion"));
                element(xml, "section", article(articleId, "section"));
                element(xml, "index", String.valueOf(index));
                element(xml, "downloadSize", String.valueOf(zip.length));
                element(xml, "uncompressedSize", String.valueOf(uncompressedSize(articleId)));
                element(xml, "md5", md5(zip));
                element(xml, "downloadPriority", article(articleId, "downloadPriority"));
                element(xml, "targetDimensions", get("targetDimensions"));
                element(xml, "formatVersion", get("formatVersion"));
                element(xml, "targetViewerVersion", get("targetViewerVersion"));
                for (String field : ARTICLE_FIELDS) element(xml, field, article(articleId, field));
                xml.append("</article>");
            }
            return xml.append("</articles></folio>").toString();
        }

        /** The folio-level metadata. */
        String metadataXml() throws IOException
        {
            StringBuilder xml = new StringBuilder("<folio>");
            head(xml);
            for (String field : LIST_FIELDS) element(xml, field, get(field));
            return xml.append("</folio>").toString();
        }

        /** The fields a download verification hands back. */
        String entitlementXml(String nonce) throws IOException
        {
            StringBuilder xml = new StringBuilder("<entitlement>");
            element(xml, "nonce", nonce);
            xml.append("<folio>");
            head(xml);
            element(xml, "formatVersion", get("formatVersion"));
            element(xml, "targetViewerVersion", get("targetViewerVersion"));
            return xml.append("</folio></entitlement>").toString();
        }

        private void head(StringBuilder xml) throws IOException
        {
            element(xml, "id", id);
            element(xml, "issueId", get("issueId"));
            element(xml, "productId", productId());
            element(xml, "isFree", String.valueOf(isFree()));
            element(xml, "serverVersion", get("serverVersion"));
            element(xml, "downloadSize", String.valueOf(downloadSize()));
        }

        private void sections(StringBuilder xml)
        {
            Set<String> names = new LinkedHashSet<String>();
            for (String articleId : articleIds) names.add(article(articleId, "section"));
            xml.append("<sections>");
            for (String name : names)
            {
                xml.append("<section>");
                element(xml, "name", name);
                element(xml, "serverVersion", get("serverVersion"));
                xml.append("</section>");
            }
            xml.append("</sections>");
        }
    }

    static void element(StringBuilder xml, String name, String value)
    {
        xml.append('<').append(name).append('>').append(escape(value)).append("</").append(name).append('>');
    }

    static String escape(String value)
    {
        return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static String md5(byte[] data)
    {
        try
        {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) hex.append(String.format("%02x", b));
            return hex.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
