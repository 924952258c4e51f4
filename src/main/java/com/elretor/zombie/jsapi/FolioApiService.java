/*
 * Shared base for bridge services that expose folio objects to page script as JSON and push
 * changes to them. A subclass calls init to create two handler objects, then uses addFolioSignals
 * and removeFolioSignals to attach or detach them on each folio's change and current-operation
 * signals. Property changes go through the name map and getFolioJsonValue into a partial update.
 * Operation changes become a fresh transaction list. Both go to the subclass's sendFolioUpdate,
 * and getFolioJson builds the full object from the same map.
 */
package com.elretor.zombie.jsapi;

import com.google.common.base.Strings;
import com.elretor.zombie.MainApplication;
import com.elretor.zombie.R;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.library.operation.BaseFolioDownload;
import com.elretor.zombie.library.operation.FolioArchive;
import com.elretor.zombie.library.operation.FolioPurchase;
import com.elretor.zombie.library.operation.Operation;
import com.elretor.zombie.library.operation.OperationOwner;
import com.elretor.zombie.model.Folio;
import com.elretor.zombie.model.PropertyChange;
import com.elretor.zombie.signal.Signal;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class FolioApiService extends JsApiService {

    /**
     * A change to any of these names makes onFolioChanged add a recomputed "state" value, because
     * getFolioState reads exactly these inputs.
     */
    protected static final List<String> FOLIO_STATE_PROPERTIES = Arrays.asList(
            "currentStateChangingOperation",
            "isInstalled",
            "canDownload",
            "canPurchase"
    );

    /**
     * Maps native property names, which getFolioJsonValue understands, to the JSON field names
     * sent to script. For example, "magazineTitle" is sent as "title" and "isFree" as "broker".
     * Iteration order in getFolioJson is not guaranteed to follow insertion order.
     */
    protected static final Map<String, String> FOLIO_PROP_NAME_MAP = new HashMap<String, String>() {{
        put("id", "id");
        put("downloadSize", "downloadSize");
        put("magazineTitle", "title");
        put("canDownload", "isDownloadable");
        put("isViewable", "isViewable");
        put("canArchive", "isArchivable");
        put("canUpdate", "isUpdatable");
        put("productId", "productId");
        put("folioNumber", "folioNumber");
        put("date", "publicationDate");
        put("description", "folioDescription");
        put("price", "price");
        put("filter", "filter");
        put("targetDimensions", "targetDimensions");
        put("canPurchase", "isPurchasable");
        put("entitlementType", "entitlementType");
        put("hasSections", "hasSections");
        put("isFree", "broker");
        put("isCompatible", "isCompatible");
        put("state", "state");
        put("currentTransactions", "currentTransactions");
        put("isThirdPartyEntitled", "isThirdPartyEntitled");
        put("storeDescription", "description");
    }};

    /**
     * Both handlers stay null until init runs. Add and remove must use the same instances, so that
     * detaching matches what was attached.
     */
    private Signal.Handler<List<PropertyChange<Folio>>> _folioChangedHandler = null;
    private Signal.Handler<List<Operation<?>>> _folioCurrentOperationsChanged = null;

    protected void init() {
        _folioChangedHandler = new Signal.Handler<List<PropertyChange<Folio>>>() {
            @Override
            public void onDispatch(List<PropertyChange<Folio>> changes) {
                onFolioChanged(changes);
            }
        };

        _folioCurrentOperationsChanged = new Signal.Handler<List<Operation<?>>>() {
            @Override
            public void onDispatch(List<Operation<?>> operations) {
                onFolioCurrentOperationsChanged(operations);
            }
        };
    }

    /**
     * Builds one partial update for a batch of changes, taking the folio from the first change.
     * Each mapped name with a non-null JSON value is added, and dependent fields are recomputed.
     * An entitlementType change also refreshes isThirdPartyEntitled, and an isFree change
     * refreshes price and entitlementType. An empty list leaves folio null, so nothing is sent.
     */
    protected void onFolioChanged(List<PropertyChange<Folio>> changes) {
        try {
            JSONObject update = new JSONObject();
            Folio folio = null;

            boolean stateChanged = false;

            for (PropertyChange<Folio> change : changes) {
                if (folio == null) {
                    folio = change.getChangedObject();
                }

                String mapped = FOLIO_PROP_NAME_MAP.get(change.getPropertyName());

                // The new value is passed as the override, so plain fields report it directly.
                // Computed fields such as price or isFree ignore it and read the folio instead.
                Object value = getFolioJsonValue(folio, change.getPropertyName(), change.getNewValue());
                if (mapped != null && value != null) {
                    update.put(mapped, value);
                }

                if (FOLIO_STATE_PROPERTIES.contains(change.getPropertyName())) {
                    stateChanged = true;
                }

                if ("entitlementType".equals(change.getPropertyName())) {
                    update.put("isThirdPartyEntitled", getFolioJsonValue(folio, "isThirdPartyEntitled", null));
                }

                if ("isFree".equals(change.getPropertyName())) {
                    // Changing this affects price and entitlementType
                    update.put("price", getFolioJsonValue(folio, "price", null));
                    update.put("entitlementType", getFolioJsonValue(folio, "entitlementType", null));
                }
            }

            if (stateChanged) {
                // During an archive operation getFolioState returns null, and org.json's put with
                // a null value removes the key, so no state is sent.
                update.put("state", getFolioState(folio));
            }

            if (folio != null && update.length() > 0) {
                sendFolioUpdate(update, folio);
            }
        } catch (JSONException ex) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, ex);
        }
    }

    /**
     * Only the first operation's owner is examined. When that owner is a folio, all of the folio's
     * current operation keys are read again and sent, not just the operations in this event. An
     * empty list or a non-folio owner sends nothing.
     */
    protected void onFolioCurrentOperationsChanged(List<Operation<?>> operations) {
        if (operations.size() > 0) {
            Operation<?> firstOperation = operations.get(0);
            OperationOwner operationOwner = firstOperation.getOwner();
            if (operationOwner instanceof Folio) {
                Folio folio = (Folio) operationOwner;
                JSONArray transactions = new JSONArray();
                for (String key : folio.getCurrentOperations().keySet()) {
                    transactions.put(key);
                }

                JSONObject update = new JSONObject();
                try {
                    update.put("currentTransactions", transactions);
                    sendFolioUpdate(update, folio);
                } catch (JSONException e) {
                    DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
                }
            }
        }
    }

    /**
     * init must have run first, otherwise null handlers are registered. One handler listens to
     * both the add and the remove signal, because either one changes the transaction list.
     */
    protected void addFolioSignals(Folio folio) {
        if (folio != null) {
            folio.getChangedSignal().add(_folioChangedHandler);
            folio.getCurrentOperations().getAddSignal().add(_folioCurrentOperationsChanged);
            folio.getCurrentOperations().getRemoveSignal().add(_folioCurrentOperationsChanged);
        }
    }

    protected void removeFolioSignals(Folio folio) {
        if (folio != null) {
            folio.getChangedSignal().remove(_folioChangedHandler);
            folio.getCurrentOperations().getAddSignal().remove(_folioCurrentOperationsChanged);
            folio.getCurrentOperations().getRemoveSignal().remove(_folioCurrentOperationsChanged);
        }
    }

    /**
     * Every mapped field is read from the folio with no override. A null value removes the key in
     * org.json, so such fields are left out instead of sent as JSON null. For example, a folio
     * with no date has no publicationDate key.
     */
    protected JSONObject getFolioJson(Folio folio) throws JSONException {
        JSONObject folioJson = new JSONObject();
        folioJson.put("type", "Folio");
        for (Map.Entry<String, String> mapping : FOLIO_PROP_NAME_MAP.entrySet()) {
            Object value = getFolioJsonValue(folio, mapping.getKey(), null);
            folioJson.put(mapping.getValue(), value);
        }
        return folioJson;
    }

    /**
     * Subclasses decide how a partial update for a given folio reaches the script side.
     */
    protected abstract void sendFolioUpdate(JSONObject update, Folio folio) throws JSONException;

    protected String getFolioBroker(Folio folio) {
        return folio.isFree() ? "noChargeStore" : "appleStore";
    }

    /**
     * A state-changing operation in progress takes precedence: a download gives 201 and a purchase
     * gives 101. An archive returns null, so no state is reported. An operation of any other type
     * falls through to the flags, which are checked in order: installed 1000, downloadable 200,
     * purchasable 100, otherwise 50. For example, a folio that is both installed and downloadable
     * reports 1000.
     */
    protected Integer getFolioState(Folio folio) {
        int state = 0;
        Operation<?> operation = folio.getCurrentStateChangingOperation();
        if (operation != null) {
            if (operation instanceof BaseFolioDownload) {
                state = 201;
            } else if (operation instanceof FolioPurchase) {
                state = 101;
            } else if (operation instanceof FolioArchive) {
                return null;
            }
        }

        if (state == 0) {
            if (folio.isInstalled()){
                state = 1000;
            } else if (folio.canDownload()) {
                state = 200;
            } else if (folio.canPurchase()) {
                state = 100;
            } else {
                state = 50;
            }
        }

        return state;
    }

    /**
     * Maps the entitlement string to a numeric code: free 1, receipt 2, subscription 3, integrator
     * 4, promotion 5, anything else 0. A null or empty string gives 1 for a free folio and 0
     * otherwise.
     */
    protected int getFolioEntitlementType(Folio folio) {
        final int free = 1;
        String entitlement = folio.getEntitlementType();
        if (Strings.isNullOrEmpty(entitlement)) {
            return folio.isFree() ? free : 0;
        }

        if (entitlement.equals("free")) {
            return free;
        } else if (entitlement.equals("receipt")) {
            return 2;
        } else if (entitlement.equals("subscription")) {
            return 3;
        } else if (entitlement.equals("integrator")) {
            return 4;
        } else if (entitlement.equals("promotion")) {
            return 5;
        }
        return 0;
    }

    protected String getFolioPrice(Folio folio) {
        if (folio.isFree()) {
            // Free folios show a localized string from the app resources instead of the folio's
            // own price.
            String gratis = MainApplication.getAppContext().getResources().getString(R.string.folio_price_free);
            return gratis;
        }
        return folio.getPrice();
    }

    /**
     * Returns the JSON value for a native property name. Plain fields return overrideValue when it
     * is non-null, else the folio's getter. hasSections is always false. The computed fields
     * (isFree, price, entitlementType, state, currentTransactions, isThirdPartyEntitled) ignore
     * the override. Unknown names return null, which onFolioChanged then skips.
     */
    protected Object getFolioJsonValue(Folio folio, String prop, Object overrideValue) {
        if (prop.equals("id")) {
            return overrideValue != null ? overrideValue : folio.getId();
        } else if (prop.equals("downloadSize")) {
            return overrideValue != null ? overrideValue : folio.getDownloadSize();
        } else if (prop.equals("magazineTitle")) {
            return overrideValue != null ? overrideValue : folio.getMagazineTitle();
        } else if (prop.equals("canDownload")) {
            return overrideValue != null ? overrideValue : folio.canDownload();
        } else if (prop.equals("isViewable")) {
            return overrideValue != null ? overrideValue : folio.isViewable();
        } else if (prop.equals("canArchive")) {
            return overrideValue != null ? overrideValue : folio.canArchive();
        } else if (prop.equals("canUpdate")) {
            return overrideValue != null ? overrideValue : folio.canUpdate();
        } else if (prop.equals("canPurchase")) {
            return overrideValue != null ? overrideValue : folio.canPurchase();
        } else if (prop.equals("productId")) {
            return overrideValue != null ? overrideValue : folio.getProductId();
        } else if (prop.equals("folioNumber")) {
            return overrideValue != null ? overrideValue : folio.getFolioNumber();
        } else if (prop.equals("date")) {
            // A Date override is sent as epoch milliseconds. Any other override type is ignored
            // and the folio's own date is used, or null when the folio has none.
            if (overrideValue != null && overrideValue instanceof Date) {
                return ((Date) overrideValue).getTime();
            } else {
                return folio.getDate() != null ? folio.getDate().getTime() : null;
            }
        } else if (prop.equals("description")) {
            return overrideValue != null ? overrideValue : folio.getDescription();
        } else if (prop.equals("filter")) {
            return overrideValue != null ? overrideValue : folio.getFilter();
        } else if (prop.equals("targetDimensions")) {
            if (overrideValue != null) {
                return overrideValue;
            }
            if (folio.getTargetDimensions() == null) {
                return null;
            }
            // Dimensions are sent as their toString text, not as a structured object.
            return folio.getTargetDimensions().toString();
        } else if (prop.equals("isCompatible")) {
            return overrideValue != null ? overrideValue : folio.isCompatible();
        } else if (prop.equals("hasSections")) {
            return false;
        } else if (prop.equals("isFree")) {
            return getFolioBroker(folio);
        } else if (prop.equals("price")) {
            return getFolioPrice(folio);
        } else if (prop.equals("entitlementType")) {
            return getFolioEntitlementType(folio);
        } else if (prop.equals("state")) {
            return getFolioState(folio);
        } else if (prop.equals("currentTransactions")) {
            JSONArray transactions = new JSONArray();
            for (String key : folio.getCurrentOperations().keySet()) {
                transactions.put(key);
            }
            return transactions;
        } else if (prop.equals("isThirdPartyEntitled")) {
            // True only for the exact string "integrator". A null entitlement gives false.
            return "integrator".equals(folio.getEntitlementType());
        } else if (prop.equals("storeDescription")) {
            return overrideValue != null ? overrideValue : folio.getStoreDescription();
        }
        return null;
    }


}
