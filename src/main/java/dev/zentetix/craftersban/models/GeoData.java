/*
 * Immutable holder for the location and network details of an address: country name and code,
 * city, region, ISP, timezone, a proxy flag, and optionally an ASN and organization. Every field
 * is final and set once by a constructor. The shorter constructor leaves ASN and organization
 * null, so anyone reading those must allow for null.
 */
package dev.zentetix.craftersban.models;

public class GeoData {
    private final String country;
    private final String countryCode;
    private final String city;
    private final String region;
    private final String isp;
    private final String timezone;
    private final boolean proxy;
    private final String asn;
    private final String organization;

    // Constructor sin ASN ni organization
    public GeoData(String country, String countryCode, String city, String region, String isp, String timezone, boolean proxy) {
        this.country = country;
        this.countryCode = countryCode;
        this.city = city;
        this.region = region;
        this.isp = isp;
        this.timezone = timezone;
        this.proxy = proxy;
        // Both stay null here, so getAsn and getOrganization return null for objects built with
        // this constructor.
        this.asn = null;
        this.organization = null;
    }

    // Constructor con ASN y organization
    public GeoData(String country, String countryCode, String city, String region, String isp, String timezone, boolean proxy, String asn, String organization) {
        this.country = country;
        this.countryCode = countryCode;
        this.city = city;
        this.region = region;
        this.isp = isp;
        this.timezone = timezone;
        this.proxy = proxy;
        this.asn = asn;
        this.organization = organization;
    }

    public String getCountry() {
        return country;
    }
    /**
     * Returns the same country field as getCountry, because no separate name is stored.
     */
    public String getCountryName() {
        return country;
    }
    public String getCountryCode() {
        return countryCode;
    }
    public String getCity() {
        return city;
    }
    public String getRegion() {
        return region;
    }
    public String getIsp() {
        return isp;
    }
    public String getTimezone() {
        return timezone;
    }
    public boolean isProxy() {
        return proxy;
    }
    public String getAsn() {
        return asn;
    }
    public String getOrganization() {
        return organization;
    }
}
