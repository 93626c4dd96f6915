/*
 * Serves JSON create, read, update and delete for channels under /channel, limited to the user the
 * authentication filter put on the request. GET without an id lists the caller's channels via
 * chanToJSON, and GET with an id returns the users, rooms and messages of one channel the caller
 * belongs to. POST creates a channel with two default rooms and links the caller, and PUT changes
 * its name or link. DELETE removes it. PUT, DELETE and GET by id load the channel from the numeric
 * path segment and check membership with hasUser. Errors go in the body as "error": 1 with a
 * message, and the status is left at its default.
 */
package talnevo.servlets

import javax.persistence.EntityManager
import javax.persistence.criteria.CriteriaQuery
import javax.servlet.annotation.MultipartConfig
import javax.servlet.annotation.WebServlet
import javax.servlet.http.HttpServlet
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import org.json.JSONArray
import org.json.JSONObject
import talnevo.JPA.entities.Channel
import talnevo.JPA.entities.Message
import talnevo.JPA.entities.Room
import talnevo.JPA.entities.User
import talnevo.services.PartDecoderService
import talnevo.services.ServiceContainer

/**
 * With these two mappings, pathInfo is null for "/channel" and "/{id}" for "/channel/{id}", which
 * each handler uses to pick its route.
 */
@WebServlet(name = "Channel", value = ["/channel", "/channel/*"])
@MultipartConfig
class ChannelController : HttpServlet()
{
    /**
     * Builds the summary shape used by the list route: id, link, label and one entry per room.
     */
    fun chanToJSON(chan: Channel): JSONObject
    {
        val json = JSONObject()
        json.put("id", chan.id)
        json.put("link", chan.link)
        json.put("label", chan.name)

        val rooms = chan.rooms
        val roomArr = JSONArray()

        for (r: Room in rooms)
        {
            val j = JSONObject()
            j.put("rid", r.id)
            // Type 0 maps to "text" and type 1 to "voice"; any other value leaves the "type" key
            // out.
            if (r.type == 0) {
                j.put("type", "text")
            } else if (r.type == 1) {
                j.put("type", "voice")
            }
            j.put("name", r.name)
            roomArr.put(j)
        }
        json.put("room", roomArr)

        return json
    }

    override fun doGet(req: HttpServletRequest, res: HttpServletResponse)
    {
        val em: EntityManager = ServiceContainer.get("EntityManager") as EntityManager

        // Route GET channel
        if (req.getPathInfo() == null)
        {
            // Channels the current user belongs to
            val query: CriteriaQuery<Any> = em.getCriteriaBuilder().createQuery()
            val channelRoot = query.from(Channel::class.java)
            val uCriteria = channelRoot.get<Collection<User>>("users")
            // Relies on the filter having set "user"; if the attribute is absent, the cast throws.
            query.where(em.getCriteriaBuilder().isMember((req.getAttribute("user") as User), uCriteria))

            val channels = em.createQuery(query).getResultList()
            val json = JSONArray()
            for (chan in channels)
            {
                json.put(chanToJSON(chan as Channel))
            }
            val resp = JSONObject()
            resp.put("error", 0)
            resp.put("channel", json)
            res.writer.write(resp.toString())
        }

        // Route GET channel/{id}
        else
        {
            val url = req.pathInfo
            // "/12" yields 12; a non-numeric segment falls back to 0 and goes through the same
            // lookup.
            val id = url.trimStart('/').toIntOrNull() ?: 0
            val chan = em.find(Channel::class.java, id)

            val json = JSONObject()

            // A channel the caller is not in gets the same reply as a missing one.
            if (chan == null || !chan.hasUser(req.getAttribute("user_id")))
            {
                json.put("error", 1)
                json.put("message", "Channel not found")
                res.writer.write(json.toString())
                return
            }

            json.put("cid", chan.id)
            json.put("uid", req.getAttribute("user_id"))
            json.put("name", chan.name)

            val users = JSONArray()
            for (u: User in chan.users)
            {
                users.put(u.toJSON(false))
            }
            json.put("users", users)

            val rooms = JSONArray()
            var roomjson: JSONObject
            var messages: JSONArray

            for (r: Room in chan.rooms)
            {
                roomjson = JSONObject()

                roomjson.put("rid", r.id)
                val members = JSONArray()
                // Only user ids are listed here; the full user objects are in "users" above.
                for (u: User in r.connectedusers)
                {
                    members.put(u.id)
                }
                roomjson.put("members", members)

                messages = JSONArray()
                for (message: Message in r.messages)
                {
                    val j = JSONObject()
                    j.put("mid", message.id)
                    j.put("uid", message.user.id)
                    j.put("ts", message.timestamp)
                    j.put("msg", message.content)
                    messages.put(j)
                }
                roomjson.put("messages", messages)

                rooms.put(roomjson)
            }
            json.put("room", rooms)

            val resp = JSONObject()
            resp.put("error", 0)
            // The single channel object is sent under the key "channels".
            resp.put("channels", json)
            res.writer.write(resp.toString())
        }
    }

    override fun doPost(req: HttpServletRequest, res: HttpServletResponse)
    {
        val resp = JSONObject()
        val em: EntityManager = ServiceContainer.get("EntityManager") as EntityManager

        // route POST /channel
        if (req.pathInfo != null)
        {
            resp.put("error", 1)
            resp.put("message", "URL must not contain any parameter")
            res.writer.write(resp.toString())
            return
        }

        // Both parts are required, though blank values are not rejected.
        if (req.getPart("link") == null || req.getPart("name") == null)
        {
            resp.put("error", 1)
            resp.put("message", "Missing parameter")
            res.writer.write(resp.toString())
            return
        }

        val link = PartDecoderService.toString(req.getPart("link"))
        val name = PartDecoderService.toString(req.getPart("name"))

        val chan = Channel(0, link, name)
        // Every new channel gets two rooms named General: type 0 (text) and type 1 (voice), as
        // chanToJSON maps them.
        val groom1 = Room(0, "General", 0)
        val groom2 = Room(0, "General", 1)
        val user: User = req.getAttribute("user") as User

        // link relations
        user.channels.add(chan)
        // Both sides of each relation are set in memory, so the objects match what is stored,
        // before one transaction writes the channel, the rooms and the user together.
        chan.users.add(user)
        chan.rooms.add(groom1)
        chan.rooms.add(groom2)

        groom1.channel = chan
        groom2.channel = chan

        em.transaction.begin()
        em.persist(chan)
        em.persist(groom1)
        em.persist(groom2)
        em.persist(user)
        em.transaction.commit()

        resp.put("error", 0)
        // Read after commit, once the transaction has written the channel.
        resp.put("cid", chan.id)
        res.writer.write(resp.toString())
    }

    override fun doPut(req: HttpServletRequest, res: HttpServletResponse)
    {
        val resp = JSONObject()
        val em: EntityManager = ServiceContainer.get("EntityManager") as EntityManager

        if (req.pathInfo == null)
        {
            resp.put("error", 1)
            resp.put("message", "Missing URL parameter")
            res.writer.write(resp.toString())
            return
        }

        var name: String? = null
        var link: String? = null

        val reqInfo = req.pathInfo
        // Same id parsing as GET: a non-numeric segment falls back to 0.
        val id = reqInfo.trimStart('/').toIntOrNull() ?: 0

        // The parts are read before the channel lookup; a missing part leaves its variable null.
        if (req.getPart("link") != null)
        {
            link = PartDecoderService.toString(req.getPart("link"))
        }
        if (req.getPart("name") != null)
        {
            name = PartDecoderService.toString(req.getPart("name"))
        }

        val chan = em.find(Channel::class.java, id)
        if (chan == null || !chan.hasUser(req.getAttribute("user_id")))
        {
            resp.put("error", 1)
            resp.put("message", "Channel not found")
            res.writer.write(resp.toString())
            return
        }

        // A null or blank value keeps the current field, so a PUT can change one field alone.
        if (link != null && !link.isBlank())
        {
            chan.link = link
        }
        if (name != null && !name.isBlank())
        {
            chan.name = name
        }

        em.transaction.begin()
        // The found entity is managed, so its changed fields are written at commit.
        em.persist(chan)
        em.transaction.commit()

        resp.put("error", 0)
        res.writer.write(resp.toString())
    }

    override fun doDelete(req: HttpServletRequest, res: HttpServletResponse)
    {
        val resp = JSONObject()
        val em: EntityManager = ServiceContainer.get("EntityManager") as EntityManager

        if (req.pathInfo == null)
        {
            resp.put("error", 1)
            resp.put("message", "Missing URL parameter")
            res.writer.write(resp.toString())
            return
        }

        val reqInfo = req.pathInfo
        val id = reqInfo.trimStart('/').toIntOrNull() ?: 0

        val chan = em.find(Channel::class.java, id)
        // Deleting a channel that does not exist reports success, so a repeated delete returns
        // error 0.
        if (chan == null)
        {
            resp.put("error", 0)
            res.writer.write(resp.toString())
            return
        }
        // Existence is checked before membership, so only existing channels the caller is not in
        // get "Channel not found".
        if (!chan.hasUser(req.getAttribute("user_id")))
        {
            resp.put("error", 1)
            resp.put("message", "Channel not found")
            res.writer.write(resp.toString())
            return
        }

        em.transaction.begin()
        em.remove(chan)
        em.transaction.commit()

        resp.put("error", 0)
        res.writer.write(resp.toString())
    }
}
