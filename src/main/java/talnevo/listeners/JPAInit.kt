/*
 * Registers the EntityManagerFactory object in the ServiceContainer under the key
 * "EntityManagerFactory" at web-app startup, which is the key the authentication filter looks up.
 * At shutdown it destroys that factory, stops the MySQL driver's abandoned-connection cleanup
 * thread and shuts down the WebSocket interop NIO pool.
 */
package talnevo.listeners

import com.mysql.cj.jdbc.AbandonedConnectionCleanupThread

import javax.servlet.ServletContextEvent
import javax.servlet.ServletContextListener
import javax.servlet.annotation.WebListener

import talnevo.JPA.services.EntityManagerFactory
import talnevo.services.ServiceContainer
import talnevo.wsInterop.WebSocketInteropClient

@WebListener
class JPAInit: ServletContextListener {
    override fun contextInitialized(sce: ServletContextEvent?) {
        println("[INIT] JPA Initialisation")
        ServiceContainer.set("EntityManagerFactory", EntityManagerFactory)
        println("[INIT] JPA Initialised")
    }

    override fun contextDestroyed(sce: ServletContextEvent?) {
        (ServiceContainer.get("EntityManagerFactory") as EntityManagerFactory).destroy()
        AbandonedConnectionCleanupThread.shutdown()
        WebSocketInteropClient.nioPool.shutdownNow()
    }
}
