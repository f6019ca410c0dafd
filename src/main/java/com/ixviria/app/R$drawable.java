package com.ixviria.app;

public abstract class R$drawable {
    /**
     * This is a drawable resource id, used wherever an int drawable reference is expected.
     */
    public static int ic_stat_bell = 2130968586;
}
