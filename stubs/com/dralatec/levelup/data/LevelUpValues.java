// Stand-in for the maker's LevelUp module (not available here): reads the progress values that
// the module keeps in KeyValueStorage under "levelup.<kind>.<id>.<name>".
package com.dralatec.levelup.data;

import com.dralatec.data.KeyValueStorage;

class LevelUpValues {

    static String get(String kind, String id, String name) {
        return KeyValueStorage.getValue("levelup." + kind + "." + id + "." + name);
    }

    static double getNumber(String kind, String id, String name) {
        String value = get(kind, id, name);
        return value == null ? 0 : Double.parseDouble(value);
    }
}
