/*
 * JPA entity for a channel. It owns the channel–user join table, and removing a channel also
 * removes its rooms.
 */
package talnevo.JPA.entities

import javax.persistence.CascadeType
import javax.persistence.Entity
import javax.persistence.GeneratedValue
import javax.persistence.GenerationType
import javax.persistence.Id
import javax.persistence.ManyToMany
import javax.persistence.OneToMany

@Entity
class Channel(
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY) var id: Int,
    var link: String,
    var name: String
) {
    /**
     * This is the owning side. Only changes made to this set reach the join table; changes to
     * User.channels alone do not.
     */
    @ManyToMany
    var users: MutableSet<User> = HashSet()

    @OneToMany(mappedBy = "channel", cascade = [CascadeType.REMOVE])
    var rooms: MutableList<Room> = ArrayList()
}
