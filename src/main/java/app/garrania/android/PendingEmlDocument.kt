/*
 * Reads the EML document at the request's URI through the activity's content resolver.
 */
package app.garrania.android

internal suspend fun readPendingEml(
    activity: MainActivity,
    request: LocalEmlSession.Request,
): OpenEml = EmlFiles.read(activity.contentResolver, request.uri)
