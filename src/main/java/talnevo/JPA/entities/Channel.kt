/*
 * Maps a channel row, with its link and name, to the rooms it owns and the users who belong to it.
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
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    var id: Int = 0,
    var link: String = "",
    var name: String = ""
)
{
    @OneToMany(mappedBy = "channel", cascade = [CascadeType.REMOVE])
    var rooms: MutableList<Room> = mutableListOf()

    @ManyToMany
    var users: MutableList<User> = mutableListOf()

    /**
     * Compares each member's id to the argument by equality, so a Long or String argument never
     * matches an Int id.
     */
    fun hasUser(id: Any?) = users.any { it.id == id }
}
