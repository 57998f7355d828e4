// Stand-in for the Samsung store app's in-app purchase service binder (the store app is not
// available). It answers unpaid: the catalogue holds only the items a caller adds, and the inbox
// of owned items is empty until a caller adds one. Lists are paged by 1-based item numbers.
package com.sec.android.iap;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StoreBinder extends IAPConnector.Stub {
    public static final int ERROR_NONE = 0;
    public static final int ERROR_PRODUCT_DOES_NOT_EXIST = -1005;

    private final Map<String, List<String>> catalogue = new HashMap<String, List<String>>();
    private final Map<String, List<String>> inbox = new HashMap<String, List<String>>();
    private int initStatus = ERROR_NONE;
    private String initError = "";

    /** The store's state as init reports it (0 = ready). */
    public void setInitResult(int statusCode, String errorString) {
        initStatus = statusCode;
        initError = errorString;
    }

    public void addCatalogueItem(String itemGroupId, String itemJson) {
        add(catalogue, itemGroupId, itemJson);
    }

    public void addInboxItem(String itemGroupId, String itemJson) {
        add(inbox, itemGroupId, itemJson);
    }

    @Override
    public Bundle init(int mode) {
        return result(initStatus, initError);
    }

    @Override
    public Bundle getItemList(int mode, String packageName, String itemGroupId, int startNum,
            int endNum, String itemType) {
        List<String> items = catalogue.get(itemGroupId);
        if (items == null) {
            return result(ERROR_PRODUCT_DOES_NOT_EXIST, "Item group " + itemGroupId + " does not exist");
        }
        return page(items, startNum, endNum);
    }

    @Override
    public Bundle getItemsInbox(String packageName, String itemGroupId, int startNum, int endNum,
            String startDate, String endDate) {
        // startDate and endDate are ignored here, unlike the store, which limits the inbox to
        // purchases made between them.
        List<String> items = inbox.get(itemGroupId);
        return page(items == null ? new ArrayList<String>() : items, startNum, endNum);
    }

    private static void add(Map<String, List<String>> lists, String itemGroupId, String itemJson) {
        List<String> items = lists.get(itemGroupId);
        if (items == null) {
            items = new ArrayList<String>();
            lists.put(itemGroupId, items);
        }
        items.add(itemJson);
    }

    private static Bundle page(List<String> items, int startNum, int endNum) {
        int from = Math.min(Math.max(startNum - 1, 0), items.size());
        int to = Math.max(from, Math.min(endNum, items.size()));
        Bundle bundle = result(ERROR_NONE, "");
        bundle.putStringArrayList("RESULT_LIST", new ArrayList<String>(items.subList(from, to)));
        return bundle;
    }

    private static Bundle result(int statusCode, String errorString) {
        Bundle bundle = new Bundle();
        bundle.putInt("STATUS_CODE", statusCode);
        bundle.putString("ERROR_STRING", errorString);
        return bundle;
    }
}
