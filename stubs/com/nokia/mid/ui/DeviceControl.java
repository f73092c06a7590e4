/*
 * Device stand-in, not the phone maker's code: a host without a vibration motor. startVibra
 * checks its arguments as a device does and reports the request on standard output.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    public static void startVibra(int frequency, long duration) {
        if (frequency < 0 || frequency > 100 || duration < 0) {
            throw new IllegalArgumentException();
        }
        System.out.println("vibra " + frequency + " " + duration);
    }
}
