/*
 * JPA entity for an account holding its credentials and API key. It is the inverse side of both
 * channel membership and room connection, so those links are changed through Channel.users and
 * Room.connectedusers. toJSON always gives uid and username, and optionally adds both link lists.
 */
package talnevo.JPA.entities

import javax.persistence.CascadeType
import javax.persistence.Entity
import javax.persistence.GeneratedValue
import javax.persistence.GenerationType
import javax.persistence.Id
import javax.persistence.ManyToMany
import javax.persistence.OneToMany

import org.json.JSONArray
import org.json.JSONObject

import talnevo.utils.json

@Entity
class User(
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY) var id: Int,
    var username: String,
    var password: String,
    var apikey: String
) {
    @ManyToMany(mappedBy = "users")
    var channels: MutableSet<Channel> = HashSet()

    // the rooms the user is connected in
    @ManyToMany(mappedBy = "connectedusers")
    var rooms: MutableSet<Room> = HashSet()

    @OneToMany(mappedBy = "user", cascade = [CascadeType.REMOVE])
    var messages: MutableList<Message> = ArrayList()

    /**
     * A new array is built on each access. Each channel is reduced to its cid and name.
     */
    val channelsJSON: JSONArray
        get() {
            val arr = JSONArray()
            channels.forEach { arr.put(json { put("cid", it.id); put("name", it.name) }) }
            return arr
        }

    /**
     * Each room contributes Room.toJSON, so every connected room's channel must be available.
     */
    val roomsJSON: JSONArray
        get() {
            val arr = JSONArray()
            rooms.forEach { arr.put(it.toJSON()) }
            return arr
        }

    /**
     * When withLinks is false, neither collection is touched. When it is true, both ManyToMany
     * collections are read, and these are lazy by default in JPA.
     */
    fun toJSON(withLinks: Boolean): JSONObject = json {
        put("uid", id)
        put("username", username)
        if (withLinks) {
            put("channels", channelsJSON)
            put("rooms", roomsJSON)
        }
    }
}
