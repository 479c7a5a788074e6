package com.mo8.andashi.service;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
