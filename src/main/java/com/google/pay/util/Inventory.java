package com.google.pay.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The in-app items that the user owns.
 */
public class Inventory {
    List<Purchase> mPurchases = new ArrayList<Purchase>();

    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(mPurchases);
    }
}
