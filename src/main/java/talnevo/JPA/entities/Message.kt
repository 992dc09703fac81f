/*
 * JPA entity for one message posted by a user in a room. Its id stays 0 until the database assigns
 * one on insert.
 */
package talnevo.JPA.entities

import javax.persistence.Entity
import javax.persistence.GeneratedValue
import javax.persistence.GenerationType
import javax.persistence.Id
import javax.persistence.ManyToOne

@Entity
class Message(
    var content: String,
    @ManyToOne var room: Room,
    @ManyToOne var user: User
) {
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    var id: Int = 0

    /**
     * Epoch milliseconds, set when the object is constructed rather than when it is persisted.
     */
    var timestamp: Long = System.currentTimeMillis()
}
