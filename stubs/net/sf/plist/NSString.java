// Stands in for net.sf.plist.NSString (not served): the text of a dd-plist string.
package net.sf.plist;

public class NSString extends NSObject {
    private final String value;

    NSString(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }
}
