package talnevo.servlets

import javax.persistence.EntityManager
import talnevo.JPA.entities.Channel

internal class ChannelControllerDoPutClosure(private val chan: Channel) : (EntityManager) -> Unit {
    override fun invoke(em: EntityManager) {
        em.persist(chan)
    }

}
