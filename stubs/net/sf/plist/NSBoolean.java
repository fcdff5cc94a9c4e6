// Stands in for net.sf.plist.NSBoolean (not served): a plist <true/> or <false/> as parsed by the
// served dd-plist.
package net.sf.plist;

public class NSBoolean extends NSObject {
    private final boolean value;

    NSBoolean(boolean value) {
        this.value = value;
    }

    @Override
    public Boolean getValue() {
        return value;
    }
}
