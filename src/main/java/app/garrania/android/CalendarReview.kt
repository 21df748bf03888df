package app.garrania.android

import org.json.JSONObject

/** A held CalDAV create under review: the receipt of the saved form and the review that op review_local_caldav_form gave. */
class CalendarReview(val receipt: Long, val review: JSONObject)
