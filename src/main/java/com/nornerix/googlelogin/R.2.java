package com.nornerix.googlelogin;

public final class R {
    private R() {}
}
