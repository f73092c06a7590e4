/*
 * Device stand-in, not the phone maker's code: a host without a vibration motor. startVibra takes
 * what the game asks for and reports it on standard output.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    public static void startVibra(int duration, int amplitude) {
        // This only prints, where Nokia's vibrates and rejects out-of-range arguments.
        System.out.println("vibra " + duration + " " + amplitude);
    }
}
