/*
 * Checks an offline licence, a signed JWT, against a built-in RSA public key and issuer, then
 * reads its payload into OfflineLicenceData. decodeLicence verifies the token first and decodes
 * the payload only after that check passes. saveLicence stores the bill format, the expiry in
 * milliseconds and the credentials in shared preferences. isLicenceAvailable and
 * isRequireCredentialsAlways read those keys back, so until saveLicence has run they return only
 * their defaults.
 */
package com.welrolia.yescloudbill.managers.licence

import com.welrolia.yescloudbill.decodeBase64
import com.welrolia.yescloudbill.helpers.GsonHelper
import com.welrolia.yescloudbill.managers.BaseManager
import com.welrolia.yescloudbill.managers.SharedPrefManager
import com.welrolia.yescloudbill.managers.print.format.PrintFormatManager
import com.welrolia.yescloudbill.models.OfflineLicenceData
import io.jsonwebtoken.JwtException
import io.jsonwebtoken.Jwts
import java.security.KeyFactory
import java.security.PublicKey
import java.security.interfaces.RSAPublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.Date

object OfflineLicenceManager : BaseManager() {

    private const val ISSUER = "Example Licensing"
    private const val PUBLIC_KEY =
        "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAuu1aV0RagXB+1QLhoYwhNWdRO9J9e0LkjU/xCxOKqqik1vF0Jdeab0LgF1HntGB7w+cCED8XgXRopL1SaxK5eBxRydmkeIQ3Yk18DM0p+E/ecHZo7excuPF5bBe02KcHakgZWdltIiX6Za+HAPpsDjsJZ3BRByz3Ez/lNSp+GYXXQYiZrZVKuaLTR28yWPiGnsyDfDiZ3nrYOhzYYwgjHoWgaeFAwFKtA4yC9e94fdEsK52u7San4S5DPhVk7BY+WvZb/5sx5f1WNR56SGFrnfv5F5vhsxpGfyTuxfd/vz8lzgx5kv/etcaGFk6NO/gkdJpd+aMgiPmrzh6b9SxZCQIDAQAB"

    /**
     * Returns null when the token fails the check. A key string that isn't valid Base64 X.509 RSA
     * data throws instead, because only the token check is inside a try/catch.
     */
    fun decodeLicence(licence: String, publicKeyString: String): OfflineLicenceData? {
        val publicKey = getKeyFromString(publicKeyString) as RSAPublicKey
        if (!isJwtLicenceToken(licence, publicKey)) {
            return null
        }

        return getLicenceData(licence)
    }

    fun saveLicence(offlineLicence: OfflineLicenceData, username: String, password: String, requireCredentialsAlways: Boolean) {
        PrintFormatManager.storeBillFormatLocal(offlineLicence.billFormat)

        // exp is in JWT seconds since the epoch, and multiplying by 1000 gives the milliseconds
        // that Date expects in isLicenceAvailable; for example, exp 1700000000 is stored as
        // 1700000000000.
        SharedPrefManager.store("licence_expiry", offlineLicence.exp * 1000)
        SharedPrefManager.storeString("licence_username", username)
        SharedPrefManager.storeString("licence_password", password)
        SharedPrefManager.store("licence_requires_credentials_always", requireCredentialsAlways)
    }

    fun isLicenceAvailable(): Boolean {
        val expiry = SharedPrefManager.get("licence_expiry", 0L)
        // Zero is the default when nothing has been saved, so a missing licence reads as
        // unavailable.
        if (expiry == 0L) {
            return false
        }

        // The licence still counts as valid up to and including the exact expiry millisecond.
        return Date(expiry) >= Date()
    }

    fun isRequireCredentialsAlways(): Boolean {
        return SharedPrefManager.get("licence_requires_credentials_always", false)
    }

    private fun getKeyFromString(publicKeyStr: String): PublicKey {
        val spec = X509EncodedKeySpec(decodeBase64(publicKeyStr))
        val keyFactory = KeyFactory.getInstance("RSA")

        return keyFactory.generatePublic(spec)
    }

    private fun isJwtLicenceToken(licence: String, publicKey: RSAPublicKey): Boolean {
        return try {
            // parseClaimsJws throws if the signature doesn't match the key, the issuer differs
            // from getIssuer, or the token is expired or malformed. Reaching the next line means
            // every check passed.
            Jwts.parserBuilder()
                .setSigningKey(publicKey)
                .requireIssuer(getIssuer())
                .build()
                .parseClaimsJws(licence)

            true
        } catch (e: RuntimeException) { // a JwtException, or jjwt's IllegalArgumentException for an empty token
            e.printStackTrace()

            false
        }
    }

    private fun getLicenceData(licence: String): OfflineLicenceData? {
        // The payload is the second dot-separated section of the JWT
        val dataSection = licence.split(".")[1]

        // The bytes are read with the platform default charset, and Gson then maps the JSON claim
        // names onto OfflineLicenceData fields.
        val dataJson = String(decodeBase64(dataSection))

        return GsonHelper.createGson().fromJson(dataJson, OfflineLicenceData::class.java)
    }

    fun getIssuer(): String {
        return ISSUER
    }

    fun getPublicKey(): String {
        return PUBLIC_KEY
    }
}
