package com.ralnevan.android.ad;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Representation of a product. Contain basic information including product id, price, price locale and formatted
 * representation of the price.
 */
public class BillingProduct implements Serializable {
    /**
     * Defaults are overwritten by the constructor, which stores nulls as given. BillingEvent
     * replaces nulls with "" or 0.0.
     */
    private String productId = "";
    private String priceLocale = "";
    private String formattedPrice = "";
    /**
     * No default, so this may be null.
     */
    private BigDecimal price;

    /**
     * Constructs a {@link BillingProduct} with specific parameters.
     * 
     * @param productId
     * @param price
     * @param priceLocale
     * @param formattedPrice
     */
    public BillingProduct(String productId, BigDecimal price, String priceLocale, String formattedPrice) {
        super();
        this.productId = productId;
        this.price = price;
        this.priceLocale = priceLocale;
        this.formattedPrice = formattedPrice;
    }
    
    /**
     * Gets product id.
     * 
     * @return
     */
    public String getProductId() {
        return productId;
    }
    /**
     * Gets product price locale.
     * 
     * @return
     */
    public String getPriceLocale() {
        return priceLocale;
    }
    /**
     * Gets product price.
     * 
     * @return
     */
    public BigDecimal getPrice() {
        return price;
    }
    /**
     * Gets formatted price.
     * 
     * @return Formatted price. Eg: $19.50, GBP 19.50
     */
    public String getFormattedPrice() {
        return formattedPrice;
    }

}
