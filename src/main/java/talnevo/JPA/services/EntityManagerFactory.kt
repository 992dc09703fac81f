/*
 * Holds one factory for the "talnevo" persistence unit, built on first use of this object. Each
 * create call opens a new EntityManager, and destroy closes the factory.
 */
package talnevo.JPA.services

import javax.persistence.EntityManager
import javax.persistence.Persistence

object EntityManagerFactory {
    private val factory = Persistence.createEntityManagerFactory("talnevo")

    fun create(): EntityManager = factory.createEntityManager()

    fun destroy() = factory.close()
}
