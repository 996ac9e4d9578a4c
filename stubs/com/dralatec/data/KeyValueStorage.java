// Stand-in for the maker's core module (not available here): a key-value store kept in
// SharedPreferences. In a query, '*' matches any run of characters.
package com.dralatec.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.dralatec.DralatecApp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class KeyValueStorage {

    private static SharedPreferences getPrefs() {
        return DralatecApp.getAppContext().getSharedPreferences("dralatec.kvstore", Context.MODE_PRIVATE);
    }

    public static String getValue(String key) {
        return getPrefs().getString(key, null);
    }

    public static void setNonEncryptedKeyValue(String key, String val) {
        getPrefs().edit().putString(key, val).commit();
    }

    public static void deleteNonEncryptedKeyValue(String key) {
        getPrefs().edit().remove(key).commit();
    }

    public static int getCountForNonEncryptedQuery(String query) {
        return getForNonEncryptedQuery(query).size();
    }

    /**
     * @return the value of one key that matches the query, or null when none does
     */
    public static String getOneForNonEncryptedQuery(String query) {
        List<String> values = getForNonEncryptedQuery(query);
        return values.isEmpty() ? null : values.get(0);
    }

    private static List<String> getForNonEncryptedQuery(String query) {
        Pattern pattern = Pattern.compile(Pattern.quote(query).replace("*", "\\E.*\\Q"));
        List<String> values = new ArrayList<String>();
        for (Map.Entry<String, ?> entry : getPrefs().getAll().entrySet()) {
            if (pattern.matcher(entry.getKey()).matches()) {
                values.add(String.valueOf(entry.getValue()));
            }
        }
        return values;
    }
}
