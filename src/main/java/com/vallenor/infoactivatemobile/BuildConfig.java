package com.vallenor.infoactivatemobile;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
