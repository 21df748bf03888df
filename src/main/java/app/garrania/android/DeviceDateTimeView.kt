package app.garrania.android

/** A view that shows a date or time and can refresh it in place. */
interface DeviceDateTimeView {
    /**
     * DeviceDateTime.refresh calls this on every implementing view in a tree.
     */
    fun refreshDateTime()
}
