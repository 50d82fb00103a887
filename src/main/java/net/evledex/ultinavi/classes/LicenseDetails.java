/*
 * Holds a licence code; loadLicenseDetails sets it to null when none is stored.
 */
package net.evledex.ultinavi.classes;

public class LicenseDetails {
    public String licenseCode;
}
