// Stand-in for Google Play services' sign-in service on the host: GoogleApiAvailability answers that
// Play services are there, and Identity's authorization client answers the app's AuthorizationRequest
// as Google would. The first request for an account and scopes needs the person's consent: the result
// carries a PendingIntent for Google's consent screen (action CONSENT), which the app launches and the
// device console answers (`consent yes|no`); a yes grants the scopes, and the intent it returns turns
// into a granted result in getAuthorizationResultFromIntent. Later requests for granted scopes are
// granted at once. Access tokens are the ones the Gmail pseudo-server accepts
// (MailServers.googleAccessToken). Grants are kept in memory, or in google-grants.properties of the
// folder given to install so that a second start finds them.
// Robolectric shadows: register ShadowGoogleApiAvailability and ShadowIdentity (@Config(shadows = ...)).
package app.garrania.host

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.api.identity.AuthorizationClient
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.AuthorizationResult
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.auth.api.identity.RevokeAccessRequest
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Tasks
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File
import java.lang.reflect.Proxy
import java.util.Properties
import java.util.concurrent.atomic.AtomicInteger

object GoogleSignInStandIn {
    /** The action of the consent screen's intent, the one the app launches from the result's PendingIntent. */
    const val CONSENT = "app.garrania.host.GOOGLE_CONSENT"
    const val EXTRA_ACCOUNT = "app.garrania.host.google.ACCOUNT"
    const val EXTRA_SCOPES = "app.garrania.host.google.SCOPES"
    private const val EXTRA_ALL_GRANTED = "app.garrania.host.google.ALL_GRANTED"
    private const val EXTRA_GRANTED = "app.garrania.host.google.GRANTED"

    private val grants = mutableMapOf<String, MutableSet<String>>()
    private var file: File? = null
    private val requests = AtomicInteger()

    /** Forgets all grants; with a folder, grants are kept in its google-grants.properties. */
    @Synchronized
    fun install(folder: File? = null) {
        grants.clear()
        file = folder?.let { File(it, "google-grants.properties") }
        file?.takeIf(File::exists)?.inputStream()?.use { input ->
            Properties().apply { load(input) }.forEach { (account, scopes) ->
                grants[account as String] = (scopes as String).split(' ').filter(String::isNotEmpty).toMutableSet()
            }
        }
    }

    @Synchronized
    fun granted(account: String): Set<String> = grants[account.lowercase()].orEmpty().toSet()

    @Synchronized
    fun grant(account: String, scopes: Collection<String>) {
        grants.getOrPut(account.lowercase()) { mutableSetOf() } += scopes
        save()
    }

    @Synchronized
    fun revoke(account: String) {
        grants.remove(account.lowercase())
        save()
    }

    private fun save() {
        val target = file ?: return
        val properties = Properties()
        grants.forEach { (account, scopes) -> properties[account] = scopes.sorted().joinToString(" ") }
        target.parentFile?.mkdirs()
        target.outputStream().use { properties.store(it, null) }
    }

    /** The access token Google gives for [account]: the one the Gmail and Calendar pseudo-servers accept. */
    fun accessToken(account: String): String = MailServers.googleAccessToken(account)

    /**
     * The consent screen's answer to [consent] (the intent the app launched): with [allow], the scopes
     * are granted to the request's account, or to [account] when the request named none, and the
     * returned intent is the result data for RESULT_OK; without, the data for RESULT_CANCELED.
     */
    fun answerConsent(consent: Intent, allow: Boolean, account: String? = null): Intent {
        val name = consent.getStringExtra(EXTRA_ACCOUNT) ?: account
        if (!allow || name == null) return Intent()
        val scopes = consent.getStringArrayListExtra(EXTRA_SCOPES).orEmpty()
        grant(name, scopes)
        return Intent()
            .putExtra(EXTRA_GRANTED, true)
            .putExtra(EXTRA_ACCOUNT, name.lowercase())
            .putStringArrayListExtra(EXTRA_SCOPES, ArrayList(scopes))
            .putExtra(EXTRA_ALL_GRANTED, consent.getBooleanExtra(EXTRA_ALL_GRANTED, false))
    }

    /** The authorization client Identity gives out. */
    fun client(context: Context): AuthorizationClient {
        val application = context.applicationContext
        return Proxy.newProxyInstance(
            AuthorizationClient::class.java.classLoader,
            arrayOf(AuthorizationClient::class.java),
        ) { proxy, method, args ->
            when (method.name) {
                "authorize" -> try {
                    Tasks.forResult(authorize(application, args[0] as AuthorizationRequest))
                } catch (error: ApiException) {
                    Tasks.forException<AuthorizationResult>(error)
                }
                "getAuthorizationResultFromIntent" -> resultFromIntent(args[0] as Intent?)
                "revokeAccess" -> Tasks.forResult<Void>(null).also {
                    (args[0] as RevokeAccessRequest).account.name?.let(::revoke)
                }
                "clearToken" -> Tasks.forResult<Void>(null)
                "equals" -> proxy === args[0]
                "hashCode" -> System.identityHashCode(proxy)
                "toString" -> "GoogleSignInStandIn.client"
                else -> throw UnsupportedOperationException(method.name)
            }
        } as AuthorizationClient
    }

    private fun authorize(context: Context, request: AuthorizationRequest): AuthorizationResult {
        val account = request.account?.name
        val scopes = request.requestedScopes.map { it.scopeUri }
        if (scopes.isEmpty()) throw ApiException(Status(CommonStatusCodes.DEVELOPER_ERROR))
        val all = !request.optOutIncludingGrantedScopes
        if (account != null && granted(account).containsAll(scopes)) return grantedResult(account, scopes, all)
        val consent = Intent(CONSENT)
            .setPackage(context.packageName)
            .putExtra(EXTRA_ACCOUNT, account)
            .putStringArrayListExtra(EXTRA_SCOPES, ArrayList(scopes))
            .putExtra(EXTRA_ALL_GRANTED, all)
        val pending = PendingIntent.getActivity(context, requests.incrementAndGet(), consent, PendingIntent.FLAG_IMMUTABLE)
        return AuthorizationResult(null, null, null, scopes, null, pending)
    }

    private fun grantedResult(account: String, scopes: List<String>, all: Boolean): AuthorizationResult {
        val given = if (all) (granted(account) + scopes).toList() else scopes
        return AuthorizationResult(null, accessToken(account), null, given, null, null)
    }

    private fun resultFromIntent(intent: Intent?): AuthorizationResult {
        if (intent == null || !intent.getBooleanExtra(EXTRA_GRANTED, false)) {
            throw ApiException(Status(CommonStatusCodes.CANCELED))
        }
        val account = intent.getStringExtra(EXTRA_ACCOUNT) ?: throw ApiException(Status(CommonStatusCodes.INTERNAL_ERROR))
        val scopes = intent.getStringArrayListExtra(EXTRA_SCOPES).orEmpty()
        return grantedResult(account, scopes, intent.getBooleanExtra(EXTRA_ALL_GRANTED, false))
    }
}

/** Play services are installed and up to date. */
@Implements(GoogleApiAvailability::class)
class ShadowGoogleApiAvailability {
    @Implementation
    fun isGooglePlayServicesAvailable(context: Context): Int = ConnectionResult.SUCCESS

    @Implementation
    fun isGooglePlayServicesAvailable(context: Context, minApkVersion: Int): Int = ConnectionResult.SUCCESS
}

/** Identity's authorization client is GoogleSignInStandIn's. */
@Implements(Identity::class)
class ShadowIdentity {
    companion object {
        @JvmStatic
        @Implementation
        fun getAuthorizationClient(context: Context): AuthorizationClient = GoogleSignInStandIn.client(context)

        @JvmStatic
        @Implementation
        fun getAuthorizationClient(activity: Activity): AuthorizationClient = GoogleSignInStandIn.client(activity)
    }
}
