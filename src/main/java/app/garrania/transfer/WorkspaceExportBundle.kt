/*
 * Builds an exportable version-3 workspace bundle from a previously loaded source bundle and the
 * currently selected local accounts. merge refuses if the selection is out of order, has pending
 * content, or differs from the local settings. Templates are merged through TemplateExportBundle
 * when requested; otherwise a version-2 TransferBundle carries only the manifest. The result is
 * encoded once, with the bytes discarded, so its consent and size checks run before it is
 * returned.
 */
package app.garrania.transfer

object WorkspaceExportBundle {
    @Throws(IllegalStateException::class)
    fun merge(
        manifest: Manifest,
        selected: List<LocalAccount>,
        source: WorkspaceExportSource,
        templates: Boolean,
        focused: Boolean,
        preferences: AppPreferences? = null,
    ): WorkspaceBundle {
        // The source encode below passes false for credentials and preferences, so the source
        // bundle must carry neither.
        manifest.validate()
        // Only the consent and validation checks of encoding are needed; the bytes are wiped.
        source.bundle.encode(false, templates, focused, false).fill(0)
        // Ids must match in the same order and be unique: source [a, b] against selected [b, a]
        // fails.
        check(source.accounts == selected.map { it.id } &&
            selected.map { it.id }.toSet().size == selected.size)
        check(selected.none { it.hasPendingContent }) { "WORKSPACE-EXPORT-PENDING" }
        check(manifest.accounts.size == selected.size &&
            source.bundle.manifest.accounts.size == selected.size)
        // zip pairs entries by position and relies on the order and size checks above.
        manifest.accounts.zip(selected).forEach { (selectedEntry, local) ->
            check(accountSettingsFingerprint(selectedEntry) == accountSettingsFingerprint(local.config)) {
                "WORKSPACE-EXPORT-CHANGED"
            }
            val selectedConnection = selectedEntry.connection
            // A password is compared only when the manifest carries one.
            if (selectedConnection is Connection.Imap && selectedConnection.password != null) {
                check(selectedConnection.password == (local.config.connection as Connection.Imap).password) {
                    "WORKSPACE-EXPORT-CHANGED"
                }
            }
        }
        // Source entries are rebuilt with the local name, identities, folders, signatures and
        // defaults, so only their email and connection are compared.
        source.bundle.manifest.accounts.zip(selected).forEach { (entry, local) ->
            check(accountSettingsFingerprint(
                Account(
                    local.config.name,
                    entry.email,
                    entry.connection,
                    local.config.identities,
                    local.config.folders,
                    local.config.signatures,
                    local.config.defaults,
                )
            ) == accountSettingsFingerprint(local.config)) { "WORKSPACE-EXPORT-CHANGED" }
        }
        // Templates are matched by email, ignoring case. When none match or several do,
        // singleOrNull yields null and an empty group is used.
        val base = if (templates) {
            TemplateExportBundle.merge(manifest, selected, source.bundle.manifest.accounts.zip(selected)
                .map { (entry, local) ->
                    TemplateExportSource(
                        local.id,
                        entry.signatures,
                        source.bundle.templates.singleOrNull { it.email.equals(entry.email, ignoreCase = true) }
                            ?: PortableTemplateGroup(entry.email, emptyList()),
                    )
                })
        } else TransferBundle(2, manifest, emptyList())
        // The consent flags follow what the result actually contains, for example preferences only
        // when they were supplied.
        return WorkspaceBundle(
            3,
            base.manifest,
            base.templates,
            source.bundle.focused,
            preferences,
        ).also { it.encode(
            manifest.includesCredentials(), templates, focused,
            preferences != null,
        ).fill(0) }
    }
}
