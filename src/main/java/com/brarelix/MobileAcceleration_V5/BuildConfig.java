package com.brarelix.MobileAcceleration_V5;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
