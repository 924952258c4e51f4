/*
 * Holds one analytics event as public fields that callers set directly, together with a list of
 * event types. getName and getEventsString derive the reported name and key string from that list.
 * The two static duplicate methods build a new event of another type and assign fields from the
 * original one by one. The basic copy carries shared session, environment and tracker
 * configuration fields. The full copy adds most content fields on top of that.
 */
package com.elretor.zombie.analytics;

import android.app.Activity;

import com.elretor.zombie.foliomodel.LayoutType;
import com.elretor.zombie.foliomodel.SupportedOrientations;
import com.elretor.zombie.foliomodel.parser.OverlayType;

import java.util.LinkedList;
import java.util.List;

public class TrackEvent {

	public String				broker;
	public String				sharingMode;
	public String				folioFulfillmentId;
	public LayoutType			folioLayoutType;
	public String				folioName;
	public SupportedOrientations folioSupportedOrientations;
	public String				screenId;
	public String				contentTitle;
	public String				contentType;
	public String				currencyCode;
	public AnalyticsOrientation	orientation;
	public String				overlayName;
	public OverlayType			overlayType;
	public OverlayType			triggeringOverlayType;
	public String				triggeringOverlayId;
	public String				publicationId;
	public NetworkStatus		networkStatus;
	public String				subscriberType;
	public String				subscriberId;
	public String				eventContext;
	public PurchaseType			purchaseType;
	public String				adTitle;
	public String				url;
	public UrlDestination		urlDestination;
	public String				stackTitle;
	public String				stackId;
	public String				custom1;
	public String				custom2;
	public String				custom3;
	public String				custom4;
	public String				custom5;
	public String				custom6;
	public String				custom7;
	public String				custom8;
	public String				custom9;
	public String				custom10;
	public double				videoLength;
	public double				videoOffset;
	public String				videoName;
	/**
	 * Never empty after construction, since the constructor adds one type. Further types may be
	 * appended so that a single event reports several keys.
	 */
	public List<TrackEventType>	eventTypes;
	public AnalyticsMarketPlace	marketplace;
	/**
	 * Starts at 1. Neither duplicate method sets it, so a copy keeps this default.
	 */
	public int					units	= 1;
	public ViewerType			viewerType;
	public String				segmentId;
	public String				visitorId;
	public String				viewerVersion;
	public String				applicationVersion;
	public String				osVersion;
	public String				price;
	public boolean				isChangingConfigurations;
	public Activity				activity;
	public String				activityClassName;
	public AnalyticsFolioDownloadErrorType errorType;
	public AnalyticsFolioDownloadPathingState downloadState;
	public String 				productId;
	public String 				startupSource;
	public String 				pushNotificationId;
	public EngagementType 		engagementType;
	public String 				pushNotificationType;
	public String 				downloadSource;
    
	/*framework Properties to be configured*/
	public String reportSuiteId;
	public String trackerServer;
	public String charSet;
	public AnalyticsMarketPlace distributionChannel;

	/**
	 * The given type becomes the first list entry, which getName treats as the primary type.
	 */
	public TrackEvent(TrackEventType eventType) {
		eventTypes = new LinkedList<TrackEventType>();
		eventTypes.add(eventType);
	}
	/**
	 * Neither duplicate method copies this field, so every copy holds -1 here when it is returned.
	 */
	public double				videoTimePlayed	= -1;

	/**
	 * Returns the display name of the first type, such as "App Startup" for APP_START. This is not
	 * unique, since several helper types share "Helper Event".
	 */
	public String getName() {
		return eventTypes.get(0).toString();
	}

	/**
	 * Writes each type's key followed by a comma, and notes whether any type is a purchase start
	 * or purchase complete.
	 */
	public String getEventsString() {
		StringBuffer stringBuffer = new StringBuffer();
		boolean isPurchaseEvent = false;
		for (TrackEventType trackEventType : eventTypes) {
			stringBuffer.append(trackEventType.getKey());
			stringBuffer.append(",");
			if (trackEventType == TrackEventType.FOLIO_PURCHASE_START || trackEventType == TrackEventType.FOLIO_PURCHASE_COMPLETE) {
				isPurchaseEvent = true;
			}
		}
		// Without a purchase type the trailing comma is cut off. For example, APP_START then
		// FOLIO_CONTENT_VIEW gives "event1,event2".
		if (!isPurchaseEvent) {
			return stringBuffer.substring(0, stringBuffer.length() - 1);
		} else {
			// With a purchase type the comma is kept and "purchase" is added. For example, a lone
			// FOLIO_PURCHASE_START gives "event6,purchase".
			stringBuffer.append("purchase");
			return stringBuffer.toString();
		}

	}

	/**
	 * The new event holds only the given type in its list. It takes identity, version,
	 * orientation, network, channel, viewer and tracker configuration fields from the original.
	 * Every content, folio, media and custom field stays at its default.
	 */
	public static TrackEvent duplicateEventWithBasicProperties(TrackEvent trackEventOriginal, TrackEventType trackEventTypeCopy) {
		TrackEvent trackEvent = new TrackEvent(trackEventTypeCopy);
		trackEvent.publicationId= trackEventOriginal.publicationId;
		trackEvent.segmentId = trackEventOriginal.segmentId;
		trackEvent.visitorId = trackEventOriginal.visitorId;
		trackEvent.viewerVersion = trackEventOriginal.viewerVersion;
		trackEvent.applicationVersion =trackEventOriginal.applicationVersion;
		trackEvent.osVersion = trackEventOriginal.osVersion;
		trackEvent.orientation = trackEventOriginal.orientation;
		trackEvent.networkStatus = trackEventOriginal.networkStatus;
		// distributionChannel and marketplace share a type but are separate fields, and both are
		// carried over.
		trackEvent.distributionChannel = trackEventOriginal.distributionChannel;
		trackEvent.marketplace=trackEventOriginal.marketplace;
		trackEvent.viewerType = trackEventOriginal.viewerType;
		trackEvent.currencyCode = trackEventOriginal.currencyCode;
		trackEvent.charSet = trackEventOriginal.charSet;
		trackEvent.reportSuiteId=trackEventOriginal.reportSuiteId;
		trackEvent.trackerServer= trackEventOriginal.trackerServer;
		return trackEvent;
	}

	/**
	 * Starts from the basic copy and adds content, overlay, purchase, download, URL, video, push
	 * and custom fields. Some fields still keep their defaults: folioLayoutType,
	 * folioSupportedOrientations, triggeringOverlayType, triggeringOverlayId, productId, units,
	 * videoTimePlayed, isChangingConfigurations, activity and activityClassName.
	 */
	public static TrackEvent duplicateEventWithAllProperties(TrackEvent trackEventOriginal, TrackEventType trackEventTypeCopy) {
		TrackEvent trackEventCopy = duplicateEventWithBasicProperties(trackEventOriginal, trackEventTypeCopy);
		trackEventCopy.folioFulfillmentId = trackEventOriginal.folioFulfillmentId;
		trackEventCopy.stackId= trackEventOriginal.stackId;
		trackEventCopy.screenId = trackEventOriginal.screenId;
		trackEventCopy.contentTitle = trackEventOriginal.contentTitle;
		trackEventCopy.overlayName = trackEventOriginal.overlayName;
		trackEventCopy.overlayType = trackEventOriginal.overlayType;
		trackEventCopy.eventContext = trackEventOriginal.eventContext;
		trackEventCopy.folioName = trackEventOriginal.folioName;
		trackEventCopy.adTitle = trackEventOriginal.adTitle;
		trackEventCopy.contentType = trackEventOriginal.contentType;
		trackEventCopy.stackTitle = trackEventOriginal.stackTitle;
		trackEventCopy.purchaseType = trackEventOriginal.purchaseType;
		trackEventCopy.subscriberId = trackEventOriginal.subscriberId;
		trackEventCopy.subscriberType = trackEventOriginal.subscriberType;
		trackEventCopy.errorType = trackEventOriginal.errorType;
		trackEventCopy.downloadState = trackEventOriginal.downloadState;
		trackEventCopy.sharingMode = trackEventOriginal.sharingMode;
		trackEventCopy.videoName = trackEventOriginal.videoName;
		trackEventCopy.url=trackEventOriginal.url;
		trackEventCopy.urlDestination = trackEventOriginal.urlDestination;
		trackEventCopy.videoLength = trackEventOriginal.videoLength;
		trackEventCopy.videoOffset = trackEventOriginal.videoOffset;
		trackEventCopy.broker = trackEventOriginal.broker;
		trackEventCopy.price = trackEventOriginal.price;
		trackEventCopy.custom1 = trackEventOriginal.custom1;
		trackEventCopy.custom2 = trackEventOriginal.custom2;
		trackEventCopy.custom3 = trackEventOriginal.custom3;
		trackEventCopy.custom4 = trackEventOriginal.custom4;
		trackEventCopy.custom5 = trackEventOriginal.custom5;
		trackEventCopy.custom6 = trackEventOriginal.custom6;
		trackEventCopy.custom7 = trackEventOriginal.custom7;
		trackEventCopy.custom8 = trackEventOriginal.custom8;
		trackEventCopy.custom9 = trackEventOriginal.custom9;
		trackEventCopy.custom10 = trackEventOriginal.custom10;
		trackEventCopy.startupSource = trackEventOriginal.startupSource;
		trackEventCopy.pushNotificationId = trackEventOriginal.pushNotificationId;
		trackEventCopy.engagementType = trackEventOriginal.engagementType;
		trackEventCopy.pushNotificationType =trackEventOriginal.pushNotificationType;
		trackEventCopy.downloadSource = trackEventOriginal.downloadSource;
		return trackEventCopy;
	}
}
