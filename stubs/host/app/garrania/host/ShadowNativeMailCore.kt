// Stands for the native core library libstrips_android_core: a Robolectric shadow of
// app.garrania.android.NativeMailCore that answers its 96 external functions in Kotlin. It is
// registered in src/test/resources/robolectric.properties; Robolectric then instruments
// NativeMailCore, which makes its System.loadLibrary a no-op and routes each native method here.
// Each answer is computed from the call's input and the store the session opened (HostCore,
// CoreStore) and from the mail servers played on this machine (MailServers). Functions whose area
// is not done yet refuse with ANDROID-CORE-INPUT; they are grouped by area as in NATIVE.md §1.
package app.garrania.host

import android.content.Context
import app.garrania.android.AndroidLocalAiDevice
import app.garrania.android.NativeMailCore
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

@Implements(NativeMailCore::class)
class ShadowNativeMailCore {
    private fun text(bytes: ByteArray) = String(bytes, Charsets.UTF_8)
    private fun json(bytes: ByteArray) = guarded { JSONObject(text(bytes)) }
    private fun reply(text: String) = text.toByteArray(Charsets.UTF_8)

    // 1.1 Store, session, generic request

    @Implementation
    fun openNative(directory: ByteArray, key: ByteArray): Long {
        if (key.size != 32) refuse(INPUT)
        return HostCore.openStore(File(text(directory)), key)
    }

    @Implementation
    fun closeNative(handle: Long) { if (!RecoveryOperations.closeRecovered(handle)) HostCore.closeStore(handle) }

    @Implementation
    fun requestNative(handle: Long, payload: ByteArray): ByteArray = CoreRequests.request(handle, payload)

    @Implementation
    fun controlSearchIndexNative(handle: Long, active: Boolean): Long = SearchOperations.controlIndex(handle, active)

    @Implementation
    fun advanceSearchIndexNative(handle: Long, epoch: Long): ByteArray = reply(SearchOperations.advanceIndex(handle, epoch))

    // 1.2 Networking and IMAP/SMTP operations

    /** There is no real network: the servers are played in this process. */
    @Implementation
    fun initializeNetworkNative(context: Context) = Unit

    @Implementation
    fun beginNetworkNative(handle: Long): Long = HostCore.begin(handle, HostCore.Kind.NETWORK)

    @Implementation
    fun beginInboxReadNative(handle: Long, account: ByteArray): Long {
        val id = text(account)
        synchronized(HostCore.store(handle)) { HostCore.store(handle).account(id) }
        return HostCore.begin(handle, HostCore.Kind.INBOX, id)
    }

    @Implementation
    fun cancelNetworkNative(handle: Long, token: Long) {
        HostCore.cancel(handle, token)
    }

    @Implementation
    fun endNetworkNative(handle: Long, token: Long) = HostCore.end(handle, token, strict = false)

    @Implementation
    fun verifyIncomingNative(handle: Long, token: Long, account: ByteArray, password: ByteArray) =
        MailNetwork.verifyIncoming(handle, token, text(account), text(password))

    @Implementation
    fun verifyOutgoingNative(handle: Long, token: Long, account: ByteArray, password: ByteArray) =
        MailNetwork.verifyOutgoing(handle, token, text(account), text(password))

    @Implementation
    fun discoverFoldersNative(handle: Long, token: Long, account: ByteArray, password: ByteArray): ByteArray =
        reply(guarded { MailNetwork.discoverFolders(handle, token, json(account), text(password)) })

    @Implementation
    fun syncInboxHeadersNative(handle: Long, token: Long, account: ByteArray, password: ByteArray): ByteArray =
        reply(MailNetwork.syncInboxHeaders(handle, token, text(account), text(password)))

    /**
     * The native function is declared with recentFlags and discover, but this shadow drops both,
     * so every inbox follow-up runs the same whatever they hold.
     */
    @Implementation
    fun followUpInboxNative(
        handle: Long,
        token: Long,
        account: ByteArray,
        password: ByteArray,
        recentFlags: Boolean,
        discover: Boolean,
    ) = MailNetwork.followUpInbox(handle, token, text(account), text(password))

    /**
     * The native function takes discoverInvitations, but this shadow drops it, so an inbox sync
     * here behaves the same with it true or false.
     */
    @Implementation
    fun syncInboxNative(
        handle: Long,
        token: Long,
        account: ByteArray,
        password: ByteArray,
        discoverInvitations: Boolean,
    ): ByteArray = reply(MailNetwork.syncInbox(handle, token, text(account), text(password)))

    @Implementation
    fun fetchMessageNative(
        handle: Long,
        token: Long,
        key: ByteArray,
        password: ByteArray,
        inboxOnly: Boolean,
    ): ByteArray = reply(guarded { MailNetwork.fetchMessage(handle, token, json(key), text(password), inboxOnly) })

    /**
     * As with the inbox sync, discoverInvitations reaches the native function but is dropped here,
     * so a folder sync ignores it.
     */
    @Implementation
    fun syncFolderNative(
        handle: Long,
        token: Long,
        payload: ByteArray,
        password: ByteArray,
        discoverInvitations: Boolean,
    ): ByteArray = reply(guarded { ReadingOperations.syncFolder(handle, token, json(payload), text(password)) })

    @Implementation
    fun searchProviderNative(handle: Long, token: Long, payload: ByteArray, password: ByteArray): ByteArray =
        reply(guarded { SearchOperations.searchProvider(handle, token, json(payload), text(password)) })

    @Implementation
    fun remoteImagesNative(handle: Long, token: Long, payload: ByteArray, allowDownload: Boolean): ByteArray =
        reply(guarded { ReadingOperations.remoteImages(handle, token, json(payload), allowDownload) })

    @Implementation
    fun fetchReplyContextNative(handle: Long, token: Long, key: ByteArray, password: ByteArray): ByteArray =
        reply(guarded { ComposeParts.fetchReplyContext(handle, token, json(key), text(password)) })

    @Implementation
    fun fetchAttachmentNative(handle: Long, token: Long, payload: ByteArray, password: ByteArray): ByteArray =
        FilesCore.fetchAttachment(handle, token, payload, password)

    @Implementation
    fun executeMoveNative(handle: Long, token: Long, payload: ByteArray, password: ByteArray): ByteArray =
        reply(guarded { MoveOperations.executeMove(handle, token, json(payload), text(password)) })

    @Implementation
    fun executeFlagNative(handle: Long, token: Long, payload: ByteArray, password: ByteArray): ByteArray =
        reply(guarded { MoveOperations.executeFlag(handle, token, json(payload), text(password)) })

    // 1.3 Outgoing mail

    @Implementation
    fun beginSenderNative(handle: Long): Long = HostCore.begin(handle, HostCore.Kind.SENDER)

    @Implementation
    fun endSenderNative(handle: Long, token: Long) = HostCore.end(handle, token, strict = true)

    @Implementation
    fun cancelSenderNative(handle: Long, token: Long): Boolean = HostCore.cancel(handle, token)

    @Implementation
    fun deliverNative(handle: Long, token: Long, request: ByteArray, password: ByteArray): ByteArray =
        reply(guarded { MailNetwork.deliver(handle, token, json(request), text(password)) })

    @Implementation
    fun fileSentCopyNative(handle: Long, token: Long, payload: ByteArray, password: ByteArray): ByteArray =
        reply(guarded { MailNetwork.fileSentCopy(handle, token, json(payload), text(password)) })

    @Implementation
    fun checkSentCopyNative(handle: Long, token: Long, payload: ByteArray, password: ByteArray): ByteArray =
        reply(guarded { DraftOperations.checkSentCopy(handle, token, json(payload), text(password)) })

    @Implementation
    fun attachFileNative(handle: Long, metadata: ByteArray, content: ByteArray): ByteArray =
        reply(guarded { DraftOperations.attachFile(handle, json(metadata), content) })

    // 1.4 Gmail

    @Implementation
    fun gmailSendNative(handle: Long, token: Long, payload: ByteArray, access: ByteArray): ByteArray =
        reply(guarded { MailNetwork.gmailSend(handle, token, json(payload), text(access)) })

    @Implementation
    fun gmailSyncHeadersNative(handle: Long, token: Long, payload: ByteArray, access: ByteArray): ByteArray =
        reply(guarded { GmailSyncOperations.headers(handle, token, json(payload), text(access)) })

    /**
     * The native function takes discover, but this shadow drops it, so every Gmail follow-up runs
     * the same whatever it holds.
     */
    @Implementation
    fun gmailFollowUpNative(handle: Long, token: Long, payload: ByteArray, access: ByteArray, discover: Boolean): ByteArray =
        reply(guarded { GmailSyncOperations.followUp(handle, token, json(payload), text(access)) })

    /**
     * The native function takes discoverInvitations, but this shadow drops it, so a Gmail sync
     * behaves the same with it true or false.
     */
    @Implementation
    fun gmailSyncNative(
        handle: Long,
        token: Long,
        payload: ByteArray,
        access: ByteArray,
        discoverInvitations: Boolean,
    ): ByteArray = reply(guarded { GmailReading.sync(handle, token, json(payload), text(access)) })

    @Implementation
    fun gmailBodyNative(handle: Long, token: Long, payload: ByteArray, access: ByteArray, inboxScoped: Boolean): ByteArray =
        reply(guarded { GmailSyncOperations.body(handle, token, json(payload), text(access), inboxScoped) })

    @Implementation
    fun gmailProfileNative(handle: Long, token: Long, payload: ByteArray, access: ByteArray): ByteArray =
        reply(guarded { GmailNetwork.profile(handle, token, json(payload), text(access)) })

    @Implementation
    fun gmailReplyContextNative(handle: Long, token: Long, payload: ByteArray, access: ByteArray): ByteArray =
        reply(guarded { NotifyOperations.gmailReplyContext(handle, token, json(payload), text(access)) })

    @Implementation
    fun gmailLabelsNative(handle: Long, token: Long, payload: ByteArray, access: ByteArray): ByteArray =
        reply(guarded { GmailReading.labels(handle, token, json(payload), text(access)) })

    @Implementation
    fun gmailAttachmentsNative(handle: Long, token: Long, payload: ByteArray, access: ByteArray): ByteArray =
        reply(guarded { GmailFiles.attachments(handle, token, json(payload), text(access)) })

    @Implementation
    fun gmailActionNative(handle: Long, token: Long, payload: ByteArray, access: ByteArray): ByteArray =
        reply(guarded { GmailActionOperations.gmailAction(handle, token, json(payload), text(access)) })

    @Implementation
    fun gmailSearchNative(handle: Long, token: Long, payload: ByteArray, access: ByteArray): ByteArray =
        reply(guarded { GmailActionOperations.gmailSearch(handle, token, json(payload), text(access)) })

    // 1.5 Google Calendar

    @Implementation
    fun googleCalendarReadNative(handle: Long, token: Long, payload: ByteArray, access: ByteArray): ByteArray =
        reply(guarded { GoogleCalendarOperations.read(handle, token, json(payload), text(access)) })

    @Implementation
    fun googleCalendarCreationWorkNative(handle: Long, token: Long, payload: ByteArray, access: ByteArray): ByteArray =
        reply(guarded { json(payload).let { if (it.optString("kind") in setOf("update", "delete")) GoogleUpdateOperations.work(handle, token, it, text(access)) else GoogleCreationOperations.work(handle, token, it, text(access)) } })

    // 1.6 CalDAV

    @Implementation
    fun calendarDiscoverNative(handle: Long, token: Long, payload: ByteArray, password: ByteArray): ByteArray =
        reply(guarded { CalendarOperations.discover(handle, token, json(payload), text(password)) })

    @Implementation
    fun calendarSyncNative(handle: Long, token: Long, payload: ByteArray, password: ByteArray): ByteArray =
        reply(guarded { CalendarOperations.sync(handle, token, json(payload), text(password)) })

    @Implementation
    fun caldavCreateCapabilityNative(handle: Long, token: Long, payload: ByteArray, password: ByteArray): ByteArray =
        reply(guarded { CalendarOperations.createCapability(handle, token, json(payload), text(password)) })

    @Implementation
    fun caldavCreateDispatchNative(handle: Long, token: Long, payload: ByteArray, password: ByteArray): ByteArray =
        reply(guarded { CalendarOperations.dispatch(handle, token, json(payload), text(password)) })

    // 1.7 Local AI jobs, models, evaluation, generation

    /** The stand-in runtime (CoreLocalAi) is built in. */
    @Implementation
    fun localAiRuntimeCompiledNative(): Boolean = true

    @Implementation
    fun beginLocalAiJobNative(binding: ByteArray): Long = LocalAiOperations.beginJob(binding)

    /**
     * The native function is given the job's binding, but this shadow checks the job by its id
     * alone and drops the binding; the result check below does the same.
     */
    @Implementation
    fun checkLocalAiJobNative(id: Long, binding: ByteArray): Unit = AiTextOperations.checkJob(id)

    @Implementation
    fun checkLocalAiResultNative(id: Long, binding: ByteArray, result: ByteArray): Unit = AiTextOperations.checkResult(id, result)

    @Implementation
    fun cancelLocalAiJobNative(id: Long): Boolean = LocalAiOperations.cancelJob(id)

    @Implementation
    fun releaseLocalAiJobNative(id: Long): Boolean = LocalAiOperations.releaseJob(id)

    @Implementation
    fun savedLocalModelsNative(handle: Long): ByteArray = LocalAiOperations.saved(handle)

    @Implementation
    fun localModelChoicesNative(handle: Long): ByteArray = LocalAiOperations.choices(handle)

    @Implementation
    fun acceptLocalModelCatalogNative(handle: Long, payload: ByteArray, signature: ByteArray): ByteArray = LocalAiOperations.acceptCatalog(handle, payload, signature)

    @Implementation
    fun reviewLocalModelNative(handle: Long, id: ByteArray): ByteArray = LocalAiOperations.review(handle, id)

    @Implementation
    fun cancelLocalModelReviewNative(handle: Long, token: Long): Boolean = LocalAiOperations.cancelReview(handle, token)

    /**
     * The binding reaches the native function, but this shadow drops it and passes only the token,
     * job and file descriptor on.
     */
    @Implementation
    fun importLocalModelNative(handle: Long, token: Long, job: Long, binding: ByteArray, fd: Int): ByteArray = LocalAiOperations.import(handle, token, job, fd)

    @Implementation
    fun reviewLocalModelManagementNative(handle: Long, id: ByteArray): ByteArray = LocalAiOperations.reviewManagement(handle, id)

    @Implementation
    fun applyLocalModelManagementNative(handle: Long, token: Long, job: Long, binding: ByteArray): ByteArray = LocalAiOperations.applyManagement(handle, token, job)

    @Implementation
    fun beginLocalAiEvaluationNative(handle: Long, id: ByteArray): ByteArray = AiEvaluationOperations.begin(handle, id)

    @Implementation
    fun localAiEvaluationStatusNative(handle: Long, id: Long): ByteArray = AiEvaluationOperations.status(handle, id)

    @Implementation
    fun runLocalAiEvaluationNative(
        handle: Long,
        id: Long,
        task: Int,
        job: Long,
        binding: ByteArray,
        device: AndroidLocalAiDevice,
    ): ByteArray = AiEvaluationOperations.run(handle, id, task, job, device)

    @Implementation
    fun reviewLocalAiEvaluationSampleNative(handle: Long, id: Long, sample: Long, quality: Boolean): ByteArray = AiEvaluationOperations.review(handle, id, sample, quality)

    @Implementation
    fun cancelLocalAiEvaluationNative(handle: Long, id: Long): Boolean = AiEvaluationOperations.cancel(handle, id)

    @Implementation
    fun saveLocalAiDeviceApprovalNative(
        handle: Long,
        id: Long,
        job: Long,
        binding: ByteArray,
        device: AndroidLocalAiDevice,
    ): Boolean = AiEvaluationOperations.save(handle, id, job, device)

    @Implementation
    fun reviewLocalAiDeviceApprovalNative(handle: Long, id: ByteArray): ByteArray = AiEvaluationOperations.reviewApproval(handle, id)

    @Implementation
    fun cancelLocalAiDeviceApprovalReviewNative(handle: Long, token: Long): Boolean = AiEvaluationOperations.cancelApprovalReview(handle, token)

    @Implementation
    fun forgetLocalAiDeviceApprovalNative(handle: Long, token: Long, job: Long, binding: ByteArray): Boolean = AiEvaluationOperations.forget(handle, token, job)

    @Implementation
    fun localAiDeviceChecksPresenceNative(handle: Long, id: ByteArray): ByteArray = AiEvaluationOperations.presence(handle, id)

    /**
     * The binding is dropped here as in the other local AI calls; only the source, job and device
     * reach the suggestion.
     */
    @Implementation
    fun generateLocalAiSuggestionNative(
        handle: Long,
        source: ByteArray,
        job: Long,
        binding: ByteArray,
        device: AndroidLocalAiDevice,
    ): ByteArray = AiTextOperations.generate(handle, source, job, device)

    // 1.8 Local AI sources for drafts and messages

    @Implementation
    fun readLocalAiMessageSourceNative(handle: Long, key: ByteArray): ByteArray = AiTextOperations.messageSource(handle, key)

    @Implementation
    fun readLocalAiDraftTargetNative(handle: Long, payload: ByteArray): ByteArray = AiTextOperations.draftTarget(handle, payload)

    @Implementation
    fun readLocalAiEditorSourceNative(handle: Long, payload: ByteArray): ByteArray = AiTextOperations.editorSource(handle, payload)

    @Implementation
    fun insertReviewedLocalAiReplyNative(handle: Long, payload: ByteArray, cancelled: AtomicBoolean): ByteArray = AiTextOperations.insert(handle, payload, cancelled)

    // 1.9 EML, attachments

    @Implementation
    fun previewEmlNative(content: ByteArray): ByteArray = FilesCore.previewEml(content)

    @Implementation
    fun extractEmlAttachmentNative(content: ByteArray, part: IntArray): ByteArray = FilesCore.extractEmlAttachment(content, part)

    @Implementation
    fun readAttachmentNative(handle: Long, payload: ByteArray): ByteArray = FilesCore.readAttachment(handle, payload)

    @Implementation
    fun readGmailAttachmentNative(handle: Long, payload: ByteArray): ByteArray = GmailFiles.read(handle, payload)

    // 1.10 Workspace transfer, staging, pairing

    @Implementation
    fun openTransferFileNative(file: ByteArray, password: ByteArray): ByteArray = TransferOperations.open(file, password)

    @Implementation
    fun sealTransferFileNative(
        version: Int,
        payload: ByteArray,
        password: ByteArray,
        credentials: Boolean,
        templates: Boolean,
        focused: Boolean,
        preferences: Boolean,
    ): ByteArray = TransferOperations.seal(version, payload, password, credentials, templates, focused, preferences)

    @Implementation
    fun reviewWorkspaceNative(handle: Long, payload: ByteArray): ByteArray = TransferOperations.review(handle, payload)

    @Implementation
    fun applyStagedWorkspaceNative(handle: Long, payload: ByteArray): ByteArray =
        TransferOperations.applyStagedWorkspace(handle, payload)

    @Implementation
    fun applyStagedTemplatesNative(handle: Long, payload: ByteArray): ByteArray =
        TransferOperations.applyStagedTemplates(handle, payload)

    @Implementation
    fun pairingStartNative(handle: Long, payload: ByteArray): ByteArray = PairingOperations.start(handle, payload)

    @Implementation
    fun pairingControlNative(handle: Long, token: Long, operation: Int, payload: ByteArray): ByteArray =
        PairingOperations.control(handle, token, operation, payload)

    @Implementation
    fun pairingCancelNative(handle: Long, token: Long): Unit = PairingOperations.cancel(handle, token)

    @Implementation
    fun openRecoveredLocalNative(directory: ByteArray, key: ByteArray, request: ByteArray): Long = RecoveryOperations.openRecovered(directory, key, request)

    // 1.11 Workspace recovery

    @Implementation
    fun beginRecoveryNative(directory: ByteArray, key: ByteArray): Long = RecoveryOperations.begin(directory, key, false)

    /**
     * A settlement is a separate native entry point, but this shadow begins it exactly as
     * beginRecoveryNative does, with the missing-primary flag false.
     */
    @Implementation
    fun beginRecoverySettlementNative(directory: ByteArray, key: ByteArray): Long = RecoveryOperations.begin(directory, key, false)

    @Implementation
    fun beginRecoveryMissingPrimaryNative(directory: ByteArray, key: ByteArray): Long = RecoveryOperations.begin(directory, key, true)

    @Implementation
    fun recoveryRequestNative(owner: Long, payload: ByteArray): ByteArray = RecoveryOperations.request(owner, payload)

    @Implementation
    fun closeRecoveryNative(owner: Long): Unit = RecoveryOperations.close(owner)

    @Implementation
    fun recoveredMailRequestNative(owner: Long, request: ByteArray): ByteArray = RecoveryOperations.mail(owner, request)
}
