/*
 * Authenticates each request by an API key carried in a Basic Authorization header before it
 * reaches a servlet. Account creation (POST /user), login (GET /user/token) and OPTIONS requests
 * pass straight through. Any other request must match exactly one User whose apikey equals the
 * decoded credential. On success that User and its id are stored as request attributes "user" and
 * "user_id", which the controllers read, and the chain continues; otherwise a JSON error with
 * status 401 is written and the chain stops.
 */
package talnevo.filters

import java.util.Base64
import javax.persistence.EntityManager
import javax.persistence.criteria.CriteriaBuilder
import javax.servlet.FilterChain
import javax.servlet.annotation.WebFilter
import javax.servlet.http.HttpFilter
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import org.json.JSONObject
import talnevo.JPA.entities.User
import talnevo.services.ServiceContainer

@WebFilter(urlPatterns = ["*"], filterName = "AuthenticationFilter")
class AuthenticationFilter : HttpFilter()
{
    override fun doFilter(req: HttpServletRequest, res: HttpServletResponse, chain: FilterChain)
    {
        // Set before any branch, so responses that pass straight through also default to JSON.
        res.contentType = "application/json"

        // Case is ignored and trailing slashes are trimmed, so "/User/" also counts as the create
        // route.
        val isCreateUser = req.method.uppercase() == "POST" && req.requestURI.lowercase().trimEnd('/') == "/user"
        val isLogin = req.method.uppercase() == "GET" && req.requestURI.lowercase().trimEnd('/') == "/user/token"
        val isOption = req.method == "OPTIONS"

        if (isCreateUser || isLogin || isOption) {
            chain.doFilter(req, res) // If user got created or login route => no need to ckeck for header
            return
        }

        if (req.getHeader("Authorization") == null) // Missing header(s)
        {
            val err = JSONObject()
            err.put("error", 1)
            err.put("message", "Missing Authorization header")
            res.writer.write(err.toString())
            res.setStatus(HttpServletResponse.SC_UNAUTHORIZED)
            return
        }

        val regex = Regex("Basic (.*)")
        val headerVal = req.getHeader("Authorization")
        // find matches anywhere in the header value, and group 1 is everything after "Basic ". A
        // null result means the prefix never appeared.
        val token = regex.find(headerVal)?.groupValues?.get(1)

        val err = JSONObject()
        err.put("error", 1)
        err.put("message", "Authentication failed")

        if (token == null) // Not a Basic authorization header
        {
            res.writer.write(err.toString())
            res.setStatus(HttpServletResponse.SC_UNAUTHORIZED)
            return
        }

        // Search in the DB to check if we found one existing User with that API key
        val em: EntityManager = ServiceContainer.get("EntityManager") as EntityManager
        try {
            val criteria: CriteriaBuilder = em.getCriteriaBuilder()
            val query = criteria.createQuery()
            val user = query.from(User::class.java)
            val apikey = user.get<String>("apikey")
            // The token is Base64-decoded and trailing colons are stripped, so a credential of
            // "abc:" is looked up as apikey "abc".
            query.where(criteria.equal(apikey, Base64.getDecoder().decode(token.toByteArray()).toString(Charsets.UTF_8).trimEnd(':')))

            // getSingleResult throws when zero or several users match, and a malformed Base64
            // token throws at decode; the catch turns all of these into a 401.
            val authorized = em.createQuery(query).getSingleResult() as User
            req.setAttribute("user", authorized)
            req.setAttribute("user_id", authorized.id) // TODO Deplacer ca dans user manager
        } catch (e: Exception) {
            res.writer.write(err.toString())
            res.setStatus(HttpServletResponse.SC_UNAUTHORIZED)
            return
        }

        // Everything is fine :)
        chain.doFilter(req, res)
    }
}
