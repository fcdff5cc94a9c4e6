// Stands in for net.sf.plist.NSDictionary (not served): hands on to a served dd-plist
// com.dd.plist.NSDictionary.
package net.sf.plist;

import java.util.LinkedHashMap;
import java.util.Map;

public class NSDictionary extends NSObject {
    private final com.dd.plist.NSDictionary dictionary;

    NSDictionary(com.dd.plist.NSDictionary dictionary) {
        this.dictionary = dictionary;
    }

    /** The value stored under key, or null. */
    public NSObject get(String key) {
        return wrap(dictionary.get(key));
    }

    /** The entries in the dictionary's order. */
    @Override
    public Map<String, NSObject> getValue() {
        Map<String, NSObject> map = new LinkedHashMap<>();
        for (Map.Entry<String, com.dd.plist.NSObject> entry : dictionary.entrySet()) {
            map.put(entry.getKey(), wrap(entry.getValue()));
        }
        return map;
    }
}
