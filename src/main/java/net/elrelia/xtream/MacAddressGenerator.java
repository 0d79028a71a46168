package net.elrelia.xtream;

import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Random portal MAC addresses under 00:1A:79, the prefix of the MAG boxes that StalkerClient
 * presents itself as.
 */
final class MacAddressGenerator {
    private static final SecureRandom random = new SecureRandom();

    /** used is compared without regard to case; null entries are ignored. */
    static String generate(Set<String> used) {
        Set<String> taken = new HashSet<>();
        for (String mac : used) if (mac != null) taken.add(mac.trim().toUpperCase(Locale.ROOT));
        while (true) {
            String mac = String.format(Locale.ROOT, "00:1A:79:%02X:%02X:%02X",
                    random.nextInt(256), random.nextInt(256), random.nextInt(256));
            if (!taken.contains(mac)) return mac;
        }
    }
}
