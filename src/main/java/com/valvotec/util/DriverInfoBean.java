/*
 * Holds the driver header fields of a report as plain strings, each with its own getter and setter
 * and no logic between them. Every field starts as the empty string rather than null, so a bean
 * whose setters were never called prints blanks and its getters can be used without a null check.
 * A setter given null does store null, so that guarantee holds only until something sets a value.
 */
package com.valvotec.util;

/**
 * Driver header of a report: the newest IDDLDriverInformation row, as filled by
 * ReportObjects.getDriverData().
 */
public class DriverInfoBean {
    /**
     * All fourteen fields share one declaration and are read and written only through the
     * accessors below, so a new field here also needs its own getter and setter.
     */
    private String uuid = "", name = "", carrier = "", carrierId = "", carrierRegId = "", coDriver = "", driverId = "",
            mainOfficeAddress = "", driverLicense = "", timeZone = "", state = "", homeTerminal = "", driverLicenseState = "", email = "";

    public String getUuid() { return uuid; }
    public void setUuid(String uuid) { this.uuid = uuid; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getCarrier() { return carrier; }
    public void setCarrier(String carrier) { this.carrier = carrier; }
    public String getCarrierId() { return carrierId; }
    public void setCarrierId(String carrierId) { this.carrierId = carrierId; }
    public String getCarrierRegId() { return carrierRegId; }
    public void setCarrierRegId(String carrierRegId) { this.carrierRegId = carrierRegId; }
    public String getCoDriver() { return coDriver; }
    public void setCoDriver(String coDriver) { this.coDriver = coDriver; }
    public String getDriverId() { return driverId; }
    public void setDriverId(String driverId) { this.driverId = driverId; }
    public String getMainOfficeAddress() { return mainOfficeAddress; }
    public void setMainOfficeAddress(String mainOfficeAddress) { this.mainOfficeAddress = mainOfficeAddress; }
    public String getDriverLicense() { return driverLicense; }
    public void setDriverLicense(String driverLicense) { this.driverLicense = driverLicense; }
    public String getTimeZone() { return timeZone; }
    public void setTimeZone(String timeZone) { this.timeZone = timeZone; }
    public String getState() { return state; }
    public void setState(String state) { this.state = state; }
    public String getHomeTerminal() { return homeTerminal; }
    public void setHomeTerminal(String homeTerminal) { this.homeTerminal = homeTerminal; }
    public String getDriverLicenseState() { return driverLicenseState; }
    public void setDriverLicenseState(String driverLicenseState) { this.driverLicenseState = driverLicenseState; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
}
