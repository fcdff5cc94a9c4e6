// Stands in for net.sf.plist.io.PropertyListParser (not served): parses through the served
// dd-plist com.dd.plist.PropertyListParser (XML, binary or ASCII property lists).
package net.sf.plist.io;

import net.sf.plist.NSObject;

import java.io.InputStream;

public class PropertyListParser {
    public static NSObject parse(InputStream in) throws Exception {
        return NSObject.wrap(com.dd.plist.PropertyListParser.parse(in));
    }
}
