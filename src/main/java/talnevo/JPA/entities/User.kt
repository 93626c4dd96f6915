/*
 * Maps a user, stored in the users table, with an API key and the channels listing it; the channel
 * side owns that many-to-many link.
 */
package talnevo.JPA.entities

import javax.persistence.Entity
import javax.persistence.GeneratedValue
import javax.persistence.GenerationType
import javax.persistence.Id
import javax.persistence.ManyToMany
import javax.persistence.Table
import org.json.JSONObject

@Entity
@Table(name = "users")
class User
{
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    var id: Int = 0

    var apikey: String = ""

    @ManyToMany(mappedBy = "users")
    var channels: MutableList<Channel> = mutableListOf()

    // Builds a JSON object holding the id, and adds the apikey only when withApikey is true.
    fun toJSON(withApikey: Boolean): JSONObject
    {
        val json = JSONObject()
        json.put("id", id)
        if (withApikey)
        {
            json.put("apikey", apikey)
        }
        return json
    }
}
