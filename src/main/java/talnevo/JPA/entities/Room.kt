/*
 * Maps a room that belongs to one channel, together with the users connected to it and the
 * messages posted in it.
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

@Entity
class Room(
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    var id: Int = 0,
    var name: String = "",
    var type: Int = 0
)
{
    @ManyToOne
    var channel: Channel? = null

    @ManyToMany
    var connectedusers: MutableList<User> = mutableListOf()

    /**
     * Removing a room also removes its messages; the join column belongs to Message.room.
     */
    @OneToMany(mappedBy = "room", cascade = [CascadeType.REMOVE])
    var messages: MutableList<Message> = mutableListOf()
}
