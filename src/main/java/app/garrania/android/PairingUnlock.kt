/*
 * Holds the pairing epoch, source workspace, selected ids, creation time, option flags and an
 * optional appearance snapshot, all module-internal.
 */
package app.garrania.android

import app.garrania.transfer.Workspace

class PairingUnlock internal constructor(
    internal val epoch: Long,
    internal val source: Workspace,
    internal val selected: Set<String>,
    internal val created: Long,
    internal val templates: Boolean,
    internal val focused: Boolean,
    internal val appearance: AppearancePreferenceStore.Snapshot?,
)
