package com.elretor.zombie.utils;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.google.common.base.Strings;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

public final class UriUtils
{
    /**
     * Converts a string to an Android Uri.
     *
     * @param uriString String representation of the URI
     * @return Android version of the URI (NOTE: does not throw an exception for invalid URIs)
     */
    public static final Uri stringToAndroidUri(String uriString)
    {
        // Uri.parse does not validate, so malformed input only shows up when parts are read.
        return Uri.parse(uriString);
    }

    /**
     * @param uriString string representation of the uri
     * @return java version of URI
     * @throws URISyntaxException
     */
    public static final URI stringToJavaUri(String uriString) throws URISyntaxException
    {
        Uri androidUri = stringToAndroidUri(uriString);
        String scheme = androidUri.getScheme();
        String fragment = androidUri.getFragment();
        // An opaque URI such as mailto:x has no authority or path, so it is rebuilt from the
        // scheme-specific part.
        return androidUri.isOpaque() ?
                new URI(scheme, androidUri.getSchemeSpecificPart(), fragment) :
                new URI(scheme, androidUri.getAuthority(), androidUri.getPath(), androidUri.getQuery(), fragment);
    }

    /**
     * Given a URI, this will either append the contents of the second string or
     * simply return that string as a Uri if it is absolute.
     */
    public static final Uri resolveUri(Uri targetUri, String uri)
    {
        Uri resolvedUri = stringToAndroidUri(uri);
        if (!resolvedUri.isAbsolute())
        {
            Uri.Builder uriBuilder = targetUri.buildUpon();
            // Relative paths are appended to the target's path, not resolved against it.
            uriBuilder.appendEncodedPath(resolvedUri.getEncodedPath());

            String fragment = resolvedUri.getEncodedFragment();

            // For a non-file target, or a file target whose reference is ".pdf#<page number>", the
            // fragment and query are kept as separate parts.
            if (!targetUri.getScheme().equalsIgnoreCase("file") ||
                    (fragment != null && uri.matches("^.*.[pP][dD][fF]#[0-9]+$")))
            {
                if (fragment != null)
                {
                    uriBuilder.encodedFragment(fragment);
                }

                String assetQuery = resolvedUri.getEncodedQuery();
                if (assetQuery != null)
                {
                    uriBuilder.encodedQuery(assetQuery);
                }

                resolvedUri = uriBuilder.build();
            }
            else
            {
                // For other file targets the whole string is appended as one encoded path segment,
                // so any '#' or '?' in it is escaped.
                resolvedUri = Uri.withAppendedPath(targetUri, uri);
            }
        }
        return resolvedUri;
    }

    /**
     * Constructs a file from a file URI.
     *
     * @param uri a URI.
     * @return the resolved file.
     */
    public static File fileFromUri(Uri uri)
    {
        if (uri == null)
        {
            throw new NullPointerException("URI must not be null.");
        }
        // A relative URI has no scheme, so it is rejected before the scheme check.
        if (uri.isRelative() || !isFileUri(uri))
        {
            throw new IllegalArgumentException("The URI must be an absolute file URI.");
        }

        return new File(uri.getPath());
    }

    /**
     * Answers whether the scheme of the uri represents a file location.
     *
     * @return true if the scheme of uri is "file".
     */
    public static boolean isFileUri(Uri uri)
    {
        return "file".equalsIgnoreCase(uri.getScheme());
    }

    /**
     * Answers whether the scheme of the uri represents an external url
     *
     * @return true if the scheme of uri is "http" or "https"
     */
    public static boolean isHttpUri(Uri uri)
    {
        return "http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme());
    }

    /**
     * Answers whether the uri resolves to a valid resource. File URIs must exist,
     * HTTP URIs require a connection, any other scheme is accepted.
     */
    public static boolean isResolvableUri(Uri uri, NetworkUtils networkUtils)
    {
        if (isFileUri(uri))
        {
            // Throws only if the URI is relative, which cannot happen once isFileUri is true.
            return fileFromUri(uri).exists();
        }
        if (isHttpUri(uri))
        {
            // This checks connectivity only, not that the resource exists.
            return networkUtils.isOnline();
        }

        return true;
    }

    /**
     * Check if URI is valid
     */
    public static boolean isUriValid(String uri)
    {
        if (Strings.isNullOrEmpty(uri))
        {
            return false;
        }

        Uri androidUri = stringToAndroidUri(uri);
        // Any string that has a scheme passes; its other parts are not checked.
        if (androidUri == null || androidUri.getScheme() == null)
        {
            return false;
        }

        return true;
    }

    /**
     * Check if a file URI is valid
     */
    public static boolean isFileUriValid(String uriString)
    {
        if (Strings.isNullOrEmpty(uriString))
        {
            return false;
        }

        try
        {
            // Validity means the string parses as an absolute file URI; the file does not have to
            // exist.
            return fileFromUri(stringToAndroidUri(uriString)) != null;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Joins two parts of a path with exactly one separator between them.
     *
     * @param uriPart1 The first part which is a String
     * @param uriPart2 The second part which is a String
     * @return Combined string
     */
    public static String combinePathParts(String uriPart1, String uriPart2)
    {
        String uri = "";
        // For example, "a/" + "b" and "a" + "/b" both give "a/b" with no separator added.
        if (uriPart1.endsWith("/") && !uriPart2.startsWith("/") ||
                !uriPart1.endsWith("/") && uriPart2.startsWith("/"))
        {
            uri = uri + uriPart1 + uriPart2;
        }
        else if (uriPart1.endsWith("/") && uriPart2.startsWith("/"))
        {
            // Drops one of the two slashes: "a/" + "/b" gives "a/b".
            uri = uri + uriPart1 + uriPart2.substring(1);
        }
        else
        {
            uri = uri + uriPart1 + "/" + uriPart2;
        }
        return uri;
    }

    /**
     * Get the MIME type associated with a Uri resource
     *
     * @param uri The Uri from which the MIME type will be extracted
     * @return MIME type formatted as a String, or {@code null} if it is not available
     */
    public static String getMimeType(Uri uri)
    {
        // Reads the extension from the URL text, so a URI with no extension gives an empty string
        // or null, and then no type.
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        if (extension != null)
        {
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return null;
    }
}
