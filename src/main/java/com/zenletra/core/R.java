package com.zenletra.core;

public final class R {
  private R() {}
}
