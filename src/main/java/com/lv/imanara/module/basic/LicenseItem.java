/*
 * Immutable pair of a library name and its license text; both are set once in the constructor and
 * only read afterward.
 */
package com.lv.imanara.module.basic;

public class LicenseItem {

  // Field
  private String libraryName;
  private String licenseText;

  // Constructor
  public LicenseItem(String libraryName, String licenseText) {
    this.libraryName = libraryName;
    this.licenseText = licenseText;
  }

  // Accessor
  public String getLibraryName() {
    return libraryName;
  }

  public String getLicenseText() {
    return licenseText;
  }
}
