/*
 * Carries the single "country_code" string that Gson reads from JSON.
 */
package com.obralix.musicforsoundcloud.model;

public class CountryCode {
  @com.google.gson.annotations.SerializedName("country_code")
  private String countryCode;

  public String getCountryCode() {
    return countryCode;
  }
}
