package org.syriren.app.nfc

/**
 * Log tag for this package; nothing in this file reads it.
 */
private const val TAG = "NFCReader"
