/*
 * Keeps one process-wide map from names to service objects; registering an existing name replaces
 * the earlier object, and get returns null for unknown names.
 */
package talnevo.services

object ServiceContainer
{
    private val services = HashMap<String, Any>()

    fun register(name: String, service: Any)
    {
        services[name] = service
    }

    fun get(name: String): Any?
    {
        return services[name]
    }
}
