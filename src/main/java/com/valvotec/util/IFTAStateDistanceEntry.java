/*
 * Collects IFTA totals for one entry: a uuid, VIN and name, plus two maps from state to
 * accumulated miles and to accumulated fuel.
 */
package com.valvotec.util;

import java.util.Map;
import java.util.TreeMap;

public class IFTAStateDistanceEntry {
    private String uuid;
    private String vin;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    private String name;
    /**
     * TreeMaps keep states in key order, so iterating either map lists states sorted by name.
     */
    private Map<String, Double> stateMilesMap;
    private Map<String, Double> stateFuelMap;

    public IFTAStateDistanceEntry() {
        stateMilesMap = new TreeMap<String, Double>();
        stateFuelMap = new TreeMap<String, Double>();
    }

    public String getVin() {
        return vin;
    }

    public void setVin(String vin) {
        this.vin = vin;
    }

    /**
     * Adds to the state's running total rather than replacing it: adding 10.0 and then 5.5 for one
     * state stores 15.5.
     */
    public void addStateMiles(String state, Double miles) {
        Double val = stateMilesMap.get(state);
        if (val != null)
            miles += val;
        stateMilesMap.put(state, miles);
    }

    public void addStateFuel(String state, Double fuel) {
        Double val = stateFuelMap.get(state);
        if (val != null)
            fuel += val;
        stateFuelMap.put(state, fuel);
    }

    /**
     * Returns the map itself, so changes made by callers show in this entry.
     */
    public Map<String, Double> getStateMiles() {
        return stateMilesMap;
    }

    public Map<String, Double> getStateFuel() {
        return stateFuelMap;
    }
}
