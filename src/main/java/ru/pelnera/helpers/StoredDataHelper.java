/*
 * Keeps one shared identifier, the same across installed apps that export a key-value content
 * provider with the matching authority suffix. findSharedId reads this app's stored value and, if
 * it is missing, runs initSharedDataId. That adopts an id already held by another app or creates a
 * random UUID, stores it locally and copies it to every related provider still lacking one. All
 * reads and writes go through ContentResolver.
 */
package ru.pelnera.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import ru.pelnera.providers.KeyValueContentProvider;

public class StoredDataHelper {

    private static void addCurrentSharedId(Context context, String value) {
        if (addData(context, KeyValueContentProvider.currentSharedIdUri(), KeyValueDbHelper.SHARED_ID_KEY, value) == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("uri doesn't created for sharedId ");
            sb.append(context.getPackageName());
        }
    }

    /**
     * Inserts one key/value row at the given URI and returns the new row's URI, or null when the
     * resolver rejects the URI with IllegalArgumentException; other exceptions propagate.
     */
    public static Uri addData(Context context, Uri uri, String k, String v) {
        ContentValues cv = new ContentValues();
        cv.put(KeyValueDbHelper.COL_KEY, k);
        cv.put(KeyValueDbHelper.COL_VALUE, v);
        try {
            return context.getContentResolver().insert(uri, cv);
        } catch (IllegalArgumentException e) {
            // the resolver throws "Unknown URL" for a provider it cannot reach
            return null;
        }
    }

    private static String findCurrentSharedId(Context context) {
        return findSharedId(context, KeyValueContentProvider.currentSharedIdUri());
    }

    /**
     * Scans every installed package's providers and keeps the exported ones whose authority ends
     * with the shared suffix. With withoutCurrentPkg true, this app's own providers are skipped;
     * providers with a null authority never match.
     */
    private static List<ProviderInfo> findRelatedProviders(Context context, boolean withoutCurrentPkg) {
        ArrayList<ProviderInfo> result = new ArrayList<>();
        List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(PackageManager.GET_PROVIDERS);
        Iterator<PackageInfo> it = packages.iterator();
        PackageInfo pi;
        while (it.hasNext()) {
            pi = it.next();
            ProviderInfo[] providers = pi.providers;
            if (providers != null) {
                for (ProviderInfo pii : pi.providers) {
                    if ((!withoutCurrentPkg || !context.getPackageName().equals(pi.packageName)) && pii.exported) {
                        String authority = pii.authority != null ? pii.authority : "";
                        if (authority.endsWith(".ru.pelnera.data.keyvalue.provider")) {
                            result.add(pii);
                        }
                    }
                }
            }
        }
        return result;
    }

    public static String findSharedId(Context context) {
        // A second read is needed because initSharedDataId returns nothing; the result can still
        // be null if every write failed.
        String result = findCurrentSharedId(context);
        if (result == null) {
            initSharedDataId(context);
            result = findCurrentSharedId(context);
        }
        return result;
    }

    /**
     * Uses the value in the first returned row, or null when the query yields no rows or no
     * cursor.
     */
    private static String findSharedId(Context context, Uri uri) {
        List<String> valuesByKey = findValuesByKey(context, uri);
        if (!valuesByKey.isEmpty()) {
            return valuesByKey.get(0);
        }
        return null;
    }

    private static List<String> findValuesByKey(Context context, Uri uri) {
        List<String> values = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        while (cursor != null && cursor.moveToNext()) {
            values.add(cursor.getString(cursor.getColumnIndex(KeyValueDbHelper.COL_VALUE)));
        }
        // Closes the cursor once all rows are copied, so the returned list does not depend on it.
        postProcessingCursor(cursor);
        return values;
    }

    private static void initSharedDataId(Context context) {
        Uri uri;
        String currentSharedId = findCurrentSharedId(context);

        ArrayList<ProviderInfo> nullProviders = new ArrayList<>();
        List<ProviderInfo> relatedProviders = findRelatedProviders(context, true);

        // With no other related app, a new random id is stored only when this app has none yet.
        if (relatedProviders.isEmpty()) {
            if (currentSharedId == null) {
                addCurrentSharedId(context, UUID.randomUUID().toString());
            }
            return;
        }

        String foundSharedId = null;

        // collect providers of related apps that have no shared id yet
        for (ProviderInfo provider : relatedProviders) {
            uri = KeyValueContentProvider.sharedIdUri(provider.authority);
            String found = findSharedId(context, uri);
            if (found == null) {
                nullProviders.add(provider);
            } else {
                // When several providers hold ids, the last one in scan order wins; differing ids
                // are not reconciled.
                foundSharedId = found;
            }
        }


        if (currentSharedId == null) {
            // A fresh UUID is made only if no related provider had an id; an existing local id is
            // kept even when others hold a different one.
            if (relatedProviders.size() == nullProviders.size()) {
                currentSharedId = UUID.randomUUID().toString();
            } else {
                currentSharedId = foundSharedId;
            }
            addCurrentSharedId(context, currentSharedId);
        }

        // Only providers that returned no id are written to, so ids already stored elsewhere are
        // never overwritten.
        for (ProviderInfo provider : nullProviders) {
            Uri addData = addData(context,
                    KeyValueContentProvider.sharedIdUri(provider.authority),
                    KeyValueDbHelper.SHARED_ID_KEY,
                    currentSharedId);

            if (addData == null) {
                StringBuilder sb = new StringBuilder();
                sb.append("uri doesn't created for sharedId ");
                sb.append(provider.packageName);
            }
        }

    }

    public static void initStoredData(Context context) {
        // Runs the full synchronisation even when this app already has an id, so newly installed
        // related apps receive it.
        initSharedDataId(context);
    }

    private static void postProcessingCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }
}
