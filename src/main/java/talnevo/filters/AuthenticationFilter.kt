/*
 * Gatekeeps every request: a fixed set of open routes, and all OPTIONS requests, pass straight
 * through. Any other request needs a Basic Authorization header whose decoded value equals some
 * stored user's apikey. On a match, the user's id is stored as the "user_id" request attribute for
 * later servlets and the chain continues. Otherwise a JSON error is written with status 401.
 */
package talnevo.filters

import java.util.Base64

import javax.servlet.FilterChain
import javax.servlet.annotation.WebFilter
import javax.servlet.http.HttpFilter
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import talnevo.JPA.entities.User
import talnevo.JPA.services.EntityManagerFactory
import talnevo.services.ServiceContainer
import talnevo.utils.json
import talnevo.utils.writeJSON

@WebFilter(urlPatterns = ["*"], filterName = "AuthenticationFilter")
class AuthenticationFilter: HttpFilter() {
    override fun doFilter(req: HttpServletRequest, res: HttpServletResponse, chain: FilterChain) {
        // The content type is set before any branch, so error bodies and passed-through responses
        // both start out as JSON.
        res.contentType = "application/json"

        //whitelist
        val isCreateUser = req.method.uppercase() == "POST" && req.requestURI.lowercase().trimEnd('/') == "/user"
        val isLogin = req.method.uppercase() == "GET" && req.requestURI.lowercase().trimEnd('/') == "/user/token"
        // Trimming the trailing slash turns "/" into "", so this matches the root path.
        val isHome = req.method.uppercase() == "GET" && req.requestURI.lowercase().trimEnd('/') == ""
        val isOption = req.method.uppercase() == "OPTIONS"

        // Whitelisted requests skip the header check entirely, so no "user_id" attribute is set
        // for them.
        if(isCreateUser || isLogin || isOption || isHome) {
            chain.doFilter(req, res)
            return
        }

        val header = req.getHeader("Authorization")
        if (header == null) {
            writeJSON(res, json(1, "Missing Authorization header"))
            res.status = HttpServletResponse.SC_UNAUTHORIZED
            return
        }

        val apiKeyRegex = "Basic (.*)".toRegex()
        // Group 1 is everything after the first "Basic " in the header, so a header such as
        // "Bearer x" gives null and a 401.
        val apiKeyBase64 = apiKeyRegex.find(header)?.groupValues?.get(1)
        if(apiKeyBase64 == null) {
            writeJSON(res, json(1, "Authentication failed"))
            res.status = HttpServletResponse.SC_UNAUTHORIZED
            return
        }

        val em = (ServiceContainer.get("EntityManagerFactory") as EntityManagerFactory).create()
        val cb = em.criteriaBuilder
        val query = cb.createQuery()
        val user = query.from(User::class.java)
        val rq = user.get<User>("apikey")
        // Trailing colons are stripped so a key sent as Basic credentials with an empty password
        // matches the bare stored key, e.g. decoded "abc:" becomes "abc".
        val apikey = String(Base64.getDecoder().decode(apiKeyBase64.toByteArray())).trimEnd(':')
        query.where(cb.equal(rq, apikey))
        try {
            // singleResult throws when no user or more than one user has this apikey, and the
            // catch turns either case into a 401.
            val u = em.createQuery(query).singleResult as User
            req.setAttribute("user_id", u.id)
        } catch(e: Exception) {
            writeJSON(res, json(1, "Authentication failed"))
            res.status = HttpServletResponse.SC_UNAUTHORIZED
            return
        } finally {
            // The entity manager is closed on both the success and failure paths, before the chain
            // continues.
            em.close()
        }
        chain.doFilter(req, res)
    }

    override fun destroy() {
        super.destroy()
    }
}
