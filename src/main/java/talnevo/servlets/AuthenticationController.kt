/*
 * Serves GET /user/token by decoding a username and password from a Basic Authorization header. It
 * hashes the password with SHA-512, with the username fed into the digest first, and looks up a
 * user with that username and hash. On a match it stores a freshly generated random API key on the
 * user and returns it with the user id as JSON; the authentication filter checks later requests
 * against this key. A failed lookup returns 401 "Invalid credentials".
 */
package talnevo.servlets

import java.math.BigInteger
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

import javax.servlet.annotation.MultipartConfig
import javax.servlet.annotation.WebServlet
import javax.servlet.http.HttpServlet
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import talnevo.JPA.entities.User
import talnevo.utils.getEm
import talnevo.utils.json
import talnevo.utils.withTransaction
import talnevo.utils.writeJSON

@MultipartConfig
@WebServlet(name = "Authentication", value = ["/user/token"])
class AuthenticationController: HttpServlet() {
    override fun doGet(req: HttpServletRequest, res: HttpServletResponse) {
        val em = getEm()

        val header = req.getHeader("Authorization")
        // A missing or blank header gets an error body, but the status is left unchanged.
        if (header.isNullOrBlank()) {
            writeJSON(res, json(1, "No credentials found"))
            return
        }

        val apiKeyRegex = "Basic (.*)".toRegex()
        val apiKeyBase64 = apiKeyRegex.find(header)?.groupValues?.get(1)
        val decodedToken = String(Base64.getDecoder().decode(apiKeyBase64))
        // The greedy first group splits at the last colon, so "bob:pa:ss" gives username "bob:pa"
        // and password "ss".
        val credentials = "(.*):(.*)".toRegex().find(decodedToken)?.groupValues

        val password = credentials?.get(2)
        // Returning here writes no body and leaves the status unchanged.
        if (password.isNullOrBlank()) return
        val username = credentials?.get(1)
        if (username.isNullOrBlank()) return

        // the password hash is salted with the username
        val digest = MessageDigest.getInstance("SHA-512")
        // The username bytes go into the digest before the password bytes, so "bob"/"pw" hashes
        // the bytes of "bobpw" and the result is Base64-encoded to match the stored column.
        digest.update(username.toByteArray())

        val encoder = Base64.getEncoder()
        val hashedPassword = String(encoder.encode(digest.digest(password.toByteArray())))

        val cb = em.criteriaBuilder
        val query = cb.createQuery()
        val user = query.from(User::class.java)
        val unamecriteria = user.get<User>("username")
        val passcreiteria = user.get<User>("password")
        // Both predicates passed to where are combined with AND.
        query.where(cb.equal(unamecriteria, username), cb.equal(passcreiteria, hashedPassword))
        try {
            val u = em.createQuery(query).singleResult as User
            // Each successful login replaces the previous apikey, so a token issued earlier stops
            // matching in the filter.
            u.apikey = generateApiKey()
            em.withTransaction { persist(u) }
            writeJSON(res, json(0) {
                put("token", u.apikey)
                put("uid", u.id)
            })
        } catch (e: Exception) {
            writeJSON(res, json(1, "Invalid credentials"))
            res.status = HttpServletResponse.SC_UNAUTHORIZED
            return
        }
    }

    companion object {
        /**
         * 16 random bytes are read as a non-negative BigInteger and printed in hex without leading
         * zeros, so the key has at most 32 characters, e.g. a first byte of 0x0a gives a
         * 31-character key starting with "a".
         */
        fun generateApiKey(): String {
            val array = ByteArray(16)
            SecureRandom().nextBytes(array)
            return BigInteger(1, array).toString(16)
        }
    }
}
