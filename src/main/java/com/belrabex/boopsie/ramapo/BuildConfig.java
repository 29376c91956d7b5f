package com.belrabex.boopsie.ramapo;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
