/*
 * Declares a three-constant enum of tracking modes with no properties or behavior.
 */
package org.syriren.app.location

enum class TrackingMode {
    None,

    Foreground,

    Background
}
