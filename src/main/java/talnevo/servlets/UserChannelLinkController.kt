/*
 * Adds users to channels and lets users leave them over HTTP. POST
 * /channel/subscribe/{channelId}/{username} lets a current member add another user by username.
 * DELETE /channel/subscribe/{channelId} removes the requesting user from that channel and deletes
 * the channel once it has no users. Both read the caller's id from the "user_id" request attribute
 * and change both sides of the user–channel relation inside a transaction. They then send a JSON
 * notice through a web socket client and answer json(0); failures answer json(1, message).
 */
package talnevo.servlets

import javax.servlet.annotation.MultipartConfig
import javax.servlet.annotation.WebServlet
import javax.servlet.http.HttpServlet
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import talnevo.JPA.entities.Channel
import talnevo.JPA.entities.User
import talnevo.utils.getEm
import talnevo.utils.json
import talnevo.utils.withTransaction
import talnevo.utils.writeJSON
import talnevo.wsInterop.WebSocketInteropClient

@MultipartConfig
@WebServlet(name = "UserChannelLink", value = ["/channel/subscribe/*"])
public class UserChannelLinkController : HttpServlet() {

    override fun doPost(req: HttpServletRequest, res: HttpServletResponse) {
        val em = getEm();

        if (req.pathInfo == null) {
            writeJSON(res, json(1, "Missing URL parameter"));
            return;
        }

        // Each match is one path segment: "/5/alice" yields "5" and "alice", while "/5" yields a
        // single match and is rejected.
        val params = Regex("/([^/]*)").findAll(req.pathInfo).toList();
        if (params.size != 2) {
            writeJSON(res, json(1, "Incorrect number of URL parameter"));
            return;
        }

        val chan = em.find(Channel::class.java, params[0].groupValues[1].toInt());
        if (chan == null) {
            writeJSON(res, json(1, "Unknown channel"));
            return;
        }

        // Only a member of the channel may add others, so each member's id is compared with the
        // caller's "user_id" attribute.
        var found = false;
        for (it in chan.users) {
            if (it.id == req.getAttribute("user_id") as Int) {
                found = true;
            }
        }
        if (!found) {
            writeJSON(res, json(1, "You are not allowed to invite somebody on a channel you are not in"));
            return;
        }

        val cb = em.getCriteriaBuilder();
        val query = cb.createQuery();
        val userRoot = query.from(User::class.java);
        val unamecriteria = userRoot.get<Any>("username");
        query.where(cb.equal(unamecriteria, params[1].groupValues[1]));
        var user: User? = null;
        // getSingleResult throws when no row matches, so the exception leaves user null and the
        // request falls into "Unknown user".
        try {
            user = em.createQuery(query).getSingleResult() as User;
        } catch (e: Exception) {
        }

        if (user == null) {
            writeJSON(res, json(1, "Unknown user"));
            return;
        }

        // Both collections are updated so the in-memory relation matches what is persisted from
        // either side.
        chan.users.add(user);
        user.channels.add(chan);

        em.withTransaction {
            persist(chan);
            persist(user);
        }

        // Notify the client
        WebSocketInteropClient.create().sendJSON(json {
            put("Controller", "User");
            put("Action", "Create");
            put("data", json {
                // uid is the added user, not the caller.
                put("uid", user.id);
                put("cid", chan.id);
            });
        }).close();

        writeJSON(res, json(0));
    }

    override fun doDelete(req: HttpServletRequest, res: HttpServletResponse) {
        val em = getEm();

        if (req.pathInfo == null) {
            writeJSON(res, json(1, "Missing URL parameter"));
            return;
        }
        // "/12" becomes "12" and then 12.
        val chanId = req.pathInfo.trimStart('/').toInt();

        val user = em.find(User::class.java, req.getAttribute("user_id") as Int);
        em.withTransaction {
            // Iterating a copy lets user.channels be modified inside the loop.
            for (it in user.channels.toList()) {
                if (it.id == chanId) {
                    it.users.remove(user);
                    user.channels.remove(it);

                    if (it.users.size == 0) {
                        // last user of the channel quitting
                        // means no user is using the channel so
                        // deleting it
                       remove(it);
                    }
                }
            }
           persist(user)
        }

        // Notify the client
        WebSocketInteropClient.create().sendJSON(json {
            put("Controller", "User");
            put("Action", "Delete");
            put("data", json {
                // Here uid is the caller who left.
                put("uid", user.id);
                put("cid", chanId);
            });
        }).close();

        writeJSON(res, json(0));
    }
}
