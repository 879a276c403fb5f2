package org.syriren.app.ui.scanner

import com.google.zxing.BarcodeFormat

/**
 * Reads the codes on library items (EAN/ISBN, UPC, Code 128, Code 39) the way QrScanActivity
 * reads QR codes.
 */
class LibraryScannerActivity : QrScanActivity() {
    /**
     * Only these formats are tried, so a QR code is not read on this screen.
     */
    override val formats = listOf(
        BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E,
        BarcodeFormat.CODE_128, BarcodeFormat.CODE_39
    )
}
