/*
 * When the web application starts, opens the persistence unit named talnevo and registers one
 * entity manager from it under the name EntityManager for other code to fetch; when it stops,
 * closes the factory.
 */
package talnevo.listeners

import javax.persistence.EntityManagerFactory
import javax.persistence.Persistence
import javax.servlet.ServletContextEvent
import javax.servlet.ServletContextListener
import javax.servlet.annotation.WebListener
import talnevo.services.ServiceContainer

@WebListener
class StartupListener : ServletContextListener
{
    private lateinit var factory: EntityManagerFactory

    override fun contextInitialized(sce: ServletContextEvent)
    {
        factory = Persistence.createEntityManagerFactory("talnevo")
        ServiceContainer.register("EntityManager", factory.createEntityManager())
    }

    override fun contextDestroyed(sce: ServletContextEvent)
    {
        factory.close()
    }
}
