/*
 * Maps one chat message, which a user sent into a room, with its numeric timestamp and text.
 */
package talnevo.JPA.entities

import javax.persistence.Entity
import javax.persistence.GeneratedValue
import javax.persistence.GenerationType
import javax.persistence.Id
import javax.persistence.ManyToOne

@Entity
class Message
{
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    var id: Int = 0

    @ManyToOne
    lateinit var user: User

    @ManyToOne
    var room: Room? = null

    var timestamp: Long = 0

    var content: String = ""
}
