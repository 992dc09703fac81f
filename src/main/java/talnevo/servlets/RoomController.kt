/*
 * Handles listing, creating, renaming and deleting a channel's rooms over HTTP, taking ids from
 * the URL path and form fields from multipart parts. Each handler gets an entity manager, parses
 * the path, loads entities and replies with a JSON envelope in which code 1 carries an error
 * message. The POST, PUT and DELETE handlers require the request's user_id attribute to match one
 * of the channel's users. They write inside withTransaction and only then send a Room event
 * through a new WebSocket client, which they close at once.
 */
package talnevo.servlets

import javax.persistence.criteria.Path
import javax.persistence.criteria.Root
import javax.servlet.annotation.MultipartConfig
import javax.servlet.annotation.WebServlet
import javax.servlet.http.HttpServlet
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import org.json.JSONArray

import talnevo.JPA.entities.Channel
import talnevo.JPA.entities.Room
import talnevo.services.PartDecoderService
import talnevo.utils.getEm
import talnevo.utils.json
import talnevo.utils.withTransaction
import talnevo.utils.writeJSON
import talnevo.wsInterop.WebSocketInteropClient

/**
 * Both patterns are mapped so a bare /channel/room still reaches the handlers, which then reject
 * its null pathInfo; MultipartConfig is what makes getPart usable.
 */
@WebServlet(name = "Room", value = ["/channel/room/*", "/channel/room"])
@MultipartConfig
class RoomController : HttpServlet() {

    override fun doGet(req: HttpServletRequest, res: HttpServletResponse) {
        val em = getEm()

        if (req.pathInfo == null) {
            writeJSON(res, json(1, "Missing URL parameters"))
            return
        }

        // Each match is a slash followed by digits, so "/4/9" gives two matches with groups "4"
        // and "9", and the match count picks the branch.
        val regex = Regex("""/([0-9]*)""")
        val params = regex.findAll(req.pathInfo).toList()

        if (params.isEmpty() || params.size > 2) {
            writeJSON(res, json(1, "Invalid number of URL parameters"))
            return
        }

        if (params.size == 1) {
            // One parameter: list every room of the channel
            val query = em.criteriaBuilder.createQuery()
            val q_root: Root<*> = query.from(Room::class.java)
            // Rooms are filtered by comparing their channel association with the Channel entity
            // loaded from the first id.
            val cri_chan: Path<Any> = q_root.get("channel")

            query.where(em.criteriaBuilder.equal(cri_chan, em.find(Channel::class.java, params[0].groupValues[1].toInt())))
            val results = em.createQuery(query).resultList
            writeJSON(res, json(0) {
                val arr = JSONArray()
                for (room in results)
                    // The untyped criteria query yields Any, so each result is cast back to Room
                    // before serialising.
                    arr.put((room as Room).toJSON())
                put("rooms", arr)
            })
            return
        } else {
            // With two parameters, the room is looked up by the second id alone.
            val room = em.find(Room::class.java, params[1].groupValues[1].toInt())

            if (room != null) {
                writeJSON(res, room.toJSON())
            } else {
                writeJSON(res, json(1, "Room not found"))
                return
            }
            return
        }
    }

    override fun doPost(req: HttpServletRequest, res: HttpServletResponse) {
        val em = getEm()

        // Should have both URL params and the DB entry name
        if (req.pathInfo == null || req.getPart("name") == null || req.getPart("type") == null) {
            writeJSON(res, json(1, "Missing URL or POST parameters"))
            return
        }

        // Decode URL param
        var chanid: Int
        try {
            // Only a single id is accepted here: "/7" parses to 7, while "/7/3" or "/abc" throw
            // and take the error reply.
            chanid = req.pathInfo.trimStart('/').toInt()
        } catch (e: Exception) {
            writeJSON(res, json(1, "Incorrect URL parameter"))
            return
        }

        // Decode POST params
        val name = PartDecoderService.toString(req.getPart("name"))
        val tmpType =  PartDecoderService.toString(req.getPart("type"))

        // Any type other than "voice" ends up as 0, the same value as "text".
        var type: Int = 0
        if (tmpType == "text")  type = 0
        else if (tmpType == "voice") type = 1

        val chan = em.find(Channel::class.java, chanid)
        // A channel the caller does not belong to gets the same reply as a missing one; user_id
        // must be stored as an Int or the cast throws.
        if (chan == null || chan.users.none { it.id == req.getAttribute("user_id") as Int }) {
            writeJSON(res, json(1, "Channel not found"))
            return
        }

        val room = Room(0, name, type)
        // Both sides of the association are set so the channel's room list and the room's owner
        // agree before persisting.
        chan.rooms.add(room)
        room.channel = chan

        em.withTransaction {
            persist(chan)
            persist(room)
        }

        // The Create event is sent after the transaction block, and rid is read from the room only
        // at that point.
        WebSocketInteropClient.create().sendJSON(json {
            put("Controller", "Room")
            put("Action", "Create")
            put("data", json {
                put("rid", room.id)
                put("cid", chan.id)
            })
        }).close()

        writeJSON(res, json(0) {
            put("rid", room.id)
        })
    }

    override fun doDelete(req: HttpServletRequest, res: HttpServletResponse) {
        val em = getEm()

        if (req.pathInfo == null) {
            writeJSON(res, json(1, "Missing URL parameters"))
            return
        }

        val regex = Regex("""/([0-9]*)""")
        val params = regex.findAll(req.pathInfo).toList()

        // Exactly two path ids are required, and the room is found by the second one.
        if (params.size != 2) {
            writeJSON(res, json(1, "Invalid number of URL parameters"))
            return
        }

        val room = em.find(Room::class.java, params[1].groupValues[1].toInt())

        if (room == null || room.channel.users.none { it.id == req.getAttribute("user_id") as Int }) {
            writeJSON(res, json(1, "Room not found"))
            return
        }

        // The ids are copied before removal, so the Delete event can still carry them afterwards.
        val cid = room.channel.id
        val rid = room.id

        em.withTransaction {
            remove(room)
        }

        WebSocketInteropClient.create().sendJSON(json {
            put("Controller", "Room")
            put("Action", "Delete")
            put("data", json {
                put("rid", rid)
                put("cid", cid)
            })
        }).close()

        writeJSON(res, json(0))
        return
    }

    override fun doPut(req: HttpServletRequest, res: HttpServletResponse) {
        val em = getEm()

        // Should have both URL params and the DB entry name
        if (req.pathInfo == null || req.getPart("name") == null) {
            writeJSON(res, json(1, "Missing URL or POST parameters"))
            return
        }

        val regex = Regex("""/([0-9]*)""")
        val params = regex.findAll(req.pathInfo).toList()

        if (params.size != 2)  {
            writeJSON(res, json(1, "Invalid number of URL parameters"))
            return
        }

        // Decode POST params
        val name = PartDecoderService.toString(req.getPart("name"))
        val room = em.find(Room::class.java, params[1].groupValues[1].toInt())

        if (room == null || room.channel.users.none { it.id == req.getAttribute("user_id") as Int }) {
            writeJSON(res, json(1, "Room not found"))
            return
        }

        // The room was loaded by this entity manager, so the new name is written when the
        // transaction commits.
        room.name = name
        em.withTransaction {
            persist(room)
        }

        // The Update event carries the same rid and cid shape as the Create and Delete events.
        WebSocketInteropClient.create().sendJSON(json {
            put("Controller", "Room")
            put("Action", "Update")
            put("data", json {
                put("rid", room.id)
                put("cid", room.channel.id)
            })
        }).close()

        // Success is reported with code 0 and no payload.
        writeJSON(res, json(0))
    }

}
