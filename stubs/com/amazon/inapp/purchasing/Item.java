// Stand-in for the Amazon In-App Purchasing SDK's Item (a store catalogue entry); data only.
package com.amazon.inapp.purchasing;

public class Item {
    public enum ItemType { CONSUMABLE, ENTITLED, SUBSCRIPTION }

    private final String _sku;
    private final ItemType _itemType;
    private final String _price;
    private final String _title;
    private final String _description;

    public Item(String sku, ItemType itemType, String price, String title, String description) {
        _sku = sku;
        _itemType = itemType;
        _price = price;
        _title = title;
        _description = description;
    }

    public String getSku() { return _sku; }
    public ItemType getItemType() { return _itemType; }
    public String getPrice() { return _price; }
    public String getTitle() { return _title; }
    public String getDescription() { return _description; }
}
