/*
 * Holds an optional title and icon number as one Serializable value.
 */
package com.elnofen.wallpapers

import java.io.Serializable

class ActionItem(val title: Int?, val icon: Int?) : Serializable
