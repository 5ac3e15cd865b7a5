package com.zenvavo.josephine.calccore;

public final class R {
    public R() {
    }
}
