/*
 * Pairs an outbox row with its local account and an optional background ticket.
 */
package app.garrania.android

import app.garrania.transfer.LocalAccount

class PendingSentFiling(
    val row: OutboxRow,
    val account: LocalAccount,
    val authority: BackgroundOutboxStore.Ticket? = null,
)
