package com.obbetec.wordflow.data2;

/**
 * One purchase of a product: its SKU, its category and the developer payload it was bought with.
 */
public class Achievement {
    private final String sku;
    private final String category;
    private final String developerPayload;

    public Achievement(String sku, String category, String developerPayload) {
        this.sku = sku;
        this.category = category;
        this.developerPayload = developerPayload;
    }

    public String getSku() {
        return sku;
    }

    public String getCategory() {
        return category;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
