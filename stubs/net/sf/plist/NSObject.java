// Stands in for net.sf.plist.NSObject (not served): a thin wrapper over the served dd-plist
// (com.dd.plist) objects, so rulesets are parsed by dd-plist.
package net.sf.plist;

public abstract class NSObject {
    public abstract Object getValue();

    /**
     * Wraps a dd-plist object: dictionary, array, string, boolean or number; null stays null.
     * Public only for io.PropertyListParser.
     */
    public static NSObject wrap(com.dd.plist.NSObject object) {
        if (object == null) {
            return null;
        } else if (object instanceof com.dd.plist.NSDictionary) {
            return new NSDictionary((com.dd.plist.NSDictionary) object);
        } else if (object instanceof com.dd.plist.NSArray) {
            return new NSArray((com.dd.plist.NSArray) object);
        } else if (object instanceof com.dd.plist.NSNumber && ((com.dd.plist.NSNumber) object).isBoolean()) {
            return new NSBoolean(((com.dd.plist.NSNumber) object).boolValue());
        } else if (object instanceof com.dd.plist.NSNumber) {
            return new NSNumber((com.dd.plist.NSNumber) object);
        }
        return new NSString(((com.dd.plist.NSString) object).getContent());
    }
}
