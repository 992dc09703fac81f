/*
 * Serves the requesting user's channels over HTTP. The user is identified by the "user_id" request
 * attribute, which must already hold an Int. GET either lists that user's channels or returns one
 * channel with its users, rooms and messages. POST creates a channel with two default rooms, PUT
 * changes its link or name, and DELETE removes it. Each write commits in a transaction, then sends
 * a Controller/Action/data JSON event through a short-lived WebSocketInteropClient, then answers
 * with json(0) on success or json(1, message) on failure.
 */
package talnevo.servlets

import java.util.ArrayList
import java.util.Random
import javax.persistence.criteria.Path
import javax.persistence.criteria.Root
import javax.servlet.annotation.MultipartConfig
import javax.servlet.annotation.WebServlet
import javax.servlet.http.HttpServlet
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import org.json.JSONArray

import talnevo.JPA.entities.Channel
import talnevo.JPA.entities.Message
import talnevo.JPA.entities.Room
import talnevo.JPA.entities.User
import talnevo.services.PartDecoderService
import talnevo.utils.getEm
import talnevo.utils.json
import talnevo.utils.withTransaction
import talnevo.utils.writeJSON
import talnevo.wsInterop.WebSocketInteropClient

/**
 * Controller to manage CRUD operations for chanel on behalf of a user
 *
 *
 * GET:
 * Without any parameter display on the users' channels
 * parameters: channel id: Display on the channel details (users, rooms, messages)
 *
 *
 * POST:
 * parameters: link, name : create a new channel
 *
 *
 * PUT:
 * parameters: link, name : update an existing channel informations
 *
 *
 * DELETE:
 * parameters: channel id
 */
@MultipartConfig
@WebServlet(name = "Channel", value = ["/channel", "/channel/*"])
class ChannelController : HttpServlet() {

    /**
     * With no path suffix this lists channels; with a suffix such as "/12" it returns the detail
     * of channel 12, but only if the user belongs to it.
     */
    override fun doGet(req: HttpServletRequest, res: HttpServletResponse) {
        val em = getEm()

        // if no parameter is given return a list of channel
        if (req.pathInfo == null) {
            // db
            val crit = em.criteriaBuilder.createQuery()

            val root = crit.from(Channel::class.java)

            val uCriteria: Path<Any> = root["users"]

            // Keeps only channels whose "users" relation matches the User loaded from the
            // request's user_id.
            crit.where(
                em.criteriaBuilder.equal(
                    uCriteria, em.find(User::class.java, req.getAttribute("user_id") as Int)
                )
            )

            val results = em.createQuery(crit).resultList

            // service
            res.writeJSON(json(0) {
                // Each channel in the list contributes only id, link and name, and the name goes
                // under "label" rather than the "name" key the detail view uses.
                val arr = JSONArray()

                results.forEach {
                    val curChan = it as Channel

                    arr.put(json {
                        put("id", curChan.id)
                        put("link", curChan.link)
                        put("label", curChan.name)
                    })
                }

                put("channels", arr)
            })
            // else return the given Channel
        } else {
            // controller
            val chanId = req.pathInfo.trimStart('/').toInt()
            // db
            val crit = em.criteriaBuilder.createQuery()

            val root: Root<Channel> = crit.from(Channel::class.java)

            val uCriteria: Path<Any> = root["users"]
            val cidCriteria: Path<Any> = root["id"]

            crit.where(
                em.criteriaBuilder.equal(
                    uCriteria, em.find(User::class.java, req.getAttribute("user_id") as Int)
                )
            )
            // where() replaces the existing restriction, so the user filter is passed back in
            // through crit.restriction to combine it with the id filter; without that only the id
            // would be checked.
            crit.where(crit.restriction, em.criteriaBuilder.equal(cidCriteria, chanId))

            // Null covers both a missing channel and a channel the user is not a member of, so
            // both get the same "Channel not found".
            val resPossible = em.createQuery(crit).resultList.firstOrNull()

            if (resPossible != null) {
                val channel = resPossible as Channel
                res.writeJSON(json(0) {
                    put("channel", json {
                        put("cid", channel.id)
                        put("uid", req.getAttribute("user_id") as Int)
                        put("name", channel.name)
                        val users = JSONArray()
                        channel.users.forEach { users.put(it.toJSON(false)) }
                        put("users", users)
                        val rooms = JSONArray()
                        channel.rooms.forEach { room ->
                            rooms.put(json {
                                put("rid", room.id)
                                put("name", room.name)
                                // Room type 0 is reported as "text" and 1 as "voice"; any other
                                // value leaves the "type" key out.
                                if (room.type == 0) {
                                    put("type", "text")
                                } else if (room.type == 1) {
                                    put("type", "voice")
                                }
                                val uArr = JSONArray()
                                room.connectedusers.forEach { uArr.put(it.id) }
                                put("members", uArr)
                                val msgs = JSONArray()
                                // sortedBy returns a new list in ascending timestamp order and
                                // leaves room.messages as it was.
                                room.messages.sortedBy { it.timestamp }.forEach { msg ->
                                    msgs.put(json {
                                        put("mid", msg.id)
                                        put("uid", msg.user.id)
                                        put("ts", msg.timestamp)
                                        put("msg", msg.content)
                                    })
                                }
                                put("messages", msgs)
                            })
                        }
                        // The rooms array is stored under the singular key "room".
                        put("room", rooms)
                    })
                })
            } else {
                res.writeJSON(json(1, "Channel not found"))
            }
        }
    }

    companion object {
        // generates random messages as dummy data
        fun generateRandomMesages(): List<Message> {
            val messages = listOf<String>(
               "The quizzical leather debates the burst. ",
               "The hate supervises the giant idea. ",
               "The thoughtless apparatus enters the seat ",
               "The rub pioneers the savory guide. ",
               "The crack publishs the story. ",
               "How does the defiant trouble implement the journey? ",
               "How does the grubby range employ the history? ",
               "Why does the secretary highlight the public bite? ",
               "Why does the prose catalog the damaging process? ",
               "How does the dependent breath convert the prose? ",
               "The automatic education entertains the smile. ",
               "The desire eliminates the zippy hate. ",
               "The cuddly value administers the shade. ",
               "The existence allocates the love. "
            )

            val nbrOfMessags = Random().nextInt(10)+5
            val entites = ArrayList<Message>()
            for (i in 0..nbrOfMessags) {
                var content = ""
                val i2 = Random().nextInt(3)+1
                // i2 is 1 to 3 and the range is inclusive, so each message joins 2 to 4 sentences,
                // for example i2 = 2 gives three.
                for (k in 0..i2) {
                    content += messages[Random().nextInt(messages.size-1)]
                }

                // Each message uses a placeholder Room and a User with a random id from 1 to 5.
                val msg = Message(content, Room(0, "", 0), User(Random().nextInt(5)+1, "", "", ""))
                entites.add(msg)
            }
            return entites.toList()
        }
    }

    /**
     * Creation is rejected if the URL has a path suffix, or if either the "link" part or the
     * "name" part is missing.
     */
    override fun doPost(req: HttpServletRequest, res: HttpServletResponse) {
        // db
        val em = getEm()

        // controler
        if (req.pathInfo != null) {
            res.writeJSON(json(1, "URL must not contain any parameter"))
        } else if (req.getPart("link") != null && req.getPart("name") != null) {
            val link = PartDecoderService.toString(req.getPart("link"))
            val name = PartDecoderService.toString(req.getPart("name"))

            val chan = Channel(0, link, name)
            val groom1 = Room(0, "General", 0)
            // Every new channel gets two rooms named "General": type 0, which GET reports as text,
            // and type 1, reported as voice.
            val groom2 = Room(0, "General", 1)

            val user = em.find(User::class.java, req.getAttribute("user_id") as Int)

            // Both sides of the user–channel and room–channel links are set in memory before
            // persisting, so the object graph agrees with itself.
            user.channels.add(chan)
            chan.users.add(user)

            chan.rooms.add(groom1)
            chan.rooms.add(groom2)
            groom1.channel = chan
            groom2.channel = chan

            // The channel, its two rooms and the user are persisted in one transaction, so chan.id
            // is read only after it commits.
            em.withTransaction {
                persist(chan)
                persist(groom1); persist(groom2)
                persist(user)
            }

            // ws event
            WebSocketInteropClient.create()
                .sendJSON(json {
                    put("Controller", "Channel")
                    put("Action", "Create")
                    put("data", json {
                        put("cid", chan.id)
                    })
                })
                .close()


            // The response returns the id of the new channel so the caller can address it
            // directly.
            res.writeJSON(json(0) { put("cid", chan.id) })
        } else {
            res.writeJSON(json(1, "Missing parameter"))
        }
    }


    /**
     * Both parts are optional; a missing part or a blank value leaves that field unchanged, so a
     * request with neither only re-persists the channel.
     */
    override fun doPut(req: HttpServletRequest, res: HttpServletResponse) {
        val em = getEm()

        if (req.pathInfo == null) {
            res.writeJSON(json(1, "Missing URL parameter"))
        } else {
            val chanId = req.pathInfo.trimStart('/').toInt()
            var link: String? = null
            var name: String? = null
            if (req.getPart("link") !== null) {
               link = PartDecoderService.toString(req.getPart("link"))
            }
            if (req.getPart("name") !== null) {
                name = PartDecoderService.toString(req.getPart("name"))
            }

            val chan = em.find(Channel::class.java, chanId)
            // A channel that does not exist and one the user is not a member of give the same
            // error, and the early return stops before any update.
            if (chan == null || chan.users.none { it.id == req.getAttribute("user_id") as Int }) {
                return res.writeJSON(json(1, "Channel not found"))
            }

            link?.let { if(it.isNotBlank()) chan.link = it}
            name?.let { if(it.isNotBlank()) chan.name = it}

            // chan came from em.find, so persisting it inside the transaction commits the changed
            // link and name.
            em.withTransaction { persist(chan) }

            // ws event
            WebSocketInteropClient.create()
                .sendJSON(json {
                    put("Controller", "Channel")
                    put("Action", "Update")
                    put("data", json {
                        put("cid", chan.id)
                    })
                })
                .close()
            res.writeJSON(json(0))
        }
    }

    /**
     * Removal is refused without a path id, and it is only allowed for channels the requesting
     * user belongs to.
     */
    override fun doDelete(req: HttpServletRequest, res: HttpServletResponse) {
        // pre-check
        if (req.pathInfo == null) {
            res.writeJSON(json(1, "Missing URL parameter"))
        } else {
            val chanId = req.pathInfo.trimStart('/').toInt()
            // db
            val em = getEm()
            val chan = em.find(Channel::class.java, chanId)
            if (chan == null || chan.users.none { it.id == req.getAttribute("user_id") as Int }) {
                return res.writeJSON(json(1, "Channel not found"))
            }
            // Removes the channel in its own transaction; what happens to its rooms and messages
            // depends on the entity mappings.
            em.withTransaction { remove(chan) }

            // ws event
            WebSocketInteropClient.create()
                .sendJSON(
                    json {
                        put("Controller", "Channel")
                        put("Action", "Delete")
                        put("data", json {
                            // The event reuses the id parsed from the path, which equals chan.id
                            // because the channel was found by that id.
                            put("cid", chanId)
                        })
                    }
                )
                .close()
            res.writeJSON(json(0))
        }

    }
}
