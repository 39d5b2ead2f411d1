/*
 * Exposes one permission name string as a constant, grouped under a nested holder class.
 */
package com.alnoro.wavemultitasker;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE =
                "com.AlnoRo.WaveMultiTaskerTrial.permission.C2D_MESSAGE";
    }
}
