package com.obralix.musicforsoundcloud.model;

/**
 * No setter or constructor assigns countryCode here, so callers can only read it.
 */
public class CountryCode {
  @com.google.a.a.c(a = "country_code")
  private String countryCode;

  public String getCountryCode() {
    return countryCode;
  }
}
