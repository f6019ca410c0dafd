package com.ixviria.app;

public abstract class R$raw {
    /**
     * This is a raw resource id; the sound file it names is opened through Resources.
     */
    public static int ixviria_voice = 2131361792;
}
