package snr.keikopos.server

import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap

/**
 * One-time codes: 6 digits, valid for 10 minutes and for 5 wrong guesses.
 * Stand-in for delivery: mail can't be sent from here, so each code is logged as
 * "OTP for <email>: <code>" in place of being mailed. Checking a code is real.
 */
class OtpService {
    /**
     * Maps email to (code, expiry in epoch milliseconds). There is one live code per email, and a
     * new send replaces the old one.
     */
    private val codes = ConcurrentHashMap<String, Pair<String, Long>>()
    private val failures = ConcurrentHashMap<String, Int>()
    private val random = SecureRandom()

    fun send(email: String) {
        // %06d keeps leading zeros, so 42 becomes "000042". Codes run from 000000 to 999999.
        val code = "%06d".format(random.nextInt(1_000_000))
        codes[email] = code to System.currentTimeMillis() + 10 * 60 * 1000L
        // A new code starts with a clean failure count.
        failures.remove(email)
        logger.info("OTP for {}: {}", email, code)
    }

    fun verify(email: String, otp: String?, useUp: Boolean): Boolean {
        // If no code is held, the answer is false and no failure is counted.
        val (code, expiresAt) = codes[email] ?: return false
        val valid = code == otp && System.currentTimeMillis() < expiresAt
        if (valid && useUp) codes.remove(email)
        // A correct but expired code also counts as a failure. The fifth failure drops the code.
        if (!valid && failures.merge(email, 1, Int::plus)!! >= 5) codes.remove(email)
        return valid
    }
}
