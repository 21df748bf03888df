@file:JvmName("PairingCaptureActivityKt")

package app.garrania.android

import com.journeyapps.barcodescanner.ScanOptions

/** Scanner options for reading a desktop's pairing QR code. */
fun pairingScanOptions(): ScanOptions = ScanOptions()
    .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
    .setCaptureActivity(PairingCaptureActivity::class.java)
    .setOrientationLocked(false)
    .setPrompt("Scan the QR in desktop Settings → Transfer accounts")
    .setBeepEnabled(false)
    // Don't keep the captured frame.
    .setBarcodeImageEnabled(false)
    // Close the scanner after a minute.
    .setTimeout(60_000)
