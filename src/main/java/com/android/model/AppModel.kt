/*
 * Holds one app's package name, label, optional icon and a selection flag that defaults to
 * selected.
 */
package com.android.model

import android.graphics.drawable.Drawable

class AppModel(
    var packageName: String,
    var labelName: String,
    var drawable: Drawable?,
    var isSelected: Boolean = true
)
