/*
 * Keeps one shared session whose fields are all replaced at once by update, which creates the
 * instance on its first call and returns it.
 */
package com.obralix.musicforsoundcloud.model;

public class SessionInfo {
  private static SessionInfo instance;
  private String accessToken;
  private String userName;
  private String avatarUrl;
  private boolean loggedIn;
  private String email;

  /**
   * This is the only way to obtain the instance; every call overwrites all five values, so passing
   * null for one clears it rather than keeping the old value.
   */
  public static SessionInfo update(String accessToken, String username, String avatarUrl,
      String email, boolean loggedIn) {
    if (instance == null) {
      instance = new SessionInfo();
    }
    instance.setAccessToken(accessToken);
    instance.setUserName(username);
    instance.setAvatarUrl(avatarUrl);
    instance.setEmail(email);
    instance.setLoggedIn(loggedIn);
    return instance;
  }

  /**
   * Private, so only update can change the token, email and login flag.
   */
  private void setLoggedIn(boolean loggedIn) {
    this.loggedIn = loggedIn;
  }

  private void setAccessToken(String accessToken) {
    this.accessToken = accessToken;
  }

  private void setEmail(String email) {
    this.email = email;
  }

  public String getAccessToken() {
    return accessToken;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public String getUserName() {
    return userName;
  }

  public void setAvatarUrl(String avatarUrl) {
    this.avatarUrl = avatarUrl;
  }

  public String getAvatarUrl() {
    return avatarUrl;
  }

  public boolean isLoggedIn() {
    return loggedIn;
  }

  public String getEmail() {
    return email;
  }
}
