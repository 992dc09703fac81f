package talnevo.utils

import javax.persistence.EntityManager

fun EntityManager.withTransaction(lambda: EntityManager.() -> Unit) {
	this.transaction.begin()
	lambda(this)
	this.transaction.commit()
}

@JvmName("withTransactionOn")
fun withTransaction(em: EntityManager, lambda: EntityManager.() -> Unit) = em.withTransaction(lambda)
