/*
 * Integration tests drive the server running on local port 8080 over HTTP while they seed and
 * inspect a local PostgreSQL database directly through JDBC. Each test creates its own users, with
 * random UUID API keys, and its own channels with raw SQL. It then calls the channel endpoints
 * with multipart bodies and Basic authorization, and compares the JSON replies and, afterwards,
 * the table contents. The tests need both the server and the database to be running and rely on
 * their table and column names.
 */
package talnevo

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.sql.DriverManager
import java.util.Base64
import java.util.UUID
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ChannelControllerIT
{
    // JUnit Jupiter makes one instance per test method by default, so each test opens its own
    // connection here.
    private val db = DriverManager.getConnection("jdbc:postgresql://localhost:5432/talnevo", "talnevo", "talnevo")
    private val client = HttpClient.newHttpClient()

    // Binds the values to the placeholders in order, starting at index 1, runs the statement as a
    // query and returns the first column of the first row as an int; inserts therefore need a
    // RETURNING clause to yield that row.
    private fun query(sql: String, vararg values: Any): Int
    {
        db.prepareStatement(sql).use { statement ->
            values.forEachIndexed { i, value -> statement.setObject(i + 1, value) }
            statement.executeQuery().use { rows ->
                rows.next()
                return rows.getInt(1)
            }
        }
    }

    // Inserts a user with a random UUID as its API key and returns the generated id together with
    // that key.
    private fun newUser(): Pair<Int, String>
    {
        val key = UUID.randomUUID().toString()
        return query("INSERT INTO users (apikey) VALUES (?) RETURNING id", key) to key
    }

    // Seeds a channel with two rooms named General, of type 0 and type 1. It makes the user a
    // member of the channel, connects the user to the first room and posts one message there with
    // timestamp 42 and content hello. Returns the channel id and the first room's id.
    private fun newChannel(userId: Int): Pair<Int, Int>
    {
        val cid = query("INSERT INTO channel (link, name) VALUES (?, ?) RETURNING id", "https://link", "label")
        val rid = query("INSERT INTO room (name, type, channel_id) VALUES ('General', 0, ?) RETURNING id", cid)
        query("INSERT INTO room (name, type, channel_id) VALUES ('General', 1, ?) RETURNING id", cid)
        query("INSERT INTO channel_users (users_id, channels_id) VALUES (?, ?) RETURNING users_id", userId, cid)
        query("INSERT INTO room_users (room_id, connectedusers_id) VALUES (?, ?) RETURNING room_id", rid, userId)
        query("INSERT INTO message (user_id, room_id, timestamp, content) VALUES (?, ?, 42, 'hello') RETURNING id", userId, rid)
        return cid to rid
    }

    // Sends a request to the local server and returns the status code and body text. The form
    // fields become a multipart body with a fixed boundary; when there are no fields, no body is
    // sent, but the multipart Content-Type header is still set.
    private fun call(method: String, path: String, key: String?, form: Map<String, String> = emptyMap()): Pair<Int, String>
    {
        val boundary = "talnevo-boundary"
        val body = form.entries.joinToString("") {
            "--$boundary\r\nContent-Disposition: form-data; name=\"${it.key}\"\r\n\r\n${it.value}\r\n"
        } + "--$boundary--\r\n"
        val request = HttpRequest.newBuilder(URI.create("http://localhost:8080$path"))
            .method(method, if (form.isEmpty()) HttpRequest.BodyPublishers.noBody() else HttpRequest.BodyPublishers.ofString(body))
            .header("Content-Type", "multipart/form-data; boundary=$boundary")
        if (key != null)
        {
            // Basic credentials carry the API key as the user name and an empty password; for
            // example, key abc is encoded as abc followed by a colon.
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("$key:".toByteArray()))
        }
        val response = client.send(request.build(), HttpResponse.BodyHandlers.ofString())
        return response.statusCode() to response.body()
    }

    // Parses the reply as a JSON object regardless of its status code.
    private fun json(method: String, path: String, key: String?, form: Map<String, String> = emptyMap()) =
        JSONObject(call(method, path, key, form).second)

    // Collects the type strings of a channel's rooms into a set, so their order does not matter.
    private fun roomTypes(channel: JSONObject) = channel.getJSONArray("room").map { (it as JSONObject).getString("type") }.toSet()

    @Test
    fun authentication()
    {
        // A request without a header gets an error message, and an unknown key gets 401. OPTIONS
        // is answered with 200 and an empty body without credentials, and both /user routes reply
        // 404.
        assertEquals("Missing Authorization header", json("GET", "/channel", null).getString("message"))
        val (status, body) = call("GET", "/channel", "no-such-key")
        assertEquals(401, status)
        assertEquals("Authentication failed", JSONObject(body).getString("message"))
        assertEquals(200 to "", call("OPTIONS", "/channel", null))
        assertEquals(404, call("POST", "/user", null).first)
        assertEquals(404, call("GET", "/user/token", null).first)
    }

    @Test
    fun listsTheCallersChannels()
    {
        val (userId, key) = newUser()
        val (cid, _) = newChannel(userId)
        // A channel that belongs to another user must not appear in this user's list, hence the
        // expected length of 1. The seeded types 0 and 1 must come back as text and voice.
        newChannel(newUser().first)

        val channels = json("GET", "/channel", key).getJSONArray("channel")
        assertEquals(1, channels.length())
        assertEquals(cid, channels.getJSONObject(0).getInt("id"))
        assertEquals("label", channels.getJSONObject(0).getString("label"))
        assertEquals(setOf("text", "voice"), roomTypes(channels.getJSONObject(0)))
    }

    @Test
    fun showsOneChannel()
    {
        val (userId, key) = newUser()
        val (cid, rid) = newChannel(userId)

        // The detail view uses the keys cid, uid, rid, members, ts, msg and mid, unlike the id and
        // label keys of the list view.
        val channel = json("GET", "/channel/$cid", key).getJSONObject("channels")
        assertEquals(cid, channel.getInt("cid"))
        assertEquals(userId, channel.getInt("uid"))
        assertEquals(userId, channel.getJSONArray("users").getJSONObject(0).getInt("id"))
        val room = channel.getJSONArray("room").map { it as JSONObject }.single { it.getInt("rid") == rid }
        assertEquals(listOf<Any>(userId), room.getJSONArray("members").toList())
        val message = room.getJSONArray("messages").getJSONObject(0)
        assertEquals(userId, message.getInt("uid"))
        assertEquals(42L, message.getLong("ts"))
        assertEquals("hello", message.getString("msg"))
        // The seeded room holds exactly one message, so this query's single row gives its id.
        assertEquals(query("SELECT id FROM message WHERE room_id = ?", rid), message.getInt("mid"))

        // A nonexistent id and a channel the caller does not belong to must both produce the same
        // not-found message.
        assertEquals("Channel not found", json("GET", "/channel/${Int.MAX_VALUE}", key).getString("message"))
        assertEquals("Channel not found", json("GET", "/channel/$cid", newUser().second).getString("message"))
    }

    @Test
    fun createsAChannelWithItsRooms()
    {
        val key = newUser().second

        // Error 0 marks success, and cid carries the new channel's id.
        val created = json("POST", "/channel", key, mapOf("link" to "https://new", "name" to "new"))
        assertEquals(0, created.getInt("error"))
        // The fresh user has no other channels, so the first listed channel is the one just
        // created, with its two rooms set up by the server.
        val channel = json("GET", "/channel", key).getJSONArray("channel").getJSONObject(0)
        assertEquals(created.getInt("cid"), channel.getInt("id"))
        assertEquals("new", channel.getString("label"))
        assertEquals(setOf("text", "voice"), roomTypes(channel))

        assertEquals("Missing parameter", json("POST", "/channel", key, mapOf("link" to "https://new")).getString("message"))
    }

    @Test
    fun updatesOnlyTheGivenFields()
    {
        val (userId, key) = newUser()
        val (cid, _) = newChannel(userId)

        // A user outside the channel gets error 1. The member's update must change only the name
        // and leave the seeded link as it was, which the count query checks.
        assertEquals(1, json("PUT", "/channel/$cid", newUser().second, mapOf("name" to "taken")).getInt("error"))
        assertEquals(0, json("PUT", "/channel/$cid", key, mapOf("name" to "renamed")).getInt("error"))
        assertEquals(1, query("SELECT COUNT(*) FROM channel WHERE id = ? AND name = 'renamed' AND link = 'https://link'", cid))
    }

    @Test
    fun deletesAChannelWithItsRooms()
    {
        val (userId, key) = newUser()
        val (cid, rid) = newChannel(userId)

        // After the owner deletes the channel, the count queries check that the channel, its
        // rooms, its membership rows, the room's messages and its connected-user rows are all
        // gone.
        assertEquals(1, json("DELETE", "/channel/$cid", newUser().second).getInt("error"))
        assertEquals(0, json("DELETE", "/channel/$cid", key).getInt("error"))
        assertEquals(0, query("SELECT COUNT(*) FROM channel WHERE id = ?", cid))
        assertEquals(0, query("SELECT COUNT(*) FROM room WHERE channel_id = ?", cid))
        assertEquals(0, query("SELECT COUNT(*) FROM channel_users WHERE channels_id = ?", cid))
        assertEquals(0, query("SELECT COUNT(*) FROM message WHERE room_id = ?", rid))
        assertEquals(0, query("SELECT COUNT(*) FROM room_users WHERE room_id = ?", rid))

        // A delete without an id in the path is rejected.
        assertEquals("Missing URL parameter", json("DELETE", "/channel", key).getString("message"))
    }
}
