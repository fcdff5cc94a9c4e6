// Stands in for net.sf.plist.NSNumber (not served): hands on to a served dd-plist integer or real
// com.dd.plist.NSNumber.
package net.sf.plist;

public class NSNumber extends NSObject {
    private final com.dd.plist.NSNumber number;

    NSNumber(com.dd.plist.NSNumber number) {
        this.number = number;
    }

    /** A Long for an integer, a Double for a real. */
    @Override
    public Number getValue() {
        if (number.isInteger()) {
            return number.longValue();
        }
        return number.doubleValue();
    }
}
