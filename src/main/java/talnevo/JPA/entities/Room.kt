/*
 * JPA entity for a room inside a channel. It owns the room–user connection join table and cascades
 * removal to its messages. toJSON builds the short summary of the room that API responses use.
 */
package talnevo.JPA.entities

import javax.persistence.CascadeType
import javax.persistence.Entity
import javax.persistence.GeneratedValue
import javax.persistence.GenerationType
import javax.persistence.Id
import javax.persistence.ManyToMany
import javax.persistence.ManyToOne
import javax.persistence.OneToMany

import org.json.JSONObject

import talnevo.utils.json

@Entity
class Room(
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY) var id: Int,
    var name: String,
    // 0: text, 1: voice
    var type: Int
) {
    /**
     * This is lateinit, so toJSON throws if it runs before the channel has been set or loaded.
     */
    @ManyToOne
    lateinit var channel: Channel

    @ManyToMany
    var connectedusers: MutableSet<User> = HashSet()

    @OneToMany(mappedBy = "room", cascade = [CascadeType.REMOVE])
    var messages: MutableList<Message> = ArrayList()

    fun toJSON(): JSONObject = json {
        put("rid", id)
        put("cid", channel.id)
        put("name", name)
        // Example: type 1 gives "voice", while type 2 produces no type key at all.
        if (type == 0) {
            put("type", "text")
        } else if (type == 1) {
            put("type", "voice")
        }
    }
}
