/*
 * Holds one diagnostic trouble code report, with its result type, protocol, count and codes. It is
 * Serializable, and toString prints every field.
 */
package com.lorvatix.info;

import java.io.Serializable;
import java.util.Arrays;

/**
 * DTC (diagnostic trouble code) package of the terminal.
 */
public class DTCInfo implements Serializable {
    /** Result type: 0/1 codes follow, above 1 none */
    public int dtcType;
    public String diagnosisProtocol = "";
    public int dtcNumber;
    /**
     * Starts as an empty array, so toString and loops over the codes work before any codes are
     * set.
     */
    public String[] dtcs = new String[0];

    @Override
    public String toString() {
        return "DTCInfo [dtcType=" + dtcType + ", diagnosisProtocol=" + diagnosisProtocol + ", dtcNumber=" + dtcNumber
                + ", dtcs=" + Arrays.toString(dtcs) + "]";
    }
}
