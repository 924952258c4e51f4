package com.elretor.zombie.analytics;

import com.google.common.base.Strings;
import com.elretor.zombie.MainApplication;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.foliomodel.SupportedOrientations;
import com.elretor.zombie.model.Article;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class AnalyticsEventHelper {

    /**
     * Given a {@link TrackEvent}, generate a "products" String.
     *
     * Strings are returned in the following format:
     * "Category;Name.Marketplace;Units;Price"
     * @param event Event to generate a "products" String for
     * @return A product string or null if the event is not a purchase start or purchase complete.
     * Note:  1.  Units and price are only added for a purchase complete
     *        2.  The marketplace property is omitted if its value is NONE
     */
    public static String getProductsString(TrackEvent event) {
        if (event.eventTypes.contains(TrackEventType.FOLIO_PURCHASE_START) ||
                event.eventTypes.contains(TrackEventType.FOLIO_PURCHASE_COMPLETE)) {

            // Locale.US keeps the output independent of the device's formatting rules; a null type
            // or id is written as "null".
            String products = String.format(Locale.US, "%s;%s", event.purchaseType, event.productId);

            // Add marketplace if it exists
            if (event.marketplace != null && !Strings.isNullOrEmpty(event.marketplace.toString())) {
                // NONE has an empty string value, so this check leaves it out; e.g. "single;id1"
                // becomes "single;id1.androidStore".
                products = String.format(Locale.US, "%s.%s", products, event.marketplace.toString());
            }

            // Only add units and price properties if this is a purchase complete
            if (event.eventTypes.contains(TrackEventType.FOLIO_PURCHASE_COMPLETE)) {
                // A null price becomes an empty string, giving e.g. "single;id1.androidStore;1;"
                // rather than "null" at the end.
                products = String.format(Locale.US, "%s;%d;%s", products, event.units, Strings.nullToEmpty(event.price));
            }

            return products;
        }

        return null;
    }


    /**
     * @param priceAmountMicros Constant value of price in micros.
     * @return The price String
     */
    public static String getPriceFromPriceAmountMicros(String priceAmountMicros) {
        // Micros are millionths: "3990000" becomes 3.99. A non-numeric string throws
        // NumberFormatException.
        double amount = Double.parseDouble(priceAmountMicros) / 1000000;
        // Up to six decimal places with no trailing zeros, so 3.99 is formatted as "3.99" and 5.0
        // as "5". The result follows the default locale's decimal separator.
        DecimalFormat decimalFormat = new DecimalFormat("#.######");
        return decimalFormat.format(amount);
    }


    /**
     * @param formattedPrice String concatenating the currency symbol and amount, of form $3.99 or 2,99 €
     * @return Locale with the currency symbol that matches.  This Locale can be used to set the
     * NumberFormat. If it can't be determined, the Locale of the device is fallen back to.
     */
    private static Locale getLocaleOfFormattedPrice(String formattedPrice) {
        Locale phoneLocale = MainApplication.getAppContext().getResources().getConfiguration().locale;   // default

        if (formattedPrice != null) {
            // Strips digits, separators, whitespace and '+', so "$3.99" leaves "$" and "2,99 €"
            // leaves "€".
            String currencySymbol = formattedPrice.replaceAll("[0-9.,\\s+]", "");

            // Loop through available locales looking for one with currency symbol match
            for (Locale locale : NumberFormat.getAvailableLocales()) {
                // Compares both the locale's own symbol and the symbol for the default locale. The
                // first locale that matches is returned, so a shared symbol such as "$" resolves
                // to whichever locale is listed first.
                if (NumberFormat.getCurrencyInstance(locale).getCurrency().getSymbol(locale).equals(currencySymbol)
                        || NumberFormat.getCurrencyInstance(locale).getCurrency().getSymbol().equals(currencySymbol)) {
                    return locale;
                }
            }

            DpsLog.e(DpsLogCategory.ANALYTICS, "Could not detect locale of formatted price: %s; The following fallback locale will be used: %s.", formattedPrice, phoneLocale.toString());
        }

        return phoneLocale;
    }


    /**
     * @param formattedPrice String concatenating the currency symbol and amount, of form $3.99 or 2,99 €
     * @return Three letter currency code (ISO 4217) of the pricing information.
     * If the currency code cannot be determined, then the currency corresponding to the device locale
     * is returned
     */
    public static String getCurrencyCodeFromFormattedPrice(String formattedPrice) {
        Locale formattedLocale = getLocaleOfFormattedPrice(formattedPrice);
        return  NumberFormat.getCurrencyInstance(formattedLocale).getCurrency().getCurrencyCode();
    }


    /**
     * @param formattedPrice String concatenating the currency symbol and amount, of form $3.99 or 2,99 €
     * @return Price without currency symbol of form 3.99 or 2.99
     */
    public static String getPriceFromFormattedPrice(String formattedPrice) {
        if (formattedPrice == null) {
            return null;
        }
        // Trimmed first, so surrounding spaces do not push the symbol's position and it can still
        // start at index 0.
        formattedPrice = formattedPrice.trim();

        String currencySymbol = formattedPrice.replaceAll("[0-9.,\\s+]", "");

        // With no symbol, currencySymbol is empty, indexOf returns 0, and the whole string is kept
        // as the price.
        int index = formattedPrice.indexOf(currencySymbol);
        String price;
        if (index == 0) {
            price = formattedPrice.substring(currencySymbol.length());
        } else {
            // Trailing symbol: "2,99 €" gives "2,99 " here, which is trimmed and becomes "2.99"
            // below.
            price = formattedPrice.substring(0, index);
        }
        price = price.trim();

        // Replace commas with periods
        return price.replaceAll(",",".");
    }


    /**
     * @param folioSupportedOrientations Folio supported orientations
     * @param orientation Current device orientation
     * @return Current Folio Orientation
     */
    public static AnalyticsOrientation getOrientationForFolio(SupportedOrientations folioSupportedOrientations, AnalyticsOrientation orientation) {
        // The folio's supported orientations override the device axis; only the flipped or upright
        // state is kept from the device.
        if (folioSupportedOrientations == SupportedOrientations.LANDSCAPE_ONLY) {
            if (orientation.isFlipped()) {
                orientation = AnalyticsOrientation.LANDSCAPE_FLIPPED;
            } else {
                orientation = AnalyticsOrientation.LANDSCAPE;
            }
        } else if (folioSupportedOrientations == SupportedOrientations.PORTRAIT_ONLY) {
            if (orientation.isFlipped()) {
                orientation = AnalyticsOrientation.PORTRAIT_FLIPPED;
            } else {
                orientation = AnalyticsOrientation.PORTRAIT;
            }
        }

        return orientation;
    }


    /**
     * Only update the network status and the orientation on the event to the current values.
     * @param eventToUpdate     The event to update with the values
     * @param newEvent          A new event based on current conditions (used to obtain values).
     */
    public static void updateNetworkAndOrientationForCachedEvent(TrackEvent eventToUpdate, TrackEvent newEvent) {
        eventToUpdate.networkStatus = newEvent.networkStatus;

        // Screen orientation needs to be constrained by the folio's supported orientations
        if (TrackEventType.isFolioRelatedEvent(eventToUpdate.eventTypes.get(0))) {
            eventToUpdate.orientation = AnalyticsEventHelper.getOrientationForFolio(eventToUpdate.folioSupportedOrientations,
                                                                                    newEvent.orientation);
        } else {
            // This is an app event so use the current orientation
            eventToUpdate.orientation = newEvent.orientation;
        }
    }


    /**
     * Create a unique name for this event, of form "Name | FolioName | StackTitle (or StackId)"
     * @param event The event to get a name for
     * @return      The name to return
     */
    public static String getOmniturePageName(TrackEvent event) {
        String name = event.getName();
        // Stack fields are added only when a folio name exists, e.g. "View | MyFolio | Stack1".
        if (!Strings.isNullOrEmpty(event.folioName)) {
                name += " | " + event.folioName;

                // Prefer stackTitle over stackId
                if (!Strings.isNullOrEmpty(event.stackTitle)) {
                    name += " | " + event.stackTitle;
                } else if (!Strings.isNullOrEmpty(event.stackId)) {
                    name += " | " + event.stackId;
                }
            }

        return name;
    }


    /**
     * Create a unique name for this event given the event primary type and the folio ID and levels.
     * Note we must trim the individual sub-strings as a string that is too long cannot
     * be appended to.
     * @param event The event to get a name for
     * @return The name to use for this event.  This is null if the event has no short event name.
     */
    public static String getEventContext(TrackEvent event) {
        // Note:  The byte length format is EventName(10) | FolioName(27) | (StackTitle(25) | StackId(25)) | ScreenId(3) | OverlayName(25)

        String primaryEventName = event.eventTypes.get(0).getShortEventName();
        // Stays null when the primary type has no short name; callers must handle a null result.
        String eventString = null;

        if (primaryEventName != null && primaryEventName.length() > 0) {
            // Start with the Primary Type
            eventString = trim(primaryEventName, 10);

            if (!Strings.isNullOrEmpty(event.folioName)) {
                eventString += " | " + trim(event.folioName, 27);

                // Prefer stackTitle over stackId
                // Don't add screenId or overlayName if stack id is not set
                boolean validStackIdentifier = true;
                if (!Strings.isNullOrEmpty(event.stackTitle)) {
                    eventString += " | " + trim(event.stackTitle, 25);
                } else if (!Strings.isNullOrEmpty(event.stackId)) {
                    eventString += " | " + trim(event.stackId, 25);
                } else {
                    // Without a stack title or id, the screen and overlay parts are left out, so
                    // the output never has screen data without a stack.
                    validStackIdentifier = false;
                }

                if (validStackIdentifier) {
                    if (!Strings.isNullOrEmpty(event.screenId)) {
                        eventString += " | " + trim(event.screenId, 3);
                    }

                    if (!Strings.isNullOrEmpty(event.overlayName)) {
                        eventString += " | " + trim(event.overlayName, 25);
                    }
                }
            }
        }

        return eventString;
    }


    /**
     * String may contain multi-byte characters and need to be truncated by byte lengths,
     * not character lengths
     * @param str       String to truncate
     * @param maxBytes  Max number of bytes
     * @return          A truncated string of at most maxBytes
     */
    private static String trim(String str, int maxBytes) {
        try {
            byte[] bytes = str.getBytes("UTF-8");

            // Only trims when the string is over the limit, so strings that fit are returned
            // unchanged.
            if (bytes.length > maxBytes) {
                int posByte = 0;
                int posChar = 0;
                do {
                    int cur = bytes[posByte];
                    // cur < 0x80 means "cur" is ASCII byte
                    // cur > 0xBF means "cur" is first byte of UTF-8 encoded character
                    // range between 0x80 (10000000) and 0xBF (10111111) are for following
                    // continuous UTF-8 encoded bytes of a multi-byte (2, 3, or 4 bytes) character
                    if ((cur & 0x80) == 0) {
                        // ASCII character (one byte)
                        posByte++;
                    } else if ((cur & 0xC0) == 0x80) {
                        // second, third and fourth byte of multi-byte UTF-8 character
                        posByte++;
                    } else if ((cur & 0xE0) == 0xC0) {
                        // first byte of a two-byte character
                        posByte += 2;
                    } else if ((cur & 0xF0) == 0xE0) {
                        // first byte of a three-byte character
                        posByte += 3;
                    } else {
                        // first byte of a four-byte character
                        posByte += 4;
                    }

                    // posChar counts only characters that fit within maxBytes, so a multi-byte
                    // character that would cross the limit is dropped whole.
                    if (posByte <= maxBytes) {
                        posChar++;
                    }
                } while (posByte <= maxBytes);

                // This is a char index, so it assumes each counted character is one UTF-16 unit.
                str = str.substring(0, posChar);
            }

        } catch (UnsupportedEncodingException e) {
            // Cannot happen on the platform, since UTF-8 is always supported; the fallback is an
            // empty string.
            str = "";
        }

        return str;
    }


    /**
     * Determine if this event type is persisted in the log.
     */
    public static boolean isPersistedData(int eventType) {
        // The numeric codes listed here persist; any other value returns false.
        switch (eventType) {
            // Persisted Events
            case 2:
            case 30:
            case 18:
            case 3:
            case 33:
            case 42:
            case 25:
                return true;
            default:
                return false;
        }
    }


    /**
     * This is used when calculating the screenIndex of the LeftRightListView to convert the displayed index to the
     * actual index used *when* the analytics data was recorded.
     *
     * @param rawScreenIndex    The Raw DragSortListView selectedView index.  (0 -> max)
     * @param article           The currently viewed article
     * @param isPortrait        If the viewed article is in portrait mode
     * @return The actual index
     */
    public static int adjustScreenIndexForRightBinding(int rawScreenIndex, Article article, boolean isPortrait) {
        int screenIndex = rawScreenIndex;

        if (isPortrait) {
            if (article.getPortraitTiles() != null) {
                // Right Binding  -- Screen to Draw.   (Max -> 0)
                // DragSortListView -- Normalized Screen Draw Index (0 -> Max)
                screenIndex = article.getPortraitTiles().size() - 1 - rawScreenIndex;
            }
        } else {
            if (article.getLandscapeTiles() != null) {
                // Right Binding  -- Screen to Draw.   (Max -> 0)
                // DragSortListView -- Normalized Screen Draw Index (0 -> Max)
                screenIndex = article.getLandscapeTiles().size() - 1 - rawScreenIndex;
            }
        }
        return screenIndex;
    }
}
