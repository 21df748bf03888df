/*
 * Decides what a local calendar-event draft may do next, renders the review text shown before an
 * update or deletion is approved, and classifies an attempted write by reading the stored status
 * back. `canWithdraw`, `retentionLabel` and `rebaseAllowed` read an approval record. `seeded` and
 * `occurrenceCurrent` check that a base snapshot is complete and consistent before it is used. The
 * review builders format those same base fields. `readback` compares the attempt with the status,
 * using the structural JSON equality in `same`.
 */
package app.garrania.android

import org.json.JSONArray
import org.json.JSONObject

object GoogleUpdateRecovery{
 /**
  * `readback` gives COMMITTED when the status shows the attempt's effect, NOT_COMMITTED when the
  * state it expected is still there, and CONFLICT for anything else.
  */
 enum class Result{COMMITTED,NOT_COMMITTED,CONFLICT}
 /**
  * A null approval gives false, because the safe call yields null and null is not equal to
  * "pending".
  */
 fun canWithdraw(approval:JSONObject?)=approval?.optString("state")=="pending"&&approval.optBoolean("current",false)&&approval.optBoolean("can_withdraw",false)
 /**
  * The order of the branches matters: a withdrawable approval is caught before any state label is
  * chosen, and the null check must come before the later lines call `optString`.
  */
 fun retentionLabel(approval:JSONObject?)=when{
  canWithdraw(approval)->"Withdraw pending approval · keep edits"
  approval==null->"Discard unapproved draft"
  approval.optString("state")=="applied"->"Confirmed local source retained"
  approval.optString("state")=="rejected"->"Rejected update retained"
  else->"Update evidence retained"
 }
 /**
  * With no approval, rebasing is always allowed; otherwise it needs an explicit true flag.
  */
 fun rebaseAllowed(approval:JSONObject?)=approval==null||approval.optBoolean("rebase_allowed",false)
 /**
  * Compares two values as JSON trees. Null and `JSONObject.NULL` count as equal. Objects must have
  * the same key sets, and then each value is compared recursively. Arrays must have the same
  * length, and then each index is compared. Numbers are compared by their text, so Int 1 and Long
  * 1 match but 1 and 1.0 do not ("1" versus "1.0").
  */
 fun same(a:Any?,b:Any?):Boolean{
  if(a==null||a===JSONObject.NULL)return b==null||b===JSONObject.NULL
  if(b==null||b===JSONObject.NULL)return false
  if(a is JSONObject&&b is JSONObject){val k=a.keys().asSequence().toSet();if(k!=b.keys().asSequence().toSet())return false;return k.all{same(a.opt(it),b.opt(it))}}
  if(a is JSONArray&&b is JSONArray){if(a.length()!=b.length())return false;return(0 until a.length()).all{same(a.opt(it),b.opt(it))}}
  if(a is Number&&b is Number)return a.toString()==b.toString()
  return a==b
 }
 /**
  * Any missing part of the base gives false. The target must name this provider id, carry a
  * non-empty expected revision and have the scope "Single".
  */
 fun seeded(base:JSONObject?,target:String,recurrenceId:String?=null):Boolean{
  val fields=base?.optJSONObject("fields")?:return false
  val baseTarget=base.optJSONObject("target")?:return false
  val revision=base.optJSONArray("sourceRevision")?:return false
  if(baseTarget.optString("provider_id")!=target||baseTarget.optString("expected_revision").isEmpty()||baseTarget.optString("scope")!="Single")return false
  // When `recurrenceId` is null the event must be nonrecurring: the target has no recurrence_id
  // and the base has no occurrence. Otherwise both must point at that exact occurrence.
  if(if(recurrenceId==null)!baseTarget.isNull("recurrence_id")||!base.isNull("occurrence")else baseTarget.optString("recurrence_id")!=recurrenceId||!occurrenceCurrent(base,recurrenceId))return false
  // The source revision must be exactly 32 whole numbers that each fit in a byte.
  if(revision.length()!=32||(0 until 32).any{val n=revision.opt(it);n !is Number||n.toDouble()!=n.toInt().toDouble()||n.toInt() !in 0..255})return false
  // All six text fields must be real strings, although they may be empty. `allDay` must then be a
  // real Boolean, so the string "true" fails.
  if(listOf("title","description","location","start","through","timezone").any{fields.opt(it)!is String})return false
  return fields.opt("allDay")is Boolean
 }
 /**
  * The key must be non-empty, at most 2048 characters long and free of control characters, and it
  * must equal the occurrence's originalStart. The parentId must differ from the target's own
  * provider id. originalAllDay must be true exactly when the key starts with "DATE:".
  */
 fun occurrenceCurrent(base:JSONObject,recurrenceId:String):Boolean{val occurrence=base.optJSONObject("occurrence")?:return false;if(recurrenceId.isEmpty()||recurrenceId.length>2048||recurrenceId.any(Char::isISOControl)||occurrence.optString("recurrenceId")!=recurrenceId||occurrence.optString("parentId").isEmpty()||occurrence.optString("parentId")==base.optJSONObject("target")?.optString("provider_id")||occurrence.optString("uid").isEmpty()||occurrence.optString("originalStart")!=recurrenceId||occurrence.opt("originalAllDay")!is Boolean||occurrence.optBoolean("originalAllDay")!=recurrenceId.startsWith("DATE:"))return false;return true}
 /**
  * A "DATE:" key followed by eight digits becomes "YYYY-MM-DD · all day". A "UTC:" key becomes
  * "YYYY-MM-DD HH:MM:SS UTC", and the optional milliseconds group is an empty string when absent,
  * so nothing extra is printed. Any other key is returned unchanged.
  */
 fun originalOccurrenceLabel(key:String):String{Regex("DATE:([0-9]{4})([0-9]{2})([0-9]{2})").matchEntire(key)?.groupValues?.let{return "${it[1]}-${it[2]}-${it[3]} · all day"};Regex("UTC:([0-9]{4})([0-9]{2})([0-9]{2})T([0-9]{2})([0-9]{2})([0-9]{2})([.][0-9]{3})?Z").matchEntire(key)?.groupValues?.let{return "${it[1]}-${it[2]}-${it[3]} ${it[4]}:${it[5]}:${it[6]}${it[7]} UTC"};return key}
 /**
  * The `get*` calls throw JSONException if the occurrence lacks a field; bases that passed
  * `seeded` with a recurrence id have every field read here.
  */
 fun scopeText(base:JSONObject)=base.optJSONObject("occurrence")?.let{o->"Scope: This occurrence only.\nOriginal recurrence start: ${originalOccurrenceLabel(o.getString("originalStart"))} (canonical original identity)\nOriginal recurrence all day: ${o.getBoolean("originalAllDay")}\nSeries resource: ${o.getString("parentId")}\nThe remaining series is unchanged."}?:"Scope: this nonrecurring personal event only."
 private fun occurrenceReviewHeader(identity:String,o:JSONObject)="This occurrence only. The remaining series is unchanged.\nOriginal recurrence start: ${originalOccurrenceLabel(o.getString("originalStart"))}\n\n$identity"

 /**
  * The map keeps insertion order, so the Changes and Unchanged sections of `reviewText` list
  * fields in this order.
  */
 private fun occurrenceReviewFields(fields:JSONObject)=linkedMapOf(
  "Title" to fields.getString("title"),
  "Time" to "${fields.getString("start")} → ${fields.getString("through")}",
  "Timezone" to fields.getString("timezone"),
  "Type" to if(fields.getBoolean("allDay")) "all day, last day included" else "timed",
  "Location" to fields.getString("location"),
  "Description" to fields.getString("description")
 )
 private fun occurrenceReviewValue(value:String)=if(value.isEmpty())"(empty)" else value
 private fun occurrenceReviewSource(base:JSONObject,o:JSONObject):String{val baseTarget=base.getJSONObject("target");return "Resource: ${baseTarget.getString("provider_id")}\nSeries resource: ${o.getString("parentId")}\nBase version: ${baseTarget.getString("expected_revision")}"}
 /**
  * An occurrence base gets a before/after layout that lists only the differing fields. Every other
  * case falls through to two full field dumps.
  */
 fun reviewText(identity:String,original:JSONObject,proposed:JSONObject,base:JSONObject?=null):String{
  base?.optJSONObject("occurrence")?.let{o->
   val originalFields=occurrenceReviewFields(original)
   val proposedFields=occurrenceReviewFields(proposed)
   // Both maps share the same keys, so these two filters split the fields into two parts with no
   // overlap. Because Time joins start and through, a change to either one shows the whole Time
   // line as changed.
   val unchanged=originalFields.filter{proposedFields[it.key]==it.value}
   val changed=originalFields.filter{proposedFields[it.key]!=it.value}
   return buildString{
    append(occurrenceReviewHeader(identity,o)).append("\n\nUpdate this occurrence approves the change for delivery when connected.\n")
    if(changed.isNotEmpty()){
     append("\nChanges\n")
     changed.forEach{(field,before)->append(field).append('\n').append("Before: ").append(occurrenceReviewValue(before)).append('\n').append("After: ").append(occurrenceReviewValue(proposedFields.getValue(field))).append('\n')}
    }
    if(unchanged.isNotEmpty()){
     append("\nUnchanged details\n")
     unchanged.forEach{(field,value)->append("$field: ").append(occurrenceReviewValue(value)).append('\n')}
    }
    append('\n').append(occurrenceReviewSource(base,o))
   }
  }
  return "$identity\n\nOriginal/base:\n${describe(original)}\n\nYour proposed changes:\n${describe(proposed)}\n\nUpdate event approves this exact patch and base revision for background delivery when connected. Permission and local Save do not update Google."
 }
 /**
  * An empty location shows as "None" here, while the occurrence layout shows "(empty)".
  */
 private fun describe(fields:JSONObject)="Title: ${fields.getString("title")}\nDescription: ${fields.getString("description")}\nLocation: ${fields.getString("location").ifEmpty{"None"}}\nTime: ${fields.getString("start")} → ${fields.getString("through")}\nType: ${if(fields.getBoolean("allDay")) "all day, last day included" else "timed"}\nTimezone: ${fields.getString("timezone")}"
 /**
  * For a nonrecurring base, the Resource line uses the `target` argument rather than the base's
  * provider_id, and `scopeText` supplies the scope line.
  */
 fun deletionReviewText(identity:String,target:String,base:JSONObject):String{val fields=base.getJSONObject("fields");base.optJSONObject("occurrence")?.let{o->return buildString{append(occurrenceReviewHeader(identity,o)).append("\n\nDelete this occurrence approves its removal from Google Calendar and other synced devices. No guest notifications are requested.\n\nEvent to delete:\n");occurrenceReviewFields(fields).forEach{(field,value)->append("$field: ").append(occurrenceReviewValue(value)).append('\n')};append("\nYou can withdraw approval before the app starts processing the request. If the outcome is unknown, check the same operation with Google without making another change. There is no automatic retry.\n\n").append(occurrenceReviewSource(base,o))}};val baseTarget=base.getJSONObject("target");return "$identity\nResource: $target\nBase version: ${baseTarget.getString("expected_revision")}\n${scopeText(base)}\n\nEvent to delete:\nTitle: ${fields.getString("title")}\nDescription: ${fields.getString("description")}\nLocation: ${fields.getString("location")}\nTime: ${fields.getString("start")} → ${fields.getString("through")}\nAll day: ${fields.getBoolean("allDay")}\nTimezone: ${fields.getString("timezone")}\n\nDelete event approves one conditional deletion of this exact original. This can remove it from your calendar and other synced devices. No guest notifications are requested. Local withdrawal is possible only before a worker claims it. An unknown outcome is checked read-only using the same operation; there is no automatic retry, Force delete, or undelete."}

 /**
  * The branch is chosen by `attempt.kind`. Any kind other than withdraw, rebase, discard, approve,
  * save or delete_save is a CONFLICT.
  */
 fun readback(attempt:GoogleUpdateAttempt,status:JSONObject):Result{
  val form=status.optJSONObject("form")
  val approval=status.optJSONObject("approval")
  val intent=attempt.intent
  if(attempt.kind=="withdraw"){
   val withdrawn=form?.optJSONObject("draft")?.optJSONObject("payload")?.optJSONObject("withdrawnUpdate")
   // A withdrawal counts as committed only when the approval is gone and the draft records a
   // withdrawnUpdate. That record must carry the intent's request id, the expected form revision
   // and the intent's revision, with the fields and device zone left untouched.
   if(approval==null&&withdrawn!=null&&intent!=null&&withdrawn.optString("request")==intent.optJSONObject("request")?.optJSONObject("operation")?.optString("request")&&withdrawn.optString("formRevision")==attempt.expected&&same(withdrawn.optJSONArray("journalRevision"),intent.optJSONArray("revision"))&&same(form?.optJSONObject("draft")?.optJSONObject("payload")?.optJSONObject("fields"),attempt.fields)&&form?.optJSONObject("draft")?.optJSONObject("payload")?.optString("deviceZone")==attempt.deviceZone)return Result.COMMITTED
   // If the approval is still there with the same request and the form revision has not moved, the
   // withdrawal simply did not happen.
   return if(form?.optString("revision")==attempt.expected&&approval!=null&&intent!=null&&same(approval.optJSONObject("request"),intent.optJSONObject("request")))Result.NOT_COMMITTED else Result.CONFLICT
  }
  if(attempt.kind=="rebase"){
   val payload=form?.optJSONObject("draft")?.optJSONObject("payload")
   val base=attempt.expectedBase
   // An unchanged form revision is checked first, so a matching payload still yields NOT_COMMITTED
   // while the revision has not moved.
   if(form?.optString("revision")==attempt.expected)return Result.NOT_COMMITTED
   return if(base!=null&&payload!=null&&same(payload.optJSONObject("base"),base)&&form?.optJSONObject("draft")?.optString("target_id")==base.optJSONObject("target")?.optString("provider_id")&&same(payload.optJSONObject("fields"),attempt.fields)&&payload.optString("deviceZone")==attempt.deviceZone)Result.COMMITTED else Result.CONFLICT
  }
  if(attempt.kind=="discard"){
   // A form that is gone means the discard took effect.
   if(form==null)return Result.COMMITTED
   return if(form.optString("revision")==attempt.expected)Result.NOT_COMMITTED else Result.CONFLICT
  }
  if(attempt.kind=="approve"){
   // An approval that exists but carries a different request is a conflict, not a success.
   if(approval!=null)return if(same(approval.optJSONObject("request"),attempt.intent))Result.COMMITTED else Result.CONFLICT
   return if(form?.optString("revision")==attempt.expected)Result.NOT_COMMITTED else Result.CONFLICT
  }
  if(attempt.kind!="save"&&attempt.kind!="delete_save")return Result.CONFLICT
  val payload=form?.optJSONObject("draft")?.optJSONObject("payload")
  // A null `expectedBase` skips the base check for a plain save. delete_save also needs
  // deleteIntent set and the base equal to `expectedBase`; when both are absent, `same` treats
  // them as equal.
  if(payload!=null&&same(payload.optJSONObject("fields"),attempt.fields)&&payload.optString("deviceZone")==attempt.deviceZone&&(attempt.expectedBase==null||same(payload.optJSONObject("base"),attempt.expectedBase))&&(attempt.kind!="delete_save"||payload.optBoolean("deleteIntent",false)&&same(payload.optJSONObject("base"),attempt.expectedBase)))return Result.COMMITTED
  // When there was no form before and there is still none, the save did not happen. A form that
  // vanished after it existed is a conflict.
  return if(form?.optString("revision")==attempt.expected||(form==null&&attempt.expected==null))Result.NOT_COMMITTED else Result.CONFLICT
 }
}
