package com.garrilia.dti.purchasing;

public final class R {

    private R() {
    }

    public static final class string
    {
        private string() {} // Prevent Instantiation of string Class

        public static final int app_name = 2131427359;
    }

}
