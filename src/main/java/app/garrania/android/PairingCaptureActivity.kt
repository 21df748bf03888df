/*
 * Configures the pairing QR scanner and defines the notices shown when camera access is off or a
 * scan is cancelled.
 */
package app.garrania.android

import com.journeyapps.barcodescanner.ScanOptions

const val PAIRING_CAMERA_PERMISSION_NOTICE = "Camera access is off. Allow camera access in Android Settings or import an encrypted account file."

const val PAIRING_SCAN_CANCELLED_NOTICE = "QR scan cancelled. No accounts were transferred."

/**
 * Scans only QR codes, turns off the library's missing-permission dialog, beep and barcode image,
 * allows rotation, and gives up after 60,000 ms.
 */
fun pairingScanOptions(): ScanOptions =
    ScanOptions()
        .setDesiredBarcodeFormats("QR_CODE")
        .setCaptureActivity(PairingCaptureActivity::class.java)
        .setOrientationLocked(false)
        .setPrompt("Scan the QR in desktop Settings → Transfer accounts")
        .addExtra("SHOW_MISSING_CAMERA_PERMISSION_DIALOG", false)
        .setBeepEnabled(false)
        .setBarcodeImageEnabled(false)
        .setTimeout(60_000)

/** The QR scanner screen that pairingScanOptions opens. */
class PairingCaptureActivity : com.journeyapps.barcodescanner.CaptureActivity()
