/*
 * Update package details, added to the ota result and error text inherited from OTABase.
 */
package com.gartalia.boxcontroller.model;

public class OTAPkgInfo extends OTABase {
    public String CurOtaPackageVersion;
    public String OtaPackageVersion;
    public String OtaPackageName;
    public String OtaPackageLength;
    public int upgrade_type;
    public int show_type;
    public String Description;
}
