package com.cyleto.capacitor.scanprint;

public final class R {

    private R() {
    } //Constructor

    public static final class xml {

        private xml() {
        } //Constructor

        public static int device_filter = 0x7f100002;
    }
}
