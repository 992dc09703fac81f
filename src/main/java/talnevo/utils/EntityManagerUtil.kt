/*
 * Runs a block in a transaction, committing on success and rolling back if the block or commit
 * throws.
 */
package talnevo.utils

import javax.persistence.EntityManager

fun EntityManager.withTransaction(lambda: EntityManager.() -> Unit) {
	this.transaction.begin()
	try {
		lambda(this)
		this.transaction.commit()
	} finally {
		if (this.transaction.isActive) this.transaction.rollback()
	}
}
