// Stand-in for the Amazon In-App Purchasing SDK's PurchasingManager and its observer/response types.
// The store answers "unpaid": its catalogue and the user's receipts are empty, and a purchase never
// completes (FAILED). Its catalogue is read from stubs/store.properties (listing is not owning).
// Only a test's own call (addItem, addReceipt, setUserId) gives it other answers.
// Answers are handed to the registered observer before the initiate call returns.
package com.amazon.inapp.purchasing;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

public class PurchasingManager {

    public interface Observer {
        void onItemDataResponse(ItemDataResponse response);
        void onPurchaseResponse(PurchaseResponse response);
        void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response);
    }

    public static class ItemDataResponse {
        public enum ItemDataRequestStatus { SUCCESSFUL, SUCCESSFUL_WITH_UNAVAILABLE_SKUS, FAILED }
        private final ItemDataRequestStatus _status;
        private final Map<String, Item> _itemData;
        private final Set<String> _unavailableSkus;

        ItemDataResponse(ItemDataRequestStatus status, Map<String, Item> itemData, Set<String> unavailableSkus) {
            _status = status;
            _itemData = itemData;
            _unavailableSkus = unavailableSkus;
        }

        public ItemDataRequestStatus getItemDataRequestStatus() { return _status; }
        public Map<String, Item> getItemData() { return _itemData; }
        public Set<String> getUnavailableSkus() { return _unavailableSkus; }
    }

    public static class PurchaseResponse {
        public enum PurchaseRequestStatus { SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_ENTITLED }
        private final PurchaseRequestStatus _status;
        private final Receipt _receipt;
        private final String _userId;

        PurchaseResponse(PurchaseRequestStatus status, Receipt receipt, String userId) {
            _status = status;
            _receipt = receipt;
            _userId = userId;
        }

        public PurchaseRequestStatus getPurchaseRequestStatus() { return _status; }
        public Receipt getReceipt() { return _receipt; }
        public String getUserId() { return _userId; }
    }

    public static class PurchaseUpdatesResponse {
        public enum PurchaseUpdatesRequestStatus { SUCCESSFUL, FAILED }
        private final PurchaseUpdatesRequestStatus _status;
        private final Set<Receipt> _receipts;
        private final String _userId;

        PurchaseUpdatesResponse(PurchaseUpdatesRequestStatus status, Set<Receipt> receipts, String userId) {
            _status = status;
            _receipts = receipts;
            _userId = userId;
        }

        public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() { return _status; }
        public Set<Receipt> getReceipts() { return _receipts; }
        public String getUserId() { return _userId; }
    }

    private static final Map<String, Item> _catalogue = new HashMap<String, Item>();
    private static final Map<String, Receipt> _receipts = new LinkedHashMap<String, Receipt>();
    private static String _userId = null;
    private static Observer _observer = null;

    static {
        reset();
    }

    /**
     * Registering only stores the observer here. The Amazon SDK also answers a registration
     * through the observer's onSdkAvailable, which this Observer does not have.
     */
    public static synchronized void registerObserver(Observer observer) {
        _observer = observer;
    }

    public static synchronized String initiateItemDataRequest(Set<String> skus) {
        Map<String, Item> items = new HashMap<String, Item>();
        Set<String> unavailable = new HashSet<String>();
        for (String sku : skus) {
            if (_catalogue.containsKey(sku)) {
                items.put(sku, _catalogue.get(sku));
            } else {
                unavailable.add(sku);
            }
        }
        final ItemDataResponse.ItemDataRequestStatus status = unavailable.isEmpty()
                ? ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL
                : ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS;
        // The observer is called synchronously, before the request id is returned, and the
        // response carries no request id. The Amazon SDK returns the id first and answers through
        // the observer later.
        if (_observer != null) _observer.onItemDataResponse(new ItemDataResponse(status, items, unavailable));
        return UUID.randomUUID().toString();
    }

    public static synchronized String initiatePurchaseRequest(String sku) {
        PurchaseResponse.PurchaseRequestStatus status;
        if (!_catalogue.containsKey(sku)) {
            status = PurchaseResponse.PurchaseRequestStatus.INVALID_SKU;
        } else if (_receipts.containsKey(sku)) {
            status = PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED;
        } else {
            // No purchase screen here: the user never pays.
            status = PurchaseResponse.PurchaseRequestStatus.FAILED;
        }
        if (_observer != null) _observer.onPurchaseResponse(new PurchaseResponse(status, null, _userId));
        return UUID.randomUUID().toString();
    }

    public static synchronized String initiatePurchaseUpdatesRequest() {
        if (_observer != null) {
            _observer.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(
                    PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL,
                    new HashSet<Receipt>(_receipts.values()), _userId));
        }
        return UUID.randomUUID().toString();
    }

    /** For tests: lists an item in the store's catalogue. */
    public static synchronized void addItem(Item item) {
        _catalogue.put(item.getSku(), item);
    }

    /** For tests: the user owns the receipt's item (its item must also be in the catalogue to be bought). */
    public static synchronized void addReceipt(Receipt receipt) {
        _receipts.put(receipt.getSku(), receipt);
    }

    /** For tests: the store user the receipts belong to. */
    public static synchronized void setUserId(String userId) {
        _userId = userId;
    }

    /** For tests: back to the unpaid store that lists the catalogue file's products. */
    public static synchronized void reset() {
        _catalogue.clear();
        _receipts.clear();
        _userId = null;
        final Properties catalogue = new Properties();
        try (Reader in = new InputStreamReader(new FileInputStream("stubs/store.properties"), "UTF-8")) {
            catalogue.load(in);
        } catch (IOException e) {
            return; // no catalogue: the store lists nothing
        }
        for (String sku : catalogue.stringPropertyNames()) {
            final String[] f = catalogue.getProperty(sku).split("\\|", -1);
            addItem(new Item(sku, f[0].equals("subscription") ? Item.ItemType.SUBSCRIPTION : Item.ItemType.ENTITLED, f[1], f[4], f[5]));
        }
    }
}
