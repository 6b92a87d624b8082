/*
 * Keeps a capped set of proxy connection IDs on disk, each as a hex string inside one string set
 * under a single shared-preferences key. add, remove and clearAll copy the stored set, change the
 * copy and write it back asynchronously with apply. loadAll turns each entry back into bytes and
 * purges any entry that fails to parse or validate. Every public method returns without effect on
 * a null context.
 */
package com.example.pbfaisinoterminaldriver.pbfProxyProtocol;

import android.content.Context;
import android.content.SharedPreferences;

import com.example.pbfaisinoterminaldriver.logs.LoggingUtil;
import com.payneteasy.tlv.HexUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Persists PBFProxy connection IDs that still need a -3 close, stored as hex strings
 * in shared preferences.
 */
public final class PendingProxyCloseStore {

    private static final String TAG = "PendingProxyCloseStore";
    private static final String PREF_NAME = "pbf_proxy_pending_close";
    private static final String KEY_CONN_IDS_HEX = "pending_conn_ids_hex";
    /**
     * Cap on stored IDs, enforced only by add through trimToMax.
     */
    private static final int MAX_PENDING_IDS = 32;

    private PendingProxyCloseStore() {}

    public static void add(Context context, byte[] connectionId) {
        if (context == null || !PBFProxyProtocol.isValidProxyConnectionId(connectionId)) {
            return;
        }
        String hex = HexUtil.toHexString(connectionId);
        SharedPreferences prefs = prefs(context);
        // readSet may return the immutable Collections.emptySet(), so this mutable copy is what
        // gets changed and saved; adding a hex already present leaves the size unchanged.
        Set<String> ids = new HashSet<>(readSet(prefs));
        ids.add(hex);
        // Trimming runs after the insert, so the entry just added can itself be the one dropped.
        trimToMax(ids);
        prefs.edit().putStringSet(KEY_CONN_IDS_HEX, ids).apply();
        LoggingUtil.info(TAG, "Persisted pending proxy close (-3), ConnID=" + hex
                + " (queue=" + ids.size() + ")");
    }

    /**
     * Unlike add, the ID is not checked for validity, so any non-null bytes are hex-encoded and
     * looked up.
     */
    public static void remove(Context context, byte[] connectionId) {
        if (context == null || connectionId == null) {
            return;
        }
        String hex = HexUtil.toHexString(connectionId);
        SharedPreferences prefs = prefs(context);
        Set<String> ids = new HashSet<>(readSet(prefs));
        if (ids.remove(hex)) {
            // Deleting the key instead of saving an empty set makes later reads take readSet's
            // null path.
            if (ids.isEmpty()) {
                prefs.edit().remove(KEY_CONN_IDS_HEX).apply();
            } else {
                prefs.edit().putStringSet(KEY_CONN_IDS_HEX, ids).apply();
            }
            LoggingUtil.info(TAG, "Removed persisted pending close, ConnID=" + hex);
        }
    }

    public static void clearAll(Context context) {
        if (context == null) {
            return;
        }
        SharedPreferences prefs = prefs(context);
        // Reading first means an already empty store causes no write and no log line.
        if (!readSet(prefs).isEmpty()) {
            prefs.edit().remove(KEY_CONN_IDS_HEX).apply();
            LoggingUtil.info(TAG, "Cleared all persisted pending proxy close(s)");
        }
    }

    /** Returns hex string -> connection id bytes for each valid persisted entry; invalid ones are purged. */
    public static Map<String, byte[]> loadAll(Context context) {
        if (context == null) {
            return Collections.emptyMap();
        }
        SharedPreferences prefs = prefs(context);
        Set<String> ids = readSet(prefs);
        if (ids.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<String, byte[]> out = new HashMap<>();
        Set<String> corrupt = new HashSet<>();
        for (String hex : ids) {
            try {
                byte[] connectionId = HexUtil.parseHex(hex);
                if (PBFProxyProtocol.isValidProxyConnectionId(connectionId)) {
                    out.put(hex, connectionId);
                } else {
                    corrupt.add(hex);
                    LoggingUtil.warn(TAG, "Skip invalid persisted ConnID hex: " + hex);
                }
            } catch (Exception e) {
                corrupt.add(hex);
                LoggingUtil.warn(TAG, "Skip corrupt persisted ConnID hex: " + hex + ", " + e.getMessage());
            }
        }
        // Only the bad entries are removed from a copy of the set read above; the good ones are
        // saved back unchanged.
        if (!corrupt.isEmpty()) {
            Set<String> cleaned = new HashSet<>(ids);
            cleaned.removeAll(corrupt);
            if (cleaned.isEmpty()) {
                prefs.edit().remove(KEY_CONN_IDS_HEX).apply();
            } else {
                prefs.edit().putStringSet(KEY_CONN_IDS_HEX, cleaned).apply();
            }
            LoggingUtil.info(TAG, "Purged " + corrupt.size() + " invalid pending close(s) from disk");
        }
        if (!out.isEmpty()) {
            LoggingUtil.info(TAG, "Loaded " + out.size() + " persisted pending proxy close(s)");
        }
        return out;
    }

    /**
     * HashSet keeps no insertion order, so each pass drops whichever entry the iterator yields
     * first. For example, 33 entries lose one entry, which is not necessarily the oldest.
     */
    private static void trimToMax(Set<String> ids) {
        while (ids.size() > MAX_PENDING_IDS) {
            Iterator<String> it = ids.iterator();
            // This guard never fires while the size exceeds the cap, but it ensures the loop
            // cannot spin on an empty iterator.
            if (!it.hasNext()) {
                break;
            }
            String dropped = it.next();
            it.remove();
            LoggingUtil.warn(TAG, "Pending close queue overflow, dropped ConnID=" + dropped);
        }
    }

    private static SharedPreferences prefs(Context context) {
        // Using the application context means every caller reads and writes the same private
        // preferences file, whatever context it passes.
        return context.getApplicationContext()
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    private static Set<String> readSet(SharedPreferences prefs) {
        // A missing key yields null, which is folded into the same empty result as an empty stored
        // set.
        Set<String> raw = prefs.getStringSet(KEY_CONN_IDS_HEX, null);
        if (raw == null || raw.isEmpty()) {
            return Collections.emptySet();
        }
        return new HashSet<>(raw);
    }
}
