// Stands in for net.sf.plist.NSArray (not served): hands on to a served dd-plist
// com.dd.plist.NSArray.
package net.sf.plist;

import java.util.ArrayList;
import java.util.List;

public class NSArray extends NSObject {
    private final com.dd.plist.NSArray array;

    NSArray(com.dd.plist.NSArray array) {
        this.array = array;
    }

    public NSObject get(int index) {
        return wrap(array.objectAtIndex(index));
    }

    @Override
    public List<NSObject> getValue() {
        List<NSObject> list = new ArrayList<>();
        for (com.dd.plist.NSObject object : array.getArray()) {
            list.add(wrap(object));
        }
        return list;
    }
}
