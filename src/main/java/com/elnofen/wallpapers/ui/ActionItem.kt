/*
 * Serializable holder of two nullable Int values, title and icon.
 */
package com.elnofen.wallpapers.ui

import java.io.Serializable

class ActionItem (
    val title: Int?,
    val icon: Int?
) : Serializable
