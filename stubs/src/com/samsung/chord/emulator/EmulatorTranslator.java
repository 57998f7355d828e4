// Stand-in for the Chord SDK's emulator translator, which on an emulator (AVD) carries the engine's
// traffic through the emulator's own network. The in-process network of the ChordAgent stand-in
// needs no such translation, so start() has nothing to do.
package com.samsung.chord.emulator;

import android.content.Context;

public class EmulatorTranslator {
    public EmulatorTranslator(Context context) {
    }

    public void start() {
    }
}
