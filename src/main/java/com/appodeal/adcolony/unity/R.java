package com.appodeal.adcolony.unity;

public final class R {

    private R() {
    }
}
