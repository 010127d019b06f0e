package org.example;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class EncryptHelper {

    // Hardware address prefixes of VMware's and VirtualBox's network adapters
    private static final String[] VM_MAC_PREFIXES = {"00:05:69", "00:0C:29", "00:1C:14", "00:50:56", "08:00:27"};

    // The settings in safechecker.properties are hidden from the reader; their decryption is not
    // part of this source, so this refuses and loadProperties() ends the program.
    public static String decrypt(String text, String key) {
        throw new UnsupportedOperationException("The decryption of the settings is not part of this source");
    }

    public static String decryptAntiKey(String secret) {
        throw new UnsupportedOperationException("The decryption of the settings is not part of this source");
    }

    // Decides from the hardware addresses of the network interfaces whether this is a virtual machine
    public static boolean isVirtualMachine() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = networkInterface.getHardwareAddress();
                if (mac == null || mac.length < 3) {
                    continue;
                }
                String prefix = String.format("%02X:%02X:%02X", mac[0], mac[1], mac[2]);
                for (String vmPrefix : VM_MAC_PREFIXES) {
                    if (vmPrefix.equals(prefix)) {
                        return true;
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return false;
    }
}
