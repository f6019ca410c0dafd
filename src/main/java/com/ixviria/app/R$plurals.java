package com.ixviria.app;

public abstract class R$plurals {
    /**
     * These are plural resource ids, resolved by quantity through the Resources API.
     */
    public static int payments_count = 2131296256;
    public static int to_check_title = 2131296257;
}
