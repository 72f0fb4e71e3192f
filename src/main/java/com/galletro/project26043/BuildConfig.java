package com.galletro.project26043;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
