package hk.ralteto.schoolinkdev.helpers;

import android.content.Context;

import hk.ralteto.schoolinkdev.models.CustomerInfo;

/**
 * Wording choices that depend on the stored customer.
 */
public class CustomerHelper {

    /**
     * Schools (customer industry "school") call their message list "circulars and messages".
     */
    public static boolean isCircularEnabled(Context context) {
        CustomerInfo customer = CustomerInfo.getDefaultCustomer(context);
        // No stored customer or a null industry gives false. The match ignores case, so "School"
        // counts.
        return customer != null && "school".equalsIgnoreCase(customer.industry);
    }

    /**
     * Where the circular wording is used, the message and chat tabs take their short tab titles.
     */
    public static boolean useTabTitles(Context context) {
        // Same test as isCircularEnabled, so the two always agree.
        return isCircularEnabled(context);
    }
}
