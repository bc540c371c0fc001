/*
 * Produces a stable six-byte hardware address as text. It uses the first network interface whose
 * address is six bytes and not all zero, and otherwise the first six bytes of a SHA-256 digest of
 * the device id.
 */
package device

import android.content.Context
import java.net.NetworkInterface
import java.security.MessageDigest

/** The device's MAC: hex() as 12 hex digits, formatted() as "AA:BB:CC:DD:EE:FF". */
object DeviceMac {
    fun hex(ctx: Context): String {
        // The first network interface with a real hardware address; Android 11+ hides it from apps.
        val hw = try {
            NetworkInterface.getNetworkInterfaces()?.toList()
                ?.mapNotNull { it.hardwareAddress }
                ?.firstOrNull { it.size == 6 && it.any { b -> b.toInt() != 0 } }
        } catch (_: Exception) {
            // Any failure while enumerating interfaces leads to the digest, the same as finding no
            // interface that qualifies.
            null
        }
        // Otherwise derived from the device id, so it stays the same on every start.
        val bytes = hw ?: MessageDigest.getInstance("SHA-256").digest(DeviceId.get(ctx).toByteArray()).copyOf(6)
        return bytes.joinToString("") { "%02X".format(it) }
    }

    fun formatted(ctx: Context): String = hex(ctx).chunked(2).joinToString(":")
}
