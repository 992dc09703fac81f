/*
 * Serves user create, read, update and delete requests on /user and /user/{id}, replying with JSON
 * whose status is 0 on success or 1 with a message. GET returns a user with its channels and
 * rooms, and POST registers a new account from multipart username and password parts. PUT and
 * DELETE act only when the path id equals the Int "user_id" request attribute, which must already
 * be set before they run. Each method gets its own EntityManager from getEm, and updates and
 * deletes send a WebSocket message naming the uid after their transaction.
 */
package talnevo.servlets

import java.util.Base64
import java.security.MessageDigest
import javax.servlet.annotation.MultipartConfig
import javax.servlet.annotation.WebServlet
import javax.servlet.http.HttpServlet
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import talnevo.JPA.entities.Channel
import talnevo.JPA.entities.User
import talnevo.services.PartDecoderService
import talnevo.utils.getEm
import talnevo.utils.json
import talnevo.utils.writeJSON
import talnevo.utils.withTransaction
import talnevo.wsInterop.WebSocketInteropClient

@WebServlet(name = "User", value = ["/user", "/user/*"])
@MultipartConfig
class UserController : HttpServlet() {
    override fun doGet(req: HttpServletRequest, res: HttpServletResponse) {
        val em = getEm()
        if (req.pathInfo == null) {
            writeJSON(res, json(1, "Missing URL parameter"))
        } else {
            // A path such as "/42" becomes 42; a non-numeric segment makes toInt throw instead of
            // writing a JSON error.
            val userId = req.pathInfo.trimStart('/').toInt()

            // find gives null for an unknown id, and the elvis branch returns from doGet after
            // writing the error.
            val user = em.find(User::class.java, userId)
                    ?: return writeJSON(res, json(1, "Unknown user"))

            writeJSON(res, json(0) {
                put("data", user.toJSON(false))
                put("channels", user.channelsJSON)
                put("rooms", user.roomsJSON)

            })
        }
    }

    override fun doPost(req: HttpServletRequest, res: HttpServletResponse) {
        val em = getEm()

        // Registration must target /user itself, so any path segment is rejected, as is a missing
        // part.
        if (req.pathInfo != null || req.getPart("username") == null || req.getPart("password") == null) {
            writeJSON(res, json(1, "Missing URL or POST parameters"))
            return
        }

        val username = PartDecoderService.toString(req.getPart("username"))
        val password = PartDecoderService.toString(req.getPart("password"))
        // Parts that decode to null or whitespace, such as " ", are refused here.
        if (username.isNullOrBlank() || password.isNullOrBlank()) {
            writeJSON(res, json(1, "Missing or empty POST parameters"))
            return
        }

        val cb = em.criteriaBuilder
        val cq = cb.createQuery()
        val r = cq.from(User::class.java)

        // Any existing row with this exact username blocks the registration.
        cq.where(cb.equal(r.get<String>("username"), username))
        val q = em.createQuery(cq)

        if ( q.resultList.isNotEmpty() ) {
            writeJSON(res, json(1, "user already exists"))
            return
        }

        // the username is fed to the digest first as a salt
        val mda = MessageDigest.getInstance("SHA-512")
        mda.update(username.toByteArray())

        // The stored value is the Base64 text of SHA-512 over the username bytes followed by the
        // password bytes, so checking a password needs the same username.
        val hashedPassword = String(Base64.getEncoder()
                .encode(mda.digest(password.toByteArray()))
        )

        val user = User(0, username, hashedPassword, AuthenticationController.generateApiKey())
        // Channel 1 is built as "General" when it does not exist, and both sides of the link are
        // set so both entities are persisted together.
        val chan = em.find(Channel::class.java, 1)
                ?: Channel(1, "General", "General")

        user.channels.add(chan)
        chan.users.add(user)

        em.withTransaction {
            persist(user)
            persist(chan)
        }

        writeJSON(res, json(0) {
            put("error", 0)
            // user.id is read after the transaction commits.
            put("uid", user.id)
            put("token", user.apikey)
        })
    }

    override fun doPut(req: HttpServletRequest, res: HttpServletResponse) {
        val em = getEm()
        // An update needs an id in the path and at least one of the two parts.
        if (req.pathInfo == null || (req.getPart("username") == null && req.getPart("password") == null)) {
            writeJSON(res, json(1, "Missing URL or POST parameters"))
            return
        }

        var username: String? = null
        var password: String? = null

        val userId = req.pathInfo.trimStart('/').toInt()
        // The cast throws if "user_id" is absent or not an Int.
        if (req.getAttribute("user_id") as Int != userId) {
            writeJSON(res, json(1, "You can not update a user that is not you"))
            return
        }

        if (req.getPart("username") != null)
            username = PartDecoderService.toString(req.getPart("username"))
        if (req.getPart("password") != null)
            password = PartDecoderService.toString(req.getPart("password"))

        val user = em.find(User::class.java, userId)

        if (!username.isNullOrBlank())
            user.username = username

        if (!password.isNullOrBlank()) {
            val mda = MessageDigest.getInstance("SHA-512")
            // This reads user.username after the assignment above, so when both parts are sent the
            // salt is the new username.
            mda.update(user.username.toByteArray())

            user.password = String(Base64.getEncoder()
                    .encode(mda.digest(password.toByteArray()))
            )
        }

        em.withTransaction {
            persist(user)
        }

        // The notification goes out only after the commit, and the client is closed right after
        // sending.
        WebSocketInteropClient.create().sendJSON(json {
            put("Controller", "User")
            put("Action", "Update")
            put("data", json {
                put("uid", userId)
            })
        }).close()

        writeJSON(res, json(0) {
            put("uid", user.id)
        })
    }

    override fun doDelete(req: HttpServletRequest, res: HttpServletResponse) {
        if (req.pathInfo == null) {
            writeJSON(res, json(1, "Missing URL parameter"))
            return
        }

        val userId = req.pathInfo.trimStart('/').toInt()
        if (req.getAttribute("user_id") as Int != userId) {
            writeJSON(res, json(1, "You can not delete a user that is not you"))
            return
        }

        val em = getEm()
        val user = em.find(User::class.java, userId)
        em.withTransaction {
            // The user is taken out of each channel's and room's collection in the same
            // transaction before it is removed.
            user.channels.forEach { it.users.remove(user) }
            user.rooms.forEach { it.connectedusers.remove(user) }
            remove(user)
        }

        WebSocketInteropClient.create().sendJSON(json {
            put("Controller", "User")
            put("Action", "Delete")
            put("data", json {
                put("uid", userId)
            })
        }).close()

        // A bare status 0 confirms the deletion.
        writeJSON(res, json(0))
    }
}
