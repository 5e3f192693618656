package com.cyvato.school.tcpa;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
